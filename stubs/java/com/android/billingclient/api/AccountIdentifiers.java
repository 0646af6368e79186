package com.android.billingclient.api;

/*
 * Stand-in for com.android.billingclient.api.AccountIdentifiers (Google Play Billing Library):
 * the account id given with a purchase.
 */
public class AccountIdentifiers {

    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
