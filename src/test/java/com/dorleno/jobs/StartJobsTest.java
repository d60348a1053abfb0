/*
 * Robolectric tests for the app's start and shared plumbing: the splash and guide, the main tabs,
 * deep links, push broadcasts, crash log trimming and upload, the signature check, routing when no
 * session exists, the gesture lock on return, the web page screen, the fragment host, the confirm
 * dialog and the loading dialog. Each test installs AppHost and then drives screens through Jobs
 * helpers, waiting on AppHost.idle or on the main looper. Server state is read under its own lock
 * while polling. Private statics are reached by reflection; where a test changes one that others
 * rely on, it puts the old value back in a finally block.
 */
package com.dorleno.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorleno.AppLockManager;
import com.dorleno.GlobalApplication;
import com.dorleno.R;
import com.dorleno.activity.GuideActivity;
import com.dorleno.activity.LoginActivity;
import com.dorleno.activity.MainActivity;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.activity.SplashActivity;
import com.dorleno.activity.ViewPageActivity;
import com.dorleno.crash.CrashHandler;
import com.dorleno.event.BundleEvent;
import com.dorleno.event.EnabledEvent;
import com.dorleno.fragment.BorrowDetailFragment;
import com.dorleno.fragment.CustomerServiceFragment;
import com.dorleno.fragment.MainFragment;
import com.dorleno.fragment.MoreFragment;
import com.dorleno.fragment.ProjectFragment;
import com.dorleno.fragment.base.ConfirmDialogFragment;
import com.dorleno.fragment.base.LoadingBaseFragment;
import com.dorleno.guesturelock.LockActivity;
import com.dorleno.guesturelock.LockSetupActivity;
import com.dorleno.host.AppHost;
import com.dorleno.notification.XiaomiMessageReceiver;
import com.dorleno.utils.PrefUtils;
import com.dorleno.view.WebviewWithProgressbar;
import com.xiaomi.mipush.sdk.c;

import de.greenrobot.event.EventBus;

