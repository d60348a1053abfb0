package lending.server;

import static lending.server.LendingServer.arr;
import static lending.server.LendingServer.fail;
import static lending.server.LendingServer.failMsg;
import static lending.server.LendingServer.obj;
import static lending.server.LendingServer.ok;
import static lending.server.State.money;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lending.server.LendingServer.Req;
import lending.server.State.Message;
import lending.server.State.User;

/**
 * The project's replacement for the lending service, not the real one: the account of the
 * session's user, its identity checks, passwords and messages.
 */
class AccountHandlers {

    private final State state;

    AccountHandlers(LendingServer server) {
        state = server.state;
    }

    /** #14 */
    Object info(Req r) {
        User u = r.user;
        return ok("user", obj("userId", u.id, "username", u.username, "realname", u.realname, "phone", u.phone,
                "mobile", u.phone, "email", u.email, "phoneStatus", u.phoneStatus, "emailStatus", u.emailStatus,
                "realStatus", u.realStatus, "havePayPassword", u.payPassword != null, "status", u.locked ? 0 : 1),
                "account", account(state, u));
    }

    /** The account under both the spellings the app reads, amounts as text like "1234.50". */
    static Map<String, Object> account(State state, User u) {
        long[] sums = state.sums(u);
        return obj("id", u.id, "userId", u.id, "user_id", u.id, "total", money(state.total(u)),
                "useMoney", money(u.useMoney), "use_money", money(u.useMoney),
                "noUseMoney", money(u.frozen), "no_use_money", money(u.frozen), "collection", money(sums[2] + sums[3]));
    }

    /** #15: the two photos of the ID card, slots 1 and 2. */
    Object upload(Req r) {
        if (r.file == null || r.file.length == 0) {
            return fail(obj("file", arr("required")));
        }
        r.user.photos[r.pathInt(1)] = r.file;
        return ok();
    }

    /** #16: form 1 real name, 2 email, 3 phone. */
    Object identify(Req r) {
        User u = r.user;
        switch (r.p("form_type")) {
            case "1": {
                String name = r.p("realname").trim(), card = r.p("card_id").trim().toUpperCase();
                if (u.realStatus == 1) {
                    return fail(obj("card_id", "verified"));
                }
                if (name.length() < 2 || name.length() > 20 || !validIdCard(card)) {
                    return fail(obj("card_id", "none"));
                }
                for (User other : state.users.values()) {
                    if (other != u && card.equals(other.cardId)) {
                        return fail(obj("card_id", "mismatch"));
                    }
                }
                u.realname = name;
                u.cardType = "1";
                u.cardId = card;
                u.realStatus = 1;
                state.message(u, "实名认证通过", "您的实名认证已通过。");
                return ok();
            }
            case "2": {
                String email = r.p("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return obj("success", false, "flag", 0, "msg", "邮箱格式不正确");
                }
                if (state.find(email) != null && state.find(email) != u) {
                    return obj("success", false, "flag", 502, "msg", "邮箱已被使用");
                }
                u.pendingEmail = email;
                u.emailToken = state.randomHex(12);
                System.out.println("[lending server] mail to " + email + ": activate at https://"
                        + LendingServer.API_HOST + "/user/activate-email/" + u.emailToken);
                return ok("msg", "激活邮件已发送");
            }
            case "3": {
                String phone = r.p("phone");
                String code = state.checkCode(phone, "mobile", r.p("mobileCheck"));
                if (code != null) {
                    return fail(obj("mobileCheck", arr(code)));
                }
                if (state.byPhone(phone) != null && state.byPhone(phone) != u) {
                    return fail(obj("phone", arr("notunique")), "flag", 503);
                }
                state.useCode(phone, "mobile");
                u.phone = phone;
                u.phoneStatus = 1;
                state.message(u, "手机认证通过", "您的手机号码已认证。");
                return ok();
            }
            default:
                return failMsg("form_type");
        }
    }

