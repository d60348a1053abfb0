/*
 * Robolectric tests pin down the helper rules that the screens rely on. They cover field
 * validation, area lookup by code, input watchers, the percent ring, the SMS code button, image
 * compression, MD5, web link routing, file helpers, stored download info, lenient JSON numbers,
 * and money and JSON default formats. Each test stands alone after AppHost.install. The passes,
 * image and compress helpers turn raw input into the form each rule or task needs.
 */
package com.dorleno.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.activity.ViewPageActivity;
import com.dorleno.adapter.DoubleTypeAdapter;
import com.dorleno.fragment.ModifyPayPasswordFragment;
import com.dorleno.host.AppHost;
import com.dorleno.utils.AreaManager;
import com.dorleno.utils.BitmapCompressTask;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.FileUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.Md5Utils;
import com.dorleno.utils.UrlUtils;
import com.dorleno.utils.validation.ValidationRules;
import com.dorleno.utils.watchers.AccountTextWatcher;
import com.dorleno.utils.watchers.DecimalInputWatcher;
import com.dorleno.view.CirclePercentView;
import com.dorleno.view.WebviewWithProgressbar;
import com.dorleno.view.YanzhengmaButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mobsandgeeks.saripaar.Rule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J51–J61 and the number formats: the rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Application app;

    @Before
    public void setUp() {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A Saripaar Rule checks a view rather than a string, so the text is put into a fresh
     * TextView.
     */
    private boolean passes(Rule<TextView> rule, String text) {
        TextView view = new TextView(app);
        view.setText(text);
        return rule.isValid(view);
    }

    @Test
    public void validationRules() {
        // Passwords are trimmed first, so the version with spaces passes. Letters alone and digits
        // alone are rejected, as are 7 and 17 characters, while 8 mixed characters pass.
        Rule<TextView> password = ValidationRules.passwordRule("");
        assertTrue(passes(password, " abc12345 "));
        assertFalse(passes(password, "abcdefgh"));
        assertFalse(passes(password, "12345678"));
        assertFalse(passes(password, "abc1234"));
        assertFalse(passes(password, "abc1234567890abcd"));
        // Against a minimum of 1, scientific notation is accepted ("1e3" is 1000) and the bound
        // itself passes. A trailing dot fails even though 5 is above 1, and NaN fails.
        Rule<TextView> min = ValidationRules.minValueRule("", 1);
        assertTrue(passes(min, "1e3"));
        assertTrue(passes(min, "1"));
        assertFalse(passes(min, "0.99"));
        assertFalse(passes(min, "5."));
        assertFalse(passes(min, "NaN"));
        assertFalse(passes(ValidationRules.maxValueRule("", 100), "100.01"));
        // An 11-digit number starting 13 passes; a second digit of 2 fails, and so do 10 digits.
        Rule<TextView> mobile = ValidationRules.mobilePhoneRule("");
        assertTrue(passes(mobile, "13700130001"));
        assertFalse(passes(mobile, "12700130001"));
        assertFalse(passes(mobile, "1370013000"));
        // Despite its name, this rule behaves as a name check: three Chinese characters pass,
        // while Latin letters, an underscore, and seven Chinese characters fail.
        Rule<TextView> name = ValidationRules.notEmptyRule("");
        assertTrue(passes(name, "张三丰"));
        assertFalse(passes(name, "abc"));
        assertFalse(passes(name, "ab_cd"));
        assertFalse(passes(name, "一二三四五六七"));
        assertTrue(passes(ValidationRules.emailOrPhoneRule(""), "t12@example.com"));
        assertFalse(passes(ValidationRules.emailOrPhoneRule(""), "a b"));
        // notEqualsRule compares against the other view's exact text, without trimming, so a
        // trailing space is enough to differ. A null view is refused at construction with
        // IllegalArgumentException.
        TextView other = new TextView(app);
        other.setText("abc12345");
        assertFalse(passes(ValidationRules.notEqualsRule("", other), "abc12345"));
        assertTrue(passes(ValidationRules.notEqualsRule("", other), "abc12345 "));
        try {
            ValidationRules.notEqualsRule("", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void areaLookupByCodePrefix() {
        // Codes are six digits. Cities are keyed under their province code, here 110000 has one
        // city, 110100, and each district map holds only its own city's codes. getCities(null)
        // gives an empty map instead of throwing.
        AreaManager areas = AreaManager.getInstance(app);
        assertEquals("北京市", areas.getProvinces().get("110000").getName());
        assertEquals("[110100]", areas.getCities("110000").keySet().toString());
        assertEquals("东城区", areas.getDistricts("110100").get("110101").getName());
        assertFalse(areas.getDistricts("110100").containsKey("310101"));
        assertTrue(areas.getCities(null).isEmpty());
        // getArea returns null when the code does not match the given kind, and otherwise returns
        // the area with its zipcode.
        assertNull(areas.getArea(1, "110100"));
        assertEquals("000000", areas.getArea(4, "110000").getZipcode());
    }

    @Test
    public void inputWatchers() {
        // The decimal watcher cuts "3.141" to two places, turns a bare "." into "0.", reduces "05"
        // to "0", and leaves "0.5" alone.
        EditText amount = new EditText(app);
        amount.addTextChangedListener(new DecimalInputWatcher(amount));
        amount.setText("3.141");
        assertEquals("3.14", amount.getText().toString());
        amount.setText(".");
        assertEquals("0.", amount.getText().toString());
        amount.setText("05");
        assertEquals("0", amount.getText().toString());
        amount.setText("0.5");
        assertEquals("0.5", amount.getText().toString());
        // With a group size of 4, 19 digits become four groups of 4 and one of 3. Text that
        // already has spaces is regrouped from its digits, so "6222 02123" becomes "6222 0212 3".
        EditText card = new EditText(app);
        card.addTextChangedListener(new AccountTextWatcher(card, 4));
        card.setText("6222021234567890123");
        assertEquals("6222 0212 3456 7890 123", card.getText().toString());
        card.setText("6222 02123");
        assertEquals("6222 0212 3", card.getText().toString());
    }

    @Test
    public void circlePercentClampsAt100() throws Exception {
        // setPercent(150) is clamped to 100, and the broken arc stays 0. Measured with no
        // constraints, the view takes 48dp, rounded to whole pixels.
        CirclePercentView view = new CirclePercentView(app);
        view.setPercent(150);
        assertEquals(100f, view.getPercent(), 0f);
        assertEquals(0, view.getBrokenArc());
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(Math.round(48 * app.getResources().getDisplayMetrics().density), view.getMeasuredWidth());

        // outer dots on, their angle left at its default 0: the ring is drawn and drawing ends
        view.setDrawOuter(true);
        view.layout(0, 0, 200, 200);
        // Drawing runs on its own thread with a 5000 join. A drawing loop that never ends then
        // fails the assert instead of hanging the run, and the daemon flag keeps such a thread
        // from holding the JVM open.
        Thread draw = new Thread(() -> view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))));
        draw.setDaemon(true);
        draw.start();
        draw.join(5000);
        assertFalse("drawing never ends", draw.isAlive());
    }

    @Test
    public void smsCodeButtonSendsAndCountsDown() throws Exception {
        // The screen needs a logged-in user, and it reads the number the code is sent to from the
        // "mobile" argument.
        AppHost.server().addUser("t12code", "abc12345", "13700130002");
        Jobs.logIn("13700130002", "abc12345");
        Bundle args = new Bundle();
        args.putString("mobile", "13700130002");
        SharedFragmentActivity.startFragmentNewTask(app, ModifyPayPasswordFragment.class, args);
        Activity screen = Jobs.start(shadowOf(app).getNextStartedActivity());
        YanzhengmaButton button = screen.findViewById(R.id.btn_get_code);
        button.performClick();
        // The tap shows 59 at once and disables the button. The send itself ends later with the
        // success toast, and the server then holds a code for the number.
        assertEquals("59" + app.getString(R.string.text_register_get_code_seonds_after), button.getText().toString());
        assertFalse(button.isClickable());
        String sent = app.getString(R.string.toast_register_send_verify_code_success);
        assertTrue(AppHost.idle(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNotNull(AppHost.server().lastSmsCode("13700130002"));
        // Sixty seconds of main looper time run the countdown out, which restores the send-again
        // text and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(app.getString(R.string.text_register_get_code_send_again), button.getText().toString());
        assertTrue(button.isClickable());
        // tapped again at once: one countdown, one second a tick
        button.performClick();
        // The count goes from 59 at the tap to 58 after one second; a second running timer would
        // show a lower number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("58" + app.getString(R.string.text_register_get_code_seonds_after), button.getText().toString());
    }

    /**
     * Writes a JPEG of w by h random opaque pixels at quality 100. The fixed seed 12 gives the
     * same file on every run. Random colours compress poorly, which puts 2400x1600 well above the
     * 300 KB line, while 100x80 stays below it.
     */
    private static File image(File dir, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Random random = new Random(12);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        File file = new File(dir, w + "x" + h + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /**
     * Asks the task to fit the image into 1200x1200. The one-element array lets the listener
     * lambda hand back the path. The wait ends on a path or on FINISHED, up to 20000, and null
     * comes back when no path was delivered.
     */
    private String compress(File file) {
        String[] result = new String[1];
        BitmapCompressTask task = new BitmapCompressTask(app, 1200, 1200, 100);
        task.setListener(path -> result[0] = path);
        task.execute(file.getAbsolutePath());
        AppHost.idle(() -> result[0] != null || task.getStatus() == AsyncTask.Status.FINISHED, 20000);
        // A task that throws ends cancelled, and the app's crash handler then ends the process.
        assertFalse(task.isCancelled());
        return result[0];
    }

    @Test
    public void imageCompressionFitsTheBoxAndLeavesSmallFiles() throws Exception {
        File dir = app.getCacheDir();
        File small = image(dir, 100, 80);
        assertTrue(small.length() <= 300 * 1024);
        // A file already at or under 300 KB is returned as it is, with no copy made.
        assertEquals(small.getAbsolutePath(), compress(small));
        File big = image(dir, 2400, 1600);
        assertTrue(big.length() > 300 * 1024);
        // A file over 300 KB is rewritten as a new IMG_ file, scaled to fit the box with its ratio
        // kept: 2400x1600 becomes 1200x800, at no more than 650 KB.
        String path = compress(big);
        assertTrue(path, path.contains("/exampleapp/IMG_"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(1200, bounds.outWidth);
        assertEquals(800, bounds.outHeight);
        assertTrue(new File(path).length() <= 650 * 1024);

        // A big file that is no image, and a photo with no storage to write to, give no path.
        File notImage = new File(dir, "not-an-image.jpg");
        // 400 KB of zeros is large enough to be compressed but does not decode, so no path
        // results. Pointing external storage at a directory that does not exist then makes the
        // real photo fail as well.
        Files.write(notImage.toPath(), new byte[400 * 1024]);
        assertNull(compress(notImage));
        ShadowEnvironment.setExternalStorageDirectory(new File(dir, "unmounted/sdcard").toPath());
        assertNull(compress(big));
    }

    @Test
    public void md5Hex() {
        // The result is 32 lowercase hex digits; the empty string still hashes, and only null
        // gives null.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Utils.md5(""));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Md5Utils.md5("hello"));
        assertNull(Md5Utils.md5(null));
    }

    @Test
    public void webViewKeepsOwnSiteLinksAndSendsOthersOut() throws Exception {
        // Every case returns true, so the WebView never follows a link on its own. Links on the
        // page's host are loaded into the same WebView, and nothing is started.
        Activity activity = Jobs.start(new Intent(app, ViewPageActivity.class).putExtra("url", "https://m.lendly.example/"));
        WebviewWithProgressbar view = activity.findViewById(R.id.haoli_webview);
        WebView web = view.getWebview();
        WebViewClient client = ((ShadowWebView) Shadow.extract(web)).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://m.lendly.example/page"));
        assertEquals("https://m.lendly.example/page", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // notlendly.example ends with the same text as the page's host, yet it is sent out as
        // ACTION_VIEW, as is a tel: link.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://notlendly.example/page"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://notlendly.example/page", out.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:4001234567"));
        assertEquals("tel:4001234567", shadowOf(activity).getNextStartedActivity().getDataString());
        // a link that no installed app takes leaves the page as it is
        shadowOf(app).checkActivities(true);
        // With checkActivities on, nothing resolves the market link; the call still returns true
        // and does not throw.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=t12"));
        shadowOf(app).checkActivities(false);
        // The progress bar is shown when a page starts and set to GONE when it finishes.
        client.onPageStarted(web, "https://m.lendly.example/page", null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressBar).getVisibility());
        client.onPageFinished(web, "https://m.lendly.example/page");
        assertEquals(View.GONE, view.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void fileHelpersAndDownloadInfo() throws Exception {
        // A dot in a directory name gives no extension, and a missing file reports size -1.
        assertEquals("", FileUtils.getFileExtension("dir.v1/file"));
        assertEquals("jpg", FileUtils.getFileExtension("dir/IMG_1.jpg"));
        assertEquals(-1, FileUtils.getFileSize(new File(app.getCacheDir(), "none").getPath()));
        File logs = new File(app.getCacheDir(), "logs");
        logs.mkdirs();
        // Twelve logs are dated one second apart in the order of i. Trimming keeps the ten newest,
        // so crash0 and crash1, the oldest two, go. Trimming returns true for a directory and
        // false when handed a file.
        for (int i = 0; i < 12; i++) {
            File log = new File(logs, "crash" + i + ".log");
            log.createNewFile();
            log.setLastModified(1_000_000_000_000L + i * 1000L);
        }
        assertTrue(FileUtils.trimOldFiles(logs.getPath()));
        assertEquals(10, logs.list().length);
        assertFalse(new File(logs, "crash0.log").exists() || new File(logs, "crash1.log").exists());
        assertFalse(FileUtils.trimOldFiles(new File(logs, "crash5.log").getPath()));

        // With no id stored, index 0 reads 0. After a save, index 0 holds the id and index 1 a
        // time no earlier than just before the save.
        assertEquals(0L, CommonUtils.getLatestApkDownloadInfo(app)[0]);
        long before = System.currentTimeMillis();
        CommonUtils.saveApkDownloadId(app, 42);
        Object[] info = CommonUtils.getLatestApkDownloadInfo(app);
        assertEquals(42L, info[0]);
        assertTrue((Long) info[1] >= before);
    }

    /**
     * Holds a boxed Double, so that a JSON null can stay null instead of becoming 0.
     */
    private static class Amount {
        Double x;
    }

    @Test
    public void lenientNumbersInJson() {
        // The adapter reads an empty string, and NULL with spaces around it, as 0.0, but keeps a
        // JSON null as null. It parses both numbers and numeric strings, and lets any other string
        // fail with JsonSyntaxException.
        Gson gson = new GsonBuilder().registerTypeAdapter(Double.class, new DoubleTypeAdapter()).create();
        assertEquals(0.0, gson.fromJson("{\"x\":\"\"}", Amount.class).x, 0);
        assertEquals(0.0, gson.fromJson("{\"x\":\" NULL \"}", Amount.class).x, 0);
        assertNull(gson.fromJson("{\"x\":null}", Amount.class).x);
        assertEquals(12.5, gson.fromJson("{\"x\":12.5}", Amount.class).x, 0);
        assertEquals(12.5, gson.fromJson("{\"x\":\"12.5\"}", Amount.class).x, 0);
        try {
            gson.fromJson("{\"x\":\"abc\"}", Amount.class);
            fail();
        } catch (JsonSyntaxException expected) {
        }
    }

    @Test
    public void moneyFormatsAndJsonDefaults() throws Exception {
        // Plain amounts get grouping commas and at most two decimals, rounded, with no trailing
        // zeros. With the flag, 125000 is scaled to 12.5 with a unit suffix, while 9999 keeps its
        // digits and grouping and takes a different suffix.
        assertEquals("1,234,567.5", UrlUtils.formatAmount(1234567.5));
        assertEquals("12.35", UrlUtils.formatAmount(12.345));
        assertEquals("12.5万", UrlUtils.formatAmount(125000, true));
        assertEquals("9,999元", UrlUtils.formatAmount(9999, true));
        // toDisplayUnit always writes two decimals and no grouping.
        assertEquals("1234.50", UrlUtils.toDisplayUnit(1234.5));
        JSONObject o = new JSONObject("{\"n\":\"12\",\"b\":\"x\"}");
        // getInt reads the numeric string "12" as 12. A missing key, or a null object, gives the
        // default. The non-boolean "x" reads as true here, which is also the default passed in.
        assertEquals(12, JsonUtils.getInt(o, "n", 0));
        assertEquals(7, JsonUtils.getInt(o, "missing", 7));
        assertEquals(3.5, JsonUtils.getDouble(null, "n", 3.5), 0);
        assertTrue(JsonUtils.getBoolean(o, "b", true));
        assertEquals("d", JsonUtils.getString(o, "missing", "d"));
    }
}
