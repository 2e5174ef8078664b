/*
 * Wraps a horizontal ProgressDialog that the user cannot cancel; the caller updates its message
 * and progress between showLoader and dismiss.
 */
package com.telnevex.unfriend;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while the friend list is built.
 */
public class Loader {
    ProgressDialog dialog;

    public Loader(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside taps do not close it, so it stays until dismiss is called.
        dialog.setCancelable(false);
    }

    public void showLoader() {
        // Keeps repeated calls from showing the same dialog again.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void setMessage(String message) {
        dialog.setMessage(message);
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
