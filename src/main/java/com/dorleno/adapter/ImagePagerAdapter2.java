/*
 * Shows a list of image URLs as ViewPager pages, one page per URL. Each page's ImageView is tagged
 * with its URL, and an ImageLoadTask is started for it with this adapter as the callback. When a
 * bitmap arrives in onImageLoaded, the view is found again by that tag inside the pager, so a
 * result whose page is gone does nothing. Tapping any page finishes the host activity.
 */
package com.dorleno.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorleno.R;
import com.dorleno.entity.ImageObject;
import com.dorleno.utils.ImageCallback;
import com.dorleno.utils.ImageLoadTask;

import java.util.ArrayList;

public class ImagePagerAdapter2 extends PagerAdapter implements ImageCallback {
    private ViewPager viewPager;
    private LayoutInflater inflater;
    private ArrayList<String> imageUrls;
    private Activity activity;

    public ImagePagerAdapter2(Activity activity, ArrayList<String> imageUrls) {
        this.activity = activity;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View imageLayout = inflater.inflate(R.layout.adapter_single_image, container, false);
        // The container is kept because onImageLoaded searches it for the tagged ImageView. It
        // must be set before any load result can arrive.
        viewPager = (ViewPager) container;

        // display image
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.adapter_single_imageview);
        // The tag is set before the load starts, since the callback finds the view only by URL.
        // With duplicate URLs, only the first matching view the pager finds receives the bitmap.
        imageView.setTag(imageUrls.get(position));
        // The application context is handed to the loader rather than the activity, while this
        // adapter receives the result.
        new ImageLoadTask(activity.getApplicationContext(), this).execute(imageUrls.get(position));

        container.addView(imageLayout);

        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object passed in is the view returned by instantiateItem, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    /**
     * Relies on instantiateItem having already set viewPager. An image whose page was destroyed
     * before it arrived finds no ImageView with its URL and is dropped.
     */
    @Override
    public void onImageLoaded(ImageObject imageObj) {
        ImageView imageView = (ImageView) viewPager.findViewWithTag(imageObj.getUrl());
        if (imageView != null) {
            imageView.setImageBitmap(imageObj.getBitmap());
        }
    }
}
