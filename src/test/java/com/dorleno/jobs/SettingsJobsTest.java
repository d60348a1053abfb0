/*
 * Robolectric tests that drive the settings screens and the forms opened from them against the
 * host's server, then check both what the screens show and the server's State objects. Each test
 * first creates its own user. It then logs in with a gesture, opens the account tab and taps the
 * settings row. After that it types into forms and taps buttons through the open and tap helpers,
 * which wait on AppHost.idle so replies have arrived before any assertion runs. The static serial
 * keeps user names, phones, borrows, emails and photo files distinct across the tests of a run.
 * One test registers MediaStoreProvider so the photo routes have files to read and write.
 */
package com.dorleno.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.fragment.BorrowDetailFragment;
import com.dorleno.fragment.IdentifyEmailFragment;
import com.dorleno.fragment.IdentifyMobileFragment;
import com.dorleno.fragment.IdentifyRealNameFragment;
import com.dorleno.fragment.InvestSettingFragment;
import com.dorleno.fragment.ModifyLoginPasswordFragment;
import com.dorleno.fragment.ModifyPayPasswordFragment;
import com.dorleno.fragment.PersonalInfoFragment;
import com.dorleno.fragment.RealNameManualFragment;
import com.dorleno.fragment.SystemMessageFragment;
import com.dorleno.fragment.base.PayPasswordDialogFragment;
import com.dorleno.guesturelock.LockSetupActivity;
import com.dorleno.host.AppHost;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lending.server.State;

