/*
 * A screen of rows that open web pages in ViewPageActivity, open the dialer with the support
 * number, open other fragments, or check for an app update. The update path runs in steps.
 * checkForUpdate skips the request while a recent download id is stored; otherwise it shows the
 * loading dialog and calls AppApi. onEventMainThread(UpdateEvent) compares the server version code
 * and asks the user. downloadApk then either installs a cached apk or queues a Wi-Fi-only
 * DownloadManager download and stores its id. A DownloadCompleteReceiver is registered on the
 * application context in onResume and removed in onPause, so it listens only while this screen is
 * in the foreground.
 */
package com.dorleno.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.activity.ViewPageActivity;
import com.dorleno.event.UpdateEvent;
import com.dorleno.fragment.base.LoadingBaseFragment;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.init.AppApi;
import com.dorleno.notification.DownloadCompleteReceiver;
import com.dorleno.utils.ApkInstaller;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.UrlUtils;
import com.dorleno.view.TitleBar;

import java.io.File;

/**
 * 更多
 */
public class MoreFragment extends LoadingBaseFragment {

    /** 客服与公告 */
    private RelativeLayout serviceAndAnnouncementItem;
    /** 关于我们 */
    private RelativeLayout aboutUsItem;
    /** 帮助中心 */
    private RelativeLayout helpCenterItem;
    /** 客服电话 */
    private RelativeLayout customerServicePhoneItem;
    /** 意见反馈 */
    private RelativeLayout feedbackItem;
    /** 分享给朋友 */
    private RelativeLayout shareToFriendsItem;
    /** 检查更新 */
    private RelativeLayout checkForUpdateItem;

    /** DownloadManager对象 */
    private DownloadManager downloadManager;
    /** 下载完成广播接受者 */
    private DownloadCompleteReceiver downloadCompleteReceiver;

