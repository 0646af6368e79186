package com.android.billingclient.api;

/*
 * Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing
 * Library).
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
