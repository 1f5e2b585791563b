// Stand-in for Play Billing's AccountIdentifiers (com.android.billingclient:billing, not served):
// the obfuscated account id a billing flow set on its purchase.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

public final class AccountIdentifiers {
    @Nullable private final String obfuscatedAccountId;

    AccountIdentifiers(@Nullable String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    @Nullable
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
