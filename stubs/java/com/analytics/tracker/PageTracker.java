// Stand-in for an analytics page tracker (not a real library): every call does nothing.
package com.analytics.tracker;

import android.content.Context;

public class PageTracker {
    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
