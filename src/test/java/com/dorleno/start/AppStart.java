package com.dorleno.start;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.dorleno.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs the app in Robolectric the way Android would. It starts the replacement
 * server and does the host part (AppHost), sends the manifest's launcher intent, lets the splash
 * delay pass, prints which activity and fragments show and saves a PNG of each screen it reaches in
 * target/screens. The app's preferences are kept in target/app-data between runs, as a device keeps
 * an app's data, so the first run shows the guide and the next one the main screen.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final File screens = new File("target/screens");
    private final File appData = new File("target/app-data");
    private int shot;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHost.install();
        File prefs = new File(context.getDataDir(), "shared_prefs");
        copy(appData, prefs);
        screens.mkdirs();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = show(launch);
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().endsWith("GuideActivity")) {
            // A user leaves the guide from its last page.
            activity = show(next);
            ViewPager pager = activity.findViewById(com.dorleno.R.id.viewpager);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            settle(activity);
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).hasOnClickListeners()) {
                    pager.getChildAt(i).performClick();
                }
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next != null) {
            activity = show(next);
            TabHost tabs = activity.findViewById(android.R.id.tabhost);
            for (int i = 1; tabs != null && i < tabs.getTabWidget().getTabCount(); i++) {
                tabs.setCurrentTab(i);
                settle(activity);
            }
            if (tabs != null) {
                tabs.setCurrentTab(0);
                settle(activity);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        copy(prefs, appData);
    }

    private Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        settle(activity);
        return activity;
    }

    /** Lets the screen's requests come back, then prints and saves what it shows. */
    private void settle(Activity activity) throws Exception {
        AppHost.idle(() -> false, 1500);
        StringBuilder fragments = new StringBuilder();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                fragments.append(' ').append(fragment.getClass().getSimpleName());
            }
        }
        String name = activity.getClass().getSimpleName() + fragments.toString().replace(' ', '-');
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Shows " + activity.getClass().getName() + " with fragments:" + fragments + " -> " + png);
    }

    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
