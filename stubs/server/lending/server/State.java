package lending.server;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The project's replacement for the lending service, not the real one: its state, kept in memory
 * (users, sessions, tokens, captchas, SMS codes, borrows, tenders, money and its logs, cards,
 * recharges, cash-outs, messages), and the rules of money that several requests share. Amounts are
 * whole cents.
 */
public class State {

    static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;
    static final int LOGIN_TRIES = 5;
    static final long CODE_LIFETIME = 10 * MINUTE, CAPTCHA_LIFETIME = 10 * MINUTE;
    static final long SESSION_LIFETIME = 2 * 60 * MINUTE, TOKEN_LIFETIME = 30 * DAY;
    static final int CODES_PER_HOUR = 5;
    static final double TRANSFER_FEE_RATE = 0.002;
    static final String TENDER_FROZEN = "frozen", TENDER_COLLECTING = "collecting",
            TENDER_TRANSFERRING = "transferring", TENDER_SOLD = "sold", TENDER_DONE = "done";

    final Random random = new SecureRandom();
    private int nextId = 1;
    public final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Grant> sessions = new HashMap<>();
    final Map<String, Grant> tokens = new HashMap<>();
    final Map<String, Code> captchas = new HashMap<>();
    final Map<String, String> resetCaptchas = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    public final List<Code> smsLog = new ArrayList<>();
    public final List<Borrow> borrows = new ArrayList<>();
    public final List<Tender> tenders = new ArrayList<>();
    public final List<Recharge> recharges = new ArrayList<>();
    public final List<Cashout> cashouts = new ArrayList<>();
    public final List<String> crashReports = new ArrayList<>();
    public final Map<String, String> deviceTokens = new HashMap<>();
    public final List<Map<String, Object>> banners = new ArrayList<>();
    public int versionCode = 17;
    public String versionName = "1.0.17", versionHighlight = "", versionTime = day(System.currentTimeMillis());

    public static class User {
        public int id;
        public String username, phone, email, pendingEmail, emailToken, password, payPassword;
        public String realname, cardType, cardId;
        public int phoneStatus, emailStatus, realStatus;
        public boolean locked;
        public int pwdLeft = LOGIN_TRIES;
        public long useMoney, frozen, regTime;
        public final Set<String> deviceTokens = new LinkedHashSet<>();
        public final byte[][] photos = new byte[3][];
        public Map<String, Object> autoInvest;
        public final List<Card> cards = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
        /** The messages the unread tab listed since its first page: its later pages still count them. */
        public final Set<Message> listedUnread = new LinkedHashSet<>();
        public final List<List<Object>> moneyLog = new ArrayList<>(), frozenLog = new ArrayList<>();

        void credit(long cents, String type, String detail) {
            useMoney += cents;
            moneyLog.add(0, row(time(now()), type, money(cents), money(0), money(useMoney), detail));
        }

        void debit(long cents, String type, String detail) {
            useMoney -= cents;
            moneyLog.add(0, row(time(now()), type, money(0), money(cents), money(useMoney), detail));
        }

        void freeze(long cents, String type, String detail) {
            debit(cents, type, detail);
            frozen += cents;
            frozenLog.add(0, row(time(now()), type, money(cents), money(0), detail));
        }

        void unfreeze(long cents, String type, String detail, boolean toUseMoney) {
            frozen -= cents;
            frozenLog.add(0, row(time(now()), type, money(0), money(cents), detail));
            if (toUseMoney) {
                credit(cents, type, detail);
            }
        }

        Card card(int id) {
            for (Card card : cards) {
                if (card.id == id) {
                    return card;
                }
            }
            return null;
        }
    }

    /** A session (cookie) or a long-lived mobile token, and whose it is. */
    static class Grant {
        User user;
        long expires;
    }

    /** A captcha (key: client address) or an SMS code (key: phone). */
    public static class Code {
        public String key, code, purpose;
        public long time;
    }

    public static class Card {
        public int id, province, city, area;
        public String account, bankCode, bank, branch = "";
    }

    public static class Message {
        public int id;
        public String title, content;
        public long time;
        public boolean read;
    }

    public static class Borrow {
        public int id, months, style, biaoTypeId, guaranteeId, award, status = 1;
        public String encId, name, namecode = "", version = "", color = "", content = "", attachPics = "";
        public double apr, funds;
        public long account, accountYes, lowest, most, endTime, addTime;
        public boolean[] icons = new boolean[4];
        /** The tender on sale, for a transfer listing; null for a borrow. */
        public Tender source;
    }