    /** 15 digits, or 17 digits and the check character of the 18-digit ID card. */
    static boolean validIdCard(String card) {
        if (card.matches("\\d{15}")) {
            return true;
        }
        if (!card.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (card.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == card.charAt(17);
    }

    /** The link of #16 form 2's mail: the email counts as verified from now on. */
    Object activateEmail(Req r) {
        for (User u : state.users.values()) {
            if (r.groups.group(1).equals(u.emailToken)) {
                User owner = state.find(u.pendingEmail);
                if (owner != null && owner != u) {
                    return failMsg("邮箱已被使用");
                }
                u.email = u.pendingEmail;
                u.emailStatus = 1;
                u.emailToken = null;
                state.message(u, "邮箱认证通过", "您的邮箱" + u.email + "已认证。");
                return ok("msg", "邮箱已激活");
            }
        }
        return failMsg("链接无效");
    }

    /** #17: real name by the uploaded photos, waiting for a manual review. */
    Object identifyManually(Req r) {
        User u = r.user;
        String name = r.p("realname").trim(), card = r.p("card_id").trim();
        if (u.realStatus == 1) {
            return failMsg("已通过实名认证");
        }
        if (name.length() < 2 || name.length() > 20 || card.length() < 5 || card.length() > 19) {
            return fail(obj("card_id", arr("format")));
        }
        if (u.photos[1] == null || u.photos[2] == null) {
            return fail(obj("file", arr("required")));
        }
        u.realname = name;
        u.cardType = r.p("card_type");
        u.cardId = card;
        u.realStatus = 2;
        state.message(u, "实名认证已提交", "您的证件照片已提交，等待人工审核。");
        return ok();
    }

    /** #18: a code to the session user's verified phone. */
    Object sendCode(Req r) {
        if (r.user.phoneStatus != 1) {
            return failMsg("请先认证手机号码");
        }
        return UserHandlers.send(state, r.user.phone, "account");
    }

    /** #19: the login password, or the pay password (with the login password and a code). */
    Object secure(Req r) {
        User u = r.user;
        String old = r.p("password"), new1 = r.p("newpassword1"), new2 = r.p("newpassword2");
        Map<String, Object> errors = obj();
        if (!u.password.equals(old)) {
            errors.put("password", "mismatch");
        }
        if (r.p("type").equals("password")) {
            if (!new1.equals(new2)) {
                errors.put("newpassword2", arr("confirmed"));
            } else if (!UserHandlers.PASSWORD.matcher(new1).matches() || new1.equals(old)) {
                errors.put("newpassword1", arr("format"));
            }
            if (!errors.isEmpty()) {
                return fail(errors);
            }
            u.password = new1;
            state.message(u, "登录密码已修改", "您的登录密码已修改。");
            return ok();
        }
        if (!r.p("type").equals("new_paypassword")) {
            return failMsg("type");
        } else if (u.phoneStatus != 1) {
            return failMsg("请先认证手机号码");
        }
        String code = state.checkCode(u.phone, "account", r.p("mobileCheck"));
        if ("expired".equals(code)) {
            errors.put("mobileCheck", arr("expired"));
            errors.put("codeLifetime", arr("validation.before"));
        } else if (code != null) {
            errors.put("mobileCheck", arr("mismatch"));
        }
        if (!new1.equals(new2) || !UserHandlers.PASSWORD.matcher(new1).matches() || new1.equals(u.password)) {
            errors.put("newpassword1", arr("format"));
        }
        if (!errors.isEmpty()) {
            return fail(errors);
        }
        state.useCode(u.phone, "account");
        state.message(u, "支付密码已设置", u.payPassword == null ? "您已设置支付密码。" : "您的支付密码已修改。");
        u.payPassword = new1;
        return ok();
    }

    /** #20: tradeType 1 unread, 2 read; the unread ones listed become read. */
    @SuppressWarnings("unchecked")
    Object messages(Req r) {
        if (!r.p("action").equals("list")) {
            return failMsg("action");
        }
        boolean unread = r.i("tradeType") != 2;
        List<Message> list = new ArrayList<>();
        if (unread && r.i("page") <= 1) {
            r.user.listedUnread.clear();
        }
        for (Message m : r.user.messages) {
            if (unread ? !m.read || r.user.listedUnread.contains(m) : m.read) {
                list.add(m);
            }
        }
        Map<String, Object> out = LendingServer.page(list, r);
        List<Object> rows = new ArrayList<>();
        for (Message m : (List<Message>) out.get("data")) {
            rows.add(obj("id", m.id, "title", m.title, "content", m.content, "addtime", State.time(m.time),
                    "status", m.read ? 1 : 0));
            if (unread) {
                r.user.listedUnread.add(m);
            }
            m.read = true;
        }
        out.put("data", rows);
        return out;
    }

    /** #21 */
    Object rewardLink(Req r) {
        return ok("requestFriendUrl", "https://m.lendapp.example/register?inviter=" + r.user.id);
    }
}
