/*
 * Shows the app's interstitial ad through the Appodeal SDK over the given activity.
 */
package com.telnevex.unfriend;

import android.app.Activity;

import com.appodeal.ads.Appodeal;

public class AdHelper {
    /**
     * Shows the Appodeal interstitial.
     */
    public static void showAd(Activity activity) {
        Appodeal.show(activity, Appodeal.INTERSTITIAL);
    }
}
