/*
 * Robolectric tests that drive the account tab of the lending app against an in-process fake
 * server reached through AppHost. Each test builds its own users, cards, tenders, cashouts and log
 * rows directly in the server state. It then logs in, opens a screen from the account tab and
 * asserts on views, dialogs, toasts, errors and the intents each click starts. Async loads are
 * awaited with AppHost.idle polling a condition under a time budget. Some tests then check that a
 * submitted action changed the server state, such as balance, frozen money, recharge orders or
 * cashouts.
 */
package com.dorleno.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.config.PayType;
import com.dorleno.fragment.AutoInvestFragment;
import com.dorleno.fragment.BankCardInfoFragment;
import com.dorleno.fragment.BankcardFragment;
import com.dorleno.fragment.BorrowDetailFragment;
import com.dorleno.fragment.BorrowListFragment;
import com.dorleno.fragment.IdentifyRealNameFragment;
import com.dorleno.fragment.InvestSettingFragment;
import com.dorleno.fragment.InvestStatFragment;
import com.dorleno.fragment.InvestTradesFragment;
import com.dorleno.fragment.InvestTransFragment;
import com.dorleno.fragment.RechargeFragment;
import com.dorleno.fragment.TradeRecordsFragment;
import com.dorleno.fragment.WithdrawEditFragment;
import com.dorleno.fragment.WithdrawFragment;
import com.dorleno.host.AppHost;
import com.github.mikephil.charting.charts.LineChart;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.yintong.pay.utils.MobileSecurePayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import lending.server.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dorleno.jobs.Jobs.count;
import static com.dorleno.jobs.Jobs.text;
import static com.dorleno.jobs.Jobs.error;
import static com.dorleno.jobs.Jobs.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Counter of users made by user(); it is never reset, so phones and card ids stay distinct
     * across all tests in one run and between two users in the same test.
     */
    private static int users;

    /**
     * Runs before every test, ahead of any call to AppHost.server() in user() or tender().
     */
    @Before
    public void setUp() {
        AppHost.install();
    }

    /** A new user of this class with the given balance in cents; verified ones have a name and pay password. */
    private static State.User user(long cents, boolean verified) {
        // The counter fills the last four digits, so the first user gets phone 13700100001. The
        // same number, prefixed, also becomes the login name.
        String phone = String.format("1370010%04d", ++users);
        State.User user = AppHost.server().addUser("t10a" + phone, "abc12345", phone);
        // Balance is in cents, so 123456 shows as 1234.56 on screen.
        user.useMoney = cents;
        // Only verified users get real-name status, an id number and the pay password "pay12345"
        // that the withdrawal tests type.
        if (verified) {
            user.realStatus = 1;
            user.realname = "王五";
            user.cardId = "110101199003074514";
            user.payPassword = "pay12345";
        }
        return user;
    }

    /**
     * Adds a bank card to the user and returns it. Only a complete card has province, city, area
     * and branch, and the withdrawal list sends an incomplete card to the details screen instead
     * of the form.
     */
    private static State.Card card(State.User user, String account, boolean complete) {
        State.Card card = new State.Card();
        // The id mixes the card's index with the user counter: the fifth user's first card is
        // 900005 and its second is 910005. Tests compare these ids with the bankId extra.
        card.id = 900000 + user.cards.size() * 10000 + users;
        card.account = account;
        card.bankCode = "ICBC";
        card.bank = "中国工商银行";
        if (complete) {
            card.province = 110000;
            card.city = 110100;
            card.area = 110101;
            card.branch = "北京东城支行营业部";
        }
        user.cards.add(card);
        return card;
    }

    /** Logs the user in and returns the main screen on the account tab. */
    private static Activity account(State.User user) throws Exception {
        // Logs in with the password that user() gave every account.
        Activity main = Jobs.logInWithGesture(user.phone, "abc12345");
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // The condition never holds, so this waits the whole 300 budget and lets the tab load.
        AppHost.idle(() -> false, 300);
        return main;
    }

    /** Clicks the view and returns the intent it starts. */
    private static Intent click(Activity activity, View view) {
        // The click must come first, since Jobs.next reads the intent that the click started.
        view.performClick();
        return Jobs.next(activity);
    }

    /**
     * Clicks a tile of the account tab and starts the screen its intent names.
     */
    private static Activity open(Activity main, int tile) throws Exception {
        return Jobs.start(click(main, main.findViewById(tile)));
    }

    /**
     * Waits until the view shows any text, the sign that its async load has filled it.
     */
    private static void waitText(Activity activity, int id) {
        AppHost.idle(() -> text(activity, id).length() > 0, 10000);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog has been shown, so callers can poll it with
        // contains or startsWith without a null check.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** Drags a finger over the view from one height to another, slowly, and lets go. */
    private static void pull(View view, int from, int to) {
        // Every event shares this down time, and each event time is offset by the distance moved,
        // so the finger travels one pixel per millisecond.
        long time = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The finger moves 10 px per event in either direction. The distance must be a multiple of
        // 10 so that y lands exactly on to + step and the loop ends. For 10 to 610 that is one
        // DOWN at 10 and 60 MOVEs up to 610.
        int step = from < to ? 10 : -10;
        for (int y = from; y != to + step; y += step) {
            int action = y == from ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + Math.abs(y - from), action, x, y, 0));
        }
        // The finger lifts at 1000 ms, after the last move when the drag is shorter than 1000 px,
        // at the final height.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 1000, android.view.MotionEvent.ACTION_UP, x, to, 0));
    }

    @Test
    public void accountOverviewShowsTotalsChartAndOpensEachTile() throws Exception {
        State.User user = user(123456, false);
        // The first plan is marked paid, so one of the two months has collected interest.
        tender(user, "t10a收益").plans.get(0).paid = System.currentTimeMillis();
        Activity main = account(user);
        waitText(main, R.id.account_use_money);
        assertEquals("1234.56", text(main, R.id.account_use_money));
        // The expected total matches 1234.56 plus the 500.00 capital and 3.75 interest of the plan
        // not marked paid.
        assertEquals("1738.31", text(main, R.id.account_total));
        assertEquals("3.75", text(main, R.id.sum_invest_before));
        assertEquals("3.75", text(main, R.id.sum_invest_now));
        // The chart keeps its data in a non-public field, so it is read by reflection and cast to
        // the chart library's data type.
        Field field = LineChart.class.getDeclaredField("data");
        field.setAccessible(true);
        com.github.mikephil.charting.d.i chart = (com.github.mikephil.charting.d.i) field.get(main.findViewById(R.id.line_chart));
        // The chart shows six points, and the last one carries the 3.75 of interest from the paid
        // plan.
        assertEquals(6, chart.xVals.size());
        assertEquals(3.75f, chart.dataSets.get(0).entries.get(5).value, 0.001f);

        // Pairs of a clickable view id and the fragment class that the intent from clicking it
        // must name. The two title-bar buttons and the matching grid tiles lead to the same
        // recharge and withdraw screens.
        Object[][] tiles = {{R.id.frame_title_left, RechargeFragment.class}, {R.id.frame_title_right, WithdrawFragment.class},
                {R.id.invest_recharge, RechargeFragment.class}, {R.id.invest_cashout, WithdrawFragment.class},
                {R.id.invest_borrow, BorrowListFragment.class}, {R.id.invest_stat, InvestStatFragment.class},
                {R.id.invest_cash, BankcardFragment.class}, {R.id.invest_autoinvest, AutoInvestFragment.class},
                {R.id.invest_trans, InvestTransFragment.class}, {R.id.invest_setting, InvestSettingFragment.class},
                {R.id.invest_trades, InvestTradesFragment.class}};
        for (Object[] tile : tiles) {
            assertEquals(((Class<?>) tile[1]).getName(), fragment(click(main, main.findViewById((Integer) tile[0]))));
        }

        // The balance changes on the server only, so the screen can show 500.00 only after the
        // pull-down below triggers a reload.
        user.useMoney = 50000;
        // Drags the scroll view down 600 px from near its top to start pull-to-refresh.
        pull(main.findViewById(R.id.scroll_view), 10, 610);
        AppHost.idle(() -> text(main, R.id.account_use_money).equals("500.00"), 10000);
        assertEquals("500.00", text(main, R.id.account_use_money));
    }

    @Test
    public void statisticsShowsServerFiguresAndRowsToggleTheirPanels() throws Exception {
        // 20000 cents shows as 200.00 available.
        State.User user = user(20000, true);
        State.Cashout cashout = new State.Cashout();
        cashout.user = user;
        cashout.card = card(user, "6222020212345678", true);
        // 100000 cents with a 250 fee gives a total of 1000.00, a fee of 2.50 and 997.5 received,
        // which is 1000.00 minus 2.50.
        cashout.cents = 100000;
        cashout.fee = 250;
        AppHost.server().state.cashouts.add(cashout);
        Activity stat = open(account(user), R.id.invest_stat);
        waitText(stat, R.id.value_sum_cash_total);
        assertEquals("200.00", text(stat, R.id.value_account_use_money));
        assertEquals("1000.00", text(stat, R.id.value_sum_cash_total));
        assertEquals("2.50", text(stat, R.id.value_sum_cash_fee));
        assertEquals("997.5", text(stat, R.id.value_sum_cash_account));

        View panel = stat.findViewById(R.id.detail_sum_cash_total);
        // Each click on a row toggles its detail panel: the first shows it and the second hides it
        // again.
        stat.findViewById(R.id.sum_cash_total).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        stat.findViewById(R.id.sum_cash_total).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        stat.findViewById(R.id.sum_account).performClick();
        assertEquals(View.VISIBLE, stat.findViewById(R.id.detail_sum_account).getVisibility());
    }

    /** A collecting tender of the user on a borrow of its own, with two monthly plans. */
    private static State.Tender tender(State.User user, String name) {
        // Each tender gets a fresh borrow whose encId comes from the name's hash, which the detail
        // intent must carry.
        State.Borrow borrow = new State.Borrow();
        borrow.name = name;
        borrow.encId = "t10a" + name.hashCode();
        borrow.apr = 9;
        State.Tender tender = new State.Tender();
        // Ids count up from 800000 with the number of tenders already in the server state.
        tender.id = 800000 + AppHost.server().state.tenders.size();
        tender.borrow = borrow;
        tender.user = user;
        tender.amount = 100000;
        tender.time = System.currentTimeMillis();
        tender.state = "collecting";
        for (int month = 1; month <= 2; month++) {
            State.Plan plan = new State.Plan();
            // Plans fall due 30 and 60 days after the tender. 30L keeps the product in long,
            // because 30 × 86400000 = 2592000000 exceeds the int range.
            plan.due = tender.time + month * 30L * 86400000;
            plan.capital = 50000;
            // Each plan repays 50000 cents of capital and 375 of interest, so the two plans return
            // the 100000 invested.
            plan.interest = 375;
            tender.plans.add(plan);
        }
        AppHost.server().state.tenders.add(tender);
        return tender;
    }

    private static ListView list(Activity activity, int id) {
        // The id names a pull-to-refresh wrapper, and the ListView is the view inside it.
        return (ListView) ((PullToRefreshBase<?>) activity.findViewById(id)).getRefreshableView();
    }

    private static int rows(ListView list) {
        // Waits until the list has at least one row and returns the count then, which may still
        // grow later.
        AppHost.idle(() -> count(list) > 0, 10000);
        return count(list);
    }

    private static View row(ListView list, int position) {
        // The list's adapter is wrapped in a header adapter, so it is unwrapped before asking for
        // a row.
        BaseAdapter adapter = (BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // A null convertView builds a fresh, detached row. Clicks on it change only that copy, not
        // a row on screen.
        return adapter.getView(position, null, list);
    }

    @Test
    public void myInvestmentsListTendersAndPlansAndRowsOpenBorrowContractAndPlan() throws Exception {
        State.User user = user(0, true);
        State.Tender tender = tender(user, "t10a标的");
        Activity borrows = open(account(user), R.id.invest_borrow);
        ListView list = list(borrows, R.id.list_view);
        assertEquals(1, rows(list));
        View row = row(list, 0);
        assertEquals("t10a标的", ((TextView) row.findViewById(R.id.name)).getText().toString());
        Intent detail = click(borrows, row.findViewById(R.id.name));
        assertEquals(BorrowDetailFragment.class.getName(), fragment(detail));
        // The detail screen must receive the borrow's encId as it was set in tender().
        assertEquals(tender.borrow.encId, detail.getStringExtra("encId"));
        // The contract button opens a URL that ends with the tender id.
        assertEquals("https://www.lender.example/contract/" + tender.id,
                click(borrows, row.findViewById(R.id.btn_view_contract)).getDataString());
        Intent plan = click(borrows, row.findViewById(R.id.btn_view_collection));
        // The collection button passes the tender id as tid, and the plans screen opened from it
        // lists that tender's two plans.
        assertEquals(tender.id, plan.getIntExtra("tid", 0));

        Activity plans = Jobs.start(plan);
        // Opened alone, the plans screen hides its title tab.
        assertEquals(View.GONE, plans.findViewById(R.id.project_fragment_titletab).getVisibility());
        assertEquals(2, rows(list(plans, R.id.list_view)));
        // Finishes the plans screen so the next steps act on the borrows screen again.
        plans.finish();

        // The collection tab on the borrows screen lists the two plans in the same list view.
        borrows.findViewById(R.id.fragment_titletab_borrow_collection).performClick();
        AppHost.idle(() -> count(list) == 2, 10000);
        assertEquals(2, count(list));

        // back and forth before the tenders come: the plans tab shows its plans
        Jobs.tapAwayAndBack(borrows, R.id.fragment_titletab_borrow_tender, R.id.fragment_titletab_borrow_collection, list);
        assertEquals(2, count(list));
    }

    /**
     * Reads the trade type of a freshly built row at the given position.
     */
    private static String type(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.trade_type)).getText().toString();
    }

    @Test
    public void fundFlowAndFrozenTabsListRowsThatExpand() throws Exception {
        State.User user = user(10000, true);
        // Each log row is a list of strings with the time and type first. The money log has six
        // fields and the frozen log five.
        user.moneyLog.add(Arrays.asList("2026-12-01 10:00:00", "充值", "100.00", "0.00", "100.00", "快捷充值 t10a"));
        user.frozenLog.add(Arrays.asList("2026-12-02 10:00:00", "提现冻结", "60.00", "0.00", "中国工商银行 5678"));
        Activity trades = open(account(user), R.id.invest_trades);
        ListView list = list(trades, R.id.list_view);
        assertEquals(1, rows(list));
        View row = row(list, 0);
        assertEquals("充值", ((TextView) row.findViewById(R.id.trade_type)).getText().toString());
        // Clicking the main part of a row expands its detail part.
        row.findViewById(R.id.layout_main).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_detail).getVisibility());

        trades.findViewById(R.id.fragment_titletab_frozen_trades).performClick();
        // Both tabs share one list, so the test waits until the first row's type changes to the
        // frozen entry.
        AppHost.idle(() -> type(list, 0).equals("提现冻结"), 10000);
        assertEquals("提现冻结", type(list, 0));
    }

    @Test
    public void fundFlowShowsTheTabTappedWhileLoadingAndLoadsAgainAfterFailureOrTimeout() throws Exception {
        State.User user = user(10000, true);
        user.moneyLog.add(Arrays.asList("2026-12-01 10:00:00", "充值", "100.00", "0.00", "100.00", ""));
        user.moneyLog.add(Arrays.asList("2026-12-01 09:00:00", "充值", "100.00", "0.00", "0.00", ""));
        user.frozenLog.add(Arrays.asList("2026-12-02 10:00:00", "提现冻结", "60.00", "0.00", "中国工商银行 5678"));
        Activity trades = open(account(user), R.id.invest_trades);
        PullToRefreshBase<?> view = trades.findViewById(R.id.list_view);
        ListView list = list(trades, R.id.list_view);
        // Two money-log rows show on the first load.
        assertEquals(2, rows(list));

        // After tapping to the frozen tab and back during loading, the list must show the money
        // rows again.
        Jobs.tapAwayAndBack(trades, R.id.fragment_titletab_frozen_trades, R.id.fragment_titletab_money_trades, list);
        assertEquals(2, count(list));
        // Position 1 is the second money row, also of the top-up type.
        assertEquals("充值", type(list, 1));

        // The next request to this path fails, so the pull-down below ends in an error.
        Jobs.failNext("/invest/trades");
        Jobs.pull(view, false);
        // Refreshing must stop even though the load failed.
        AppHost.idle(() -> !view.isRefreshing(), 10000);
        assertFalse(view.isRefreshing());
        // When the server does not answer, the pull must still end, with the network-timeout toast
        // checked next.
        assertTrue(Jobs.pullWhileServerDown(view));
        assertEquals(trades.getString(R.string.network_timeout), ShadowToast.getTextOfLatestToast());
        // A new newest entry at index 0 makes the next successful load return three rows.
        user.moneyLog.add(0, Arrays.asList("2026-12-03 10:00:00", "投资", "0.00", "100.00", "0.00", ""));
        // The adapter is kept so Jobs.newAdapter can wait for it to be replaced by the reload.
        Object before = list.getAdapter();
        Jobs.pull(view, false);
        Jobs.newAdapter(list, before);
        assertEquals(3, count(list));
    }

    @Test
    public void fundFlowPagesOnPullUpAndReopensOnFirstPage() throws Exception {
        State.User user = user(10000, true);
        // Eleven entries named with their index 0 to 10, one more than the first page shows.
        for (int i = 0; i < 11; i++) {
            user.moneyLog.add(Arrays.asList("2026-12-01 10:00:00", "充值" + i, "1.00", "0.00", "1.00", ""));
        }
        Activity main = account(user);
        Activity trades = open(main, R.id.invest_trades);
        ListView list = list(trades, R.id.list_view);
        // Only the first 10 rows load at first.
        assertEquals(10, rows(list));
        // Scrolls to the last row so pulling up at the bottom can load the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        AppHost.idle(() -> false, 300);
        View pullable = trades.findViewById(R.id.list_view);
        // Drags up 600 px from 10 px above the bottom edge to trigger loading more.
        pull(pullable, pullable.getHeight() - 10, pullable.getHeight() - 610);
        AppHost.idle(() -> count(list) == 11, 10000);
        // The eleventh entry, index 10, arrives as the 11th row.
        assertEquals("充值10", type(list, 10));

        trades.findViewById(R.id.fragment_titletab_frozen_trades).performClick();
        // The user has no frozen entries, so switching tabs empties the list.
        AppHost.idle(() -> count(list) == 0, 10000);
        // Reopening the screen from the account tab starts again at page one with the first 10
        // entries.
        ListView again = list(open(main, R.id.invest_trades), R.id.list_view);
        assertEquals(10, rows(again));
        assertEquals("充值0", type(again, 0));
    }

    @Test
    public void rechargeSendsUnverifiedUserToRealNameScreen() throws Exception {
        // An unverified user opens recharge and is sent on to real-name identification.
        Activity recharge = open(account(user(0, false)), R.id.invest_recharge);
        Intent next = Jobs.next(recharge);
        assertEquals(IdentifyRealNameFragment.class.getName(), fragment(next));
        // The recharge screen closes itself and shows a toast that identification is required.
        assertTrue(recharge.isFinishing());
        assertEquals(recharge.getString(R.string.hint_identify_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechargeBindsFirstCardAndReportsUnpaidThenPaid() throws Exception {
        State.User user = user(0, true);
        Activity recharge = open(account(user), R.id.invest_recharge);
        waitText(recharge, R.id.bankcard_username);
        assertEquals("王五", text(recharge, R.id.bankcard_username));
        // A balance of 0 cents is shown as 0.0元.
        assertEquals("0.0元", text(recharge, R.id.account_use_money));
        // With no saved card the submit button reads bind-and-recharge.
        assertEquals(recharge.getString(R.string.btn_bind_and_recharge), text(recharge, R.id.recharge_submit));
        Jobs.type(recharge, R.id.bankcard_account, "6222020212345678");
        // The typed card number is shown in groups of four digits.
        assertEquals("6222 0202 1234 5678", text(recharge, R.id.bankcard_account));
        Jobs.type(recharge, R.id.recharge_money, "100");
        // The order count is noted so the test can show that a refused submit creates no order.
        int orders = AppHost.server().state.recharges.size();

        recharge.findViewById(R.id.recharge_submit).performClick();
        // Without the agreement box checked, the submit shows an error on the checkbox. After
        // waiting 500, no new recharge order exists.
        assertEquals(recharge.getString(R.string.hint_check_recharge_agreement), error(recharge, R.id.recharge_reademe));
        AppHost.idle(() -> false, 500);
        assertEquals(orders, AppHost.server().state.recharges.size());

        ((CheckBox) recharge.findViewById(R.id.recharge_reademe)).setChecked(true);
        recharge.findViewById(R.id.recharge_submit).performClick();
        // Waits until the latest dialog's text contains the order text this test expects, then
        // requires it to report unpaid.
        AppHost.idle(() -> dialogMessage().contains("9999"), 10000);
        assertTrue(dialogMessage(), dialogMessage().startsWith("未支付"));
        State.Recharge order = AppHost.server().state.recharges.get(0);
        assertEquals(user, order.user);
        assertEquals("6222020212345678", order.cardNo);
        // The order made on the server is for this user and this card, and is still pending.
        assertTrue(order.pending);

        // Makes the payer report a paid result. The finally block resets it so later tests see
        // unpaid answers again.
        MobileSecurePayer.answerPaidForTest(true);
        try {
            recharge.findViewById(R.id.recharge_submit).performClick();
            Intent records = Jobs.next(recharge);
            assertTrue(dialogMessage(), dialogMessage().startsWith("支付成功"));
            assertEquals(TradeRecordsFragment.class.getName(), fragment(records));
            // A paid recharge opens trade records with kind 0. The withdrawal test expects kind 1
            // there.
            assertEquals(0, records.getIntExtra("kind", -1));
        } finally {
            MobileSecurePayer.answerPaidForTest(false);
        }
        // Confirming the order on the server credits the 100 entered as 10000 cents and keeps the
        // bound card.
        assertTrue(AppHost.server().notifyRecharge(AppHost.server().state.recharges.get(0).no));
        assertEquals(10000, user.useMoney);
        assertEquals("6222020212345678", user.cards.get(0).account);
    }

    @Test
    public void rechargeShowsSavedCardMaskedWithLogoAndRefusesShortCardNumber() throws Exception {
        State.User user = user(0, true);
        // An incomplete saved card is enough for recharge.
        card(user, "6222020212345678", false);
        Activity recharge = open(account(user), R.id.invest_recharge);
        waitText(recharge, R.id.def_bankcard_account);
        // The saved card shows only its first four and last four digits, with eight stars between.
        assertEquals("6222********5678", text(recharge, R.id.def_bankcard_account));
        assertEquals("中国工商银行", text(recharge, R.id.bank_name));
        // With a saved card, the field for typing a new card number is hidden.
        assertEquals(View.GONE, recharge.findViewById(R.id.bankcard_account).getVisibility());
        // The bank logo loads asynchronously, so the test waits for the image to get a drawable.
        AppHost.idle(() -> ((android.widget.ImageView) recharge.findViewById(R.id.bank_logo)).getDrawable() != null, 10000);
        assertNotNull(((android.widget.ImageView) recharge.findViewById(R.id.bank_logo)).getDrawable());

        // A second user with no card is needed to reach the card-number field.
        State.User fresh = user(0, true);
        Activity bind = open(account(fresh), R.id.invest_recharge);
        waitText(bind, R.id.bankcard_username);
        // A four-digit card number passes nothing, so the submit shows an invalid-account error on
        // the field.
        Jobs.type(bind, R.id.bankcard_account, "6222");
        Jobs.type(bind, R.id.recharge_money, "100");
        ((CheckBox) bind.findViewById(R.id.recharge_reademe)).setChecked(true);
        bind.findViewById(R.id.recharge_submit).performClick();
        assertEquals(bind.getString(R.string.hint_valid_bank_account), error(bind, R.id.bankcard_account));
    }

    @Test
    public void withdrawWithoutCardOffersBindingAndCardsOpenDetailsOrForm() throws Exception {
        Activity none = open(account(user(0, true)), R.id.invest_cashout);
        // With no card, the no-default-bank section appears, and its button leads to the recharge
        // screen to bind one.
        AppHost.idle(() -> none.findViewById(R.id.no_default_bank).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_default_bank).getVisibility());
        assertEquals(RechargeFragment.class.getName(), fragment(click(none, none.findViewById(R.id.btn_goto_bankcard_verify))));

        State.User user = user(0, true);
        State.Card incomplete = card(user, "6222020211112222", false);
        State.Card complete = card(user, "6222020233334444", true);
        Activity withdraw = open(account(user), R.id.invest_cashout);
        ListView cards = withdraw.findViewById(R.id.bankcard_list);
        // The list holds one more row than the user's two cards, so the cards sit at positions 1
        // and 2.
        AppHost.idle(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 3, 10000);
        cards.performItemClick(null, 1, 0);
        Intent details = Jobs.next(withdraw);
        assertEquals(BankCardInfoFragment.class.getName(), fragment(details));
        assertEquals(incomplete.id, details.getIntExtra("bankId", 0));
        // The incomplete card opens its details with the missing-info flag and its card id.
        assertEquals(PayType.BANKCARDINFOMISSING, details.getSerializableExtra("actionFlag"));
        cards.performItemClick(null, 2, 0);
        Intent form = Jobs.next(withdraw);
        // The complete card opens the withdrawal form with its own id.
        assertEquals(WithdrawEditFragment.class.getName(), fragment(form));
        assertEquals(complete.id, form.getIntExtra("bankId", 0));
    }

    /** The withdrawal form of the user's only, complete card, reached from the account tab. */
    private static Activity withdrawForm(State.User user) throws Exception {
        card(user, "6222020255556666", true);
        Activity withdraw = open(account(user), R.id.invest_cashout);
        ListView cards = withdraw.findViewById(R.id.bankcard_list);
        // One card gives two rows, and position 1 is that card.
        AppHost.idle(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 2, 10000);
        cards.performItemClick(null, 1, 0);
        Activity form = Jobs.start(Jobs.next(withdraw));
        // The form is ready once the maximum-amount label has text.
        AppHost.idle(() -> text(form, R.id.label_cashout_max).length() > 0, 10000);
        return form;
    }

    /**
     * Fills amount, SMS code and pay password in that order, then submits.
     */
    private static void submitWithdrawal(Activity form, String money, String code, String payPassword) {
        Jobs.type(form, R.id.label_withdraw_money, money);
        Jobs.type(form, R.id.edit_verify_code, code);
        Jobs.type(form, R.id.pay_password, payPassword);
        form.findViewById(R.id.btn_submit_withdraw).performClick();
    }

    @Test
    public void withdrawalFreezesMoneyOnServerAndOpensCashoutRecords() throws Exception {
        State.User user = user(100000, true);
        Activity form = withdrawForm(user);
        // A balance of 100000 cents gives a maximum of 1000.0元.
        assertEquals("1000.0元", text(form, R.id.label_cashout_max));
        // The bank label ends with the card's last four digits, 6666.
        assertEquals("中国工商银行(" + form.getString(R.string.hint_last_card_number) + "6666)", text(form, R.id.label_cashout_bank));
        form.findViewById(R.id.btn_get_code).performClick();
        AppHost.idle(() -> AppHost.server().lastSmsCode(user.phone) != null, 10000);
        // After the code is sent the button is disabled and counts down, with its label starting
        // at 59.
        assertFalse(form.findViewById(R.id.btn_get_code).isClickable());
        assertTrue(text(form, R.id.btn_get_code).startsWith("59"));

        submitWithdrawal(form, "10", AppHost.server().lastSmsCode(user.phone), "pay12345");
        // 10 is below the minimum, and the error quotes a minimum of 50.0.
        assertEquals(String.format(form.getString(R.string.hint_cashout_minvalue), 50.0), error(form, R.id.label_withdraw_money));

        submitWithdrawal(form, "100", AppHost.server().lastSmsCode(user.phone), "pay12345");
        Intent records = Jobs.next(form);
        assertEquals(TradeRecordsFragment.class.getName(), fragment(records));
        // A valid withdrawal of 100 opens trade records with kind 1.
        assertEquals(1, records.getIntExtra("kind", -1));
        // The server moves the 10000 cents withdrawn from available to frozen, which leaves 90000,
        // and records a cashout for this user.
        assertEquals(90000, user.useMoney);
        assertEquals(10000, user.frozen);
        assertEquals(user, AppHost.server().state.cashouts.get(0).user);
    }

    @Test
    public void withdrawalRefusesWrongCodePayPasswordAndAmountAboveMaximum() throws Exception {
        State.User user = user(100000, true);
        Activity form = withdrawForm(user);
        // 2000 exceeds the 1000.0 maximum, so the form refuses it with a code that was never sent.
        submitWithdrawal(form, "2000", "12345", "pay12345");
        assertEquals(String.format(form.getString(R.string.hint_cashout_maxvalue), 1000.0), error(form, R.id.label_withdraw_money));

        form.findViewById(R.id.btn_get_code).performClick();
        AppHost.idle(() -> AppHost.server().lastSmsCode(user.phone) != null, 10000);
        String code = AppHost.server().lastSmsCode(user.phone);
        // The wrong code is chosen so it can never equal the one the server sent.
        submitWithdrawal(form, "100", code.equals("99999") ? "88888" : "99999", "pay12345");
        AppHost.idle(() -> error(form, R.id.edit_verify_code) != null, 10000);
        assertEquals(form.getString(R.string.toast_register_verify_code_mismatch), error(form, R.id.edit_verify_code));

        // The right code with the wrong pay password sets an error on the password field.
        submitWithdrawal(form, "100", code, "wrong123");
        AppHost.idle(() -> error(form, R.id.pay_password) != null, 10000);
        assertEquals(form.getString(R.string.hint_pay_password_mismatch), error(form, R.id.pay_password));
        // None of the refused submits changed the balance or started another screen.
        assertEquals(100000, user.useMoney);
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
