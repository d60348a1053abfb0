// Stand-in for the chart library's line chart (not the real library): a view that keeps the data it
// is given and draws each data set as a line over its x labels, with the axes' labels and grid and
// the description. It has no touch, zoom or highlight, and draws without animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.c.Axis;
import com.github.mikephil.charting.c.Legend;
import com.github.mikephil.charting.c.f;
import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.d.h;
import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.d.j;

import java.text.DecimalFormat;

public class LineChart extends View {
    private final f xAxis = new f();
    private final g axisLeft = new g(), axisRight = new g();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private i data;
    private String description;
    private int descriptionColor;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(i data) {
        this.data = data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int color) {
        this.descriptionColor = color;
    }

    /**
     * This setter and the four after it, through setPinchZoom, ignore their argument, because this
     * view has no touch handling; the library's chart turns highlighting, touch, dragging and
     * scaling on or off with them.
     */
    public void setHighlightEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * The argument is ignored and no grid background is ever filled, whereas the library's chart
     * fills one when this is enabled.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    public f getXAxis() {
        return xAxis;
    }

    public g getAxisLeft() {
        return axisLeft;
    }

    public g getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Animation over the given milliseconds in x and y: the chart is drawn at once. */
    public void a(int durationX, int durationY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        if (description != null) {
            text(canvas, description, descriptionColor, 12 * dp, Paint.Align.RIGHT, getWidth() - 4 * dp, getHeight() - 4 * dp);
        }
        if (data == null || data.xVals.isEmpty()) {
            return;
        }
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (j set : data.dataSets) {
            for (h entry : set.entries) {
                min = Math.min(min, entry.value);
                max = Math.max(max, entry.value);
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        } else if (min == max) {
            min -= 1;
            max += 1;
        }
        float left = (axisLeft.enabled ? 40 : 8) * dp, right = getWidth() - (axisRight.enabled ? 40 : 8) * dp;
        float top = 8 * dp, bottom = getHeight() - (xAxis.enabled ? xAxis.textSize + 24 : 20) * dp;
        float stepX = (right - left) / Math.max(1, data.xVals.size() - 1);
        DecimalFormat format = new DecimalFormat("0.##");
        // There are always three y labels and grid lines, at min, the midpoint and max; the
        // library's axes work out their own label count and step instead.
        for (int k = 0; k <= 2; k++) {
            float value = min + (max - min) * k / 2, y = bottom - (bottom - top) * k / 2;
            yAxis(canvas, axisLeft, format.format(value), Paint.Align.RIGHT, left, y, right, dp);
            yAxis(canvas, axisRight, format.format(value), Paint.Align.LEFT, right, y, left, dp);
        }
        if (xAxis.enabled) {
            for (int k = 0; k < data.xVals.size(); k++) {
                line(canvas, xAxis.gridColor, dp, left + k * stepX, top, left + k * stepX, bottom);
                text(canvas, data.xVals.get(k), xAxis.textColor, xAxis.textSize * dp, Paint.Align.CENTER, left + k * stepX, bottom + (xAxis.textSize + 4) * dp);
            }
        }
        for (j set : data.dataSets) {
            if (set.entries.isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (h entry : set.entries) {
                float x = left + entry.xIndex * stepX, y = bottom - (bottom - top) * (entry.value - min) / (max - min);
                if (path.isEmpty()) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (set.filled) {
                Path fill = new Path(path);
                fill.lineTo(left + set.entries.get(set.entries.size() - 1).xIndex * stepX, bottom);
                fill.lineTo(left + set.entries.get(0).xIndex * stepX, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.fillColor);
                paint.setAlpha(set.fillAlpha);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.color);
            paint.setStrokeWidth(set.lineWidth * dp);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.circleColor);
            for (h entry : set.entries) {
                canvas.drawCircle(left + entry.xIndex * stepX, bottom - (bottom - top) * (entry.value - min) / (max - min), set.circleSize * dp, paint);
            }
        }
    }

    /** A horizontal grid line from x to otherX at y and the value written beside x. */
    private void yAxis(Canvas canvas, Axis axis, String value, Paint.Align align, float x, float y, float otherX, float dp) {
        if (axis.enabled) {
            line(canvas, axis.gridColor, dp, x, y, otherX, y);
            text(canvas, value, axis.textColor, axis.textSize * dp, align, align == Paint.Align.RIGHT ? x - 4 * dp : x + 4 * dp, y + axis.textSize * dp / 3);
        }
    }

    private void line(Canvas canvas, int color, float width, float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void text(Canvas canvas, String text, int color, float size, Paint.Align align, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
    }
}
