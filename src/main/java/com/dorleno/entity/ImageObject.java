package com.dorleno.entity;

import android.graphics.Bitmap;

/**
 * A downloaded image and the URL it was asked for, exactly as passed.
 */
public class ImageObject {

    private String url;
    private Bitmap bitmap;

    public ImageObject(String url, Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
