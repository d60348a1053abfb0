// Stand-in for the chart library's legend (not the real library): no legend is drawn.
package com.github.mikephil.charting.c;

public class Legend {
    public void a(boolean enabled) {
    }
}
