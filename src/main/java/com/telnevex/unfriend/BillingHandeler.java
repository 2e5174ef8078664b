/*
 * Connects to Play Billing, rechecks the existing in-app purchases and fetches the product's
 * details for the hosting activity, which it reaches through BillingInterface. init must run
 * before purchase. skuDetailsList starts empty and only the details query fills it, so until then
 * purchase does nothing. New purchases arrive in onPurchasesUpdated, which runs the same check as
 * init and then calls onPurchase if the stored flag now says premium.
 */
package com.telnevex.unfriend;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Play Billing for the one in-app product. isPremium answers from the last purchase check kept
 * in the app's store, so it can be asked at once and from any thread.
 */
public class BillingHandeler implements PurchasesUpdatedListener {
    /**
     * The product id is used both to query details and to recognise a purchase in handlePurchases.
     */
    static final String SKU = "forever_unfriend";
    Activity activity;
    BillingInterface billingInterface;
    BillingClient billingClient;
    Functions functions;
    List<SkuDetails> skuDetailsList = new ArrayList<>();

    /**
     * The activity must implement BillingInterface.
     */
    public BillingHandeler(Activity activity) {
        this.activity = activity;
        // The cast throws ClassCastException at construction if the activity does not implement
        // BillingInterface.
        billingInterface = (BillingInterface) activity;
        functions = new Functions(activity);
        // Registering this object as the listener routes the results of launchBillingFlow to
        // onPurchasesUpdated. enablePendingPurchases lets pending purchases be delivered, and
        // handlePurchases counts only PURCHASED ones.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    public void init() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Without a working connection no query is made, so the stored flag and
                // skuDetailsList stay as they were.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // On a failed query the stored flag is not rewritten, so isPremium
                            // keeps its previous answer.
                            handlePurchases(purchases);
                        }
                    }
                });
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(SKU))
                        .setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                        // A non-null list is kept whatever the response code; a null list leaves
                        // the previous details in place.
                        if (list != null) {
                            skuDetailsList = list;
                            billingInterface.onSkuListGet(list);
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    public boolean isPremium() {
        // A key that was never stored reads back as "null", which is not "true", so a fresh
        // install is not premium.
        return functions.read("premium").equals("true");
    }

    public void purchase(String sku) {
        // Launches the flow for each details entry whose id matches; with no details loaded yet,
        // nothing happens.
        for (SkuDetails details : skuDetailsList) {
            if (details.getSku().equals(sku)) {
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
            // This runs after handlePurchases has written the flag, so onPurchase fires only once
            // SKU is in the PURCHASED state, not while the purchase is pending.
            if (isPremium()) {
                billingInterface.onPurchase();
            }
        }
    }

    /**
     * Keeps whether the product is purchased, acknowledging a purchase not yet acknowledged.
     */
    void handlePurchases(List<Purchase> purchases) {
        // The flag starts false and is written after the loop in every case. A check that finds no
        // purchased SKU, including an empty list, therefore clears an earlier premium.
        boolean premium = false;
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(SKU) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                premium = true;
                // Play Billing refunds purchases that are left unacknowledged, so each newly
                // purchased one is acknowledged here.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {

                        }
                    });
                }
            }
        }
        functions.write("premium", String.valueOf(premium));
    }
}
