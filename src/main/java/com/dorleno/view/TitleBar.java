/*
 * Title bar that inflates R.layout.frame_title into this LinearLayout and caches the title, the
 * left and right texts and images, and the two side layouts. The show methods configure a whole
 * bar in one call by toggling visibility and setting text from string resource ids. The smaller
 * show, hide and set methods change a single part. Clicks are attached to the side layouts rather
 * than to the texts or images, and bindBackButton wires the left side to finish an activity.
 */
package com.dorleno.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorleno.R;

public class TitleBar extends LinearLayout {
    private TextView titleText;
    private TextView leftText;
    private TextView rightText;
    private ImageView leftImage;
    private ImageView rightImage;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;

    public TitleBar(Context context) {
        super(context);
        initViews(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Runs from every constructor; the inflated layout must contain all seven ids, since every
     * other method uses these fields.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.frame_title, this);
        titleText = (TextView) findViewById(R.id.frame_title_text_title);
        leftText = (TextView) findViewById(R.id.frame_title_text_left);
        rightText = (TextView) findViewById(R.id.frame_title_text_right);
        leftImage = (ImageView) findViewById(R.id.frame_title_img_left);
        rightImage = (ImageView) findViewById(R.id.frame_title_img_right);

        leftLayout = (LinearLayout) findViewById(R.id.frame_title_left);
        rightLayout = (LinearLayout) findViewById(R.id.frame_title_right);
    }

    public void hideLeftImage() {
        leftImage.setVisibility(GONE);
    }

    /**
     * Leaves only the title visible. Click listeners already set on the side layouts remain
     * attached.
     */
    public void showTitleOnly(int titleId) {
        hideLeftImage();
        hideLeftText();
        hideRightImage();
        hideRightText();
        setTitle(titleId);
    }

    /**
     * The left image is set to the back icon and shown beside the left text; the right side is
     * hidden.
     */
    public void showBackTitle(int leftId, int titleId) {
        showLeftImage();
        leftImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_backicon));
        showLeftText();
        setLeftText(leftId);
        hideRightImage();
        hideRightText();
        setTitle(titleId);
    }

    /**
     * Text on both sides with no images; the left image is hidden even if it was shown earlier.
     */
    public void showLeftRightTitle(int left, int title, int right) {
        hideLeftImage();
        showLeftText();
        setLeftText(left);
        hideRightImage();
        showRightText();
        setRightText(right);
        setTitle(title);
    }

    /**
     * The listener sits on the whole left layout, so taps on its image or text both finish the
     * activity. It replaces any left listener set earlier.
     */
    public void bindBackButton(final Activity activity) {
        setLeftLayoutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    public void showLeftImage() {
        leftImage.setVisibility(VISIBLE);
    }

    /**
     * Same left side as showBackTitle, plus visible right text.
     */
    public void showBackAndRightText(int leftId, int titleId, int rightId) {
        showLeftImage();
        leftImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_backicon));
        showLeftText();
        setLeftText(leftId);
        hideRightImage();
        showRightText();
        setRightText(rightId);
        setTitle(titleId);
    }

    public void hideLeftText() {
        leftText.setVisibility(GONE);
    }

    public void showLeftText() {
        leftText.setVisibility(VISIBLE);
    }

    public void hideRightImage() {
        rightImage.setVisibility(GONE);
    }

    public void hideRightText() {
        rightText.setVisibility(GONE);
    }

    public void showRightText() {
        rightText.setVisibility(VISIBLE);
    }

    public void setLeftLayoutClickListener(OnClickListener onclickListener) {
        leftLayout.setOnClickListener(onclickListener);
    }

    /**
     * Takes a string resource id, passed to TextView.setText(int).
     */
    public void setLeftText(int textId) {
        leftText.setText(textId);
    }

    public void setRightLayoutClickListener(OnClickListener onclickListener) {
        rightLayout.setOnClickListener(onclickListener);
    }

    public void setRightText(int textId) {
        rightText.setText(textId);
    }

    /**
     * Two overloads: one takes a string resource id, the other literal text.
     */
    public void setTitle(int titleId) {
        titleText.setText(titleId);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

}
