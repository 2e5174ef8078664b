package com.telnevex.unfriend.Unfriend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import com.telnevex.unfriend.Functions;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.FacebookStandIn;

/**
 * The host side of a run: starts the stand-in of the web endpoints, points the app's host
 * setting at it and leaves the viewer's cookies in CookieManager, as a sign-in in the WebView
 * would.
 */
public class Host {
    public static FacebookStandIn start() throws Exception {
        FacebookStandIn standIn = FacebookStandIn.start("stubs/standin/facebook.txt");
        new Functions(RuntimeEnvironment.getApplication()).write("host", standIn.getUrl());
        for (String cookie : standIn.getCookie().split("; ")) {
            CookieManager.getInstance().setCookie(standIn.getUrl(), cookie);
        }
        return standIn;
    }

    /** Runs the main looper until the condition holds; fails after a minute. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