import static com.dorleno.jobs.Jobs.text;
import static com.dorleno.jobs.Jobs.error;
import static com.dorleno.jobs.Jobs.pullUp;
import static com.dorleno.jobs.Jobs.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J35–J43: settings, personal info, passwords, identity checks and system messages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Shared counter bumped by user(), borrow() and some tests directly; because it is static it
     * only grows during a run, so every name built from it differs from earlier ones.
     */
    private static int serial;

    @Before
    public void setUp() {
        // Every test reads AppHost.server() and starts screens, so the host must be installed
        // before each one.
        AppHost.install();
    }

    /** A user of its own with a verified phone (prefix 1370012) and the password abc12345. */
    private static State.User user() {
        // Incremented before use so the first user gets 1, not 0.
        serial++;
        // Example: serial 7 gives user "t11user7x" and phone "13700120007"; %04d only pads, so
        // past 9999 the phone would grow to twelve digits.
        return AppHost.server().addUser("t11user" + serial + "x", "abc12345", String.format("1370012%04d", serial));
    }

    /** Logs in, opens the account tab and taps its settings row. */
    private static Activity settings(State.User u) throws Exception {
        Activity main = Jobs.logInWithGesture(u.username, "abc12345");
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // A condition that is never true makes idle run the whole 300 ms, giving the tab's
        // requests time to answer.
        AppHost.idle(() -> false, 300);
        return open(main, R.id.invest_setting);
    }

    /** Taps a row or button and builds the screen it starts, after its requests have answered. */
    private static Activity open(Activity from, int id) throws Exception {
        // Jobs.next takes the intent the click started and Jobs.start builds that screen; the
        // fixed 1000 ms idle lets its first requests answer before the caller reads it.
        from.findViewById(id).performClick();
        Activity next = Jobs.start(Jobs.next(from));
        AppHost.idle(() -> false, 1000);
        return next;
    }

    private static void tap(Activity a, int id, String toast) {
        // Cleared first so a toast left from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        // With a null toast the tap does not wait, for checks that are made locally and shown as
        // field errors.
        if (toast != null) {
            // Waits up to 10 s for the expected toast; the failure message names the latest toast
            // actually shown.
            assertTrue("toast " + toast + ", not " + ShadowToast.getTextOfLatestToast(), AppHost.idle(() -> ShadowToast.showedToast(toast), 10000));
        }
    }

    @Test
    public void settingsShowEachRowFromTheServerAndOpenItsScreen() throws Exception {
        State.User u = user();
        // A set pay password shows the "change" label, realStatus 2 shows "under review", and one
        // message makes the unread dot visible.
        u.payPassword = "pay12345";
        u.realStatus = 2;
        u.messages.add(new State.Message());
        Activity settings = settings(u);
        assertEquals("去修改", text(settings, R.id.value_pay_password));
        assertEquals("审核中", text(settings, R.id.value_identify_real_name));
        assertEquals(u.phone, text(settings, R.id.value_identify_mobile));
        assertEquals("去设置", text(settings, R.id.value_identify_email));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_have_message).getVisibility());

        // The two arrays pair by index: each row must start the screen at the same position, so a
        // new row needs its screen added in the same place.
        int[] rows = {R.id.personal, R.id.login_password, R.id.pay_password, R.id.setup_guesture_lock,
                R.id.identify_real_name, R.id.identify_mobile, R.id.identify_email, R.id.system_message};
        Class<?>[] screens = {PersonalInfoFragment.class, ModifyLoginPasswordFragment.class,
                ModifyPayPasswordFragment.class, LockSetupActivity.class, IdentifyRealNameFragment.class,
                IdentifyMobileFragment.class, IdentifyEmailFragment.class, SystemMessageFragment.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent intent = Jobs.next(settings);
            assertEquals(screens[i].getName(), fragment(intent));
            // The pay password screen gets whether a pay password exists and the phone number as
            // extras; the real-name screen gets the current status.
            if (rows[i] == R.id.pay_password) {
                assertTrue(intent.getBooleanExtra("havePayPassword", false));
                assertEquals(u.phone, intent.getStringExtra("mobile"));
            } else if (rows[i] == R.id.identify_real_name) {
                assertEquals(2, intent.getIntExtra("realStatus", -1));
            }
        }
        // The gesture lock switch and the notification row start no screen; every earlier intent
        // was already taken by Jobs.next, so any start here would be seen.
        settings.findViewById(R.id.guesture_lock).performClick();
        settings.findViewById(R.id.notification_management).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void rowsShowWhatIsNotSetAndEachRealNameStatus() throws Exception {
        State.User u = user();
        // An unverified phone, a verified email and no pay password or real name check set the
        // labels asserted below.
        u.phoneStatus = 0;
        u.email = "t11-" + serial + "@mail.example";
        u.emailStatus = 1;
        Activity settings = settings(u);
        assertEquals("去设置", text(settings, R.id.value_identify_real_name));
        assertEquals("去设置", text(settings, R.id.value_pay_password));
        assertEquals("去设置", text(settings, R.id.value_identify_mobile));
        assertEquals("已设置", text(settings, R.id.value_identify_email));
        assertEquals(View.GONE, settings.findViewById(R.id.iv_have_message).getVisibility());
        // open does not reset toasts, so it is done here before the toast is read.
        ShadowToast.reset();
        // Without a verified phone, the pay password screen closes at once and asks for phone
        // verification first.
        assertTrue(open(settings, R.id.pay_password).isFinishing());
        assertEquals("请先完成手机认证", ShadowToast.getTextOfLatestToast());
        // Labels pair with statuses by index: 1 is shown as set and 3 as failed.
        String[] labels = {"已设置", "认证失败"};
        int[] statuses = {1, 3};
        for (int i = 0; i < statuses.length; i++) {
            u.realStatus = statuses[i];
            // Rebuilding settings from its own intent makes it fetch the changed status from the
            // server again.
            Activity again = Jobs.start(settings.getIntent());
            AppHost.idle(() -> false, 1000);
            assertEquals(labels[i], text(again, R.id.value_identify_real_name));
        }
    }

    @Test
    public void personalInfoMasksUsernameAndMobile() throws Exception {
        State.User u = user();
        Activity info = open(settings(u), R.id.personal);
        String name = u.username;
        // Keeps the first and last three characters and stars the rest; "t11user5x" (9 characters)
        // becomes "t11***r5x". repeat throws on a negative count, so the name must have at least
        // six characters.
        assertEquals(name.substring(0, 3) + "*".repeat(name.length() - 6) + name.substring(name.length() - 3),
                text(info, R.id.userinfo_username));
        // Keeps the first four digits, three stars, then from index 7: "13700120005" becomes
        // "1370***0005".
        assertEquals(u.phone.substring(0, 4) + "***" + u.phone.substring(7), text(info, R.id.userinfo_mobile));
    }

    @Test
    public void loginPasswordChangeIsCheckedByTheServerAndTheNewOneLogsIn() throws Exception {
        State.User u = user();
        Activity form = open(settings(u), R.id.login_password);
        Jobs.type(form, R.id.edit_original_password, "abc12345");
        Jobs.type(form, R.id.edit_password, "abc12345");
        Jobs.type(form, R.id.edit_re_password, "abc12345");
        tap(form, R.id.btn_register_next, null);
        // A new password equal to the old one is refused locally as a field error before any
        // request.
        assertEquals("新密码不能与原密码相同", error(form, R.id.edit_password));

        Jobs.type(form, R.id.edit_original_password, "wrong1234");
        Jobs.type(form, R.id.edit_password, "new12345");
        Jobs.type(form, R.id.edit_re_password, "new12345");
        // A wrong original password is refused by the server, and the stored password stays
        // unchanged.
        tap(form, R.id.btn_register_next, "原密码不正确");
        assertEquals("abc12345", u.password);

        // Only the original password is retyped; the new-password fields still hold new12345.
        Jobs.type(form, R.id.edit_original_password, "abc12345");
        tap(form, R.id.btn_register_next, "登录密码修改成功");
        assertEquals("new12345", u.password);
        // The new password must not be written to the app's preferences.
        assertFalse(form.getSharedPreferences("Dorleno.Prefs", 0).getAll().containsValue("new12345"));
        // Logging in by phone with the new password succeeds and lands on gesture setup.
        assertEquals(LockSetupActivity.class.getName(), Jobs.logIn(u.phone, "new12345").getComponent().getClassName());
    }

    /** An open borrow of its own, 1000 yuan from 100 yuan up. */
    private static State.Borrow borrow() {
        State.Borrow b = new State.Borrow();
        // Ids start above 11000000 so they stay apart from other borrows; encId is derived from
        // the id.
        b.id = 11000000 + ++serial;
        b.encId = "t11" + b.id;
        b.name = "t11项目" + serial;
        b.biaoTypeId = 11;
        b.style = 3;
        b.guaranteeId = 1;
        b.months = 3;
        b.apr = 9;
        // Amounts are in fen, matching the Javadoc: 100000 is 1000 yuan, and the lowest bid of
        // 10000 is 100 yuan.
        b.account = 100000;
        b.lowest = 10000;
        b.addTime = System.currentTimeMillis();
        // Ends one day (86400000 ms) after it is added.
        b.endTime = b.addTime + 86400000L;
        // Inserted at index 0 so it comes first in the server's list.
        AppHost.server().state.borrows.add(0, b);
        return b;
    }

    @Test
    public void payPasswordIsChangedWithAnSmsCodeAndTheNewOneInvests() throws Exception {
        State.User u = user();
        u.payPassword = "pay12345";
        u.realStatus = 1;
        // Available money of 50000 fen (500 yuan); the second investment below leaves 40000.
        u.useMoney = 50000;
        Activity settings = settings(u);
        Activity form = open(settings, R.id.pay_password);
        assertEquals(u.phone, text(form, R.id.value_mobile));
        tap(form, R.id.btn_get_code, "验证码已发送");
        // The server keeps the code it sent, so the test can type the real one.
        String code = AppHost.server().lastSmsCode(u.phone);
        // The original-password field takes the login password; a new pay password equal to it is
        // refused.
        Jobs.type(form, R.id.edit_original_password, "abc12345");
        Jobs.type(form, R.id.edit_password, "abc12345");
        Jobs.type(form, R.id.edit_re_password, "abc12345");
        Jobs.type(form, R.id.edit_verify_code, code);
        tap(form, R.id.btn_register_next, null);
        assertEquals("支付密码不能与登录密码相同", error(form, R.id.edit_password));

        Jobs.type(form, R.id.edit_password, "pay54321");
        Jobs.type(form, R.id.edit_re_password, "pay54321");
        // A five-digit code is refused locally as a bad format.
        Jobs.type(form, R.id.edit_verify_code, "12345");
        tap(form, R.id.btn_register_next, null);
        assertEquals("格式不正确", error(form, R.id.edit_verify_code));

        // Picks a six-digit code that is sure to differ from the real one, so the server itself
        // rejects it.
        Jobs.type(form, R.id.edit_verify_code, code.equals("123456") ? "654321" : "123456");
        tap(form, R.id.btn_register_next, "修改支付密码失败");
        assertEquals("请输入正确的验证码", error(form, R.id.edit_verify_code));
        Jobs.type(form, R.id.edit_verify_code, code);
        tap(form, R.id.btn_register_next, "支付密码修改成功");
        assertEquals("pay54321", u.payPassword);
        // After a successful change, the form closes.
        assertTrue(form.isFinishing());

        Bundle args = new Bundle();
        args.putString("encId", borrow().encId);
        SharedFragmentActivity.startFragment(settings, BorrowDetailFragment.class, args);
        Activity detail = Jobs.start(Jobs.next(settings));
        // The remaining-amount text fills only after the detail has loaded, so typing waits for
        // it.
        AppHost.idle(() -> text(detail, R.id.borrow_account_left).length() > 0, 10000);
        Jobs.type(detail, R.id.edit_invest_money, "100");
        // The old pay password must leave money at 50000; the new one invests 100 yuan, 10000 fen,
        // leaving 40000.
        for (String payPassword : new String[]{"pay12345", "pay54321"}) {
            detail.findViewById(R.id.button_invest_now).performClick();
            AppHost.idle(() -> false, 100);
            // The pay password dialog is found by its fragment tag.
            PayPasswordDialogFragment dialog = (PayPasswordDialogFragment) detail.getFragmentManager().findFragmentByTag("EncryptionFragment");
            ((TextView) dialog.getPasswordInput()).setText(payPassword);
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle(() -> false, 1500);
            assertEquals(payPassword.equals("pay54321") ? 40000 : 50000, u.useMoney);
        }
    }

    @Test
    public void realNameIsCheckedByTheServerAndOpensTheManualRoute() throws Exception {
        State.User u = user();
        State.User other = user();
        // Another user already holds this card number, ending in an upper-case X.
        other.cardId = "11010519491231002X";
        Activity form = open(settings(u), R.id.identify_real_name);
        // A one-character name is refused before the card check.
        Jobs.type(form, R.id.edit_real_name, "张");
        Jobs.type(form, R.id.edit_id_card, "110105194912310029");
        tap(form, R.id.btn_register_next, "请输入真实姓名");
        Jobs.type(form, R.id.edit_real_name, "张三");
        // The other user's number typed with a lower-case x is refused as not matching the name.
        Jobs.type(form, R.id.edit_id_card, "11010519491231002x");
        tap(form, R.id.btn_register_next, "姓名与身份证号不匹配");
        Jobs.type(form, R.id.edit_id_card, "110101199003077572");
        tap(form, R.id.btn_register_next, "身份证号不存在");
        // Rejected numbers leave the status at 0; the next number is accepted and sets it to 1.
        assertEquals(0, u.realStatus);
        Jobs.type(form, R.id.edit_id_card, "110101199003077571");
        tap(form, R.id.btn_register_next, "实名认证成功");
        assertEquals(1, u.realStatus);
        // Success starts settings again, which must show the real name as set.
        Activity back = Jobs.start(Jobs.next(form));
        assertTrue(AppHost.idle(() -> text(back, R.id.value_identify_real_name).equals("已设置"), 10000));

        // A fresh user's form offers the manual route, which starts the manual screen and closes
        // the automatic one.
        Activity again = open(settings(user()), R.id.identify_real_name);
        again.findViewById(R.id.identify_real_name_manual).performClick();
        assertEquals(RealNameManualFragment.class.getName(), fragment(Jobs.next(again)));
        assertTrue(again.isFinishing());
    }

    /**
     * Android's own media provider, which Robolectric lacks (the host's part, as far as the photo
     * routes use it): files scanned in, found again by their id, opened for the camera to write.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The list index plus one is the id in each content uri, so ids start at 1; the first path
         * recorded gets the uri ending in /1.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Records the given path and answers with an image uri whose id is the new list size.
            paths.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size()));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // args[0] holds the id as text; the single row has one value, so the caller must ask
            // for exactly one column.
            cursor.addRow(new Object[]{paths.get(Integer.parseInt(args[0]) - 1)});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The id parsed from the uri picks the path, and the file is opened in the requested
            // mode, so writes go straight to that file.
            File file = new File(paths.get((int) ContentUris.parseId(uri) - 1));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Every item is reported as JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes a noisy JPEG, big enough (over 300 KB) that the app compresses it. */
    private static void photo(OutputStream out) throws Exception {
        // Random colors compress poorly, so even a 1600 by 1200 image at quality 100 passes 300
        // KB; seeding with serial keeps each test's image the same from run to run.
        int[] pixels = new int[1600 * 1200];
        Random random = new Random(serial);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        // The try block closes the stream the caller passed in.
        try (OutputStream file = out) {
            Bitmap.createBitmap(pixels, 1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, file);
        }
    }

    /** Taps an upload button and picks an item of its popup, returning the request it starts. */
    private static ShadowActivity.IntentForResult choose(Activity a, int button, int item) {
        a.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly, just as a tap on that menu item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(request);
        return request;
    }

    @Test
    public void manualRealNameUploadsTwoPhotosThenWaitsForReview() throws Exception {
        // Must be registered before any screen opens, so the app's media queries reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        State.User u = user();
        Activity auto = open(settings(u), R.id.identify_real_name);
        Activity form = open(auto, R.id.identify_real_name_manual);
        Jobs.type(form, R.id.edit_real_name, "李四");
        Jobs.type(form, R.id.edit_card_id, "E12345678");
        ((Spinner) form.findViewById(R.id.spinner_card_type)).setSelection(1);
        // Submitting without photos asks for the front side first.
        tap(form, R.id.btn_submit, "请上传证件正面照片");

        ShadowActivity.IntentForResult pick = choose(form, R.id.btn_upload_card_1, R.id.lib);
        // The gallery request is wrapped in a chooser, with the real intent under EXTRA_INTENT.
        Intent gallery = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/t11-" + serial + ".jpg");
        picked.getParentFile().mkdirs();
        photo(new FileOutputStream(picked));
        assertTrue(picked.length() > 300 * 1024);
        Uri content = MediaStore.scanFile(form.getContentResolver(), picked);
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(content));
        // The wait's result is not checked, so the next line asserts the label directly.
        AppHost.idle(() -> text(form, R.id.btn_upload_card_1).equals("已上传"), 20000);
        assertEquals("已上传", text(form, R.id.btn_upload_card_1));
        tap(form, R.id.btn_submit, "请上传证件反面照片");

        ShadowActivity.IntentForResult camera = choose(form, R.id.btn_upload_card_2, R.id.camera);
        // The camera request carries the uri the photo must be written to; the reply carries no
        // data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(form.getContentResolver().openOutputStream(output));
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppHost.idle(() -> text(form, R.id.btn_upload_card_2).equals("已上传"), 20000);
        // The front photo, stored in slot 1, must be smaller than the file picked, showing the app
        // compressed it; the back photo in slot 2 must be present.
        assertTrue(u.photos[1].length < picked.length() && u.photos[2].length > 0);

        // A camera that answers with an intent that has no uri in it.
        byte[] first = u.photos[1];
        camera = choose(form, R.id.btn_upload_card_1, R.id.camera);
        photo(form.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // A new array in slot 1, compared by identity, shows the second upload replaced the first.
        assertTrue(AppHost.idle(() -> u.photos[1] != first, 20000));

        tap(form, R.id.btn_submit, "资料已提交，请等待审核");
        // Submitting sets the status to under review, 2, and stores the card type and number.
        assertEquals(2, u.realStatus);
        assertEquals("2", u.cardType);
        assertEquals("E12345678", u.cardId);
    }

    @Test
    public void mobileIsVerifiedWithAnSmsCode() throws Exception {
        // Starts with no phone, so the form must bind one.
        State.User u = AppHost.server().addUser("t11mobile" + ++serial, "abc12345", null);
        // taken belongs to another user; phone uses the next serial, so no one has it yet.
        String taken = user().phone, phone = String.format("1370012%04d", ++serial);
        Activity settings = settings(u);
        Activity form = open(settings, R.id.identify_mobile);
        // Dropping the first digit leaves ten digits, which is refused as not a phone number.
        Jobs.type(form, R.id.edit_mobile, phone.substring(1));
        tap(form, R.id.btn_get_code, "请输入正确的手机号");
        Jobs.type(form, R.id.edit_mobile, taken);
        tap(form, R.id.btn_get_code, "该手机号已被使用");
        // The code button must be clickable again before another code can be requested.
        AppHost.idle(() -> form.findViewById(R.id.btn_get_code).isClickable(), 10000);
        Jobs.type(form, R.id.edit_mobile, phone);
        tap(form, R.id.btn_get_code, "验证码已发送");
        String code = AppHost.server().lastSmsCode(phone);
        Jobs.type(form, R.id.edit_verify_code, code.equals("123456") ? "654321" : "123456");
        tap(form, R.id.btn_register_next, "请输入正确的验证码");
        assertEquals(0, u.phoneStatus);
        // Giving the number to another user after the code was sent makes the server refuse it
        // when the code is checked.
        State.User other = AppHost.server().addUser("t11other" + ++serial, "abc12345", phone);
        Jobs.type(form, R.id.edit_verify_code, code);
        tap(form, R.id.btn_register_next, "该手机号已被使用");
        // Freeing the number lets the same code succeed.
        other.phone = null;
        Jobs.type(form, R.id.edit_verify_code, code);
        tap(form, R.id.btn_register_next, "手机认证成功");
        assertEquals(phone, u.phone);
        assertEquals(1, u.phoneStatus);
        // Success returns to the settings screen.
        assertEquals(InvestSettingFragment.class.getName(), fragment(Jobs.next(form)));
    }

    @Test
    public void emailIsStoredPendingUntilActivated() throws Exception {
        State.User u = user();
        State.User other = user();
        other.email = "t11-used" + serial + "@mail.example";
        Activity form = open(settings(u), R.id.identify_email);
        Jobs.type(form, R.id.edit_email, "abc@");
        tap(form, R.id.btn_register_next, null);
        // A malformed address is refused locally.
        assertEquals("请输入正确的邮箱地址", error(form, R.id.edit_email));
        Jobs.type(form, R.id.edit_email, other.email);
        tap(form, R.id.btn_register_next, null);
        // The server's "already used" reply reaches the field later, so the test waits for it.
        AppHost.idle(() -> "该邮箱已被使用".equals(error(form, R.id.edit_email)), 10000);
        assertEquals("该邮箱已被使用", error(form, R.id.edit_email));
        String email = "t11-new" + serial + "@mail.example";
        Jobs.type(form, R.id.edit_email, email);
        tap(form, R.id.btn_register_next, "认证邮件已发送，请查收");
        // The new address is only kept as pending; the status stays 0 until activation.
        assertEquals(email, u.pendingEmail);
        assertEquals(0, u.emailStatus);
        assertTrue(form.isFinishing());
    }

    /** A new unread message of the user, with an empty text. */
    private static State.Message message(State.User u, String title) {
        State.Message m = new State.Message();
        m.title = title;
        m.content = "";
        u.messages.add(m);
        return m;
    }

    /** The rows of a pull-to-refresh list. */
    private static int count(PullToRefreshListView list) {
        return Jobs.count(list.getRefreshableView());
    }

    @Test
    public void systemMessagesListUnreadAndReadPaged() throws Exception {
        State.User u = user();
        // Ten messages, plus the one a successful real-name check adds, make eleven, one more than
        // the first page holds.
        for (int i = 0; i < 10; i++) {
            message(u, "t11 old " + i);
        }
        Activity auto = open(settings(u), R.id.identify_real_name);
        Jobs.type(auto, R.id.edit_real_name, "王五");
        Jobs.type(auto, R.id.edit_id_card, "110101198001010053");
        tap(auto, R.id.btn_register_next, "实名认证成功");
        Activity settings = Jobs.start(Jobs.next(auto));
        AppHost.idle(() -> false, 1000);
        Activity box = open(settings, R.id.system_message);
        PullToRefreshListView list = box.findViewById(R.id.list_view);
        assertEquals(10, count(list));
        ListView inner = list.getRefreshableView();
        // The first data row comes after any header rows; the newest message, real-name approval,
        // comes first.
        View first = inner.getAdapter().getView(inner.getHeaderViewsCount(), null, inner);
        assertEquals("实名认证通过", ((TextView) first.findViewById(R.id.message_title)).getText().toString());
        pullUp(list);
        // Pulling up loads the eleventh message.
        assertTrue(AppHost.idle(() -> count(list) == 11, 10000));

        tap(box, R.id.fragment_titletab_readed_message, null);
        // After being listed, the read tab holds a page of ten and the unread tab holds none, so
        // the listed messages count as read.
        assertTrue(AppHost.idle(() -> count(list) == 10, 10000));
        tap(box, R.id.fragment_titletab_unread_message, null);
        assertTrue(AppHost.idle(() -> count(list) == 0, 10000));
    }

    @Test
    public void systemMessagesShowTheTabTappedWhileLoadingAndLoadAgainAfterFailureOrTimeout() throws Exception {
        State.User u = user();
        for (int i = 0; i < 3; i++) {
            // Only the first of three is read, so the unread tab starts with two.
            message(u, "t11 msg " + i).read = i == 0;
        }
        Activity box = open(settings(u), R.id.system_message);
        PullToRefreshListView list = box.findViewById(R.id.list_view);
        assertEquals(2, count(list));

        Jobs.tapAwayAndBack(box, R.id.fragment_titletab_readed_message, R.id.fragment_titletab_unread_message, list.getRefreshableView());
        // The unread tab is shown again after tapping away while loading; the two listed earlier
        // now count as read.
        assertEquals(0, count(list));

        // Fails the next messages request; the refresh must still end.
        Jobs.failNext("/account/messages");
        Jobs.pull(list, false);
        assertTrue(AppHost.idle(() -> !list.isRefreshing(), 10000));
        assertTrue(Jobs.pullWhileServerDown(list));
        // After the failures, a fresh message shows on the next pull.
        message(u, "t11 fresh");
        Jobs.pull(list, false);
        assertTrue(AppHost.idle(() -> count(list) == 1, 10000));
    }

    @Test
    public void systemMessagesOpenAgainOnUnreadFirstPage() throws Exception {
        State.User u = user();
        Activity settings = settings(u);
        Activity box = open(settings, R.id.system_message);
        // Leaves the box on the read tab before closing it.
        tap(box, R.id.fragment_titletab_readed_message, null);
        AppHost.idle(() -> false, 1000);
        box.finish();
        for (int i = 0; i < 2; i++) {
            message(u, "t11 new " + i);
        }
        Activity again = open(settings, R.id.system_message);
        // Opening again starts on the unread tab's first page, shown in the tab's orange color.
        assertEquals(2, count(again.findViewById(R.id.list_view)));
        assertEquals(again.getColor(R.color.tab_orange), ((TextView) again.findViewById(R.id.fragment_titletab_unread_message)).getCurrentTextColor());
    }
}
