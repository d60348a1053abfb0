// Stand-in for an analytics page tracker (not a real library): every call does nothing.
package com.analytics.agent;

public class PageTracker {
    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void trackPageStart(String pageName) {
    }

    public static void trackPageEnd(String pageName) {
    }
}