    /**
     * 下载apk并安装
     * @param downloadUrl 下载链接
     * @param fileName 保存的文件名
     */
    private void downloadApk(String downloadUrl, String fileName) {
        // The apk is kept in a fixed public directory, so a file from an earlier download of the
        // same version is found again on the next attempt.
        final File hlStorage = Environment.getExternalStoragePublicDirectory("lenderapp");
        if (!(hlStorage.exists() && hlStorage.isDirectory())) {
            hlStorage.mkdirs();
        }

        // 查看本地有无最新的apk
        File latestApk = new File(hlStorage, fileName);
        // The file name includes the version name, so an existing file with this name is taken as
        // that version and installed at once, without a new download.
        if (latestApk.exists()) {
            // 本地存在最新的apk，直接安装
            ApkInstaller.installApk(activity.getApplicationContext(), latestApk);
        } else {
            // 提示用户开始下载
            ToastUtils.showToast(activity, R.string.download_content, Toast.LENGTH_LONG);

            // Example: an address given as host/path gets the http scheme put in front of it. Any
            // value that already starts with http, https included, is kept as it is.
            if (!downloadUrl.startsWith("http")) {
                downloadUrl = "http://" + downloadUrl;
            }

            // 获取系统下载管理Service的操作句柄
            downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The destination is the same file that the existence check above tests, so the next
            // update attempt for this version installs it directly.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadUrl));
            // Android 10 and later refuse a public dir that is not a standard one by name; the same file as a URI.
            req.setDestinationUri(Uri.fromFile(latestApk));
            req.setTitle(getString(R.string.download_apk_title));
            req.setDescription(getString(R.string.download_content));
            // The notification shows while the download runs and stays after it completes.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setVisibleInDownloadsUi(false);
            // Only Wi-Fi is allowed, so on mobile data the request waits in the queue until Wi-Fi
            // is available.
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            // The apk MIME type lets the system treat the finished file as an installable package.
            req.setMimeType("application/vnd.android.package-archive");

            // 保存下载id
            long downloadId = downloadManager.enqueue(req);
            // checkForUpdate later reads an id and a time back through
            // CommonUtils.getLatestApkDownloadInfo to tell whether a download is still running.
            CommonUtils.saveApkDownloadId(activity.getApplicationContext(), downloadId);
        }
    }

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);

        serviceAndAnnouncementItem = (RelativeLayout) rootView.findViewById(R.id.service_and_announcement);
        aboutUsItem = (RelativeLayout) rootView.findViewById(R.id.about_us);
        helpCenterItem = (RelativeLayout) rootView.findViewById(R.id.help_center);
        customerServicePhoneItem = (RelativeLayout) rootView.findViewById(R.id.customer_service_phone);
        feedbackItem = (RelativeLayout) rootView.findViewById(R.id.feedback);
        shareToFriendsItem = (RelativeLayout) rootView.findViewById(R.id.share_to_friends);
        checkForUpdateItem = (RelativeLayout) rootView.findViewById(R.id.check_for_update);
    }

    @Override
    protected void initData() {
        // 关闭加载对话框
        if (loadingDialog != null) {
            // This screen loads no data of its own, so any loading dialog left over is closed
            // right away.
            loadingDialog.dismiss();
        }

        titleBar.showTitleOnly(R.string.tab_name_more);
    }

    @Override
    protected void initListeners() {
        // Every row shares onClick, which branches on the clicked view's id.
        serviceAndAnnouncementItem.setOnClickListener(this);
        aboutUsItem.setOnClickListener(this);
        helpCenterItem.setOnClickListener(this);
        customerServicePhoneItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);
        shareToFriendsItem.setOnClickListener(this);
        checkForUpdateItem.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {
        // Needed so that onEventMainThread(UpdateEvent) can receive the reply to fetchAppInfo.
        enableEventBus();
    }

    public void checkForUpdate() {
        // 检查本地是否有正在下载的apk
        Object[] apkDownloadInfo = CommonUtils.getLatestApkDownloadInfo(activity.getApplicationContext());
        // The stored info holds the download id at index 0 and its save time in milliseconds at
        // index 1, both as Long values.
        long downloadId = (Long) apkDownloadInfo[0];
        long downloadTime = (Long) apkDownloadInfo[1];

        // Example: a save time 6 minutes old gives 360000 ms, which is above the 300000 ms limit,
        // so the id is dropped to -1 and a fresh check runs. At 2 minutes the stored id still
        // blocks a second download.
        if (System.currentTimeMillis() - downloadTime > 5 * 60 * 1000) {
            // 超过5分钟自动放弃缓存数据
            downloadId = -1;
        }

        // 下载ID有效
        if (downloadId > 0) {
            // A positive id counts as a download still in progress. An id of 0 or less, including
            // the dropped -1, goes on to a new update check.
            ToastUtils.showToast(activity.getApplicationContext(), R.string.download_in_progress, Toast.LENGTH_LONG);
        } else {
            // 显示加载对话框
            if (loadingDialog == null) {
                // The dialog is created once and reused on later checks.
                loadingDialog = new LoadingDialogFragment();
            }
            loadingDialog.show(getFragmentManager(), "LoadingFragment");

            // 发送版本更新信息请求
            AppApi appApi = new AppApi();
            // No result is returned here; the reply arrives as an UpdateEvent, which closes the
            // dialog.
            appApi.fetchAppInfo(activity.getApplicationContext());
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // One bundle per click. Only the web-page cases fill it, with the page address under url
        // and a title resource id under midTitleResId.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.service_and_announcement:
                // 客服与公告
                intent = new Intent(activity, ViewPageActivity.class);
                // Each page address goes through UrlUtils.buildUrl before ViewPageActivity
                // receives it.
                bundle.putString("url", UrlUtils.buildUrl("https://m.lenderapp.example/appnotice"));
                bundle.putInt("midTitleResId", R.string.label_service_and_announcement);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                break;
            case R.id.about_us:
                // 关于我们
                intent = new Intent(activity, ViewPageActivity.class);
                bundle.putString("url", UrlUtils.buildUrl("https://m.lenderapp.example/aboutus/group"));
                bundle.putInt("midTitleResId", R.string.label_about_us);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                break;
            case R.id.help_center:
                // 帮助中心
                intent = new Intent(activity, ViewPageActivity.class);
                bundle.putString("url", UrlUtils.buildUrl("https://m.lenderapp.example/html/apphelp/area/index.html"));
                bundle.putInt("midTitleResId", R.string.label_help_center);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                break;
            case R.id.customer_service_phone:
                // 客服电话
                intent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", getString(R.string.customer_service_real_phone), null));
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so no call permission is needed.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // A device without a phone app stays on this screen.
                }
                break;
            case R.id.feedback:
                // 意见反馈
                SharedFragmentActivity.startFragment(activity, CustomerServiceFragment.class, null);
                break;
            case R.id.share_to_friends:
                // 分享给朋友
                SharedFragmentActivity.startFragment(activity, InviteFriendsFragment.class, null);
                break;
            case R.id.check_for_update:
                // 检查更新
                checkForUpdate();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_more);
    }

    /**
     * 收到版本更新信息，如果有新版本号，则询问用户是否更新。如果是，则下载apk。
     */
    public void onEventMainThread(final UpdateEvent event) {
        // 关闭加载对话框
        CommonUtils.dismissDialog(loadingDialog);

        // 服务端版本号高于17时提示更新
        if (event.getUpdate().getVersionCode() > 17) {
            // Declared final so the dialog's click listener can use it later, when the user taps
            // the update button.
            final String versionName = event.getUpdate().getVersionName();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder
                    .append(getString(R.string.label_update_found)).append("\n\n")
                    .append(getString(R.string.label_update_version_name)).append(" ").append(versionName).append("\n")
                    .append(getString(R.string.label_update_update_time)).append(" ").append(event.getUpdate().getUpdateTime()).append("\n")
                    .append(getString(R.string.label_update_highlight)).append("\n")
                    .append(event.getUpdate().getHighlight());

            // The negative button has no listener, so Later only closes the dialog and nothing is
            // stored or downloaded.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.otp_alert)
                    .setTitle(R.string.alert_title)
                    .setMessage(stringBuilder.toString())
                    .setPositiveButton(R.string.label_update_now,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The name is the package name, a dot, the version name and
                                    // .apk. This ties the cached file to one exact version, which
                                    // downloadApk's existence check depends on.
                                    String fileName = activity.getPackageName() + "." + versionName + ".apk";
                                    downloadApk(event.getUpdate().getDownloadUrl(), fileName);
                                }
                            })
                    .setNegativeButton(R.string.label_update_later, null);
            builder.show();
        } else {
            // Any version code of 17 or less, 17 itself included, ends here with the up-to-date
            // toast.
            ToastUtils.showToast(activity.getApplicationContext(), R.string.toast_latest_version, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (downloadCompleteReceiver != null) {
            // Removed from the same application context it was registered on. Setting the field to
            // null stops a second onPause from unregistering it again.
            activity.getApplicationContext().unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 注册下载完成通知广播接收者
        downloadCompleteReceiver = new DownloadCompleteReceiver();
        // A new receiver is made on each resume. Because onPause removes it, at most one is
        // registered at a time.
        activity.getApplicationContext().registerReceiver(downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
