/*
 * Keeps a removal count under "rate_count" and a shown mark under "rate_shown". Callers call
 * increaseCount after each removal and check canShow before showDialog. Once showDialog has
 * written the mark, canShow stays false.
 */
package com.telnevex.unfriend;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks once for a rating, after a few removals. The count and whether it was shown are kept in
 * the app's store.
 */
public class RateDialog {
    static final int REMOVALS_BEFORE_RATE = 5;
    Context context;
    Functions functions;

    public RateDialog(Context context) {
        this.context = context;
        functions = new Functions(context);
    }

    int getCount() {
        String count = functions.read("rate_count");
        // An unset count reads as "null" and means zero; any other value is parsed as decimal
        // text.
        return count.equals("null") ? 0 : Integer.parseInt(count);
    }

    public void increaseCount() {
        functions.write("rate_count", String.valueOf(getCount() + 1));
    }

    public boolean canShow() {
        // True from the fifth removal on, for example at counts 5 or 6, as long as "rate_shown"
        // has never been written.
        return getCount() >= REMOVALS_BEFORE_RATE && functions.read("rate_shown").equals("null");
    }

    public void showDialog() {
        // The mark is written before the dialog shows, so choosing Later or dismissing it still
        // counts as shown.
        functions.write("rate_shown", "true");
        new AlertDialog.Builder(context)
                .setTitle("Rate us")
                .setMessage("Do you like this app? Please rate it on the Play Store.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String id = context.getPackageName();
                        // Tries the store app's market scheme first; if no app handles it, the
                        // same page opens over https.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                        }
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
