/*
 * Shows a paging strip of images with a row of indicator dots, inside a RelativeLayout filled from
 * a layout resource. Construction inflates that layout, binds an ImagePagerAdapter over a shared
 * image list to a LoopViewPager and starts auto-scrolling. setImageObjects refills the list from a
 * CarouselObject, binds a fresh adapter and rebuilds the dots. After that, page changes reach
 * onPageSelected, which moves the disabled dot that marks the current page.
 */
package com.dorleno.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorleno.R;
import com.dorleno.adapter.ImagePagerAdapter;
import com.dorleno.entity.CarouselObject;
import com.dorleno.entity.TopImageObject;
import com.dorleno.widget.LoopViewPager;

import java.util.ArrayList;

public class CarouselImagesView extends RelativeLayout implements ViewPager.OnPageChangeListener {

    /**
     * The same list instance is passed to every ImagePagerAdapter this view creates, and
     * setImageObjects clears and refills it in place.
     */
    ArrayList<TopImageObject> imageObjects;
    /**
     * One dot per image, filled by refreshDots; null until refreshDots first runs with two or more
     * images.
     */
    ImageView[] dots;
    /**
     * Index of the dot currently shown disabled, which marks the selected page.
     */
    int currentDot;
    private Context context;
    private ImagePagerAdapter adapter;
    private LoopViewPager viewPager;
    private LinearLayout dotsContainer;

    public CarouselImagesView(Context context) {
        super(context);
        initView(context);
    }

    public CarouselImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CarouselImagesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Removes the old dots, inflates one R.layout.dot per image and caches them, then disables dot
     * 0 as current. With zero or one image the row stays empty, so a single image shows no
     * indicator.
     */
    private void refreshDots() {
        dotsContainer.removeAllViews();
        if (imageObjects != null && imageObjects.size() > 1) {
            for (int i = 0; i < imageObjects.size(); i++) {
                LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
                View layout = inflater.inflate(R.layout.dot, null);
                dotsContainer.addView(layout, i);
            }

            dots = new ImageView[imageObjects.size()];
            for (int i = 0; i < imageObjects.size(); i++) {
                // The cast requires R.layout.dot to inflate to an ImageView at its root.
                dots[i] = (ImageView) dotsContainer.getChildAt(i);
                dots[i].setEnabled(true);
            }

            currentDot = 0;
            dots[currentDot].setEnabled(false);

        }

    }

    private void initView(Context context) {
        this.context = context;
        imageObjects = new ArrayList<TopImageObject>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subview_viewpager_withdot, this);
        viewPager = (LoopViewPager) findViewById(R.id.viewPager);
        adapter = new ImagePagerAdapter(context, imageObjects);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Auto-scroll starts with a 5000 ms interval, before any images have been set.
        viewPager.startAutoScroll(5000L);


        dotsContainer = (LinearLayout) findViewById(R.id.bottomDots);
    }

    /**
     * Moves the disabled state from currentDot to dotIndex. Out-of-range indexes and the
     * already-current index are ignored, so dots is only touched on a real change.
     */
    private void setCurrentDot(int dotIndex) {
        if (dotIndex >= 0 && dotIndex <= imageObjects.size() - 1
                && currentDot != dotIndex) {
            dots[dotIndex].setEnabled(false);
            dots[currentDot].setEnabled(true);
            currentDot = dotIndex;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {
        if (imageObjects != null && imageObjects.size() > 0) {
            // The position is folded into the list's range, so a position past the end still maps
            // to a dot: with 3 images, position 7 gives 7 % 3 = 1, the second dot.
            setCurrentDot(position % imageObjects.size());
        }
    }

    /**
     * A non-empty image list from carouselObject is copied in. Otherwise the object's own default
     * ids are passed back to setDefaultImgIds with this view's context, and whatever
     * getImageObjects returns afterwards is copied. The dots are rebuilt after the new adapter is
     * bound, so they match the new list size.
     */
    public void setImageObjects(CarouselObject carouselObject) {
        Log.e("com.dorleno", "cust5om view cnt-"
                + (carouselObject.getImageObjects() == null ? 0 : carouselObject.getImageObjects().size()));
        if (carouselObject.getImageObjects() != null && carouselObject.getImageObjects().size() > 0) {
            imageObjects.clear();
            imageObjects.addAll(carouselObject.getImageObjects());
        } else {
            carouselObject.setDefaultImgIds(this.context, carouselObject.getDefaultImgIds());
            imageObjects.clear();
            imageObjects.addAll(carouselObject.getImageObjects());
        }

        adapter = new ImagePagerAdapter(context, imageObjects);
        viewPager.setAdapter(adapter);
        refreshDots();
    }

}