import lending.server.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J01–J09, J48, J50: start, splash, guide, tabs, deep links, push, crash logs, integrity, routing, browser, hosting. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Gives each call a new phone: the first is "13700070001".
     */
    private static int phones;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.install();
    }

    private static String phone() {
        return String.format("1370007%04d", ++phones);
    }

    private static Intent waitSplash(Activity splash) {
        // Runs the main looper 5 s ahead, past the splash delay, then returns the screen it
        // started, or null if none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        return shadowOf(splash).getNextStartedActivity();
    }

    private static Fragment shown(Activity activity, int container) {
        return activity.getFragmentManager().findFragmentById(container);
    }

    @Test
    public void startSetsCookiesCrashHandlerAndRegistersPushTokenWithServer() {
        // Startup installs the app's cookie manager as the process default and the crash handler
        // as the default handler.
        assertSame(GlobalApplication.cookieManager, CookieHandler.getDefault());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The push token arrives asynchronously; the server must then hold it among its device
        // tokens.
        AppHost.idle(() -> PrefUtils.getString(app, "device_token") != null, 5000);
        String token = PrefUtils.getString(app, "device_token");
        assertNotNull(token);
        State state = AppHost.server().state;
        assertTrue(AppHost.idle(() -> {
            // Read under the state's lock because requests may change it while the test polls.
            synchronized (state) {
                return state.deviceTokens.containsValue(token);
            }
        }, 5000));
    }

    @Test
    public void firstStartShowsGuideAndLeavingItOpensMainForGood() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Jobs.start(launch);
        // Nothing starts before the splash delay.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Intent next = waitSplash(splash);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

        Activity guide = Jobs.start(next);
        ViewPager pager = guide.findViewById(R.id.viewpager);
        LinearLayout dots = guide.findViewById(R.id.ll);
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            for (int dot = 0; dot < 4; dot++) {
                // Only the dot of the current page is disabled; all the others stay enabled.
                assertEquals(dot != page, dots.getChildAt(dot).isEnabled());
            }
        }

        // Clicks every page child that has a click listener, which must open main and close the
        // guide.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                pager.getChildAt(i).performClick();
            }
        }
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // Once the guide has been left, the next launch goes straight to main.
        next = waitSplash(Jobs.start(launch));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A launch brought to the front closes the splash at once and starts nothing after the
        // delay.
        Activity again = Jobs.start(new Intent(launch).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        assertTrue(again.isFinishing());
        assertNull(waitSplash(again));

        // back during the delay: the splash goes and no screen opens after it
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        left.get().onBackPressed();
        assertTrue(left.get().isFinishing());
        left.pause().stop().destroy();
        assertNull(waitSplash(left.get()));
    }

    private static TabHost tabs(Activity main) {
        return main.findViewById(android.R.id.tabhost);
    }

    @Test
    public void mainTabsShowTheirFragmentsAndBackOnRootLeaves() throws Exception {
        Activity main = Jobs.start(new Intent(app, MainActivity.class));
        // Tab 0 is home, 1 projects, 3 more.
        assertTrue(shown(main, R.id.realtabcontent) instanceof MainFragment);
        tabs(main).setCurrentTab(1);
        AppHost.idle(() -> false, 300);
        Fragment project = shown(main, R.id.realtabcontent);
        assertTrue(project instanceof ProjectFragment);
        tabs(main).setCurrentTab(3);
        AppHost.idle(() -> false, 300);
        assertTrue(shown(main, R.id.realtabcontent) instanceof MoreFragment);
        tabs(main).setCurrentTab(1);
        AppHost.idle(() -> false, 300);
        // Coming back to tab 1 shows the same fragment instance, not a new one.
        assertSame(project, shown(main, R.id.realtabcontent));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void deepLinksOpenNoticeSuccessAndBorrowDetail() throws Exception {
        // Marks the guide as seen so the splash goes to main.
        PrefUtils.putBoolean(app, "pref_isFirstIn", false);
        String base = "lendapp://www.lendapp.example";
        // A link with another host opens nothing.
        Activity other = Jobs.start(new Intent(app, MainActivity.class).setData(Uri.parse("lendapp://other.example/notice/12")));
        assertNull(shadowOf(other).getNextStartedActivity());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/notice/12")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The browsable link resolves to the splash by the manifest.
        ActivityInfo target = app.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(SplashActivity.class.getName(), target.name);
        // The splash passes the link on to main as a new task.
        Intent main = waitSplash(Jobs.start(link.setClassName(app, target.name)));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent page = Jobs.next(Jobs.start(main));
        // /notice/12 becomes the mobile site's appnotice page with the same id.
        assertEquals("https://m.lendapp.example/appnotice/12", page.getStringExtra("url"));
        Activity notice = Jobs.start(page);
        assertEquals(app.getString(R.string.label_service_and_announcement), title(notice));

        // A success link opens the web page screen on the matching mobile site path.
        page = Jobs.next(Jobs.start(new Intent(app, MainActivity.class).setData(Uri.parse(base + "/success/7"))));
        assertEquals(ViewPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://m.lendapp.example/success/7", page.getStringExtra("url"));

        String encId = AppHost.server().state.borrows.get(0).encId;
        // A borrow detail link passes its encId to the host screen, which shows the borrow detail.
        Intent detail = Jobs.next(Jobs.start(new Intent(app, MainActivity.class).setData(Uri.parse(base + "/borrow/detail/" + encId))));
        assertEquals(encId, detail.getStringExtra("encId"));
        assertTrue(shown(Jobs.start(detail), R.id.content_fragment) instanceof BorrowDetailFragment);
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.frame_title_text_title)).getText().toString();
    }

    private Intent push(String action, boolean clicked) {
        // Explicit broadcast to the push receiver; clicked decides whether main should open.
        return new Intent(action).setClassName(app, XiaomiMessageReceiver.class.getName())
                .putExtra("content", "t7 news").putExtra("notified", true).putExtra("clicked", clicked);
    }

    @Test
    public void clickedPushOpensMainAndAccountSubscribesTopics() throws Exception {
        // Robolectric makes an Application for each test but keeps statics: the handler gets this
        // test's one, as the single Application of a process would have.
        Field handler = GlobalApplication.class.getDeclaredField("messageHandler");
        handler.setAccessible(true);
        handler.set(null, new XiaomiMessageReceiver.MessageHandler(app));
        // Unclicked messages, received or arrived, open nothing.
        app.sendBroadcast(push(c.ACTION_RECEIVE_MESSAGE, false));
        app.sendBroadcast(push(c.ACTION_MESSAGE_ARRIVED, false));
        AppHost.idle(() -> false, 300);
        assertNull(shadowOf(app).getNextStartedActivity());
        // A clicked message opens main as a new task.
        app.sendBroadcast(push(c.ACTION_RECEIVE_MESSAGE, true));
        AppHost.idle(() -> false, 300);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        String phone = phone();
        AppHost.server().addUser("t7push" + phone, "abc12345", phone);
        Jobs.logInWithGesture(phone, "abc12345");
        // Logging in sends a subscribe-topic command whose arguments include app_vip.
        assertTrue(AppHost.idle(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("subscribe-topic".equals(sent.getStringExtra("command"))
                        && sent.getStringArrayListExtra("command_arguments").contains("app_vip")) {
                    return true;
                }
            }
            return false;
        }, 10000));
    }

    @Test
    public void crashLogsAreTrimmedThenUploadedAndDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder was fixed when the class loaded, maybe under an earlier test's storage.
        Field field = CrashHandler.class.getDeclaredField("logDir");
        field.setAccessible(true);
        File dir = new File((String) field.get(null));
        dir.mkdirs();
        // Empties the folder so only this test's logs count.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        for (int i = 0; i < 12; i++) {
            File log = new File(dir, String.format("crash_2020-01-01_00-00-%02d.cr", i));
            Files.write(log.toPath(), ("t7 crash " + i).getBytes());
            // Modification times one second apart make log 0 the oldest and log 11 the newest.
            log.setLastModified(1577836800000L + i * 1000L);
        }
        String saved = CrashHandler.getInstance().saveCrashLog(new IllegalStateException("t7 boom"));
        // Saving one more trims the oldest first: 12 old plus 1 new minus logs 00 and 01 leaves
        // 11.
        assertEquals(11, dir.list().length);
        assertFalse(new File(dir, "crash_2020-01-01_00-00-00.cr").exists());
        assertFalse(new File(dir, "crash_2020-01-01_00-00-01.cr").exists());
        assertTrue(new String(Files.readAllBytes(new File(dir, saved).toPath())).contains("t7 boom"));

        // Launching the app uploads every remaining log and deletes it.
        Jobs.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        List<String> sent = new ArrayList<>();
        // Logs 2 to 11 must reach the server, each ending with a newline.
        for (int i = 2; i < 12; i++) {
            sent.add("t7 crash " + i + "\n");
        }
        State state = AppHost.server().state;
        List<String> reports = new ArrayList<>();
        assertTrue(AppHost.idle(() -> {
            synchronized (state) {
                reports.clear();
                reports.addAll(state.crashReports);
            }
            // Done when the folder is empty and every expected report has arrived.
            return dir.list().length == 0 && reports.containsAll(sent);
        }, 10000));
        // A log trimmed before upload is never sent.
        assertFalse(reports.contains("t7 crash 0\n"));
        assertTrue(reports.stream().anyMatch(report -> report.contains("t7 boom")));
    }

    /** Collects what the app posts on its event bus. */
    public static class Events {
        /**
         * Filled in posting order on the main thread; tests read its last element as the latest
         * event.
         */
        public final List<Object> got = new ArrayList<>();

        public void onEventMainThread(EnabledEvent event) {
            got.add(event);
        }

        public void onEventMainThread(BundleEvent event) {
            got.add(event);
        }
    }

    private void signWith(byte[] certificate) throws Exception {
        // Replaces the installed package's signatures with one made from the given bytes.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(certificate)};
    }

    @Test
    public void integrityCheckKeepsGenuineAppAndClosesOtherSignatures() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            Activity login = Jobs.start(new Intent(app, LoginActivity.class));
            assertTrue(AppHost.idle(() -> !events.got.isEmpty(), 10000));
            // A genuine signature posts an enabled event and leaves login open.
            assertTrue(((EnabledEvent) events.got.get(0)).getEnabled());
            assertFalse(login.isFinishing());

            signWith("t7 not the genuine certificate".getBytes());
            Activity other = Jobs.start(new Intent(app, LoginActivity.class));
            // Any other signature closes login with the integrity hint, and main closes too.
            assertTrue(AppHost.idle(other::isFinishing, 10000));
            assertEquals(app.getString(R.string.hint_integrity_error), ShadowToast.getTextOfLatestToast());
            Activity home = Jobs.start(new Intent(app, MainActivity.class));
            assertTrue(AppHost.idle(home::isFinishing, 10000));
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    /** Opens the account tab without a session; every RouteFragment alive routes to the expected screen. */
    private void accountTabRoutesTo(Class<? extends Activity> expected) throws Exception {
        Activity main = Jobs.start(new Intent(app, MainActivity.class));
        // Tab 2 is the account tab, which needs a session.
        tabs(main).setCurrentTab(2);
        assertEquals(expected.getName(), Jobs.next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        AppHost.idle(() -> false, 300);
        // Drains any further starts, since each routing fragment alive may route; all must go to
        // the same screen.
        for (Intent more; (more = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(expected.getName(), more.getComponent().getClassName());
        }
        // single-top launch mode keeps those repeated starts from stacking screens.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, expected), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
    }

    @Test
    public void unauthorizedRoutesToLoginOrGestureByWhatIsStored() throws Exception {
        // Nothing stored, or a username with an empty token, routes to login.
        accountTabRoutesTo(LoginActivity.class);
        PrefUtils.putString(app, "pref_username", "t7someone");
        PrefUtils.putString(app, "pref_mobile_token", "");
        accountTabRoutesTo(LoginActivity.class);
        // A stored token without a pattern routes to gesture setup; with a pattern, to the lock.
        PrefUtils.putString(app, "pref_mobile_token", "t7token");
        accountTabRoutesTo(LockSetupActivity.class);
        PrefUtils.putString(app, "haoli_gusture_lock", "t7pattern");
        accountTabRoutesTo(LockActivity.class);
        // A 401 whose body comes with no Content-Type routes all the same.
        AppHost.server().answerOnce("/invest/semi-index", 401, null, "Unauthorized");
        accountTabRoutesTo(LockActivity.class);
    }

    @Test
    public void comingBackFromBackgroundAsksForGestureLockOnce() throws Exception {
        String phone = phone();
        AppHost.server().addUser("t7lock" + phone, "abc12345", phone);
        Activity main = Jobs.logInWithGesture(phone, "abc12345");
        main.findViewById(R.id.invest_stat).performClick();
        Activity stat = Jobs.start(Jobs.next(main));
        // Private count of started screens, which the lock manager uses to tell when the app goes
        // to the background.
        Field field = AppLockManager.class.getDeclaredField("startedActivities");
        field.setAccessible(true);
        int before = field.getInt(AppLockManager.getInstance());
        // Robolectric leaves every screen it built started: count the top one alone, as a device
        // that has stopped the ones below.
        field.setInt(AppLockManager.getInstance(), 1);
        try {
            // Stopping and starting the top screen plays leaving and returning to the app.
            new Instrumentation().callActivityOnStop(stat);
            new Instrumentation().callActivityOnStart(stat);
        } finally {
            // The real count is put back so later tests see it unchanged.
            field.setInt(AppLockManager.getInstance(), before);
        }
        // Each RouteFragment alive routes: both screens close and ask for the lock, which the
        // manifest keeps to one instance on top.
        int locks = 0;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            locks += LockActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        // Both screens route, so two lock starts are expected.
        assertEquals(2, locks);
        assertTrue(main.isFinishing() && stat.isFinishing());
        ActivityInfo lock = app.getPackageManager().getActivityInfo(new ComponentName(app, LockActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, lock.launchMode);
    }

    /** Long-presses an image of the page and picks "save to phone" in the menu. */
    private void saveImageShows(Activity page, int hint) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebviewWithProgressbar web = page.findViewById(R.id.haoli_webview);
        // Makes a long press land on an image at the given address.
        shadowOf(web.getWebview()).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.IMAGE_TYPE, "https://www.lendapp.example/captcha"));
        web.performLongClick();
        AppHost.idle(() -> false, 300);
        // Item 0 is the save-to-phone choice.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(AppHost.idle(() -> app.getString(hint).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void browserTakesTitleWalksHistoryAndSavesQrImage() throws Exception {
        Activity main = Jobs.start(new Intent(app, MainActivity.class));
        tabs(main).setCurrentTab(3);
        AppHost.idle(() -> false, 300);
        main.findViewById(R.id.feedback).performClick();
        Activity service = Jobs.start(Jobs.next(main));
        service.findViewById(R.id.kefu_weixin).performClick();
        Activity page = Jobs.start(Jobs.next(service));
        // The customer service page opens the help center title and its own page address.
        assertEquals(app.getString(R.string.label_help_center), title(page));
        WebviewWithProgressbar web = page.findViewById(R.id.haoli_webview);
        ShadowWebView shadow = shadowOf(web.getWebview());
        assertEquals("https://www.lending.example/html/apphelp/weixin.html", shadow.getLastLoadedUrl());

        saveImageShows(page, R.string.hint_save_to_phone_weixin);
        // The image is saved under the lendapp folder of external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "lendapp").list().length > 0);

        // With two history entries, back first goes back inside the page, then leaves.
        shadow.pushEntryToHistory("https://www.lending.example/html/apphelp/weixin.html");
        shadow.pushEntryToHistory("https://www.lendly.example/next");
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(1, shadow.getGoBackInvocations());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void browserTitleFallsBackAndOtherPagesGiveThePlainSaveHint() throws Exception {
        Intent intent = new Intent(app, ViewPageActivity.class).putExtra("url", "https://m.lendapp.example/x");
        // With no title extras the title is the help string; a midTitleResId replaces it, and a
        // title extra wins over both.
        assertEquals(app.getString(R.string.help), title(Jobs.start(intent)));
        intent.putExtra("midTitleResId", R.string.label_help_center);
        assertEquals(app.getString(R.string.label_help_center), title(Jobs.start(intent)));
        ViewPageActivity page = (ViewPageActivity) Jobs.start(intent.putExtra("title", "t7 page"));
        assertEquals("t7 page", title(page));
        // Pages other than the weixin one give the plain save hint.
        saveImageShows(page, R.string.hint_save_to_phone_done);
        // The title bar's back leaves at once, whatever the page history holds.
        shadowOf(((WebviewWithProgressbar) page.findViewById(R.id.haoli_webview)).getWebview()).setCanGoBack(true);
        page.goBack(null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void hostShowsGivenFragmentWithAndWithoutScrollAndAsNewTask() throws Exception {
        Activity main = Jobs.start(new Intent(app, MainActivity.class));
        tabs(main).setCurrentTab(3);
        AppHost.idle(() -> false, 300);
        main.findViewById(R.id.feedback).performClick();
        Activity host = Jobs.start(Jobs.next(main));
        assertTrue(shown(host, R.id.content_fragment) instanceof CustomerServiceFragment);
        // The plain start wraps the fragment in a scroll view; startFragmentNoScroll does not.
        assertTrue(host.findViewById(R.id.content_fragment).getParent() instanceof ScrollView);

        Bundle args = new Bundle();
        args.putString("encId", "t7");
        SharedFragmentActivity.startFragmentNoScroll(main, CustomerServiceFragment.class, args);
        host = Jobs.start(Jobs.next(main));
        Fragment fragment = shown(host, R.id.content_fragment);
        assertTrue(fragment instanceof CustomerServiceFragment);
        assertEquals("t7", fragment.getArguments().getString("encId"));
        assertFalse(host.findViewById(R.id.content_fragment).getParent() instanceof ScrollView);

        // Starting from the application context needs the new task flag; the fragment class
        // travels in the arguments under intent_fragment_name.
        SharedFragmentActivity.startFragmentNewTask(app, MoreFragment.class, null);
        Intent task = shadowOf(app).getNextStartedActivity();
        assertTrue((task.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        fragment = shown(Jobs.start(task), R.id.content_fragment);
        assertTrue(fragment instanceof MoreFragment);
        assertEquals(MoreFragment.class, fragment.getArguments().getSerializable("intent_fragment_name"));
    }

    @Test
    public void confirmDialogAnswersBothWaysWithItsArguments() throws Exception {
        Activity host = Jobs.start(new Intent(app, SharedFragmentActivity.class));
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            // Each pass shows a new dialog and presses one button.
            for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Bundle args = new Bundle();
                args.putString("title", "t7 sure?");
                args.putInt("id", button);
                ConfirmDialogFragment confirm = new ConfirmDialogFragment();
                confirm.setArguments(args);
                confirm.show(host.getFragmentManager(), "ConfirmFragment");
                AppHost.idle(() -> false, 100);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals("t7 sure?", shadowOf(dialog).getTitle().toString());
                dialog.getButton(button).performClick();
                AppHost.idle(() -> false, 100);
                // The latest event reports success only for the positive button, carries back the
                // id given, and the dialog is gone.
                BundleEvent answer = (BundleEvent) events.got.get(events.got.size() - 1);
                assertEquals(button == DialogInterface.BUTTON_POSITIVE, answer.getSuccess());
                assertEquals(button, answer.getBundle().getInt("id"));
                assertFalse(dialog.isShowing());
            }
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void loadingDialogShowsUntilHomeLoadsAndOfflineGivesHint() throws Exception {
        Activity main = Jobs.start(new Intent(app, MainActivity.class));
        LoadingBaseFragment home = (LoadingBaseFragment) shown(main, R.id.realtabcontent);
        // The home fragment creates its loading dialog and hides it once loaded; a progress dialog
        // must have been shown.
        assertNotNull(home.loadingDialog);
        assertTrue(AppHost.idle(() -> home.loadingDialog.getDialog() == null || !home.loadingDialog.getDialog().isShowing(), 10000));
        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown |= dialog instanceof ProgressDialog;
        }
        assertTrue(shown);

        // With no active network, no loading dialog is made and the network error toast shows
        // instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = Jobs.start(new Intent(app, MainActivity.class));
        assertNull(((LoadingBaseFragment) shown(main, R.id.realtabcontent)).loadingDialog);
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
