package com.dorleno.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class ImageFileUtils {

    /**
     * A new file:// Uri for a photo under external storage, so the caller can read it back as a
     * path. Only images (mediaType 1) are asked for.
     */
    public static Uri createImageUri(int mediaType) {
        File folder = new File(Environment.getExternalStorageDirectory(), "lendapp");
        folder.mkdirs();
        return Uri.fromFile(new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }
}
