// Stand-in for the chart library's entry (not the real library), under the short name the app
// uses: one value at one x index.
package com.github.mikephil.charting.d;

public class h {
    public final float value;
    public final int xIndex;

    public h(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }
}
