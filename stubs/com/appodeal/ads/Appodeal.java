// Stand-in for the Appodeal ads SDK, which no registry here serves: it shows no ad, it only logs
// the calls the app makes, so the app's ad paths run.
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

public class Appodeal {
    public static final int INTERSTITIAL = 3;

    public static void initialize(Activity activity, String appKey, int adTypes) {
        Log.i("Appodeal", "initialize " + appKey + " types " + adTypes);
    }

    public static boolean show(Activity activity, int adTypes) {
        Log.i("Appodeal", "show " + adTypes + " on " + activity.getClass().getSimpleName());
        return false;
    }
}
