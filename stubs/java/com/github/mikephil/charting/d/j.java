// Stand-in for the chart library's line data set (not the real library), under the short names the
// app uses. The setters keep what LineChart draws with (sizes in dp); the others do nothing.
package com.github.mikephil.charting.d;

import android.graphics.Color;

import java.util.List;

public class j {
    public final List<h> entries;
    public int color = Color.BLACK, circleColor = Color.BLACK, fillColor = Color.BLACK, fillAlpha = 85;
    public float lineWidth = 1f, circleSize = 3f;
    public boolean filled;

    public j(List<h> entries, String label) {
        this.entries = entries;
    }

    /** Line colour. */
    public void c(int color) {
        this.color = color;
    }

    /** Circle colour. */
    public void f(int color) {
        this.circleColor = color;
    }

    /** Line width. */
    public void c(float width) {
        this.lineWidth = width;
    }

    /** Circle size. */
    public void b(float size) {
        this.circleSize = size;
    }

    /** Circle hole: the circles are drawn solid. */
    public void b(boolean enabled) {
    }

    /** Value text size: values are not written on the line. */
    public void a(float size) {
    }

    /** Value drawing: values are not written on the line. */
    public void a(boolean enabled) {
    }

    /** Fills the area under the line. */
    public void c(boolean filled) {
        this.filled = filled;
    }

    public void h(int alpha) {
        this.fillAlpha = alpha;
    }

    public void g(int color) {
        this.fillColor = color;
    }
}
