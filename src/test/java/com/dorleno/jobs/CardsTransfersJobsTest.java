/*
 * Robolectric tests that drive the app's bank card, withdrawal record, debt transfer and
 * auto-invest screens against the fake server behind AppHost.server(). Helper factories write
 * users, cards, tenders, cash-outs and recharges straight into that server's state. The tests then
 * log in, tap a tile and step from screen to screen with Jobs.next and Jobs.start. Because
 * requests, layout and spinner callbacks run on the main looper, `until` polls it before each
 * check. Afterwards the tests assert both the views and the server objects the screens changed.
 */
package com.dorleno.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.entity.AreaObject;
import com.dorleno.fragment.BankCardInfoFragment;
import com.dorleno.fragment.BankcardFragment;
import com.dorleno.fragment.InvestTransFragment;
import com.dorleno.fragment.RechargeFragment;
import com.dorleno.fragment.WithdrawEditFragment;
import com.dorleno.host.AppHost;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import lending.server.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static com.dorleno.jobs.Jobs.fragment;
import static com.dorleno.jobs.Jobs.text;
import static com.dorleno.jobs.Jobs.error;
import static com.dorleno.jobs.Jobs.pullUp;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29–J34: bank cards, card details, trade records, transfers, transfer now, auto-invest. */
@RunWith(RobolectricTestRunner.class)
public class CardsTransfersJobsTest {

    /**
     * Shared by every factory and pre-incremented, so the first value is 1; phones, card ids,
     * borrow ids, tender ids and cash-out ids all draw on it and so stay distinct across all tests
     * of one run.
     */
    private static int serial;

    @Before
    public void setUp() {
        // AppHost.install() runs before each test, so each one starts on a freshly installed host.
        AppHost.install();
        // Android tells a spinner's listener of a new selection at the next layout, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so the flag is cleared to keep it from reaching tests
        // that run later in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A new user with the phone 1370011xxxx, verified by real name. */
    private static State.User user() {
        // %04d zero-pads the counter, so serial 7 gives 13700110007; once serial passes 9999 the
        // phone grows past eleven digits.
        String phone = String.format("1370011%04d", ++serial);
        // The password matches the one every test passes to Jobs.logInWithGesture.
        State.User u = AppHost.server().addUser("t10b" + phone, "abc12345", phone);
        u.realStatus = 1;
        // bankCardDetailsPresetFollowAndSave expects this name in the card screen's real-name
        // field.
        u.realname = "王五";
        return u;
    }

    /**
     * Adds the card to the user's own card list, which is what puts it on the user's screens; a
     * province, city or area of 0 stands for a card with no location set.
     */
    private static State.Card card(State.User u, String branch, int province, int city, int area) {
        State.Card c = new State.Card();
        c.id = 900000 + ++serial;
        // Every card gets the same account number; tests check only that the shown account ends in
        // 6543.
        c.account = "6222020200009876543";
        c.bankCode = "ICBC";
        c.bank = "中国工商银行";
        c.branch = branch;
        c.province = province;
        c.city = city;
        c.area = area;
        u.cards.add(c);
        return c;
    }

    /** A tender of the user on a new borrow of 12%, 2000.00 and 20.00 interest still to be paid. */
    private static State.Tender tender(State.User u, String name, String tenderState) {
        State.Tender t = new State.Tender();
        t.borrow = new State.Borrow();
        t.borrow.id = 900000 + ++serial;
        t.borrow.encId = "t10b" + t.borrow.id;
        t.borrow.name = name;
        // Money is in cents: an amount of 200000 shows as 2000.0元 and interest of 2000 as 20.0元 in
        // transferTenderNowWithSmsCode.
        t.borrow.apr = 12;
        t.borrow.funds = 1;
        t.id = ++serial + 900000;
        t.user = u;
        t.amount = 200000;
        t.time = System.currentTimeMillis();
        t.state = tenderState;
        State.Plan p = new State.Plan();
        // The L on the last factor makes the product long: 30*24*3600 = 2,592,000 fits in an int,
        // but times 1000 it is 2,592,000,000, which would overflow int.
        p.due = t.time + 30 * 24 * 3600 * 1000L;
        p.capital = 200000;
        p.interest = 2000;
        t.plans.add(p);
        // Tenders that are transferring or sold also get a listing borrow of the full 200000;
        // collecting tenders have none.
        if (!tenderState.equals("collecting")) {
            t.listing = new State.Borrow();
            t.listing.encId = "t10b-" + t.id;
            t.listing.account = 200000;
        }
        AppHost.server().state.tenders.add(t);
        return t;
    }

    private static State.Cashout cashout(State.User u, State.Card card, int statusId) {
        State.Cashout c = new State.Cashout();
        c.id = 900000 + ++serial;
        c.user = u;
        c.card = card;
        // 20000 cents is the sum that cancelling moves from frozen back to usable money in
        // cashoutRecordsPagedAndCancelGivesMoneyBack; statusId 0 is the pending state that these
        // tests cancel.
        c.cents = 20000;
        c.statusId = statusId;
        c.time = System.currentTimeMillis();
        // Inserted at the head, so the newest cash-out comes first: the pending one made before
        // ten done ones ends up 11th and is shown only after the second page loads.
        AppHost.server().state.cashouts.add(0, c);
        return c;
    }

    /**
     * Only the owner and time are set; record tests count recharge rows and nothing else.
     */
    private static void recharge(State.User u) {
        State.Recharge r = new State.Recharge();
        r.user = u;
        r.time = System.currentTimeMillis();
        AppHost.server().state.recharges.add(r);
    }

    /** Logs in, opens the account tab's tile and returns the screen it starts. */
    private static Activity openTile(State.User u, int tile) throws Exception {
        // Each tile click queues an intent on the main screen; Jobs.next reads it and Jobs.start
        // builds the screen it names.
        Activity main = Jobs.logInWithGesture(u.phone, "abc12345");
        main.findViewById(tile).performClick();
        return Jobs.start(Jobs.next(main));
    }

    /** Runs the main looper, with its clock (layout, animations), until the condition holds. */
    private static void until(String what, BooleanSupplier cond) {
        // Every poll moves the main looper's clock on by 50 ms so delayed layout and animation
        // tasks run; the test fails with `what` if AppHost.idle returns false within its 10000
        // limit.
        assertTrue(what, AppHost.idle(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return cond.getAsBoolean();
        }, 10000));
    }

