// Stand-in for an analytics SDK's initializer (not the real SDK), under the short names the app
// uses: the instance getter and init, which does nothing.
package com.b.b;

import android.content.Context;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(Context context) {
    }
}
