// Stand-in for what the chart library's axes share (not the real library), with the short setter
// names the app uses. LineChart draws with these values (text size in dp).
package com.github.mikephil.charting.c;

import android.graphics.Color;

public abstract class Axis {
    public boolean enabled = true;
    public float textSize = 10f;
    public int textColor = Color.BLACK, gridColor = Color.GRAY;

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    public void a(float textSize) {
        this.textSize = textSize;
    }

    public void b(int textColor) {
        this.textColor = textColor;
    }

    public void a(int gridColor) {
        this.gridColor = gridColor;
    }
}