    /**
     * ShadowToast.showedToast matches any toast shown so far in the test with this text, not just
     * the latest one.
     */
    private static boolean toasted(Activity a, int text) {
        return ShadowToast.showedToast(a.getString(text));
    }

    private static ListView list(Activity a) {
        // The pull-to-refresh widget wraps a plain ListView; rows and adapters are read from that
        // inner view.
        return ((PullToRefreshListView) a.findViewById(R.id.list_view)).getRefreshableView();
    }

    /** The rows of a pull-to-refresh list, its loading views aside. */
    private static int rows(Activity a) {
        return Jobs.count(list(a));
    }

    /** The first shown view with the id on the screen. */
    private static View shown(Activity a, int id) {
        // Searching from the decor view covers the whole window, tabs and dialogs under it
        // included.
        return shown(a.getWindow().getDecorView(), id);
    }

    /**
     * Depth-first, children in order; isShown needs the view and every ancestor to be visible, so
     * a matching id in a hidden tab or row is skipped. Gives null when nothing matches.
     */
    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop before any
        // cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = shown(((ViewGroup) root).getChildAt(i), id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static String firstName(Activity a) {
        // Depth-first order makes this the name in the list's first shown row; null when no row is
        // shown, which lets `until` keep polling.
        View name = shown(a, R.id.name);
        return name == null ? null : ((TextView) name).getText().toString();
    }

    /** Taps the button, then the confirm dialog's answer. */
    private static void confirm(View button, int answer) {
        // The click only posts the dialog; idling the looper lets it show before getLatestDialog
        // looks for it.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        // The supplier is always false, so this waits the full 300 and gives the request sent by
        // the answer time to finish.
        AppHost.idle(() -> false, 300);
    }

    private static String zip(Activity a, int spinner) {
        // An empty or not yet filled spinner has no selected item; returning null keeps `until`
        // conditions polling instead of failing on a cast.
        Object item = ((Spinner) a.findViewById(spinner)).getSelectedItem();
        return item == null ? null : ((AreaObject) item).getZipcode();
    }

    private static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // With real spinner selection the listener fires only at the next layout, so the clock is
        // advanced 100 ms for the dependent spinners to reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String item(Activity a, int spinner, int position) {
        // Reads the adapter, not the selection, to check which list the dependent spinner now
        // holds.
        return ((AreaObject) ((Spinner) a.findViewById(spinner)).getAdapter().getItem(position)).getZipcode();
    }

    /**
     * Expects the tender to own the first shown operation button, and returns only once the server
     * has logged an SMS code for the user's phone, so callers can type that code.
     */
    private static Activity transferNow(State.User u, State.Tender t) throws Exception {
        Activity trans = openTile(u, R.id.invest_trans);
        until("row", () -> shown(trans, R.id.btn_operation) != null);
        shown(trans, R.id.btn_operation).performClick();
        Intent intent = Jobs.next(trans);
        assertEquals(t.id, intent.getIntExtra("tenderId", 0));
        Activity now = Jobs.start(intent);
        now.findViewById(R.id.btn_get_code).performClick();
        until("code sent", () -> AppHost.server().lastSmsCode(u.phone) != null);
        return now;
    }

    /**
     * CheckBox.setChecked calls the box's change listener just as a tap would, so the form reacts,
     * for example by showing or hiding its condition layout.
     */
    private static void check(Activity a, int id, boolean checked) {
        ((CheckBox) a.findViewById(id)).setChecked(checked);
    }

    private static int position(Activity a, int spinner) {
        return ((Spinner) a.findViewById(spinner)).getSelectedItemPosition();
    }

    /**
     * The card list is reopened after each card is added, so every screen fetches the user's cards
     * afresh.
     */
    @Test
    public void bankCardListShowsCardsOrLeadsToRecharge() throws Exception {
        State.User u = user();
        Activity main = Jobs.logInWithGesture(u.phone, "abc12345");
        main.findViewById(R.id.invest_cash).performClick();
        Activity empty = Jobs.start(Jobs.next(main));
        until("no-card hint", () -> empty.findViewById(R.id.bankcard_no_default_bank).getVisibility() == View.VISIBLE);
        empty.findViewById(R.id.bankcard_btn_add_bankcard).performClick();
        assertEquals(RechargeFragment.class.getName(), fragment(Jobs.next(empty)));

        // This card is added after the empty screen has loaded; only the list opened next is
        // expected to show it.
        State.Card c = card(u, "", 0, 0, 0);
        main.findViewById(R.id.invest_cash).performClick();
        Activity list = Jobs.start(Jobs.next(main));
        ListView cards = list.findViewById(R.id.bankcard_fg_list);
        until("card row", () -> cards.getChildCount() == 1);
        assertEquals(View.GONE, list.findViewById(R.id.bankcard_no_default_bank).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.bankcard_btn_add_bankcard).getVisibility());
        assertEquals("中国工商银行", ((TextView) cards.getChildAt(0).findViewById(R.id.bank_name)).getText().toString());
        // Clicking row 0 must send the card's own id as bankId to the details screen.
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        Intent info = Jobs.next(list);
        assertEquals(BankCardInfoFragment.class.getName(), fragment(info));
        assertEquals(c.id, info.getIntExtra("bankId", 0));

        // two cards: each row gets the logo of its own bank
        card(u, "", 0, 0, 0).bankCode = "CCB";
        main.findViewById(R.id.invest_cash).performClick();
        ListView two = Jobs.start(Jobs.next(main)).findViewById(R.id.bankcard_fg_list);
        until("a logo in each row", () -> two.getChildCount() == 2 && logo(two, 0) != null && logo(two, 1) != null);
    }

    /**
     * Gives null while the row's logo view holds no drawable.
     */
    private static Drawable logo(ListView cards, int row) {
        return ((ImageView) cards.getChildAt(row).findViewById(R.id.bank_logo)).getDrawable();
    }

    /**
     * The province, city and area spinners cascade, so the area is the last to be filled and is
     * the one the test waits on.
     */
    @Test
    public void bankCardDetailsPresetFollowAndSave() throws Exception {
        State.User u = user();
        State.Card c = card(u, "宁波江北支行", 330000, 330200, 330205);
        Activity list = openTile(u, R.id.invest_cash);
        ListView cards = list.findViewById(R.id.bankcard_fg_list);
        until("card row", () -> cards.getChildCount() == 1);
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        Activity info = Jobs.start(Jobs.next(list));
        until("card filled", () -> "330205".equals(zip(info, R.id.label_bank_area)));
        assertEquals("宁波江北支行", text(info, R.id.label_bank_branch));
        assertEquals("王五", text(info, R.id.bankcard_info_realname));
        assertTrue(text(info, R.id.bankinfo_account).endsWith("6543"));
        assertEquals("330000", zip(info, R.id.label_bank_province));
        assertEquals("330200", zip(info, R.id.label_bank_city));

        // Choosing a new province resets the city spinner to its first entry, 440100, and reloads
        // the areas for that city, so the area list starts at 440103.
        select(info, R.id.label_bank_province, 3); // 广东省
        assertEquals("440100", zip(info, R.id.label_bank_city));
        assertEquals("440103", item(info, R.id.label_bank_area, 0));
        assertTrue(zip(info, R.id.label_bank_area).startsWith("4401"));
        select(info, R.id.label_bank_city, 1); // 深圳市
        assertEquals("440303", item(info, R.id.label_bank_area, 0));
        // Area position 1 under 深圳市 is what the server later stores: 440304.
        select(info, R.id.label_bank_area, 1);

        // A branch of "abc" fails local validation, so an error is set on the field and no screen
        // follows.
        Jobs.type(info, R.id.label_bank_branch, "abc");
        info.findViewById(R.id.btn_submit_bankcardinfo).performClick();
        assertEquals(info.getString(R.string.hint_bank_branch_invalid), error(info, R.id.label_bank_branch));
        Jobs.type(info, R.id.label_bank_branch, "深圳福田支行营业部");
        info.findViewById(R.id.btn_submit_bankcardinfo).performClick();
        // A valid save goes back to the card list, and the server's card now holds the branch and
        // all three new codes.
        assertEquals(BankcardFragment.class.getName(), fragment(Jobs.next(info)));
        assertEquals("深圳福田支行营业部", c.branch);
        assertEquals(440000, c.province);
        assertEquals(440300, c.city);
        assertEquals(440304, c.area);
    }

    /** A card bound by recharge has no area: from withdraw, the form says so and goes on to withdraw. */
    @Test
    public void bankCardDetailsFromWithdrawRequiredRefusedThenWithdraw() throws Exception {
        // The card has no area, so the details screen shows the missing-info hint and defaults to
        // the first district, 110101 in 110100.
        State.User u = user();
        State.Card c = card(u, "", 0, 0, 0);
        Activity withdraw = openTile(u, R.id.invest_cashout);
        ListView cards = withdraw.findViewById(R.id.bankcard_list);
        // The withdraw list has header views, so the first card sits at position
        // getHeaderViewsCount(), not 0.
        until("card row", () -> cards.getChildCount() > cards.getHeaderViewsCount());
        cards.performItemClick(null, cards.getHeaderViewsCount(), 0);
        Activity info = Jobs.start(Jobs.next(withdraw));
        assertEquals(View.VISIBLE, info.findViewById(R.id.hint_bankcard_info_missing).getVisibility());
        until("first district", () -> "110101".equals(zip(info, R.id.label_bank_area)));
        assertEquals("110100", zip(info, R.id.label_bank_city));

        // An empty branch gives the required-field error before any request is sent.
        info.findViewById(R.id.btn_submit_bankcardinfo).performClick();
        assertEquals(info.getString(R.string.hint_bank_branch_required), error(info, R.id.label_bank_branch));
        // Taking the card away from the user makes the server refuse the save: the toast starts
        // with the unknown-response text followed by a newline, and the branch stays empty.
        u.cards.remove(c);
        Jobs.type(info, R.id.label_bank_branch, "北京东城支行营业部");
        info.findViewById(R.id.btn_submit_bankcardinfo).performClick();
        until("refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(info.getString(R.string.hint_response_unknown) + "\n"));
        assertEquals("", c.branch);

        // With the card back, the same form saves and moves on to the withdraw form for that card,
        // keeping the default area 110101.
        u.cards.add(c);
        info.findViewById(R.id.btn_submit_bankcardinfo).performClick();
        Intent next = Jobs.next(info);
        assertEquals(WithdrawEditFragment.class.getName(), fragment(next));
        assertEquals(c.id, next.getIntExtra("bankId", 0));
        assertEquals("北京东城支行营业部", c.branch);
        assertEquals(110101, c.area);
    }

    /**
     * Ten done cash-outs are inserted ahead of the pending one, so page one shows 10 rows and the
     * pending row with its cancel button appears only on page two.
     */
    @Test
    public void cashoutRecordsPagedAndCancelGivesMoneyBack() throws Exception {
        State.User u = user();
        State.Card c = card(u, "北京东城支行营业部", 110000, 110100, 110101);
        State.Cashout pending = cashout(u, c, 0);
        for (int i = 0; i < 10; i++) {
            cashout(u, c, 1);
        }
        u.frozen = 20000;
        u.useMoney = 5000;
        recharge(u);
        Activity withdraw = openTile(u, R.id.invest_cashout);
        withdraw.findViewById(R.id.frame_title_right).performClick();
        Intent intent = Jobs.next(withdraw);
        assertEquals(1, intent.getIntExtra("kind", -1));
        Activity records = Jobs.start(intent);
        until("first page", () -> rows(records) == 10);
        pullUp(records.findViewById(R.id.list_view));
        until("second page", () -> rows(records) == 11);

        View cancel = shown(records, R.id.bt_cancel_withdraw);
        // Answering no must leave the cash-out pending.
        confirm(cancel, BUTTON_NEGATIVE);
        assertEquals(0, pending.statusId);
        confirm(cancel, BUTTON_POSITIVE);
        until("cancelled", () -> toasted(records, R.string.hint_cancel_withdraw_success));
        assertEquals(2, pending.statusId);
        // Cancelling moves the 20000 back: usable money goes from 5000 to 25000 and frozen from
        // 20000 to 0.
        assertEquals(25000, u.useMoney);
        assertEquals(0, u.frozen);
        // After a cancel the list reloads from page one, back to 10 rows.
        until("reloaded from page 1", () -> rows(records) == 10);

        records.findViewById(R.id.fragment_titletab_money_trades).performClick();
        assertEquals(records.getString(R.string.label_recharge_records), text(records, R.id.frame_title_text_title));
        until("recharge records", () -> rows(records) == 1);
    }

    /**
     * One cash-out and two recharges, so each tab has a row count of its own to tell them apart.
     */
    @Test
    public void recordsShowTheTabTappedWhileLoadingAndLoadAgainAfterFailureOrTimeout() throws Exception {
        State.User u = user();
        State.Card c = card(u, "北京东城支行营业部", 110000, 110100, 110101);
        cashout(u, c, 1);
        recharge(u);
        recharge(u);
        Activity withdraw = openTile(u, R.id.invest_cashout);
        withdraw.findViewById(R.id.frame_title_right).performClick();
        Activity records = Jobs.start(Jobs.next(withdraw));
        until("cash-outs", () -> rows(records) == 1);

        // After tapping away to another tab and back, the list must still hold the single cash-out
        // row.
        Jobs.tapAwayAndBack(records, R.id.fragment_titletab_money_trades, R.id.fragment_titletab_frozen_trades, list(records));
        assertEquals(1, rows(records));

        PullToRefreshListView view = records.findViewById(R.id.list_view);
        // The failed request and then the server-down pull must each end the refresh spinner; the
        // later pull proves loading still works by showing the newly added second cash-out.
        Jobs.failNext("/invest/trades");
        Jobs.pull(view, false);
        until("failure ends the pull", () -> !view.isRefreshing());
        assertTrue("timeout ends the pull", Jobs.pullWhileServerDown(view));
        assertTrue(toasted(records, R.string.network_timeout));
        cashout(u, c, 1);
        Jobs.pull(view, false);
        until("loaded again", () -> rows(records) == 2);
    }

    /**
     * The status flips to done after the row is shown but before the confirm, so the server
     * refuses the cancel and no money moves.
     */
    @Test
    public void cashoutCancelRefusedOnceNoLongerPending() throws Exception {
        State.User u = user();
        State.Cashout pending = cashout(u, card(u, "北京东城支行营业部", 110000, 110100, 110101), 0);
        u.frozen = 20000;
        Activity withdraw = openTile(u, R.id.invest_cashout);
        withdraw.findViewById(R.id.frame_title_right).performClick();
        Activity records = Jobs.start(Jobs.next(withdraw));
        until("row", () -> shown(records, R.id.bt_cancel_withdraw) != null);
        pending.statusId = 1;
        confirm(shown(records, R.id.bt_cancel_withdraw), BUTTON_POSITIVE);
        until("refused", () -> toasted(records, R.string.hint_cancel_withdraw_fail));
        assertEquals(20000, u.frozen);
        assertEquals(0, u.useMoney);
    }

    /**
     * Eleven collecting tenders plus the bought one, also collecting, fill the first tab: 10 rows,
     * then 12 after the second page.
     */
    @Test
    public void transfersInFourTabsAndPause() throws Exception {
        State.User u = user();
        for (int i = 0; i < 11; i++) {
            tender(u, "可转" + i, "collecting");
        }
        State.Tender onSale = tender(u, "转让中", "transferring");
        tender(u, "仍在转让", "transferring");
        tender(u, "已转让", "sold");
        tender(u, "已购买", "collecting").bought = true;
        Activity trans = openTile(u, R.id.invest_trans);
        until("can transfer", () -> rows(trans) == 10);
        pullUp(trans.findViewById(R.id.list_view));
        until("second page", () -> rows(trans) == 12);
        trans.findViewById(R.id.fragment_titletab_trans_2).performClick();
        until("transferred", () -> rows(trans) == 1 && "已转让".equals(firstName(trans)));
        trans.findViewById(R.id.fragment_titletab_trans_3).performClick();
        until("bought", () -> rows(trans) == 1 && "已购买".equals(firstName(trans)));
        trans.findViewById(R.id.fragment_titletab_trans_1).performClick();
        until("transferring", () -> rows(trans) == 2);

        // Each pause button is tagged with "TRANSFERING-" and its tender id, which is how the test
        // finds it.
        View pause = trans.getWindow().getDecorView().findViewWithTag("TRANSFERING-" + onSale.id);
        // Answering no must leave the tender transferring and its button enabled.
        confirm(pause, BUTTON_NEGATIVE);
        assertEquals("transferring", onSale.state);
        assertTrue(pause.isEnabled());
        confirm(pause, BUTTON_POSITIVE);
        until("paused", () -> toasted(trans, R.string.toast_transnow_pause_trans_success));
        assertEquals("collecting", onSale.state);
        // Once paused, the tender leaves this tab and the reload shows only the other transferring
        // tender.
        until("reloaded from page 1", () -> rows(trans) == 1 && "仍在转让".equals(firstName(trans)));
    }

    /**
     * The true flag passed to Jobs.pull starts a page load; tapping another tab while it runs must
     * end on that tab's rows.
     */
    @Test
    public void transfersShowTheTabTappedWhileAPageLoads() throws Exception {
        State.User u = user();
        for (int i = 0; i < 11; i++) {
            tender(u, "可转" + i, "collecting");
        }
        tender(u, "已转让", "sold");
        Activity main = Jobs.logInWithGesture(u.phone, "abc12345");
        main.findViewById(R.id.invest_trans).performClick();
        Activity trans = Jobs.start(Jobs.next(main));
        until("can transfer", () -> rows(trans) == 10);
        Jobs.pull(trans.findViewById(R.id.list_view), true);
        trans.findViewById(R.id.fragment_titletab_trans_2).performClick();
        until("transferred", () -> rows(trans) == 1 && "已转让".equals(firstName(trans)));

        // Reopening after finish must start again on the first tab, not the tab last shown.
        trans.finish();
        main.findViewById(R.id.invest_trans).performClick();
        Activity again = Jobs.start(Jobs.next(main));
        until("opened again on the first tab", () -> rows(again) == 10);
    }

    @Test
    public void pauseRefusedShowsServerMessage() throws Exception {
        State.User u = user();
        State.Tender sold = tender(u, "刚售出", "transferring");
        Activity trans = openTile(u, R.id.invest_trans);
        until("loaded", () -> list(trans).getAdapter() != null);
        trans.findViewById(R.id.fragment_titletab_trans_1).performClick();
        until("transferring", () -> "刚售出".equals(firstName(trans)));
        sold.state = "sold";
        confirm(trans.getWindow().getDecorView().findViewWithTag("TRANSFERING-" + sold.id), BUTTON_POSITIVE);
        until("refused", () -> toasted(trans, R.string.toast_transnow_pause_trans_failed));
        assertTrue(ShadowToast.showedToast("该债权不在转让中"));
        // After the refusal the list reloads and shows no transferring tenders.
        until("list reloaded", () -> rows(trans) == 0);
    }

    @Test
    public void transferTenderNowWithSmsCode() throws Exception {
        State.User u = user();
        State.Tender t = tender(u, "立即转让", "collecting");
        Activity now = transferNow(u, t);
        until("tender", () -> text(now, R.id.value_name).equals("立即转让"));
        assertEquals("2000.0元", text(now, R.id.value_money));
        assertEquals("12.00%", text(now, R.id.value_apr));
        assertEquals("20.0元", text(now, R.id.value_wait_interest));
        assertEquals("4元", text(now, R.id.value_fee));
        assertEquals("20元", text(now, R.id.value_bonus_funds));
        assertEquals("2元", text(now, R.id.value_full_bonus));

        // A code unlike the one sent is rejected with a field error, and the tender stays
        // collecting.
        Jobs.type(now, R.id.edit_verify_code, "12345");
        now.findViewById(R.id.btn_submit).performClick();
        assertEquals(now.getString(R.string.toast_register_verify_code_invalid), error(now, R.id.edit_verify_code));
        assertEquals("collecting", t.state);

        Jobs.type(now, R.id.edit_verify_code, AppHost.server().lastSmsCode(u.phone));
        now.findViewById(R.id.btn_submit).performClick();
        // Success finishes this screen and leads back to the transfers screen, where the tender is
        // now listed as transferring.
        Intent next = Jobs.next(now);
        assertEquals(InvestTransFragment.class.getName(), fragment(next));
        assertTrue(toasted(now, R.string.toast_transnow_submit_success));
        assertEquals("transferring", t.state);
        assertTrue(now.isFinishing());
        Activity trans = Jobs.start(next);
        until("loaded", () -> list(trans).getAdapter() != null);
        trans.findViewById(R.id.fragment_titletab_trans_1).performClick();
        until("listed as transferring", () -> "立即转让".equals(firstName(trans)));
    }

    /**
     * The wrong code drops the first digit and appends 9, or 0 when the first digit is 9, so
     * "123456" becomes "234569"; the result always has the same length and is never equal to the
     * sent code.
     */
    @Test
    public void transferNowWrongOrExpiredCodeRefused() throws Exception {
        State.User u = user();
        State.Tender t = tender(u, "验证码", "collecting");
        Activity now = transferNow(u, t);
        String code = AppHost.server().lastSmsCode(u.phone);
        Jobs.type(now, R.id.edit_verify_code, code.substring(1) + (code.charAt(0) == '9' ? '0' : '9'));
        now.findViewById(R.id.btn_submit).performClick();
        until("mismatch", () -> now.getString(R.string.toast_register_verify_code_invalid).equals(error(now, R.id.edit_verify_code)));

        // Only this phone's SMS entries are moved 11 minutes back, so the correct code is now
        // answered as expired.
        for (State.Code sent : AppHost.server().state.smsLog) {
            sent.time -= sent.key.equals(u.phone) ? 11 * 60 * 1000L : 0;
        }
        Jobs.type(now, R.id.edit_verify_code, code);
        now.findViewById(R.id.btn_submit).performClick();
        until("expired", () -> now.getString(R.string.toast_register_verify_code_expired).equals(error(now, R.id.edit_verify_code)));
        assertEquals("collecting", t.state);

        // errors given as plain text refuse the transfer too
        AppHost.server().answerOnce("/invest/transnow/" + t.id, 200, "application/json; charset=UTF-8",
                "{\"success\":false,\"errors\":\"验证码已失效\"}");
        now.findViewById(R.id.btn_submit).performClick();
        AppHost.idle(() -> false, 1000);
        assertTrue(!now.isFinishing() && t.state.equals("collecting"));
    }

    @Test
    public void autoInvestSavedAndRestored() throws Exception {
        State.User u = user();
        Activity main = Jobs.logInWithGesture(u.phone, "abc12345");
        main.findViewById(R.id.invest_autoinvest).performClick();
        Activity auto = Jobs.start(Jobs.next(main));
        assertEquals(3, ((Spinner) auto.findViewById(R.id.spinner_borrow_style)).getAdapter().getCount());
        assertEquals("按月付息，到期还本", ((Spinner) auto.findViewById(R.id.spinner_borrow_style)).getAdapter().getItem(2));
        assertEquals(4, ((Spinner) auto.findViewById(R.id.spinner_borrow_reward)).getAdapter().getCount());
        check(auto, R.id.checkbox_long, true);
        assertEquals(View.VISIBLE, auto.findViewById(R.id.layout_condition).getVisibility());
        // 30 is below the minimum tender amount, so no request is sent and the field shows an
        // error.
        Jobs.type(auto, R.id.tender_account, "30");
        auto.findViewById(R.id.btn_next).performClick();
        assertEquals(auto.getString(R.string.hint_auto_invest_tender_account_min), error(auto, R.id.tender_account));

        Jobs.type(auto, R.id.tender_account, "200");
        check(auto, R.id.checkbox_borrow_style, true);
        ((Spinner) auto.findViewById(R.id.spinner_borrow_style)).setSelection(2);
        ((Spinner) auto.findViewById(R.id.spinner_borrow_time_limit)).setSelection(1);
        // Time-limit position 1 reveals the min and max month spinners; the wait covers the layout
        // pass that shows them.
        until("month range", () -> auto.findViewById(R.id.layout_time_limit_detail).isShown());
        ((Spinner) auto.findViewById(R.id.spinner_borrow_time_limit_min)).setSelection(3);
        ((Spinner) auto.findViewById(R.id.spinner_borrow_time_limit_max)).setSelection(6);
        check(auto, R.id.checkbox_apr, true);
        ((Spinner) auto.findViewById(R.id.spinner_apr_min)).setSelection(8);
        ((Spinner) auto.findViewById(R.id.spinner_apr_max)).setSelection(12);
        check(auto, R.id.checkbox_borrow_reward, true);
        ((Spinner) auto.findViewById(R.id.spinner_borrow_reward)).setSelection(2);
        check(auto, R.id.checkbox_biao_type, true);
        auto.findViewById(R.id.btn_next).performClick();
        until("saved", () -> toasted(auto, R.string.toast_auto_invest_submit_success));
        assertEquals(1, u.autoInvest.get("status"));
        assertEquals(200, u.autoInvest.get("tenderAccount"));
        // Borrow style position 2 is stored as 3.
        assertEquals(3, u.autoInvest.get("borrowStyle"));
        assertEquals(2.0, u.autoInvest.get("awardFirst"));

        // A newly opened auto-invest screen must show the saved amount, checkboxes and every
        // spinner position again.
        main.findViewById(R.id.invest_autoinvest).performClick();
        Activity again = Jobs.start(Jobs.next(main));
        until("restored", () -> text(again, R.id.tender_account).equals("200"));
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_long)).isChecked());
        assertEquals(2, position(again, R.id.spinner_borrow_style));
        assertTrue(again.findViewById(R.id.layout_time_limit_detail).isShown());
        assertEquals(3, position(again, R.id.spinner_borrow_time_limit_min));
        assertEquals(6, position(again, R.id.spinner_borrow_time_limit_max));
        assertEquals(8, position(again, R.id.spinner_apr_min));
        assertEquals(12, position(again, R.id.spinner_apr_max));
        assertEquals(2, position(again, R.id.spinner_borrow_reward));
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_biao_type)).isChecked());
    }

    /** The fast-borrow box is asked for only while the conditions show; ranges go min to max. */
    @Test
    public void autoInvestTypeAndRangeRules() throws Exception {
        // Both ranges run min above max: months 6 to 3 and apr 10 to 5.
        State.User u = user();
        Activity auto = openTile(u, R.id.invest_autoinvest);
        check(auto, R.id.checkbox_once, true);
        Jobs.type(auto, R.id.tender_account, "50");
        ((Spinner) auto.findViewById(R.id.spinner_borrow_time_limit)).setSelection(1);
        ((Spinner) auto.findViewById(R.id.spinner_borrow_time_limit_min)).setSelection(6);
        ((Spinner) auto.findViewById(R.id.spinner_borrow_time_limit_max)).setSelection(3);
        check(auto, R.id.checkbox_apr, true);
        ((Spinner) auto.findViewById(R.id.spinner_apr_min)).setSelection(10);
        ((Spinner) auto.findViewById(R.id.spinner_apr_max)).setSelection(5);
        auto.findViewById(R.id.btn_next).performClick();
        // With the conditions shown and no type box checked, the form asks for a type before
        // checking the ranges.
        assertTrue(toasted(auto, R.string.hint_type_requested));
        check(auto, R.id.checkbox_biao_type, true);
        auto.findViewById(R.id.btn_next).performClick();
        // Each reversed range gives its own toast, and after a 300 wait nothing has been saved.
        assertTrue(toasted(auto, R.string.hint_auto_invest_time_limit_min_max));
        assertTrue(toasted(auto, R.string.hint_auto_invest_apr_min_max));
        AppHost.idle(() -> false, 300);
        assertNull(u.autoInvest);

        ((Spinner) auto.findViewById(R.id.spinner_borrow_time_limit_max)).setSelection(6);
        ((Spinner) auto.findViewById(R.id.spinner_apr_max)).setSelection(10);
        // With both boxes cleared the conditions hide, so no type is asked for and the save goes
        // through with status 0.
        check(auto, R.id.checkbox_biao_type, false);
        check(auto, R.id.checkbox_once, false);
        assertEquals(View.GONE, auto.findViewById(R.id.layout_condition).getVisibility());
        auto.findViewById(R.id.btn_next).performClick();
        until("saved", () -> u.autoInvest != null);
        assertEquals(0, u.autoInvest.get("status"));
        assertEquals(50, u.autoInvest.get("tenderAccount"));
    }
}
