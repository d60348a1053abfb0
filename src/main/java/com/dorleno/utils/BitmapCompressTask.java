/*
 * Shrinks an image file off the main thread and hands the resulting path to a StringCallback.
 * doInBackground passes the path to compressImage, which returns small files as they are.
 * Otherwise it decodes a subsampled RGB_565 bitmap, scales it down to fit width by height when
 * needed, and saveBitmap re-encodes it as JPEG into an exampleapp folder on external storage.
 * onPostExecute routes the result through deliverResult, so setListener must be called before the
 * task finishes.
 */
package com.dorleno.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;

import com.dorleno.callbacks.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * Compresses the image at the path passed to execute. It delivers a new JPEG path, or the original
 * path when the file is 300 KB or less; nothing when the image cannot be decoded or written.
 */
public class BitmapCompressTask extends AsyncTask<String,Void,String> {

    public Context context;
    public int height;
    public int width;
    /**
     * Starting JPEG quality; saveBitmap lowers this field in place, so the reduced value stays on
     * the task after a save.
     */
    public int quality;
    StringCallback listener;

    public BitmapCompressTask(Context context, int width, int height, int quality) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.quality = quality;
    }

    /**
     * Each axis factor is target size over source size, truncated to four decimals; with isFix
     * both axes take the smaller factor, so the aspect ratio is kept. Example: a 1000x1000 target
     * and a 1333x1000 source give sx 0.7501 and sy 1.0, so both become 0.7501 and the result is
     * about 1000x750.
     */
    private Bitmap scaleBitmap(Bitmap origin, boolean isFix) {
        int originWidth = origin.getWidth();
        int originHeight = origin.getHeight();
        float sx = (new BigDecimal(this.width)).divide(new BigDecimal(originWidth), 4, BigDecimal.ROUND_DOWN).floatValue();
        float sy = (new BigDecimal(this.height)).divide(new BigDecimal(originHeight), 4, BigDecimal.ROUND_DOWN).floatValue();
        if (isFix) {
            if (sx < sy) {
                sy = sx;
            } else {
                sx = sy;
            }
        }
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);

        return Bitmap.createBitmap(origin, 0, 0, originWidth, originHeight, matrix, true);
    }

    private Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, without allocating pixels, so a sample size
        // can be picked before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth;
        int h = options.outHeight;
        int scaleWidth = w / width;
        int scaleHeight = h / height;
        int scale = 1;

        // Taking the smaller integer ratio keeps the decoded image at least as large as the target
        // on both axes, e.g. 4000x3000 into 1000x1000 gives ratios 4 and 3, so 3 is used.
        if (scaleWidth <= scaleHeight) {
            scale = scaleWidth;
        } else {
            scale = scaleHeight;
        }
        // A source smaller than the target gives a ratio of 0, which is clamped to 1, meaning no
        // subsampling.
        if (scale < 1) {
            scale = 1;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        return BitmapFactory.decodeFile(path, options);
    }

    private String saveBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, this.quality, baos);
        // Sizes are whole kilobytes by integer division; the loop re-encodes at 5 less quality per
        // pass until the JPEG is 650 KB or less or quality reaches 0 or below.
        int size = baos.toByteArray().length / 1024;
        while (size > 650 && this.quality > 0) {
            baos.reset();
            this.quality -= 5;
            bitmap.compress(Bitmap.CompressFormat.JPEG, this.quality, baos);
            size = baos.toByteArray().length / 1024;
        }
        // Recycling here is possible because the encoded bytes already live in baos.
        if (null != bitmap) {
            bitmap.recycle();
        }

        File folder = new File(Environment.getExternalStorageDirectory(), "exampleapp");

        if (!folder.exists()) folder.mkdir();

        // The millisecond timestamp names the file, and the same path is rebuilt at the end as the
        // return value.
        String fname = "IMG_" + System.currentTimeMillis() + ".jpg";

        File myFile = new File(folder, fname);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(myFile);
            baos.writeTo(fos);
            baos.flush();
            fos.flush();
        } catch (Exception e) {
            // A write failure returns null, which deliverResult does not forward to the listener.
            e.printStackTrace();
            return null;
        } finally {
            // The streams are closed only when the output file was opened.
            if (null != baos && fos != null) {
                try {
                    baos.close();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return Environment.getExternalStorageDirectory() + File.separator + "exampleapp" + File.separator + fname;
    }

    protected String compressImage(String... urls) {
        String imageUrl = urls[0];
        // Integer division means files up to 308223 bytes count as 300 KB, and their path is
        // returned unchanged.
        if ((FileUtils.getFileSize(imageUrl) / 1024L) > 300L) {
            Bitmap bitmap = decodeSampledBitmap(imageUrl, this.width, this.height);
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Sampling alone can leave the bitmap above the target, e.g. 1333x1000 for 1000x1000,
            // so it is scaled to fit; otherwise it is only re-encoded.
            if (width > this.width || height > this.height) {
                bitmap = scaleBitmap(bitmap, true);
                return saveBitmap(bitmap);
            } else {
                return saveBitmap(bitmap);
            }
        } else {
            return imageUrl;
        }
    }

    public void setListener(StringCallback listener) {
        this.listener = listener;
    }

    /**
     * Only non-null results reach the listener, so a failed decode or write leaves it uncalled.
     */
    protected void deliverResult(String result) {
        super.onPostExecute(result);
        if (null != result) {
            this.listener.onResult(result);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return compressImage(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
