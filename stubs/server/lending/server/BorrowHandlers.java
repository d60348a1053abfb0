package lending.server;

import static lending.server.LendingServer.arr;
import static lending.server.LendingServer.fail;
import static lending.server.LendingServer.failMsg;
import static lending.server.LendingServer.obj;
import static lending.server.LendingServer.ok;
import static lending.server.LendingServer.page;
import static lending.server.State.money;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lending.server.LendingServer.Req;
import lending.server.State.Borrow;
import lending.server.State.Tender;
import lending.server.State.User;

/**
 * The project's replacement for the lending service, not the real one: the home page, banners,
 * the app's integrity check, update and crash reports, and the borrows with their investing.
 */
class BorrowHandlers {

    private final LendingServer server;
    private final State state;

    BorrowHandlers(LendingServer server) {
        this.server = server;
        state = server.state;
    }

    /** #1 */
    Object home(Req r) {
        long lastYear = 0;
        for (Tender t : state.tenders) {
            lastYear += t.time > State.now() - 365 * State.DAY ? t.amount : 0;
        }
        double aprs = 0;
        int count = 0;
        List<Object> borrows = new ArrayList<>(), transfers = new ArrayList<>();
        for (Borrow b : state.borrows) {
            if (b.source == null) {
                aprs += b.apr;
                count++;
                if (borrows.size() < 3) {
                    borrows.add(borrow(b, false));
                }
            } else if (b.status == 1 && transfers.size() < 3) {
                transfers.add(borrow(b, false));
            }
        }
        return ok("userCount", arr(obj("cnt", state.users.size())), "accountSumOneYear", lastYear / 100.0,
                "profitAvg", String.format("%.2f", count == 0 ? 0 : aprs / count), "borrowNew", borrows,
                "borrowZhuan", transfers);
    }

    /** #2: the banners of one carousel, as {url (under the file host's /files/), link, title}. */
    Object banners(Req r) {
        return ok("data", r.p("type").equals("m_index_top") ? state.banners : new ArrayList<>());
    }

    /** #3: passes only the signature digest the server was started with, and the app's channel. */
    Object checkClient(Req r) {
        boolean passed = server.signatureDigest.equals(r.p("signature").trim())
                && LendingServer.CHANNEL.equals(r.p("channel"));
        if (!passed) {
            System.out.println("[lending server] integrity check failed: " + r.p("signature").trim() + " / " + r.p("channel"));
        }
        return obj("success", passed, "passed", passed);
    }

    /** #4: the latest version of the app. */
    Object appInfo(Req r) {
        return obj("versionCode", state.versionCode, "versionName", state.versionName, "updateTime", state.versionTime,
                "highlight", state.versionHighlight, "platform", "Android",
                "downloadUrl", "https://" + LendingServer.API_HOST + "/download/dorleno-" + state.versionName + ".apk");
    }

    /** #5 */
    Object crashReport(Req r) {
        state.crashReports.add(r.p("exception"));
        System.out.println("[lending server] crash report of version " + r.p("versionCode") + ": "
                + r.p("exception").split("\n")[0]);
        return ok();
    }

    /** A borrow as the lists and the detail read it (snake case, remainTime in seconds). */
    static Map<String, Object> borrow(Borrow b, boolean content) {
        long remain = b.status == 1 ? Math.max(0, (b.endTime - State.now()) / 1000) : 0;
        Map<String, Object> m = obj("id", b.id, "name", b.name, "namecode", b.namecode, "version", b.version,
                "color", b.color, "apr", InvestHandlers.apr(b.apr), "time_limit", b.months, "account", b.account / 100.0,
                "account_yes", b.accountYes / 100.0, "status", b.status, "style", b.style, "enc_id", b.encId,
                "biao_type_id", b.biaoTypeId, "guarantee_id", b.guaranteeId, "award", b.award, "remainTime", remain,
                "lowest_account", b.lowest / 100.0, "most_account", b.most / 100.0, "funds", b.funds,
                "icon1", b.icons[0], "icon2", b.icons[1], "icon3", b.icons[2], "icon4", b.icons[3],
                "attach_pics", b.attachPics);
        if (content) {
            m.put("content", b.content);
        }
        return m;
    }

    /** #38: kind 0 borrows, 1 transfer listings (on sale or sold). */
    Object list(Req r) {
        List<Object> rows = new ArrayList<>();
        for (Borrow b : state.borrows) {
            boolean transfer = b.source != null;
            if (transfer == (r.i("kind") == 1) && b.status != 7 && b.name.contains(r.p("keyword").trim())) {
                rows.add(borrow(b, false));
            }
        }
        return page(rows, r);
    }

    /** #39 */
    Object detail(Req r) {
        for (Borrow b : state.borrows) {
            if (b.encId.equals(r.groups.group(1))) {
                return ok("borrow", arr(borrow(b, true)));
            }
        }
        return failMsg("项目不存在");
    }

    /** #40: an investment in a borrow, or the purchase of a transfer listing. */
    Object invest(Req r) {
        User u = r.user;
        Borrow b = null;
        for (Borrow each : state.borrows) {
            b = String.valueOf(each.id).equals(r.p("bid")) ? each : b;
        }
        if (b == null || b.status != 1 || b.endTime < State.now()) {
            return fail(obj("bid", arr("closed")));
        } else if (b.source != null && b.source.user == u) {
            return fail(obj("bid", arr("own")));
        } else if (u.payPassword == null) {
            return fail(obj("paypassword", arr("notset")));
        } else if (!u.payPassword.equals(r.p("paypassword"))) {
            return fail(obj("paypassword", arr("mismatch")));
        } else if (u.realStatus != 1) {
            return fail(obj("paypassword", arr("notverified")));
        }
        long cents = State.cents(r.p("amount")), left = b.account - b.accountYes, before = 0;
        for (Tender t : state.tenders) {
            before += t.user == u && (t.borrow == b || t.listing == b) ? t.amount : 0;
        }
        if (cents < 0) {
            return fail(obj("amount", arr("format")));
        } else if (cents < Math.min(b.lowest, left)) {
            return fail(obj("amount", arr("min")));
        } else if (cents > u.useMoney) {
            return fail(obj("amount", arr("max")));
        } else if (b.most > 0 && before + cents > b.most) {
            return fail(obj("amount", arr("max2")));
        } else if (cents > left) {
            return fail(obj("amount", arr("max3")));
        }
        state.invest(u, b, cents, State.now());
        return ok();
    }

    /** #41: who invested in a borrow (or bought a listing), names masked. */
    Object investRecords(Req r) {
        List<Object> rows = new ArrayList<>();
        for (int i = state.tenders.size() - 1; i >= 0; i--) {
            Tender t = state.tenders.get(i);
            Borrow b = t.bought ? t.listing : t.borrow;
            if (String.valueOf(b.id).equals(r.p("bid"))) {
                String name = t.user.username;
                rows.add(obj("card_id", name.charAt(0) + "***" + name.charAt(name.length() - 1),
                        "money", money(t.amount), "account", money(t.amount), "addtime", State.time(t.time),
                        "apr", InvestHandlers.apr(b.apr), "addtime_short", new SimpleDateFormat("MM-dd").format(new Date(t.time))));
            }
        }
        return page(rows, r);
    }
}
