/*
 * File and media helpers: resolving a content URI to an image path through MediaStore, extracting
 * extensions, saving a bitmap as a JPEG and registering it with the media store, trimming a
 * directory to its newest entries, and reading file sizes. Each method stands alone and reports
 * trouble through return values or printed stack traces.
 */
package com.dorleno.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {


    public static String getImagePath(Context context, Uri uri) {
        String imagePath = null;
        String path;
        path = uri.getPath();
        // Non-content URIs return null, and a content URI with no matching row returns an empty
        // string.
        if ("content".equals(uri.getScheme())) {
            Log.e("IMAGE", path);
            String wholeID;
            // The id is the text after the first colon, such as 123 from /document/image:123, or
            // else the last path segment, such as 45 from /external/images/media/45.
            if (path.contains(":")) {
                wholeID = path.split(":")[1];
            } else {
                String[] split = path.split("/");
                wholeID = split[split.length - 1];
            }
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{wholeID}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                imagePath = cursor.getString(columnIndex);
            } else {
                imagePath = "";
            }
            cursor.close();
        }
        return imagePath;
    }

    public static String getFileExtension(String filename) {
        if (!UrlUtils.isEmpty(filename)) {
            int dotpos = filename.lastIndexOf(".");
            int sepos = filename.lastIndexOf(File.separator);
            // A dot counts only after the last separator: dir/a.tar.gz gives gz, a.b/c gives an
            // empty string, and input that UrlUtils.isEmpty reports empty is returned as given.
            return (dotpos == -1) ? ""
                    : ((sepos < dotpos) ? filename.substring(dotpos + 1) : "");
        }
        return filename;
    }

    public static void saveBitmap(Context context, Bitmap bitmap) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "lendapp");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // A millisecond timestamp gives each save a new name in the lendapp folder of external
        // storage.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Quality 100 is the highest JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Write errors are only printed, and the media store insert and scan below still run
            // for the same path.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
        });

    }

    /**
     * Keeps only the 10 most recently modified entries of a directory, deleting older files.
     * Returns false if the path is a file or neither a file nor a directory.
     */
    public static boolean trimOldFiles(String dir) {
        // Stays true for an empty or nonexistent path and for any directory, even when some
        // deletes fail.
        boolean result = true;
        if (!UrlUtils.isEmpty(dir)) {
            File file = new File(dir);
            if (file.exists()) {
                if (file.isFile()) {
                    result = false;
                } else if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null && files.length > 10) {
                        // Insertion sort by lastModified, oldest first, so the entries to delete
                        // sit at the front.
                        for (int i = 1; i < files.length; i++) {
                            File temp = files[i];
                            int j = i;
                            while (j > 0
                                    && files[j - 1].lastModified() > temp
                                    .lastModified()) {
                                files[j] = files[j - 1];
                                j--;
                            }
                            files[j] = temp;
                        }

                        // With 13 entries this visits indices 0 to 2; directories among them are
                        // skipped, so more than ten entries can remain.
                        for (int i = 0; i < files.length - 10; i++) {
                            if (files[i].isFile()) {
                                files[i].delete();
                            }
                        }
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    public static long getFileSize(String fileName) {
        // -1 signals an empty name, a missing path or a directory.
        long size = -1;
        if (!UrlUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists() && file.isFile())
                size = file.length();
        }
        return size;
    }
}
