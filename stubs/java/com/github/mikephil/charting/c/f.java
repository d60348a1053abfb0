// Stand-in for the chart library's x axis (not the real library), under the short names the app
// uses. Its labels are drawn below the chart, the one position there is.
package com.github.mikephil.charting.c;

public class f extends Axis {
    public enum a_2 { BOTTOM }

    public void a(a_2 position) {
    }
}
