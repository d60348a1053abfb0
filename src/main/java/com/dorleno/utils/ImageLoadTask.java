package com.dorleno.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dorleno.entity.ImageObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the image at the URL passed to execute. HttpURLConnection sends the app's cookies, so
 * a captcha belongs to the session. On success the callback gets the bitmap with the URL exactly
 * as passed, on the main thread, and an ImageView given to the constructor shows it first. A
 * failed download calls nothing back.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;
    private ImageCallback callback;
    private String url;

    public ImageLoadTask(Context context, ImageCallback callback) {
        this(context, null, callback);
    }

    public ImageLoadTask(Context context, ImageView imageView, ImageCallback callback) {
        this.imageView = imageView;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        url = params[0];
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        callback.onImageLoaded(new ImageObject(url, bitmap));
    }
}
