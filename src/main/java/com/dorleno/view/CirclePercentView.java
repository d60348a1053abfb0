/*
 * Draws a percentage ring: a white disc, a full background ring in ringColor, and a progress arc
 * sweeping from startAngle in proportion to curPercent. It can also draw a gap marker just past
 * the arc end and dots spaced around the outside. Styling is read from theme attributes in the
 * constructor and can be changed through setters; setPercent clamps to 100 and redraws.
 * animatePercent drives curPercent from 0 to percent through setCurPercent and redraws every
 * frame, while onDraw reads only curPercent for the arc. State is saved to and restored from a
 * Bundle.
 */
package com.dorleno.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.dorleno.ResourceIds;
import com.dorleno.utils.DensityUtils;

/**
 * 画圆环
 */
public class CirclePercentView extends View {

    private final float defaultStrokeWidth;//外边框宽度

    private final int defaultStartAngle = 0;//起始角度(0,45,90...)(正右方开始顺时针 0~360)
    private final float defaultOuterRadius;//外部散点半径(pix)
    private final int defaultStrokeColor = Color.parseColor("#999999");//进度条颜色
    private final int defaultRingColor = Color.parseColor("#647d7d7d");//缺口颜色
    private final int defaultOuterAngle = 0;// 外部散点角度(0,10,20...)
    private final int defaultBrokenArc = 0;//缺口角度
    private final int defaultOuterSpace = 0;//外部散点距离圆弧距离
    /**
     * Preferred side length of 48 dp in pixels, used by measureSize when the parent gives no exact
     * size.
     */
    private final int minSize;

    /**
     * With two or more colours the arc is drawn as a sweep gradient. It stays null when no colour
     * array resource is set, and in the layout editor.
     */
    private int[] strokeColors;//进度条颜色
    /**
     * Single progress colour, used only when strokeColors is null or empty.
     */
    private int strokeColor;
    private int ringColor;//缺口颜色
    private int outerAngle;// 外部散点角度(10,20...)
    private int startAngle;//起始角度(0,45,90...)
    private int brokenArc;//缺口角度
    /**
     * Target value; getBrokenArc reads this, not curPercent, to drop the gap at 100.
     */
    private float percent = 0f;//百分比
    private float strokeWidth;//外边框宽度
    private float outerRadius;//外部散点半径
    private float outerSpace;//外部散点距离圆弧距离

    private boolean drawOuter = false;//是否画散点

    /**
     * Value actually drawn. animatePercent moves it from 0 toward percent, and setPercent sets it
     * equal to percent at once.
     */
    private float curPercent = 0;
    private ObjectAnimator animator;

    private RectF arcBounds = new RectF();

    public CirclePercentView(Context context) {
        this(context, null);
    }

    public CirclePercentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CirclePercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        minSize = (int) DensityUtils.dpToPx(context, 48);

        defaultStrokeWidth = DensityUtils.dpToPx(context, 2);
        defaultOuterRadius = DensityUtils.dpToPx(context, 4);

