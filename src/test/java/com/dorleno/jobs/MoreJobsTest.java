/*
 * Robolectric tests that drive the main screen's fourth tab and the screens its rows open, against
 * the test host that AppHost.install sets up before each test. moreTab switches the tab and waits
 * for its content, open taps a row and starts whatever intent the tap produced, and title and
 * loadedUrl read the resulting screen. The update tests share checkForUpdate, update and
 * updateNow. Those tests clear the stored download id before they start, and they reset the dialog
 * and toast shadows before each tap, so that earlier state cannot satisfy a wait.
 */
package com.dorleno.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.MainActivity;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.activity.ViewPageActivity;
import com.dorleno.config.PayType;
import com.dorleno.fragment.InviteFriendsFragment;
import com.dorleno.fragment.WebContentFragment;
import com.dorleno.host.AppHost;
import com.dorleno.utils.CommonUtils;
import com.dorleno.view.WebviewWithProgressbar;

import java.io.File;

import lending.server.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J44–J47 and WebContentFragment: the more tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /**
     * Fetched after AppHost.install in every test, so all intents and string lookups go through
     * the installed host's application.
     */
    private Application app;

    @Before
    public void setUp() {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Index 3 is the tab holding the check_for_update row. The result of the wait is ignored, so a
     * tab that never fills shows up later as a null view, not as a failure here.
     */
    private static Activity moreTab(Activity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        AppHost.idle(() -> main.findViewById(R.id.check_for_update) != null, 5000);
        return main;
    }

    /**
     * The tap must start an activity: Jobs.next takes the intent the click produced and Jobs.start
     * launches it as the returned screen.
     */
    private static Activity open(Activity from, int row) throws Exception {
        from.findViewById(row).performClick();
        return Jobs.start(Jobs.next(from));
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.frame_title_text_title)).getText().toString();
    }

    /**
     * The page's shadow records URLs on the inner WebView, not on the WebviewWithProgressbar
     * wrapper, so the wrapper is unwrapped first.
     */
    private static String loadedUrl(Activity page) {
        WebView web = ((WebviewWithProgressbar) page.findViewById(R.id.haoli_webview)).getWebview();
        return ((ShadowWebView) Shadow.extract(web)).getLastLoadedUrl();
    }

    @Test
    public void moreTabOpensPagesDialerAndScreens() throws Exception {
        Activity main = moreTab(Jobs.start(new Intent(app, MainActivity.class)));
        // Each pair is a row id and the string resource its page must show as the title; only the
        // URL prefix is checked, so each row may load any path on that site.
        int[][] pages = {{R.id.service_and_announcement, R.string.label_service_and_announcement},
                {R.id.about_us, R.string.label_about_us}, {R.id.help_center, R.string.label_help_center}};
        for (int[] page : pages) {
            Activity browser = open(main, page[0]);
            assertEquals(app.getString(page[1]), title(browser));
            assertTrue(loadedUrl(browser).startsWith("https://m.lenderapp.example/"));
        }
        // The dial intent's data is "tel:" joined to the customer_service_real_phone string, not
        // the number shown on the row.
        main.findViewById(R.id.customer_service_phone).performClick();
        Intent dial = Jobs.next(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + app.getString(R.string.customer_service_real_phone), dial.getData().toString());
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves. The second tap passes only if that error is handled and no activity is
        // recorded. It is switched off in finally so the later taps can start unresolved screens
        // again.
        shadowOf(app).checkActivities(true);
        try {
            // a device without a phone app stays on the screen
            main.findViewById(R.id.customer_service_phone).performClick();
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            shadowOf(app).checkActivities(false);
        }

        assertEquals(app.getString(R.string.label_online_service), title(open(main, R.id.feedback)));
        main.findViewById(R.id.share_to_friends).performClick();
        // The share row starts the shared fragment host, which receives the fragment class through
        // the "intent_fragment_name" extra.
        assertEquals(InviteFriendsFragment.class, Jobs.next(main).getSerializableExtra("intent_fragment_name"));
    }

    @Test
    public void customerServiceOpensQqAndWeixinAndSavesTheQrWithTheWeixinHint() throws Exception {
        // The customer service screen is the one the feedback row opens.
        Activity service = open(moreTab(Jobs.start(new Intent(app, MainActivity.class))), R.id.feedback);
        Activity qq = open(service, R.id.kefu_qq);
        assertEquals(app.getString(R.string.label_help_center), title(qq));
        assertEquals("https://www.lending.example/app400qq", loadedUrl(qq));

        service.findViewById(R.id.kefu_weixin).performClick();
        Intent weixin = Jobs.next(service);
        // The second channel is not a URL row: its intent carries PayType.WEIXINQRCODE under
        // "actionFlag", and the page it starts decides what to load from that flag.
        assertEquals(PayType.WEIXINQRCODE, weixin.getSerializableExtra("actionFlag"));
        Activity page = Jobs.start(weixin);
        WebviewWithProgressbar view = page.findViewById(R.id.haoli_webview);
        ShadowWebView web = Shadow.extract(view.getWebview());
        // Try: a long press on text opens no menu.
        ShadowDialog.reset();
        // UNKNOWN_TYPE stands for a long press on plain text; with the dialog shadow just reset,
        // any menu would become the latest dialog.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        view.performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        // An IMAGE_TYPE hit with a URL makes the long press show a list dialog; item 0 is the save
        // action, which reports back through the toast.
        web.setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.IMAGE_TYPE, "https://www.lendapp.example/captcha"));
        view.performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        String hint = app.getString(R.string.hint_save_to_phone_weixin);
        assertTrue(AppHost.idle(() -> hint.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // listFiles gives null when the directory was never created, so the check covers both a
        // missing directory and an empty one.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "lendapp").listFiles();
        assertTrue(saved != null && saved.length > 0);
    }

    /**
     * The user id from the host's server becomes the inviter value in the shared text, which ties
     * the share to the logged-in account.
     */
    @Test
    public void inviteFriendsSharesTheServersLinkAndTheButtonSharesAgain() throws Exception {
        State.User user = AppHost.server().addUser("t12invite", "abc12345", "13700130001");
        Activity main = moreTab(Jobs.logInWithGesture("13700130001", "abc12345"));
        main.findViewById(R.id.share_to_friends).performClick();
        // Built through a controller rather than Jobs.start so that finally can pause, stop and
        // destroy the screen, even when an assertion fails.
        ActivityController<SharedFragmentActivity> invite =
                Robolectric.buildActivity(SharedFragmentActivity.class, Jobs.next(main)).setup();
        try {
            Activity screen = invite.get();
            assertEquals(app.getString(R.string.label_share_to_friends), title(screen));
            assertEquals("https://m.lendapp.example/account/semi-reward/", loadedUrl(screen));
            // The first chooser is started by the screen on its own as it opens; the share_button
            // tap at the end of the first pass produces the second one.
            for (int i = 0; i < 2; i++) {
                Intent chooser = Jobs.next(screen);
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(app.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
                // The text is share_text, one space, then the register link with the user's id as
                // inviter.
                assertEquals(app.getString(R.string.share_text) + " https://m.lendapp.example/register?inviter=" + user.id,
                        send.getStringExtra(Intent.EXTRA_TEXT));
                Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
                // The stream extra points at a file named for_share.jpg; only the name is
                // compared, not its directory.
                assertTrue(new File(image.getPath()).getName().equals("for_share.jpg"));
                screen.findViewById(R.id.share_button).performClick();
            }
        } finally {
            invite.pause().stop().destroy();
        }
    }

    /** Taps "check for update": the server's update dialog, or null when a toast answers. */
    private static AlertDialog checkForUpdate(Activity main) {
        // Both shadows are cleared first, so a dialog or toast from an earlier tap cannot end the
        // wait below. Up to 10000 is allowed for either answer.
        ShadowDialog.reset();
        ShadowToast.reset();
        main.findViewById(R.id.check_for_update).performClick();
        AppHost.idle(() -> update() != null || ShadowToast.getTextOfLatestToast() != null, 10000);
        return update();
    }

    /**
     * The positive button's handler may post work to the main looper, so the looper is drained
     * before the caller checks downloads or started activities.
     */
    private static void updateNow(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; otherwise a
     * progress dialog would pass for the server's update dialog.
     */
    private static AlertDialog update() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) ? (AlertDialog) dialog : null;
    }

    /**
     * Version 18 is above the 17 that the last update test shows as current. The stored download
     * id is set to -1 first so that a download saved earlier cannot trigger the in-progress toast.
     */
    @Test
    public void updateQueuesTheDownloadAndTheCompletionInstallsIt() throws Exception {
        AppHost.server().publishVersion(18, "1.0.18", "更快的首页");
        CommonUtils.saveApkDownloadId(app, -1);
        Activity main = moreTab(Jobs.start(new Intent(app, MainActivity.class)));
        AlertDialog dialog = checkForUpdate(main);
        // The dialog message must carry the version name, the release notes and the server's
        // versionTime.
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("1.0.18") && message.contains("更快的首页")
                && message.contains(AppHost.server().state.versionTime));
        // The update answer comes over HTTPS alone, where no one on the way can alter it.
        assertFalse(AppHost.server().plainPaths.contains("/service/semi-app/Android"));

        // The shadow download manager keeps every enqueued request, so the update's request can be
        // looked up by the id the app stored.
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Android numbers downloads from 1, the host from 0: an earlier download takes the 0.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://www.app.example/earlier")));
        updateNow(dialog);
        ShadowDownloadManager shadow = Shadow.extract(downloads);
        // getLatestApkDownloadInfo returns the stored id at index 0, as a Long, and the save time
        // at index 1.
        long id = (Long) CommonUtils.getLatestApkDownloadInfo(app)[0];
        DownloadManager.Request request = shadow.getRequest(id);
        assertNotNull(request);

        // Try: tap again within five minutes of a download.
        assertNull(checkForUpdate(main));
        assertEquals(app.getString(R.string.download_in_progress), ShadowToast.getTextOfLatestToast());

        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // After the request is marked successful, the completion broadcast with its id must start
        // an installer for the downloaded file. The wait's condition is always false, so it just
        // lets 200 pass for the receiver to run.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.idle(() -> false, 200);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file lands under lenderapp with the package name and version name in its file name;
        // afterwards the stored id is back to -1.
        assertTrue(install.getData().getPath().endsWith("lenderapp/com.dorleno.1.0.18.apk"));
        assertEquals(-1L, CommonUtils.getLatestApkDownloadInfo(app)[0]);
    }

    /**
     * The APK is created in advance under the name the app derives for 1.0.19. createNewFile
     * returns false when the file already exists, which the exists check accepts.
     */
    @Test
    public void updateInstallsAFileAlreadyThereAndAFailedDownloadClearsTheId() throws Exception {
        AppHost.server().publishVersion(19, "1.0.19", "");
        CommonUtils.saveApkDownloadId(app, -1);
        File apk = new File(Environment.getExternalStoragePublicDirectory("lenderapp"), "com.dorleno.1.0.19.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile() || apk.exists());
        Activity main = moreTab(Jobs.start(new Intent(app, MainActivity.class)));
        // With the file in place, tapping update starts the installer on it directly, so the
        // started activity's data is that file's Uri.
        updateNow(checkForUpdate(main));
        assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());

        // Once the file is deleted, the same tap queues a download and stores its id.
        apk.delete();
        updateNow(checkForUpdate(main));
        long id = (Long) CommonUtils.getLatestApkDownloadInfo(app)[0];
        ShadowDownloadManager shadow = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadow.getRequest(id))).setStatus(DownloadManager.STATUS_FAILED);
        // A FAILED completion must clear the stored id and start nothing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.idle(() -> false, 200);
        assertEquals(-1L, CommonUtils.getLatestApkDownloadInfo(app)[0]);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateAtVersion17ShowsLatest() throws Exception {
        AppHost.server().publishVersion(17, "1.0.17", "");
        CommonUtils.saveApkDownloadId(app, -1);
        Activity main = moreTab(Jobs.start(new Intent(app, MainActivity.class)));
        // The same version as the app gives no dialog, only the toast_latest_version toast.
        assertNull(checkForUpdate(main));
        assertEquals(app.getString(R.string.toast_latest_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webContentShowsTheTitleAndRendersTheContent() throws Exception {
        // titleMiddleTxt carries a string resource id for the title bar, and content carries HTML
        // that the fragment passes unchanged to loadDataWithBaseURL.
        Bundle args = new Bundle();
        args.putInt("titleMiddleTxt", R.string.label_borrow_content);
        args.putString("content", "<p>借款用途：周转</p>");
        SharedFragmentActivity.startFragmentNewTask(app, WebContentFragment.class, args);
        Activity host = Jobs.start(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.label_borrow_content), title(host));
        ShadowWebView web = Shadow.extract(host.findViewById(R.id.webview));
        assertEquals("<p>借款用途：周转</p>", web.getLastLoadDataWithBaseURL().data);
        // The title bar's left button finishes the host activity.
        host.findViewById(R.id.frame_title_left).performClick();
        assertTrue(host.isFinishing());
    }
}
