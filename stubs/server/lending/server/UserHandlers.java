package lending.server;

import static lending.server.LendingServer.arr;
import static lending.server.LendingServer.fail;
import static lending.server.LendingServer.failMsg;
import static lending.server.LendingServer.obj;
import static lending.server.LendingServer.ok;

import java.util.Map;
import java.util.regex.Pattern;

import lending.server.LendingServer.Req;
import lending.server.State.Grant;
import lending.server.State.User;

/**
 * The project's replacement for the lending service, not the real one: login, token login,
 * registration, password reset and their SMS codes.
 */
class UserHandlers {

    static final Pattern PHONE = Pattern.compile("^1[34578]\\d{9}$");
    static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d).{8,16}$");
    private final State state;

    UserHandlers(LendingServer server) {
        state = server.state;
    }

    /** #6: captcha first (the tries stay), then the user, its lock and the password with its tries. */
    Object login(Req r) {
        if (!state.captchaOk(r.address, r.p("captcha"), true)) {
            return fail(obj("captcha", arr("mismatch")));
        }
        User u = state.find(r.p("uid").trim());
        if (u == null) {
            return fail(obj("uid", "noexist"));
        }
        if (u.locked) {
            return fail(obj("uid", "islocked"));
        }
        if (!u.password.equals(r.p("pwd"))) {
            u.locked = --u.pwdLeft <= 0;
            return u.locked ? fail(obj("uid", "islocked")) : fail(obj("pwd", arr("mismatch")), "pwd_left_times", u.pwdLeft);
        }
        u.pwdLeft = State.LOGIN_TRIES;
        if (!r.p("deviceToken").isEmpty()) {
            u.deviceTokens.add(r.p("deviceToken"));
        }
        r.newSession = state.grant(state.sessions, u, State.SESSION_LIFETIME);
        return ok("token", state.grant(state.tokens, u, State.TOKEN_LIFETIME));
    }

    /** #7: the long-lived token of #6 opens a new session. */
    Object tokenLogin(Req r) {
        User u = state.find(r.p("uid"));
        Grant token = state.tokens.get(r.p("token"));
        if (u == null || token == null || token.user != u) {
            return fail(obj("token", arr("mismatch")));
        }
        if (token.expires < State.now()) {
            state.tokens.remove(r.p("token"));
            return fail(obj("token", arr("timeout")));
        }
        if (u.locked) {
            return fail(obj("uid", arr("islocked")));
        }
        r.newSession = state.grant(state.sessions, u, State.SESSION_LIFETIME);
        return ok();
    }

    /** #8: the push token of a device, and of its user once known. */
    Object registerDevice(Req r) {
        state.deviceTokens.put(r.p("cDeviceId"), r.p("deviceToken"));
        if (r.user != null) {
            r.user.deviceTokens.add(r.p("deviceToken"));
        }
        return ok();
    }

    /** #9: success means the phone is free to register. */
    Object checkMobile(Req r) {
        return PHONE.matcher(r.p("phone")).matches() && state.byPhone(r.p("phone")) == null
                ? ok() : fail(obj("phone", arr("notunique")));
    }

    /** #10: a code for registering a phone, or for verifying a new phone of the session's user. */
    Object sendMobileCheck(Req r) {
        String phone = r.p("phone");
        if (!PHONE.matcher(phone).matches()) {
            return failMsg("手机号码格式不正确");
        }
        User owner = state.byPhone(phone);
        if (owner != null && owner != r.user) {
            return fail(obj("phone", arr("notunique")));
        }
        return send(state, phone, "mobile");
    }

    static Map<String, Object> send(State state, String phone, String purpose) {
        return state.sendCode(phone, purpose) == null ? failMsg("短信发送次数超限(4085)") : ok("msg", "验证码已发送");
    }

    /** #11: creates the user with its verified phone; it does not log in. */
    Object register(Req r) {
        String phone = r.p("phone"), username = r.p("username").trim(), password = r.p("password").trim();
        if (!PHONE.matcher(phone).matches() || state.byPhone(phone) != null) {
            return fail(obj("phone", arr(PHONE.matcher(phone).matches() ? "notunique" : "format")));
        }
        String code = state.checkCode(phone, "mobile", r.p("mobileCheck"));
        if ("expired".equals(code)) {
            return fail(obj("codeLifetime", arr("validation.before")));
        } else if (code != null) {
            return fail(obj("mobileCheck", arr("mismatch")));
        }
        if (!validName(username)) {
            return fail(obj("username", "invalidchar"));
        }
        if (state.find(username) != null) {
            return fail(obj("username", "notunique"));
        }
        if (!PASSWORD.matcher(password).matches()) {
            return fail(obj("password", arr("format")));
        }
        state.useCode(phone, "mobile");
        state.message(state.addUser(username, password, phone), "注册成功", "欢迎加入，" + username + "。");
        return ok();
    }

    /** Letters, digits and Chinese characters, 4 to 12 long where a Chinese character counts 2. */
    static boolean validName(String name) {
        if (!name.matches("[A-Za-z0-9\\u4E00-\\u9FA5]+")) {
            return false;
        }
        int length = name.length() + name.replaceAll("[A-Za-z0-9]", "").length();
        return length >= 4 && length <= 12;
    }

    /** #12: the captcha stays valid through the reset flow, so step 2 can ask again. */
    Object sendResetCheck(Req r) {
        Map<String, Object> errors = resetErrors(r);
        if (!errors.isEmpty()) {
            return fail(errors);
        }
        state.resetCaptchas.put(r.p("phone"), r.p("captcha").trim());
        return send(state, r.p("phone"), "reset");
    }

    private Map<String, Object> resetErrors(Req r) {
        Map<String, Object> errors = obj();
        String captcha = r.p("captcha").trim();
        if (!state.captchaOk(r.address, captcha, false) && !captcha.equalsIgnoreCase(state.resetCaptchas.get(r.p("phone")))) {
            errors.put("captcha", arr("captcha"));
        }
        User u = state.find(r.p("username"));
        if (u == null || !r.p("username").equals(u.username) || !r.p("phone").equals(u.phone) || u.phoneStatus != 1) {
            errors.put("username", arr("noexistphone"));
        }
        return errors;
    }

    /** #13: a new password; it also lifts the lock of too many wrong passwords. */
    Object resetPassword(Req r) {
        Map<String, Object> errors = resetErrors(r);
        String code = state.checkCode(r.p("phone"), "reset", r.p("checkCode"));
        if (code != null) {
            errors.put("checkCode", arr(code));
        }
        if (!r.p("newpassword1").equals(r.p("newpassword2"))) {
            errors.put("newpassword2", arr("confirmed"));
        } else if (!PASSWORD.matcher(r.p("newpassword1")).matches()) {
            errors.put("newpassword1", arr("format"));
        }
        if (!errors.isEmpty()) {
            return fail(errors);
        }
        User u = state.find(r.p("username"));
        u.password = r.p("newpassword1");
        u.locked = false;
        u.pwdLeft = State.LOGIN_TRIES;
        state.useCode(r.p("phone"), "reset");
        state.resetCaptchas.remove(r.p("phone"));
        state.message(u, "密码已重置", "您的登录密码已重置。");
        return ok();
    }
}