        // Attributes resolve from the XML set, the default style attribute and the theme; the
        // array is recycled once readAttributes has copied every value out.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, ResourceIds.Styleables.CirclePercentView, defStyleAttr, 0);
        readAttributes(typedArray);
        typedArray.recycle();
    }

    private void readAttributes(TypedArray typedArray) {
        strokeWidth = typedArray.getDimension(ResourceIds.Styleables.CirclePercentView_cpv_strokeWidth, defaultStrokeWidth);

        // Colour array resources are skipped in the layout editor, so there the single stroke
        // colour is used.
        if (!isInEditMode()) {
            int strokeColorsResId = typedArray.getResourceId(ResourceIds.Styleables.CirclePercentView_cpv_strokeColors, 0);
            if (strokeColorsResId > 0) {
                String[] colorStrings = this.getResources().getStringArray(strokeColorsResId);
                strokeColors = new int[colorStrings.length];
                for (int i = 0; i < colorStrings.length; i++) {
                    strokeColors[i] = Color.parseColor(colorStrings[i]);
                }
            }
        }

        strokeColor = typedArray.getColor(ResourceIds.Styleables.CirclePercentView_cpv_strokeColor, defaultStrokeColor);
        ringColor = typedArray.getColor(ResourceIds.Styleables.CirclePercentView_cpv_ringColor, defaultRingColor);
        startAngle = typedArray.getInt(ResourceIds.Styleables.CirclePercentView_cpv_startPoint, defaultStartAngle);
        brokenArc = typedArray.getInt(ResourceIds.Styleables.CirclePercentView_cpv_brokenArc, defaultBrokenArc);
        // A negative gap is clamped to 0, which turns the gap marker off.
        if (brokenArc < 0) {
            brokenArc = 0;
        }

        percent = typedArray.getFloat(ResourceIds.Styleables.CirclePercentView_cpv_percent, 0);
        // curPercent starts equal to percent, so the view first draws the full value without
        // animation.
        curPercent = percent;
        drawOuter = typedArray.getBoolean(ResourceIds.Styleables.CirclePercentView_cpv_isdrawouter, false);
        outerRadius = typedArray.getDimension(ResourceIds.Styleables.CirclePercentView_cpv_outerRadius, defaultOuterRadius);
        outerAngle = typedArray.getInt(ResourceIds.Styleables.CirclePercentView_cpv_outerAngle, defaultOuterAngle);
        outerSpace = typedArray.getDimension(ResourceIds.Styleables.CirclePercentView_cpv_outerSpace, defaultOuterSpace);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height are sized independently; onDraw takes the disc radius from the width
        // alone.
        setMeasuredDimension(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));
    }

    /**
     * EXACTLY uses the given size. AT_MOST uses the smaller of minSize and the limit, e.g. 48 dp
     * against a 30 dp limit gives 30 dp. UNSPECIFIED uses minSize.
     */
    private int measureSize(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int size = minSize;
        if (specMode == MeasureSpec.EXACTLY)//match_parent , accurate
        {
            size = specSize;
        } else {
            if (specMode == MeasureSpec.AT_MOST)//wrap_content
            {
                size = Math.min(size, specSize);
            }
        }
        return size;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // E.g. strokeWidth 6, outerRadius 8 and outerSpace 4 with dots on give an inset of 6 + 16
        // + 4 = 26 px on each side.
        float arcInset = strokeWidth;
        if (drawOuter) {
            arcInset += outerRadius * 2 + outerSpace;
        }
        arcBounds.set(arcInset, arcInset, getWidth() - arcInset,
                getHeight() - arcInset);

        // In a 200 px wide view with inset 26 the disc radius is (200 - 52) / 2 = 74 px.
        float radius = (getWidth() - arcInset * 2) / 2;
        Paint paint = new Paint();
        paint.setColor(ringColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true); // 设置画笔的锯齿效果
        paint.setStrokeWidth(strokeWidth);

        //添加背景
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setAntiAlias(true);

        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, backgroundPaint);

        //添加背景完毕
        canvas.drawArc(arcBounds, startAngle, 360, false, paint); // 画出圆环
        Paint progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);
        if (strokeColors != null && strokeColors.length > 1) {
            // A null positions array spaces the colours evenly around the full turn, starting at 0
            // degrees (the right) whatever startAngle is.
            SweepGradient sweepGradient = new SweepGradient(arcBounds.centerX(), arcBounds.centerY(), strokeColors, null);
            progressPaint.setShader(sweepGradient);
        } else {
            progressPaint.setColor(getStrokeColor());
        }

        // With a gap, the sweep from getMarkAngle ends half the gap short of the percentage point.
        canvas.drawArc(arcBounds, startAngle, getMarkAngle(), false, progressPaint);    //根据进度画圆弧

        // The gap marker is a ringColor arc 4 px wider than the stroke, covered by a white arc of
        // stroke width. Both span brokenArc degrees from the arc end, leaving a white notch with a
        // 2 px ringColor rim on each side.
        if (getBrokenArc() > 0) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true); // 设置画笔的锯齿效果
            paint.setStrokeWidth(strokeWidth + 2 * 2);
            paint.setColor(ringColor);
            canvas.drawArc(arcBounds, startAngle + getMarkAngle(), brokenArc, false, paint); // 画出圆环
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawArc(arcBounds, startAngle + getMarkAngle(), brokenArc, false, paint); // 画出圆环
        }

        if (drawOuter && outerAngle > 0) {
            Paint outerDotPaint = new Paint();
            outerDotPaint.setColor(ringColor);
            outerDotPaint.setAntiAlias(true);

            Paint activeOuterDotPaint = new Paint();
            activeOuterDotPaint.setColor(getStrokeColor());
            activeOuterDotPaint.setAntiAlias(true);

            // Dot centres lie on a circle of half the width minus outerRadius, e.g. 200 px wide
            // with outerRadius 8 gives 92 px.
            float dotCircleRadius = getWidth() / 2 - outerRadius;
            // Dots are placed every outerAngle degrees from startAngle on a circle one dot radius
            // inside the view edge; an outerAngle of 0 or less draws no dots.
            for (int i = 0; i < 360; i += outerAngle) {

                double dotX = getWidth() / 2 + dotCircleRadius
                        * Math.cos(Math.toRadians(startAngle + i));
                double dotY = getHeight() / 2 + dotCircleRadius
                        * Math.sin(Math.toRadians(startAngle + i));

                canvas.drawCircle((float) dotX, (float) dotY, outerRadius,
                        outerDotPaint);

                // With percent 50, no gap and outerAngle 30, the mark angle is 180, so the seven
                // dots at 0 through 180 are drawn active.
                if (i <= getMarkAngle()) {

                    if (strokeColors != null && strokeColors.length > 1) {
                        // The gradient colour is chosen by the dot's share of the full turn: 4
                        // colours and i = 200 give (int) (4 * 200 / 360f) = (int) 2.22 = 2.
                        int index = (int) (strokeColors.length * (i / 360f));
                        activeOuterDotPaint.setColor(strokeColors[index]);
                    }
                    canvas.drawCircle((float) dotX, (float) dotY,
                            outerRadius, activeOuterDotPaint);
                }
            }
        }
    }

    /**
     * Gives the sweep angle in degrees. The gap is halved in integer arithmetic: at 25 percent,
     * brokenArc 10 gives 90 - 5 = 85, and brokenArc 5 gives 90 - 2 = 88.
     */
    private float getMarkAngle() {
        return getCurPercent() / 100 * 360 - getBrokenArc() / 2;
    }


    /**
     * ObjectAnimator sets the value each frame through setCurPercent, found by the name
     * curPercent, so renaming that setter breaks the animation.
     */
    public void animatePercent(int timeMillis) {
        animator = ObjectAnimator.ofFloat(this, "curPercent", 0f, percent);
        animator.setDuration(timeMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                postInvalidate();
            }
        });
        animator.start();
    }

    public boolean isDrawOuter() {
        return drawOuter;
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * At 100 percent this returns 0, so a full ring is drawn closed; onSaveInstanceState stores
     * this value, not the configured gap.
     */
    public int getBrokenArc() {
        if (percent >= 100) {
            return 0;
        }
        return brokenArc;
    }

    public float getCurPercent() {
        return curPercent;
    }

    public int getOuterAngle() {
        return outerAngle;
    }

    public float getOuterRadius() {
        return outerRadius;
    }

    public float getOuterSpace() {
        return outerSpace;
    }

    public float getPercent() {
        return percent;
    }

    public int getRingColor() {
        return ringColor;
    }

    /**
     * Any non-empty colour array, even one of a single colour, wins over strokeColor through its
     * last entry. This colour also fills the active outer dots when no gradient applies.
     */
    public int getStrokeColor() {
        if (strokeColors != null && strokeColors.length != 0) {
            return strokeColors[strokeColors.length - 1];
        }
        return strokeColor;
    }

    public int[] getStrokeColors() {
        return strokeColors;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    //视图销毁时保存属性
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle is unpacked. startAngle and strokeColor are not in it and keep their
        // attribute values. setPercent runs last, so its redraw sees the restored fields.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            strokeColors = bundle.getIntArray("stroke_colors");
            strokeWidth = bundle.getFloat("stroke_width");
            ringColor = bundle.getInt("ring_color");
            brokenArc = bundle.getInt("broken_arc");
            drawOuter = bundle.getBoolean("draw_outer");
            outerRadius = bundle.getFloat("outer_radius");
            outerAngle = bundle.getInt("outer_angle");
            outerSpace = bundle.getFloat("outer_space");
            setPercent(bundle.getFloat("percent"));
            super.onRestoreInstanceState(bundle.getParcelable("saved_instance"));
        } else {
            super.onRestoreInstanceState(state);
        }

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("saved_instance", super.onSaveInstanceState());
        bundle.putIntArray("stroke_colors", getStrokeColors());
        bundle.putFloat("stroke_width", getStrokeWidth());
        bundle.putFloat("percent", getPercent());
        bundle.putInt("ring_color", getRingColor());
        bundle.putInt("broken_arc", getBrokenArc());
        bundle.putBoolean("draw_outer", isDrawOuter());
        bundle.putFloat("outer_radius", getOuterRadius());
        bundle.putInt("outer_angle", getOuterAngle());
        bundle.putFloat("outer_space", getOuterSpace());
        return bundle;
    }


    public void setBrokenArc(int brokenArc) {
        this.brokenArc = brokenArc;
    }

    /**
     * Called by the animator each frame; it does not invalidate, because the animator's update
     * listener posts the redraw.
     */
    public void setCurPercent(float curPercent) {
        this.curPercent = curPercent;
    }

    public void setDrawOuter(boolean drawOuter) {
        this.drawOuter = drawOuter;
    }

    public void setOuterAngle(int outerAngle) {
        this.outerAngle = outerAngle;
    }

    public void setOuterRadius(float outerRadius) {
        this.outerRadius = outerRadius;
    }

    public void setOuterSpace(float outerSpace) {
        this.outerSpace = outerSpace;
    }

    /**
     * Values above 100 become 100; negative values are kept. A running animation is not cancelled
     * and overwrites curPercent on its next frame.
     */
    public void setPercent(float percent) {
        if (percent > 100) {
            percent = 100;
        }

        this.percent = percent;
        curPercent = percent;
        invalidate();
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
    }

    public void setStrokeColors(int[] strokeColors) {
        this.strokeColors = strokeColors;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

}
