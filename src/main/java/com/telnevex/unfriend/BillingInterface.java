package com.telnevex.unfriend;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Implemented by the activities that create a BillingHandeler.
 */
public interface BillingInterface {
    void onSkuListGet(List<SkuDetails> list);

    void onPurchase();
}
