package com.dorleno.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.LoginActivity;
import com.dorleno.guesturelock.LockPatternView;
import com.dorleno.guesturelock.LockSetupActivity;
import com.dorleno.host.AppHost;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: a user's steps through the app's own screens. */
public final class Jobs {

    private Jobs() {
    }

    /** Builds the activity an intent names, as Android would start it. */
    public static Activity start(Intent intent) throws Exception {
        assertNotNull("no activity was started", intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.idle(() -> false, 300);
        return activity;
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent next(Activity activity) {
        Intent[] next = new Intent[1];
        AppHost.idle(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text a view shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The error an input shows, or null. */
    public static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** The class name of the fragment the intent opens, or of its activity when it names no fragment. */
    public static String fragment(Intent intent) {
        Object type = intent.getSerializableExtra("intent_fragment_name");
        return type == null ? intent.getComponent().getClassName() : ((Class<?>) type).getName();
    }

    /** The rows a list shows, its header and footer views aside; 0 before it has an adapter. */
    public static int count(ListView list) {
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Drags a list up from its last row, as a finger pulls it for the next page, and lets it settle. */
    public static void pullUp(PullToRefreshListView list) {
        ListView inner = list.getRefreshableView();
        inner.setSelection(inner.getCount() - 1);
        AppHost.idle(() -> false, 200);
        long time = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        for (int i = 0; i <= 16; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 16 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x, y - i * 20, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Releases a pull as the library does: refreshing state, then the listener for that end. The
     * request it sends is in flight until the test idles the main looper.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void pull(PullToRefreshBase view, boolean up) throws Exception {
        view.setRefreshing(false);
        Field one = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        Field two = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        one.setAccessible(true);
        two.setAccessible(true);
        if (one.get(view) != null) {
            ((PullToRefreshBase.OnRefreshListener) one.get(view)).onRefresh(view);
        } else if (up) {
            ((PullToRefreshBase.OnRefreshListener2) two.get(view)).onPullUpToRefresh(view);
        } else {
            ((PullToRefreshBase.OnRefreshListener2) two.get(view)).onPullDownToRefresh(view);
        }
    }

    /** The service's next answer on the path is its plain failure, with no data. */
    public static void failNext(String path) {
        AppHost.server().answerOnce(path, 200, "application/json; charset=UTF-8", "{\"success\":false,\"msg\":\"系统繁忙\"}");
    }

    /**
     * Taps another tab and at once the list's own tab again, before the other tab's page arrives,
     * and waits for the list to be loaded again.
     */
    public static void tapAwayAndBack(Activity activity, int away, int back, ListView list) {
        Object shown = list.getAdapter();
        activity.findViewById(away).performClick();
        activity.findViewById(back).performClick();
        newAdapter(list, shown);
    }

    /**
     * Pulls the list down while the server is down, so that its request times out, then starts the
     * server again; true if the pull ended.
     */
    public static boolean pullWhileServerDown(PullToRefreshBase<?> view) throws Exception {
        AppHost.serverDown();
        try {
            pull(view, false);
            return AppHost.idle(() -> !view.isRefreshing(), 10000);
        } finally {
            AppHost.serverUp();
        }
    }

    /** Waits until the list shows an adapter other than the given one, and a moment longer. */
    public static void newAdapter(ListView list, Object old) {
        assertTrue("the list was loaded again", AppHost.idle(() -> list.getAdapter() != old, 10000));
        AppHost.idle(() -> false, 300);
    }

    /** Logs in on the login screen with the captcha the server drew, and returns the next intent. */
    public static Intent logIn(String phone, String password) throws Exception {
        String before = AppHost.server().lastCaptcha();
        Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppHost.idle(() -> AppHost.server().lastCaptcha() != null && !AppHost.server().lastCaptcha().equals(before), 10000);
        type(login, R.id.edit_username, phone);
        type(login, R.id.edit_password, password);
        type(login, R.id.edit_captcha, AppHost.server().lastCaptcha());
        login.findViewById(R.id.button_login).performClick();
        return next(login);
    }

    /** Logs in and sets up the gesture pattern 0-1-2-5, landing on the main screen's account tab. */
    public static Activity logInWithGesture(String phone, String password) throws Exception {
        Intent setup = logIn(phone, password);
        assertEquals(LockSetupActivity.class.getName(), setup.getComponent().getClassName());
        Activity lockSetup = start(setup);
        LockPatternView pattern = lockSetup.findViewById(R.id.lock_pattern);
        draw(pattern, 0, 1, 2, 5);
        draw(pattern, 0, 1, 2, 5);
        return start(next(lockSetup));
    }

    /** Draws a pattern with the finger through the given cells (row * 3 + column). */
    public static void draw(LockPatternView view, int... cells) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(touch(view, time, action, cells[i]));
        }
        view.dispatchTouchEvent(touch(view, time, MotionEvent.ACTION_UP, cells[cells.length - 1]));
    }

    private static MotionEvent touch(View view, long time, int action, int cell) {
        float x = (cell % 3 + 0.5f) * view.getWidth() / 3;
        float y = (cell / 3 + 0.5f) * view.getHeight() / 3;
        return MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0);
    }
}
