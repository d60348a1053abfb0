// Stand-in for two switches of the analytics SDK's agent (not the real SDK), under the short names
// the app uses: the code does not show which of the agent's switches they are. Both do nothing.
package com.b.a;

public class b {
    public static void b(boolean enabled) {
    }

    public static void c(boolean enabled) {
    }
}
