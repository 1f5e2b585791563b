package com.fenrivel.utils.environment

/**
 * The parameters the app was launched with (deep link, intent extras, deferred app link); the
 * launch URL carries some of them and the page consumes the others through its messages.
 * Set from any thread, so each one is volatile.
 */
class LaunchParameters {

    companion object {
        /**
         * "" means not given. Each write is seen at once on every thread, but setting several
         * together is not atomic.
         */
        @Volatile var route: String = ""
        @Volatile var affiliateId: String = ""
        @Volatile var forwardTo: String = ""
        @Volatile var referralId: String = ""
        @Volatile var data: String = ""
        @Volatile var campaign: String = ""
    }
}
