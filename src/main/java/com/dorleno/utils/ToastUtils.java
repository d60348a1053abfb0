/*
 * Shows a brief on-screen message from text or a string resource; every overload ends in the
 * text-and-duration form, which makes and shows the toast.
 */
package com.dorleno.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts. The forms without a duration use Toast.LENGTH_SHORT; show is another name for
 * showToast.
 */
public class ToastUtils {

    public static void showToast(Context context, String text, int duration) {
        // show() runs at once, so callers must be on a thread with a looper, normally the main
        // thread.
        Toast.makeText(context, text, duration).show();
    }

    public static void showToast(Context context, int resId, int duration) {
        // The id becomes text through the context before the text overload runs, so an unknown id
        // throws here.
        showToast(context, context.getString(resId), duration);
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String text, int duration) { showToast(context, text, duration); }

    public static void show(Context context, int resId, int duration) { showToast(context, resId, duration); }

    public static void show(Context context, String text) { showToast(context, text); }

    public static void show(Context context, int resId) { showToast(context, resId); }
}
