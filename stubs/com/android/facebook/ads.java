// Stand-in for the com.android.facebook.ads ad library, which no registry serves: it loads no ad,
// it only logs the call the app makes, so the app's ad path runs.
package com.android.facebook;

import android.content.Context;
import android.util.Log;

public class ads {
    public static void get(Context context) {
        Log.i("ads", "get for " + context.getPackageName());
    }
}
