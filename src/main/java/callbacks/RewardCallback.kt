package callbacks

/**
 * Reward result of a rewarded ad: (granted, ad unit id, amount, network name).
 */
fun interface RewardCallback<A, B, C, D, R> {
    /**
     * The arguments always come in this order; R is the caller's result.
     */
    fun invoke(granted: A, adUnitId: B, amount: C, networkName: D): R
}
