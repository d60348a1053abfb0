/*
 * Hands the URL to whichever activity handles ACTION_VIEW for it, in a new task so that any
 * Context, not only an activity, can start it.
 */
package com.dorleno.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserLauncher {

    /**
     * Opens the URL in the system browser.
     */
    public static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
