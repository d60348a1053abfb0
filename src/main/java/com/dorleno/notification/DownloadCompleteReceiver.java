/*
 * Reacts to a finished download broadcast only when it belongs to the APK download whose id was
 * saved earlier, installing the file on success and clearing the saved id on success or failure.
 */
package com.dorleno.notification;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dorleno.utils.ApkInstaller;
import com.dorleno.utils.CommonUtils;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Element 0 is the saved id as a Long; after a finished download it reads -1, because this
        // receiver saves -1 then.
        Long latestApkDownloadId = (Long) CommonUtils.getLatestApkDownloadInfo(context)[0];
        long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadApkId);

        // Broadcasts for any other download are ignored; the Long is unboxed for this comparison.
        if (downloadApkId == latestApkDownloadId) {
            // 检查下载结果
            Cursor cursor = null;
            int status = -1;
            String uriString = null;
            try {
                cursor = downloadManager.query(query);
                // If the query finds no row, status stays -1 and neither branch below runs, so the
                // saved id is kept.
                if (cursor != null && cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // 下载成功
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                CommonUtils.saveApkDownloadId(context, -1);
                // The local URI is turned into a file path before installation.
                ApkInstaller.installApk(context, new File(Uri.parse(uriString).getPath()));
            } else if (status == DownloadManager.STATUS_FAILED) {
                CommonUtils.saveApkDownloadId(context, -1);
            }
        }
    }

}
