// Stand-in for an analytics SDK's agent (not the real SDK), under the short names the app uses:
// page and session tracking, log switches and the scenario type. Every call does nothing.
package com.b.a;

import android.content.Context;

public class b {
    public enum a_2 { E_UM_NORMAL }

    public static void a(String pageName) {
    }

    public static void b(String pageName) {
    }

    public static void a(Context context) {
    }

    public static void b(Context context) {
    }

    public static void a(boolean enabled) {
    }

    public static void b(boolean enabled) {
    }

    public static void c(boolean enabled) {
    }

    public static void a(Context context, a_2 type) {
    }
}
