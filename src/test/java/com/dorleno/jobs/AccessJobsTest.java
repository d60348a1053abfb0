/*
 * Drives the app's access screens under Robolectric against the replacement lending server that
 * AppHost starts, and checks screens opened, field errors, toasts, stored settings and the
 * server's own state. Each test makes its own user with a fresh mobile from phone(), because the
 * server and its users live on across tests in the same class loader. Screens are driven by typing
 * and clicking, then the main looper runs until the app's answer lands, either for a fixed spell
 * or until a condition holds. Captchas and SMS codes are read back from the server, and answerOnce
 * replaces one server answer to reach failure branches.
 */
package com.dorleno.jobs;

import static com.dorleno.jobs.Jobs.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorleno.GlobalApplication;
import com.dorleno.R;
import com.dorleno.activity.LoginActivity;
import com.dorleno.activity.MainActivity;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.guesturelock.LockActivity;
import com.dorleno.guesturelock.LockPatternView;
import com.dorleno.guesturelock.LockSetupActivity;
import com.dorleno.host.AppHost;
import com.dorleno.utils.PrefUtils;

import lending.server.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J10–J15: log in, register, reset the password, gesture setup and unlock, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {

    /**
     * Static so it keeps counting across tests, matching the server that keeps earlier tests'
     * users.
     */
    private static int phones;

    @Before
    public void setUp() {
        // Before each test this starts the shared server on first use, resets the app's
        // process-wide state and sets the key pins and trust for the server.
        AppHost.install();
    }

    private static String phone() {
        // Prefix plus the counter padded to four digits: the first call gives "13700080001", the
        // second "13700080002", eleven digits while fewer than 10000 are made.
        return String.format("1370008%04d", ++phones);
    }

    private static String pref(String key) {
        // Null when the key was never written or has been removed.
        return PrefUtils.getString(RuntimeEnvironment.getApplication(), key);
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The condition is never true, so the main looper always runs the full 300 ms, giving a
        // request started by the click time to be answered.
        AppHost.idle(() -> false, 300);
    }

    /** The login screen once its captcha image has loaded. */
    private static Activity loginScreen() throws Exception {
        // The captcha issued before this screen; waiting for a different one makes lastCaptcha
        // afterwards belong to this screen, not to one of an earlier test.
        String before = AppHost.server().lastCaptcha();
        Activity login = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ImageView image = login.findViewById(R.id.img_captcha);
        // Fails the test unless within 10 s the image shows and a new captcha was issued.
        assertTrue(AppHost.idle(() -> image.getDrawable() != null && AppHost.server().lastCaptcha() != null && !AppHost.server().lastCaptcha().equals(before), 10000));
        return login;
    }

    /**
     * Submits the login form and waits for the answer: on failure, until the new captcha is shown
     * (login screens of earlier tests, never destroyed here, may reload theirs at the same time).
     */
    private static void submit(Activity login, String uid, String password, String captcha) {
        ImageView image = login.findViewById(R.id.img_captcha);
        // Kept by reference: once the image holds a different drawable object the wait below ends,
        // which is how a failed login shows.
        Object shown = image.getDrawable();
        Jobs.type(login, R.id.edit_username, uid);
        Jobs.type(login, R.id.edit_password, password);
        Jobs.type(login, R.id.edit_captcha, captcha);
        login.findViewById(R.id.button_login).performClick();
        // Returns after at most 10 s whether or not the condition held; callers assert what
        // followed.
        AppHost.idle(() -> login.isFinishing() || image.getDrawable() != shown, 10000);
        // 300 ms more, so work posted after the answer, such as setting a field error, is done
        // before the caller asserts.
        AppHost.idle(() -> false, 300);
    }

    private static Activity lockScreen() throws Exception {
        // Opens the lock screen directly, not through the main screen's tabs.
        return Jobs.start(new Intent(RuntimeEnvironment.getApplication(), LockActivity.class));
    }

    @Test
    public void logInWithCaptchaOpensGestureSetup() throws Exception {
        String phone = phone();
        // The uid differs from the mobile; the mobile is what gets typed as username below, and it
        // logs in.
        AppHost.server().addUser("t8login", "abc12345", phone);
        Activity login = loginScreen();
        String first = AppHost.server().lastCaptcha();
        // Tapping the image asks for another captcha; the wait proves the server issued a new one.
        login.findViewById(R.id.img_captcha).performClick();
        assertTrue(AppHost.idle(() -> !first.equals(AppHost.server().lastCaptcha()), 10000));

        submit(login, phone, "abc12345", AppHost.server().lastCaptcha());
        assertEquals(LockSetupActivity.class.getName(), Jobs.next(login).getComponent().getClassName());
        // The stored username is the typed mobile, and no pattern is stored yet, which is why
        // gesture setup comes next.
        assertEquals(phone, pref("pref_username"));
        assertNotNull(pref("pref_mobile_token"));
        assertNull(pref("haoli_gusture_lock"));
    }

    @Test
    public void logInErrorsEachShowTheirOwnMessage() throws Exception {
        String phone = phone();
        State.User user = AppHost.server().addUser("t8wrong", "abc12345", phone);
        Activity login = loginScreen();

        // First wrong password gives the generic password error.
        submit(login, phone, "abc54321", AppHost.server().lastCaptcha());
        assertEquals(text(R.string.hint_error_password), error(login, R.id.edit_password));
        submit(login, phone, "abc54321", AppHost.server().lastCaptcha());
        // Second wrong password shows the tries left: the user starts with 5 (pwdLeft in the next
        // test), so two failures leave 3.
        assertEquals(String.format(text(R.string.hint_left_times), 3), error(login, R.id.edit_password));
        // A failure whose errors are plain text gets the generic error.
        AppHost.server().answerOnce("/user/SemiLogin", 200, "application/json", "{\"success\":false,\"errors\":\"系统维护中\"}");
        // The right password, but the replaced answer makes this attempt fail.
        submit(login, phone, "abc12345", AppHost.server().lastCaptcha());
        assertEquals(text(R.string.hint_error_password), error(login, R.id.edit_password));

        // A wrong captcha of valid length puts the error on the captcha field.
        submit(login, phone, "abc12345", "ZZZZZ");
        assertEquals(text(R.string.hint_error_captcha), error(login, R.id.edit_captcha));

        // An unknown uid puts the error on the username field.
        submit(login, "t8nobody", "abc12345", AppHost.server().lastCaptcha());
        assertEquals(text(R.string.hint_error_uid_not_exist), error(login, R.id.edit_username));

        // Locked on the server; the right password is then refused with the locked message and the
        // screen stays open.
        user.locked = true;
        submit(login, phone, "abc12345", AppHost.server().lastCaptcha());
        assertEquals(text(R.string.hint_error_uid_is_locked), error(login, R.id.edit_username));
        assertFalse(login.isFinishing());
    }

    @Test
    public void shortPasswordOrCaptchaIsRefusedWithoutARequest() throws Exception {
        String phone = phone();
        State.User user = AppHost.server().addUser("t8short", "abc12345", phone);
        Activity login = loginScreen();
        String captcha = AppHost.server().lastCaptcha();
        Jobs.type(login, R.id.edit_username, phone);
        // Five characters, refused with the format hint on the password field.
        Jobs.type(login, R.id.edit_password, "abc12");
        Jobs.type(login, R.id.edit_captcha, captcha);
        click(login, R.id.button_login);
        assertEquals(text(R.string.hint_wrong_format), error(login, R.id.edit_password));

        Jobs.type(login, R.id.edit_password, "abc12345");
        // Four characters; the captcha error is about its length.
        Jobs.type(login, R.id.edit_captcha, "ABCD");
        click(login, R.id.button_login);
        assertEquals(text(R.string.hint_edit_captcha_length), error(login, R.id.edit_captcha));
        // Gives any request time to be answered; the unchanged captcha (a failed login reloads
        // it), untouched pwdLeft and absent token show none was sent.
        AppHost.idle(() -> false, 1500);
        assertEquals(captcha, AppHost.server().lastCaptcha());
        assertEquals(5, user.pwdLeft);
        assertNull(pref("pref_mobile_token"));
    }

    @Test
    public void registerInThreeStepsThenLogIn() throws Exception {
        String phone = phone();
        Activity login = loginScreen();
        // The title's right button leads to the first registration step.
        click(login, R.id.frame_title_right);
        Activity first = Jobs.start(Jobs.next(login));
        fillFirstStep(first, phone, "abc12345");
        Activity second = Jobs.start(Jobs.next(first));
        assertEquals(phone, ((TextView) second.findViewById(R.id.value_mobile)).getText().toString());
        TextView getCode = second.findViewById(R.id.btn_register_get_code);
        getCode.performClick();
        // The button is disabled as soon as it is tapped, before the code arrives.
        assertFalse(getCode.isClickable());
        assertTrue(AppHost.idle(() -> AppHost.server().lastSmsCode(phone) != null, 10000));
        // Waits up to 5 s for the button to become clickable again; the next line checks its new
        // label.
        AppHost.idle(() -> getCode.isClickable(), 5000);
        assertEquals(text(R.string.text_register_get_code_send_again), getCode.getText().toString());

        // On this step R.id.edit_mobile is the field that takes the SMS code.
        Jobs.type(second, R.id.edit_mobile, AppHost.server().lastSmsCode(phone));
        Jobs.type(second, R.id.edit_user_name, "t8newbie");
        click(second, R.id.btn_register_next);
        Activity finish = Jobs.start(Jobs.next(second));
        // The mobile is stored as the username setting, and the server account holds the step-one
        // password.
        assertEquals(phone, pref("pref_username"));
        assertEquals("abc12345", AppHost.server().user("t8newbie").password);
        click(finish, R.id.btn_register_next);
        assertEquals(LoginActivity.class.getName(), Jobs.next(finish).getComponent().getClassName());
        // The new account then logs in with its mobile and reaches gesture setup.
        assertEquals(LockSetupActivity.class.getName(), Jobs.logIn(phone, "abc12345").getComponent().getClassName());
    }

    /**
     * Fills step one and taps next; rePassword differs from "abc12345" only when a test wants the
     * mismatch error, and the agreement box is ticked each time.
     */
    private static void fillFirstStep(Activity first, String phone, String rePassword) {
        Jobs.type(first, R.id.edit_mobile, phone);
        Jobs.type(first, R.id.edit_password, "abc12345");
        Jobs.type(first, R.id.edit_re_password, rePassword);
        ((CheckBox) first.findViewById(R.id.checkbox_read)).setChecked(true);
        click(first, R.id.btn_register_next);
    }

    private static void awaitError(Activity activity, int id, int res) {
        // Waits up to 10 s for the expected error, then asserts, so a timeout fails showing the
        // text actually there.
        AppHost.idle(() -> text(res).equals(error(activity, id)), 10000);
        assertEquals(text(res), error(activity, id));
    }

    @Test
    public void registerRefusesMismatchTakenMobileWrongOrExpiredCodeAndBadNames() throws Exception {
        Activity login = loginScreen();
        click(login, R.id.frame_title_right);
        Activity first = Jobs.start(Jobs.next(login));
        fillFirstStep(first, phone(), "abc12346");
        // The re-entered password differs by one character.
        awaitError(first, R.id.edit_re_password, R.string.toast_register_re_password_invalid);
        // A mobile the server already holds, refused as not unique.
        fillFirstStep(first, "13800000001", "abc12345");
        awaitError(first, R.id.edit_mobile, R.string.toast_register_phone_notunique);

        String phone = phone();
        fillFirstStep(first, phone, "abc12345");
        Activity second = Jobs.start(Jobs.next(first));
        click(second, R.id.btn_register_get_code);
        assertTrue(AppHost.idle(() -> AppHost.server().lastSmsCode(phone) != null, 10000));
        String code = AppHost.server().lastSmsCode(phone);
        // Picks whichever of two fixed codes is not the one sent, so the typed code is always
        // wrong.
        Jobs.type(second, R.id.edit_mobile, code.equals("123456") ? "654321" : "123456");
        Jobs.type(second, R.id.edit_user_name, "t8second");
        click(second, R.id.btn_register_next);
        awaitError(second, R.id.edit_mobile, R.string.toast_register_verify_code_mismatch);

        Jobs.type(second, R.id.edit_mobile, code);
        // A name the server already has.
        Jobs.type(second, R.id.edit_user_name, "investor");
        click(second, R.id.btn_register_next);
        awaitError(second, R.id.edit_user_name, R.string.toast_register_user_name_notunique);
        // A name with a character registration refuses.
        Jobs.type(second, R.id.edit_user_name, "t8!");
        click(second, R.id.btn_register_next);
        awaitError(second, R.id.edit_user_name, R.string.toast_register_user_name_invalid);

        for (State.Code sent : AppHost.server().state.smsLog) {
            // Moves only this phone's sent codes 11 minutes (660000 ms) into the past, beyond what
            // the server accepts; other numbers' codes keep their times.
            sent.time -= sent.key.equals(phone) ? 11 * 60 * 1000 : 0;
        }
        Jobs.type(second, R.id.edit_user_name, "t8second");
        click(second, R.id.btn_register_next);
        awaitError(second, R.id.edit_mobile, R.string.toast_register_verify_code_expired);
        // After all these refusals no account exists for the mobile.
        assertNull(AppHost.server().user(phone));

        // errors given as plain text refuse the registration too
        AppHost.server().answerOnce("/user/semi-register", 200, "application/json; charset=UTF-8",
                "{\"success\":false,\"errors\":\"注册失败\"}");
        click(second, R.id.btn_register_next);
        AppHost.idle(() -> false, 1000);
        // A second later nothing has opened the next step.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void resetPasswordInTwoStepsThenOnlyTheNewOneLogsIn() throws Exception {
        String phone = phone();
        AppHost.server().addUser("t8reset", "abc12345", phone);
        Activity login = loginScreen();
        // The forgot-password link leads to the first reset step, whose captcha is awaited like
        // the login one.
        click(login, R.id.forget_password);
        Activity first = forgetFirstStep(Jobs.next(login));
        Jobs.type(first, R.id.edit_mobile, phone);
        Jobs.type(first, R.id.edit_user_name, "t8reset");
        Jobs.type(first, R.id.edit_captcha, AppHost.server().lastCaptcha());
        click(first, R.id.btn_next);
        // The code of step one counts down from the opening (at once here: Robolectric's sleep
        // takes no time), and "get code" waits for it.
        ActivityController<SharedFragmentActivity> opening = Robolectric.buildActivity(SharedFragmentActivity.class, Jobs.next(first)).create().start();
        assertFalse(opening.get().findViewById(R.id.btn_get_reset_code).isClickable());
        Activity second = opening.postCreate(null).resume().visible().get();
        AppHost.idle(() -> false, 300);
        // Step one's success toast, shown once the opened screen resumes.
        assertEquals(text(R.string.toast_forget_password_veify_code_success), ShadowToast.getTextOfLatestToast());

        Jobs.type(second, R.id.edit_mobile_code, AppHost.server().lastSmsCode(phone));
        Jobs.type(second, R.id.edit_password, "new12345");
        Jobs.type(second, R.id.edit_re_password, "new12345");
        click(second, R.id.btn_submit);
        assertEquals(LoginActivity.class.getName(), Jobs.next(second).getComponent().getClassName());
        // The server now holds the new password.
        assertEquals("new12345", AppHost.server().user(phone).password);

        Activity again = loginScreen();
        // The old password no longer logs in.
        submit(again, phone, "abc12345", AppHost.server().lastCaptcha());
        awaitError(again, R.id.edit_password, R.string.hint_error_password);
        assertEquals(LockSetupActivity.class.getName(), Jobs.logIn(phone, "new12345").getComponent().getClassName());
    }

    /**
     * Like loginScreen, but for the intent given.
     */
    private static Activity forgetFirstStep(Intent intent) throws Exception {
        String before = AppHost.server().lastCaptcha();
        Activity first = Jobs.start(intent);
        ImageView image = first.findViewById(R.id.img_captcha);
        assertTrue(AppHost.idle(() -> image.getDrawable() != null && AppHost.server().lastCaptcha() != null && !AppHost.server().lastCaptcha().equals(before), 10000));
        return first;
    }

    @Test
    public void resetRefusesTenDigitMobileWrongUserAndWrongCode() throws Exception {
        String phone = phone();
        AppHost.server().addUser("t8reset2", "abc12345", phone);
        Activity login = loginScreen();
        click(login, R.id.forget_password);
        Activity first = forgetFirstStep(Jobs.next(login));
        // Dropping the first digit leaves ten, refused as an invalid mobile.
        Jobs.type(first, R.id.edit_mobile, phone.substring(1));
        Jobs.type(first, R.id.edit_user_name, "t8reset2");
        Jobs.type(first, R.id.edit_captcha, AppHost.server().lastCaptcha());
        click(first, R.id.btn_next);
        assertEquals(text(R.string.toast_register_mobile_invalid), error(first, R.id.edit_mobile));

        ImageView image = first.findViewById(R.id.img_captcha);
        Object shown = image.getDrawable();
        Jobs.type(first, R.id.edit_mobile, phone);
        // A user that exists but not with this mobile: the request fails, shown by a new captcha,
        // and no code is sent.
        Jobs.type(first, R.id.edit_user_name, "investor");
        click(first, R.id.btn_next);
        assertTrue(AppHost.idle(() -> image.getDrawable() != shown, 10000));
        assertEquals(text(R.string.taost_forget_password_username_noexistphone), ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.server().lastSmsCode(phone));

        Jobs.type(first, R.id.edit_user_name, "t8reset2");
        // A fresh captcha is needed because the failure replaced the old one.
        Jobs.type(first, R.id.edit_captcha, AppHost.server().lastCaptcha());
        click(first, R.id.btn_next);
        Activity second = Jobs.start(Jobs.next(first));
        String code = AppHost.server().lastSmsCode(phone);
        // A wrong code, chosen as in the registration test.
        Jobs.type(second, R.id.edit_mobile_code, code.equals("123456") ? "654321" : "123456");
        Jobs.type(second, R.id.edit_password, "new12345");
        Jobs.type(second, R.id.edit_re_password, "new12345");
        click(second, R.id.btn_submit);
        AppHost.idle(() -> text(R.string.toast_register_verify_code_invalid).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(text(R.string.toast_register_verify_code_invalid), ShadowToast.getTextOfLatestToast());
        // The refused code leaves the password unchanged.
        assertEquals("abc12345", AppHost.server().user(phone).password);
    }

    @Test
    public void gestureSetupNeedsFourCellsAndTheSamePatternTwice() throws Exception {
        String phone = phone();
        AppHost.server().addUser("t8gesture", "abc12345", phone);
        Activity setup = Jobs.start(Jobs.logIn(phone, "abc12345"));
        LockPatternView pattern = setup.findViewById(R.id.lock_pattern);
        TextView tips = setup.findViewById(R.id.lock_setup_tips);
        // Three cells is too short, and the tip returns to the default.
        Jobs.draw(pattern, 0, 1, 2);
        assertEquals(text(R.string.tip_lockpattern_recording_incorrect_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.tip_lockpattern_default), tips.getText().toString());
        // Four cells is taken as the first drawing and asks for it again.
        Jobs.draw(pattern, 0, 1, 2, 5);
        assertEquals(text(R.string.tip_lockpattern_draw_again), tips.getText().toString());
        // A different pattern is refused and nothing is stored; the first drawing is kept, since
        // repeating it next completes setup.
        Jobs.draw(pattern, 0, 3, 6, 7);
        assertEquals(text(R.string.tip_lockpattern_recording_incorrect_different), ShadowToast.getTextOfLatestToast());
        assertNull(pref("haoli_gusture_lock"));

        Jobs.draw(pattern, 0, 1, 2, 5);
        Intent main = Jobs.next(setup);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("login", main.getStringExtra("login"));
        // The pattern is stored as its cell indices in order: 0, 1, 2, 5 gives "0125".
        assertEquals("0125", pref("haoli_gusture_lock"));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void gestureUnlockAfterTheSessionEndsLogsInWithTheToken() throws Exception {
        String phone = phone();
        AppHost.server().addUser("t8unlock", "abc12345", phone);
        Activity main = Jobs.logInWithGesture(phone, "abc12345");
        // Dropping the cookies ends the server session while the stored token remains.
        GlobalApplication.getInstance().clearCookies();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Passing through tab 3 makes the move to tab 2 a change of tab whichever tab was open;
        // tab 2 then opens the lock screen.
        tabs.setCurrentTab(3);
        tabs.setCurrentTab(2);
        Activity lock = Jobs.start(Jobs.next(main));
        assertTrue(lock instanceof LockActivity);
        LockPatternView pattern = lock.findViewById(R.id.lock_pattern);
        Jobs.draw(pattern, 0, 3, 6, 7);
        // One wrong drawing gives the tip formatted with 1 and 5.
        assertEquals(String.format(text(R.string.tip_lockpattern_input_error), 1, 5),
                ((TextView) lock.findViewById(R.id.lock_tips)).getText().toString());

        Jobs.draw(pattern, 0, 1, 2, 5);
        Intent next = Jobs.next(lock);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("lock", next.getStringExtra("login"));
        // The unlock logged in again with the token, so session cookies are back.
        assertFalse(GlobalApplication.cookieManager.getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void gestureUnlockSendsToLoginOnLockedUserForgetStaleTokenAndFifthWrongPattern() throws Exception {
        String phone = phone();
        State.User user = AppHost.server().addUser("t8unlock2", "abc12345", phone);
        Jobs.logInWithGesture(phone, "abc12345");
        // Locked on the server after login; the right pattern then leads to login and drops the
        // token.
        user.locked = true;
        Activity lock = lockScreen();
        Jobs.draw((LockPatternView) lock.findViewById(R.id.lock_pattern), 0, 1, 2, 5);
        assertEquals(LoginActivity.class.getName(), Jobs.next(lock).getComponent().getClassName());
        assertEquals(text(R.string.hint_error_uid_is_locked), ShadowToast.getTextOfLatestToast());
        assertNull(pref("pref_mobile_token"));

        // A token set by hand, which the server answers below as timed out.
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "pref_mobile_token", "0123456789abcdef");
        lock = lockScreen();
        // Forgetting the pattern leads to login and drops the token.
        click(lock, R.id.lock_forget);
        assertEquals(LoginActivity.class.getName(), Jobs.next(lock).getComponent().getClassName());
        assertNull(pref("pref_mobile_token"));

        PrefUtils.putString(RuntimeEnvironment.getApplication(), "pref_mobile_token", "0123456789abcdef");
        lock = lockScreen();
        Jobs.draw((LockPatternView) lock.findViewById(R.id.lock_pattern), 0, 1, 2, 5);
        assertEquals(LoginActivity.class.getName(), Jobs.next(lock).getComponent().getClassName());
        assertEquals(text(R.string.toast_guesturelock_token_timeout), ShadowToast.getTextOfLatestToast());
        assertNull(pref("pref_mobile_token"));

        PrefUtils.putString(RuntimeEnvironment.getApplication(), "pref_mobile_token", "0123456789abcdef");
        lock = lockScreen();
        // Four wrong drawings keep the lock open; the fifth leads to login and clears the token
        // and cookies.
        for (int i = 0; i < 4; i++) {
            Jobs.draw((LockPatternView) lock.findViewById(R.id.lock_pattern), 8, 7, 6, 3);
        }
        assertFalse(lock.isFinishing());
        Jobs.draw((LockPatternView) lock.findViewById(R.id.lock_pattern), 8, 7, 6, 3);
        assertEquals(LoginActivity.class.getName(), Jobs.next(lock).getComponent().getClassName());
        assertNull(pref("pref_mobile_token"));
        assertTrue(GlobalApplication.cookieManager.getCookieStore().getCookies().isEmpty());

        // A failure whose errors are plain text shows the unknown-answer toast and keeps the lock.
        AppHost.server().answerOnce("/user/semi-token-login", 200, "application/json", "{\"success\":false,\"errors\":\"系统维护中\"}");
        lock = lockScreen();
        Jobs.draw((LockPatternView) lock.findViewById(R.id.lock_pattern), 0, 1, 2, 5);
        assertTrue(AppHost.idle(() -> text(R.string.hint_response_unknown).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(lock.isFinishing());
    }

    @Test
    public void logOutClearsSessionAndTheAccountTabRoutesToLogin() throws Exception {
        String phone = phone();
        AppHost.server().addUser("t8logout", "abc12345", phone);
        Activity main = Jobs.logInWithGesture(phone, "abc12345");
        // Opens settings from the main screen.
        click(main, R.id.invest_setting);
        Activity settings = Jobs.start(Jobs.next(main));
        click(settings, R.id.logout);
        Intent home = Jobs.next(settings);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(GlobalApplication.cookieManager.getCookieStore().getCookies().isEmpty());
        assertNull(pref("pref_mobile_token"));

        Activity again = Jobs.start(home);
        ((TabHost) again.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // With neither session nor token, tab 2 leads to login rather than the lock screen.
        assertEquals(LoginActivity.class.getName(), Jobs.next(again).getComponent().getClassName());
    }
}
