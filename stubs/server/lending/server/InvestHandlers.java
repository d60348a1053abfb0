package lending.server;

import static lending.server.LendingServer.arr;
import static lending.server.LendingServer.fail;
import static lending.server.LendingServer.failMsg;
import static lending.server.LendingServer.obj;
import static lending.server.LendingServer.ok;
import static lending.server.LendingServer.page;
import static lending.server.LendingServer.within;
import static lending.server.State.day;
import static lending.server.State.money;
import static lending.server.State.row;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lending.server.LendingServer.Req;
import lending.server.State.Card;
import lending.server.State.Cashout;
import lending.server.State.Message;
import lending.server.State.Plan;
import lending.server.State.Recharge;
import lending.server.State.Tender;
import lending.server.State.User;

/**
 * The project's replacement for the lending service, not the real one: the investor's money
 * (summaries, recharges, cards, cash-outs, records), tenders, transfers and auto-invest settings.
 */
class InvestHandlers {

    static final String OID_PARTNER = "201500000001";
    private final State state;
    /** The merchant key that signs recharge orders. */
    private final String key;

    InvestHandlers(LendingServer server) {
        state = server.state;
        key = state.randomHex(16);
    }

    /** #22 */
    Object summary(Req r) {
        User u = r.user;
        long[] s = state.sums(u);
        boolean unread = false;
        for (Message m : u.messages) {
            unread |= !m.read;
        }
        List<Object> labels = new ArrayList<>(), profits = new ArrayList<>();
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
        for (int i = 5; i >= 0; i--) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -i);
            String label = month.format(c.getTime());
            long interest = 0;
            for (Tender t : state.tenders) {
                for (Plan p : t.plans) {
                    boolean paidThen = p.paid != 0 && month.format(new Date(p.paid)).equals(label);
                    interest += t.user == u && paidThen ? p.interest : 0;
                }
            }
            labels.add(label);
            profits.add(money(interest));
        }
        return ok("account", AccountHandlers.account(state, u),
                "sumBorrowAmountBefore", arr(obj("capital", money(s[0]), "interest", money(s[1]))),
                "sumBorrowAmount", arr(obj("capital", money(s[2]), "interest", money(s[3]))),
                "chartData", obj("labels", labels, "data", profits), "haveMessage", unread);
    }

    /** #23: sumAccount is all the user ever put into tenders, bought transfers included. */
    Object stat(Req r) {
        User u = r.user;
        long[] s = state.sums(u);
        long recharged = 0, cash = 0, fee = 0, invested = 0, bought = 0, investing = s[2], recovered = s[0];
        for (Recharge o : state.recharges) {
            recharged += o.user == u && !o.pending ? o.cents : 0;
        }
        for (Cashout c : state.cashouts) {
            cash += c.user == u && c.statusId != 2 ? c.cents : 0;
            fee += c.user == u && c.statusId != 2 ? c.fee : 0;
        }
        for (Tender t : state.tenders) {
            if (t.user == u) {
                invested += t.amount;
                bought += t.bought ? t.amount : 0;
                investing += t.state.equals(State.TENDER_FROZEN) ? t.amount : 0;
                recovered += t.state.equals(State.TENDER_SOLD) ? t.listing.account : 0;
            }
        }
        return ok("sumBorrowAmountBefore", arr(obj("capital", money(s[0]), "interest", money(s[1]))),
                "sumBorrowAmount", arr(obj("capital", money(s[2]), "interest", money(s[3]))),
                "account", AccountHandlers.account(state, u), "sumHongbao", 0, "sumPreHongbao", 0,
                "sumInvestZhuan", bought / 100.0, "sumRecharge", money(recharged), "sumCashTotal", money(cash),
                "sumFee", money(fee), "sumAccount", money(invested), "sumInvestNow", money(investing),
                "sumInvestBefore", money(recovered));
    }

    /** #24 */
    Object cards(Req r) {
        List<Object> banks = new ArrayList<>();
        for (Card c : r.user.cards) {
            banks.add(obj("id", c.id, "userId", r.user.id, "name", c.bank, "account", c.account, "bank", c.bank,
                    "bankCode", c.bankCode, "branch", c.branch, "province", c.province, "city", c.city, "area", c.area,
                    "status", 1));
        }
        return ok("accountBanks", banks);
    }

    /** #25: an order for the payment SDK; the money comes with the provider's notice. */
    Object rechargeLink(Req r) {
        User u = r.user;
        long cents = State.cents(r.p("money"));
        String card = r.p("account");
        if (u.realStatus != 1) {
            return failMsg("请先实名认证");
        } else if (cents < 0) {
            return fail(obj("money", arr("format")));
        } else if (!card.matches("\\d{6,23}")) {
            return fail(obj("account", arr("format")));
        }
        Recharge o = state.newRecharge(u, cents, card, key);
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(o.time));
        Map<String, Object> risk = obj("frms_ware_category", "2009", "user_info_mercht_userno", String.valueOf(u.id),
                "user_info_dt_register", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(u.regTime)),
                "user_info_full_name", u.realname, "user_info_id_no", u.cardId, "user_info_identify_state", "1",
                "user_info_identify_type", "1");
        return ok("busi_partner", "101001", "sign_type", "MD5", "sign", o.sign, "no_order", o.no, "dt_order", now,
                "name_goods", "账户充值", "money_order", money(cents),
                "notify_url", "https://" + LendingServer.API_HOST + "/invest/recharge-notify", "valid_order", "30",
                "risk_item", URLEncoder.encode(LendingServer.GSON.toJson(risk), StandardCharsets.UTF_8),
                "info_order", "充值" + money(cents) + "元", "user_id", String.valueOf(u.id), "id_type", "0",
                "id_no", u.cardId, "acct_name", u.realname, "card_no", card, "oid_partner", OID_PARTNER);
    }

    /** The payment provider's notice that an order was paid: the order's no, amount and sign. */
    Object rechargeNotify(Req r) {
        for (Recharge o : state.recharges) {
            if (o.no.equals(r.p("no_order")) && o.pending && o.sign.equals(r.p("sign"))
                    && State.cents(r.p("money_order")) == o.cents) {
                if ("SUCCESS".equalsIgnoreCase(r.p("result_pay"))) {
                    state.completeRecharge(o);
                } else {
                    o.pending = false;
                    o.status = "失败";
                }
                return obj("ret_code", "0000", "ret_msg", "交易成功");
            }
        }
        return obj("ret_code", "9999", "ret_msg", "订单无效");
    }

    /** #26: only the user's own withdrawal that is still pending. */
    Object cancelCashout(Req r) {
        for (Cashout c : state.cashouts) {
            if (c.id == r.pathInt(1) && c.user == r.user && c.statusId == 0) {
                c.statusId = 2;
                c.status = "已取消";
                r.user.unfreeze(c.cents, "取消提现", c.card.bank, true);
                state.message(r.user, "提现已取消", "您的提现" + money(c.cents) + "元已取消。");
                return ok();
            }
        }
        return failMsg("该提现不能取消");
    }

    /** #27: the bank branch and its area, 6-digit codes of province, city and district in line. */
    Object cardInfo(Req r) {
        Card c = r.user.card(r.pathInt(1));
        String branch = r.p("branch").trim();
        int province = r.i("province"), city = r.i("city"), area = r.i("area");
        if (c == null) {
            return fail(obj("bank_id", arr("notfound")));
        } else if (branch.length() < 5 || branch.length() > 40) {
            return fail(obj("branch", arr("maxlength")));
        } else if (province < 100000 || province % 10000 != 0 || city / 10000 != province / 10000
                || city % 100 != 0 || area / 100 != city / 100) {
            return fail(obj("area", arr("mismatch")));
        }
        c.branch = branch;
        c.province = province;
        c.city = city;
        c.area = area;
        return ok();
    }

    /** #28 */
    Object cashoutInfo(Req r) {
        if (r.user.card(r.pathInt(1)) == null) {
            return failMsg("银行卡不存在");
        }
        return ok("accountCash", r.user.useMoney / 100.0, "maxMoney", r.user.useMoney / 100.0);
    }

    /** #29: code, pay password, then 50 up to the balance, to a complete card of the user. */
    Object cashout(Req r) {
        User u = r.user;
        Card card = u.card(r.i("bank_id"));
        if (card == null || card.branch.isEmpty() || card.province < 1 || card.city < 1 || card.area < 1) {
            return fail(obj("bank_id", arr("incomplete")));
        }
        String code = state.checkCode(String.valueOf(u.phone), "account", r.p("mobileCheck"));
        if ("expired".equals(code)) {
            return fail(obj("codeLifetime", arr("validation.before")));
        } else if (code != null) {
            return fail(obj("mobileCheck", arr("mismatch")));
        } else if (u.payPassword == null || !u.payPassword.equals(r.p("paypassword"))) {
            return fail(obj("paypassword", arr("mismatch")));
        }
        long cents = State.cents(r.p("money"));
        if (cents < 5000) {
            return fail(obj("money", arr("min")));
        } else if (cents > u.useMoney) {
            return fail(obj("money", arr("max")));
        }
        state.useCode(u.phone, "account");
        Cashout c = new Cashout();
        c.id = state.id();
        c.user = u;
        c.card = card;
        c.cents = cents;
        c.time = State.now();
        state.cashouts.add(0, c);
        u.freeze(cents, "提现冻结", card.bank + tail(card.account));
        state.message(u, "提现申请", "您申请提现" + money(cents) + "元，等待审核。");
        return ok();
    }

    static String tail(String account) {
        return " 尾号" + account.substring(Math.max(0, account.length() - 4));
    }

    /** #30: 0 recharges, 1 cash-outs, 2 money log, 3 frozen log, dated within date1..date2. */
    Object trades(Req r) {
        List<Object> rows = new ArrayList<>();
        switch (r.i("tradeType")) {
            case 0:
                for (Recharge o : state.recharges) {
                    if (o.user == r.user && within(r, day(o.time))) {
                        rows.add(row("充值", "快捷支付", money(o.cents), State.time(o.time), o.status));
                    }
                }
                break;
            case 1:
                for (Cashout c : state.cashouts) {
                    if (c.user == r.user && within(r, day(c.time))) {
                        rows.add(row(c.card.bank, tail(c.card.account), money(c.cents), money(c.cents - c.fee),
                                money(c.fee), State.time(c.time), c.status, c.statusId, c.id));
                    }
                }
                break;
            case 2:
            case 3:
                for (List<Object> row : r.i("tradeType") == 2 ? r.user.moneyLog : r.user.frozenLog) {
                    if (within(r, String.valueOf(row.get(0)).substring(0, 10))) {
                        rows.add(row);
                    }
                }
                break;
            default:
                return failMsg("tradeType");
        }
        return page(rows, r);
    }

    /** #31: isFuben 0 the user's tenders, 1 their repayment plans (of one tender with tid), made within date1..date2. */
    Object tenders(Req r) {
        List<Object> rows = new ArrayList<>();
        for (int i = state.tenders.size() - 1; i >= 0; i--) {
            Tender t = state.tenders.get(i);
            if (t.user != r.user || r.i("tid") > 0 && t.id != r.i("tid") || !within(r, day(t.time))) {
                continue;
            }
            String name = t.borrow.name, apr = apr(t.borrow.apr);
            if (r.i("isFuben") == 0) {
                rows.add(row(name, money(t.amount), apr, day(t.time), lastDay(t), status(t),
                        money(t.bought ? 0 : Math.round(t.amount * t.borrow.funds / 100)),
                        t.plans.isEmpty() ? "" : "/contract/" + t.id, t.borrow.encId, t.plans.isEmpty() ? 0 : t.id));
                continue;
            }
            for (Plan p : t.plans) {
                if (p.paid != 0 || !t.state.equals(State.TENDER_SOLD)) {
                    rows.add(row(name, money(t.amount), apr, day(t.time), day(p.due), money(p.capital + p.interest),
                            p.paid == 0 ? "" : day(p.paid), money(p.paid == 0 ? 0 : p.capital + p.interest),
                            t.borrow.encId));
                }
            }
        }
        return page(rows, r);
    }

    static String apr(double apr) {
        return String.format("%.2f", apr);
    }

    static String lastDay(Tender t) {
        return t.plans.isEmpty() ? "" : day(t.plans.get(t.plans.size() - 1).due);
    }

    static String status(Tender t) {
        switch (t.state) {
            case State.TENDER_FROZEN:
                return "投标中";
            case State.TENDER_TRANSFERRING:
                return "转让中";
            case State.TENDER_SOLD:
                return "已转让";
            case State.TENDER_DONE:
                return "已结清";
            default:
                return "回款中";
        }
    }

    /** #32: transType 0 transferable, 1 on sale, 2 sold, 3 bought, of tenders made within date1..date2. */
    Object transfers(Req r) {
        List<Object> rows = new ArrayList<>();
        int type = r.i("transType");
        for (int i = state.tenders.size() - 1; i >= 0; i--) {
            Tender t = state.tenders.get(i);
            if (t.user != r.user || !within(r, day(t.time))) {
                continue;
            }
            String name = t.borrow.name, apr = apr(t.borrow.apr);
            if (type == 0 && (t.state.equals(State.TENDER_COLLECTING) || t.state.equals(State.TENDER_FROZEN))) {
                boolean open = t.state.equals(State.TENDER_COLLECTING);
                rows.add(row(name, money(open ? State.owed(t)[0] : t.amount), apr, day(t.time), lastDay(t),
                        open ? t.id : 0, t.borrow.encId));
            } else if (type == 1 && t.state.equals(State.TENDER_TRANSFERRING)) {
                rows.add(row(name, money(t.listing.account), apr, apr, day(t.listing.addTime),
                        t.listing.accountYes * 100 / t.listing.account + "%", t.id, t.listing.encId));
            } else if (type == 2 && t.state.equals(State.TENDER_SOLD)) {
                rows.add(row(name, money(t.listing.account), apr, apr, day(t.soldTime), status(t), "/contract/" + t.id));
            } else if (type == 3 && t.bought) {
                rows.add(row(name, money(t.amount), apr, day(t.time), lastDay(t), status(t), "/contract/" + t.id));
            }
        }
        return page(rows, r);
    }

    /** #33: takes the user's listing off sale. */
    Object pauseTransfer(Req r) {
        Tender t = state.tender(r.pathInt(1));
        if (t == null || t.user != r.user || !t.state.equals(State.TENDER_TRANSFERRING)) {
            return obj("success", false, "message", "该债权不在转让中");
        }
        t.listing.status = 7;
        t.listing = null;
        t.state = State.TENDER_COLLECTING;
        state.message(r.user, "转让已撤销", t.borrow.name + "的转让已撤销。");
        return ok();
    }

    private Tender transferable(Req r) {
        Tender t = state.tender(r.pathInt(1));
        boolean open = t != null && t.user == r.user && t.state.equals(State.TENDER_COLLECTING);
        return open && State.owed(t)[0] > 0 ? t : null;
    }

    /** #34: what a transfer of the tender would sell, and its fee rate. */
    Object transferInfo(Req r) {
        Tender t = transferable(r);
        if (t == null) {
            return failMsg("该债权不可转让");
        }
        long[] owed = State.owed(t);
        long paidCapital = 0, paidInterest = 0;
        for (Plan p : t.plans) {
            paidCapital += p.paid != 0 ? p.capital : 0;
            paidInterest += p.paid != 0 ? p.interest : 0;
        }
        long end = t.plans.get(t.plans.size() - 1).due / 1000;
        return ok("tender", obj("id", t.id, "borrowId", t.borrow.id, "userId", t.user.id, "status", 1,
                "addtime", t.time / 1000, "account", money(owed[0]), "money", money(t.amount),
                "interest", money(paidInterest + owed[1]), "repaymentAccount", money(paidCapital + paidInterest + owed[0] + owed[1]),
                "repaymentYesaccount", money(paidCapital + paidInterest), "repaymentYesinterest", money(paidInterest),
                "waitAccount", money(owed[0] + owed[1]), "waitInterest", money(owed[1]),
                "borrow", obj("id", t.borrow.id, "name", t.borrow.name, "apr", apr(t.borrow.apr), "endTime", end,
                        "funds", t.borrow.funds)),
                "serviceRate", State.TRANSFER_FEE_RATE, "extra", 0);
    }

    /** #35: puts the tender on sale, after the code sent to the user's phone. */
    Object transfer(Req r) {
        Tender t = transferable(r);
        if (t == null) {
            return obj("success", false, "message", "该债权不可转让");
        }
        String code = state.checkCode(String.valueOf(r.user.phone), "account", r.p("mobileCheck"));
        if ("expired".equals(code)) {
            return fail(obj("codeLifetime", arr("validation.before")));
        } else if (code != null) {
            return fail(obj("mobileCheck", arr("mismatch")));
        }
        state.useCode(r.user.phone, "account");
        state.listTransfer(t);
        return ok();
    }

    /** #36 */
    Object autoInvest(Req r) {
        return ok("hasBorrowAuto", r.user.autoInvest != null, "borrowAuto", r.user.autoInvest);
    }

    /** #37: spinner positions and keys as sent, read back by #36. */
    Object saveAutoInvest(Req r) {
        int status = r.i("status"), months1 = r.i("timelimit_month_first"), months2 = r.i("timelimit_month_last");
        int apr1 = r.i("apr_first"), apr2 = r.i("apr_last");
        boolean limited = r.i("timelimit_status") > 0, aprLimited = r.p("apr_status").equals("true");
        if (status < 0 || status > 2 || !r.p("tender_account").matches("\\d{1,9}") || r.i("tender_account") < 50) {
            return fail(obj("tender_account", arr("min")));
        } else if (months1 < 0 || apr1 < 0 || limited && months1 > months2 || aprLimited && apr1 > apr2) {
            return fail(obj("range", arr("minmax")));
        }
        double award;
        try {
            award = Double.parseDouble(r.p("award_first"));
        } catch (NumberFormatException e) {
            award = 0;
        }
        r.user.autoInvest = obj("id", r.user.id, "status", status, "tenderAccount", r.i("tender_account"),
                "timelimitStatus", limited, "timelimitMonthFirst", months1, "timelimitMonthLast", months2,
                "aprStatus", aprLimited, "aprFirst", String.valueOf(apr1), "aprLast", String.valueOf(apr2),
                "borrowStyleStatus", r.p("borrow_style_status").equals("true"), "borrowStyle", Math.max(0, r.i("borrow_style")),
                "awardStatus", r.p("award_status").equals("true"), "awardFirst", award,
                "fastStatus", r.p("fast_status").equals("true"));
        return ok();
    }
}