    public static class Tender {
        public int id;
        public Borrow borrow, listing;
        public User user;
        public long amount, time, soldTime, soldFee;
        public String state = TENDER_FROZEN;
        public boolean bought;
        public List<Plan> plans = new ArrayList<>();
    }

    public static class Plan {
        public long due, capital, interest, paid;
    }

    public static class Recharge {
        public String no, cardNo, sign, status = "待支付";
        public User user;
        public long cents, time;
        public boolean pending = true;
    }

    public static class Cashout {
        public int id, statusId;
        public User user;
        public Card card;
        public long cents, fee, time;
        public String status = "审核中";
    }

    int id() {
        return nextId++;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // ---- users, sessions, tokens ----

    public User addUser(String username, String password, String phone) {
        User u = new User();
        u.id = id();
        u.username = username;
        u.password = password;
        u.phone = phone;
        u.phoneStatus = phone == null ? 0 : 1;
        u.regTime = now();
        users.put(u.id, u);
        return u;
    }

    /** By user name, phone or email, the three things the login form takes. */
    public User find(String uid) {
        for (User u : users.values()) {
            if (uid.equals(u.username) || uid.equals(u.phone) || u.email != null && uid.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    User byPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    String grant(Map<String, Grant> grants, User u, long lifetime) {
        Grant g = new Grant();
        g.user = u;
        g.expires = now() + lifetime;
        String key = randomHex(16);
        grants.put(key, g);
        return key;
    }

    User sessionUser(String sid) {
        Grant g = sid == null ? null : sessions.get(sid);
        if (g == null || g.expires < now()) {
            return null;
        }
        g.expires = now() + SESSION_LIFETIME;
        return g.user;
    }

    // ---- captchas and SMS codes ----

    String newCaptcha(String address) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        Code c = new Code();
        c.key = address;
        c.code = text.toString();
        c.time = now();
        captchas.put(address, c);
        return c.code;
    }

    boolean captchaOk(String address, String text, boolean consume) {
        Code c = consume ? captchas.remove(address) : captchas.get(address);
        return c != null && c.time + CAPTCHA_LIFETIME > now() && c.code.equalsIgnoreCase(text.trim());
    }

    /** Returns the code sent (to the log), or null when the phone had its share this hour. */
    String sendCode(String phone, String purpose) {
        int sent = 0;
        for (Code c : smsLog) {
            if (c.key.equals(phone) && c.time > now() - 60 * MINUTE) {
                sent++;
            }
        }
        if (sent >= CODES_PER_HOUR) {
            return null;
        }
        Code c = new Code();
        c.key = phone;
        c.purpose = purpose;
        c.code = String.valueOf(100000 + random.nextInt(900000)); // the app takes 100000-999999 only
        c.time = now();
        smsLog.add(c);
        codes.put(phone + "/" + purpose, c);
        System.out.println("[lending server] SMS to " + phone + " (" + purpose + "): code " + c.code);
        return c.code;
    }

    /** null when the code is right and fresh, else "mismatch" or "expired". */
    String checkCode(String phone, String purpose, String code) {
        Code c = codes.get(phone + "/" + purpose);
        if (c == null || !c.code.equals(code.trim())) {
            return "mismatch";
        }
        return c.time + CODE_LIFETIME < now() ? "expired" : null;
    }

    void useCode(String phone, String purpose) {
        codes.remove(phone + "/" + purpose);
    }

    // ---- messages ----

    void message(User u, String title, String content) {
        Message m = new Message();
        m.id = id();
        m.title = title;
        m.content = content;
        m.time = now();
        u.messages.add(0, m);
    }

    // ---- borrows, tenders, plans ----

    Tender tender(int id) {
        for (Tender t : tenders) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    Borrow addBorrow(String name, long account, double apr, int months, int style, long openFor) {
        Borrow b = new Borrow();
        b.id = id();
        b.encId = randomHex(6);
        b.name = name;
        b.account = account;
        b.apr = apr;
        b.months = months;
        b.style = style;
        b.addTime = now();
        b.endTime = now() + openFor;
        borrows.add(0, b);
        return b;
    }

    /** Takes the money of a tender on a borrow (frozen until it is full) or buys a transfer listing. */
    Tender invest(User u, Borrow b, long cents, long when) {
        Tender t = new Tender();
        t.id = id();
        t.user = u;
        t.amount = cents;
        t.time = when;
        b.accountYes += cents;
        tenders.add(t);
        if (b.source == null) {
            t.borrow = b;
            u.freeze(cents, "投标冻结", b.name);
            message(u, "投资成功", "您已投资" + b.name + " " + money(cents) + "元。");
            if (b.accountYes >= b.account) {
                settle(b, when);
            }
            return t;
        }
        Tender sold = b.source;
        t.borrow = sold.borrow;
        t.listing = b;
        t.bought = true;
        t.state = TENDER_COLLECTING;
        for (Plan p : sold.plans) {
            if (p.paid == 0) {
                Plan copy = new Plan();
                copy.due = p.due;
                copy.capital = p.capital;
                copy.interest = p.interest;
                t.plans.add(copy);
            }
        }
        u.debit(cents, "购买债权", b.name);
        sold.state = TENDER_SOLD;
        sold.soldTime = when;
        sold.soldFee = Math.round(cents * TRANSFER_FEE_RATE);
        sold.user.credit(cents - sold.soldFee, "债权转让", b.name);
        b.status = 3;
        message(u, "购买成功", "您已购买债权" + b.name + " " + money(cents) + "元。");
        message(sold.user, "转让成功", "您的债权" + b.name + "已转让，到账" + money(cents - sold.soldFee) + "元。");
        return t;
    }

    /** A full borrow: the frozen money of its tenders goes out and their repayment plans begin. */
    void settle(Borrow b, long when) {
        b.status = 3;
        for (Tender t : tenders) {
            if (t.borrow == b && t.state.equals(TENDER_FROZEN)) {
                t.user.unfreeze(t.amount, "满标放款", b.name, false);
                t.state = TENDER_COLLECTING;
                long monthly = Math.round(t.amount * b.apr / 100 / 12);
                int periods = b.style == 2 ? 1 : b.months;
                for (int i = 1; i <= periods; i++) {
                    Plan p = new Plan();
                    Calendar due = Calendar.getInstance();
                    due.setTimeInMillis(when);
                    due.add(Calendar.MONTH, b.style == 2 ? b.months : i);
                    p.due = due.getTimeInMillis();
                    p.interest = b.style == 2 ? monthly * b.months : monthly;
                    p.capital = i == periods ? t.amount : 0;
                    t.plans.add(p);
                }
                message(t.user, "满标通知", b.name + "已满标，开始计息。");
            }
        }
    }

    /** Pays each plan that has fallen due to the tender's owner. */
    void repayDue() {
        for (Tender t : tenders) {
            if (!t.state.equals(TENDER_COLLECTING) && !t.state.equals(TENDER_TRANSFERRING)) {
                continue;
            }
            boolean open = false;
            for (Plan p : t.plans) {
                if (p.paid == 0 && p.due <= now()) {
                    p.paid = now();
                    t.user.credit(p.capital + p.interest, "回款", t.borrow.name);
                }
                open |= p.paid == 0;
            }
            if (!open && t.state.equals(TENDER_COLLECTING)) {
                t.state = TENDER_DONE;
            }
        }
    }

    /** Puts what is still owed on a tender up for sale as a transfer listing. */
    Borrow listTransfer(Tender t) {
        long[] owed = owed(t);
        int left = 0;
        for (Plan p : t.plans) {
            left += p.paid == 0 ? 1 : 0;
        }
        Borrow b = addBorrow("转让-" + t.borrow.name, owed[0], t.borrow.apr, Math.max(1, left), t.borrow.style, 7 * DAY);
        b.biaoTypeId = 11;
        b.lowest = owed[0];
        b.most = owed[0];
        b.source = t;
        b.content = "<p>债权转让：" + t.borrow.name + "，待收本金" + money(owed[0]) + "元。</p>";
        t.listing = b;
        t.state = TENDER_TRANSFERRING;
        message(t.user, "转让发布", b.name + "已发布转让。");
        return b;
    }

    /** { capital, interest } still to be paid on a tender. */
    static long[] owed(Tender t) {
        long[] sum = new long[2];
        for (Plan p : t.plans) {
            if (p.paid == 0) {
                sum[0] += p.capital;
                sum[1] += p.interest;
            }
        }
        return sum;
    }

    /** { capital paid, interest paid, capital to collect, interest to collect } of a user. */
    long[] sums(User u) {
        long[] sum = new long[4];
        for (Tender t : tenders) {
            if (t.user != u) {
                continue;
            }
            for (Plan p : t.plans) {
                if (p.paid != 0) {
                    sum[0] += p.capital;
                    sum[1] += p.interest;
                } else if (!t.state.equals(TENDER_SOLD)) {
                    sum[2] += p.capital;
                    sum[3] += p.interest;
                }
            }
        }
        return sum;
    }

    long total(User u) {
        long[] s = sums(u);
        return u.useMoney + u.frozen + s[2] + s[3];
    }

    // ---- recharges ----

    Recharge newRecharge(User u, long cents, String cardNo, String key) {
        Recharge r = new Recharge();
        r.no = "R" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id();
        r.user = u;
        r.cents = cents;
        r.cardNo = cardNo;
        r.time = now();
        r.sign = md5(r.no + "&" + money(cents) + "&" + cardNo + "&" + key);
        recharges.add(0, r);
        return r;
    }

    void completeRecharge(Recharge r) {
        r.pending = false;
        r.status = "成功";
        r.user.credit(r.cents, "充值", "快捷充值 " + r.no);
        boolean known = false;
        for (Card c : r.user.cards) {
            known |= c.account.equals(r.cardNo);
        }
        if (!known) {
            Card c = new Card();
            c.id = id();
            c.account = r.cardNo;
            String[] bank = bankOf(r.cardNo);
            c.bankCode = bank[0];
            c.bank = bank[1];
            r.user.cards.add(c);
        }
        message(r.user, "充值成功", "您已成功充值" + money(r.cents) + "元。");
    }

    static final String[][] BANKS = {
            {"622202", "ICBC", "中国工商银行"}, {"621700", "CCB", "中国建设银行"},
            {"622848", "ABC", "中国农业银行"}, {"621661", "BOC", "中国银行"}, {"", "UNIONPAY", "银联卡"}};

    static String[] bankOf(String cardNo) {
        for (String[] bank : BANKS) {
            if (cardNo.startsWith(bank[0])) {
                return new String[]{bank[1], bank[2]};
            }
        }
        return null;
    }

    // ---- the state at start ----

    void seed() {
        long now = now();
        User investor = addUser("investor", "abc12345", "13800000001");
        investor.payPassword = "pay12345";
        investor.realname = "张三";
        investor.cardId = "110101199003074514";
        investor.realStatus = 1;
        User seller = addUser("lender2", "abc12345", "13800000002");
        seller.payPassword = "pay12345";
        seller.realname = "李四";
        seller.cardId = "110101198506150019";
        seller.realStatus = 1;
        addUser("newbie", "abc12345", "13800000003");
        completeRecharge(newRecharge(investor, 10000000, "6222020200001234567", "seed"));
        completeRecharge(newRecharge(seller, 5000000, "6217000010001234567", "seed"));
        Card card = investor.cards.get(0);
        card.province = 110000;
        card.city = 110100;
        card.area = 110101;
        card.branch = "北京东城支行营业部";

        Borrow car = addBorrow("车贷周转", 10000000, 12, 6, 3, 10 * DAY);
        car.namecode = "A1501";
        car.version = "V1";
        car.color = "#ff7f00";
        car.biaoTypeId = 7;
        car.guaranteeId = 1;
        car.lowest = 10000;
        car.funds = 0.5;
        car.icons = new boolean[]{true, false, true, false};
        car.attachPics = "car1.png,car2.png";
        car.content = "<p>借款用于车辆周转，以车辆抵押。</p>";
        Borrow fresh = addBorrow("新手专享", 1000000, 10, 1, 2, 5 * DAY);
        fresh.biaoTypeId = 11;
        fresh.lowest = 5000;
        fresh.most = 500000;
        fresh.attachPics = "fresh1.png";
        fresh.content = "<p>新手专享项目，一个月到期还本付息。</p>";
        Borrow shop = addBorrow("经营贷", 5000000, 10.8, 3, 3, 10 * DAY);
        shop.namecode = "B1502";
        shop.version = "V2";
        shop.color = "#3366cc";
        shop.biaoTypeId = 1;
        shop.lowest = 10000;
        shop.attachPics = "shop1.png";
        shop.content = "<p>借款用于店铺经营周转。</p>";
        shop.addTime = now - 45 * DAY;
        invest(investor, shop, 3000000, now - 41 * DAY);
        invest(seller, shop, 2000000, now - 40 * DAY);
        invest(investor, car, 1000000, now - DAY);
        // The full borrow's first month has fallen due; the second investor sells the rest.
        repayDue();
        listTransfer(tenders.get(1));

        banners.add(banner("banner/notice.png", "https://m.lendapp.example/appnotice", "平台公告"));
        banners.add(banner("banner/fresh.png", null, "新手专享"));
    }

    static Map<String, Object> banner(String url, String link, String title) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("url", url);
        b.put("link", link);
        b.put("title", title);
        return b;
    }

    // ---- formats ----

    static List<Object> row(Object... cells) {
        return new ArrayList<>(java.util.Arrays.asList(cells));
    }

    static String money(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /** Cents of a positive amount with at most two decimals, else -1. */
    static long cents(String text) {
        try {
            BigDecimal v = new BigDecimal(text.trim());
            if (v.signum() <= 0 || v.stripTrailingZeros().scale() > 2) {
                return -1;
            }
            return v.movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
