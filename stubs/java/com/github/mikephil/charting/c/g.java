// Stand-in for the chart library's y axis (not the real library), under the short name the app uses.
package com.github.mikephil.charting.c;

public class g extends Axis {
}
