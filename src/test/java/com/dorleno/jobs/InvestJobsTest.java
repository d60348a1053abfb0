/*
 * Robolectric tests that drive the app's home, project-list, borrow-detail, invest, image-preview
 * and invest-record screens against the in-process server, then compare what the screens show with
 * the server's State. Each test seeds State directly through user and borrow, which insert a
 * verified user or an open invest borrow. It then walks the screens with the Jobs helpers: start
 * builds the activity an intent names, next waits for the intent a screen starts, and pull fires a
 * list's refresh listener. Both seeders bump the static serial, so names, phones and ids differ
 * between tests run in one JVM. Tests that change shared banner lists put them back in finally
 * blocks.
 */
package com.dorleno.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.MainActivity;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.activity.ViewPageActivity;
import com.dorleno.fragment.BorrowDetailFragment;
import com.dorleno.fragment.BorrowInvestRecordFragment;
import com.dorleno.fragment.ImagePreviewFragment;
import com.dorleno.fragment.ProjectContentFragment;
import com.dorleno.fragment.base.PayPasswordDialogFragment;
import com.dorleno.host.AppHost;
import com.dorleno.utils.UrlUtils;
import com.dorleno.view.BorrowViewHolder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.time.Duration;

import lending.server.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.dorleno.jobs.Jobs.count;
import static com.dorleno.jobs.Jobs.error;
import static com.dorleno.jobs.Jobs.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvestJobsTest {

    /**
     * Never reset and shared by user and borrow, so each call to either sees a new value.
     */
    private static int serial;
    /**
     * Read when the test instance is built, which is before setUp runs.
     */
    private final State state = AppHost.server().state;

    @Before
    public void setUp() {
        // Runs before each test.
        AppHost.install();
    }

    /** A verified user of this worker with a pay password and a balance in cents. */
    private State.User user(long cents) {
        // The phone is the fixed prefix plus n padded to four digits, so n = 7 gives
        // "13700090007". Past 9999 the number gets a fifth digit.
        int n = ++serial;
        State.User u = AppHost.server().addUser("t9user" + n, "abc12345", String.format("1370009%04d", n));
        // The tests confirm this pay password and log in with "abc12345". A realStatus of 1 is the
        // verified case; the no-verification test sets 0.
        u.payPassword = "pay12345";
        u.realStatus = 1;
        u.useMoney = cents;
        return u;
    }

    /** An open borrow (amounts in yuan), newest first as the server lists new ones. */
    private State.Borrow borrow(long account, long done, long lowest, long most, String pics) {
        State.Borrow b = new State.Borrow();
        // Mixes the list size and serial into the id. For example, 5 borrows and serial 3 give
        // 9000000 + 50 + 4 = 9000054.
        b.id = 9000000 + state.borrows.size() * 10 + ++serial;
        b.encId = "t9" + b.id;
        b.name = "t9项目" + b.id;
        b.biaoTypeId = 11;
        b.style = 3;
        b.guaranteeId = 1;
        b.months = 3;
        b.apr = 9;
        // Callers pass yuan and State keeps cents. borrow(10000, 9850, …) stores 1000000 and
        // 985000, leaving 150 yuan open. Tests pass most = 0 when they want no upper limit.
        b.account = account * 100;
        b.accountYes = done * 100;
        b.lowest = lowest * 100;
        b.most = most * 100;
        b.attachPics = pics;
        b.content = "<p>t9 content</p>";
        b.addTime = System.currentTimeMillis();
        // Ends 86400000 ms, one day, after it was added.
        b.endTime = b.addTime + 86400000L;
        // Inserted at index 0 with source left null. It therefore counts as an invest borrow, not
        // a transfer (see kindRows), and lists first.
        state.borrows.add(0, b);
        return b;
    }

    private static Activity tab(Activity main, int tab) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        // The condition never holds, so this simply runs the looper for the full 300 ms while the
        // tab's page settles.
        AppHost.idle(() -> false, 300);
        return main;
    }

    private static Activity main(int tab) throws Exception {
        return tab(Jobs.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)), tab);
    }

    /**
     * Skips children without a BorrowViewHolder tag, such as list headers, and fails the test when
     * no borrow row is laid out.
     */
    private static View firstRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag() instanceof BorrowViewHolder) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shown");
    }

    /**
     * Opens the detail fragment for the borrow's encId inside SharedFragmentActivity, starts the
     * intent that call produced, and returns once the figures have loaded.
     */
    private static Activity detail(Activity from, State.Borrow b) throws Exception {
        Bundle args = new Bundle();
        args.putString("encId", b.encId);
        SharedFragmentActivity.startFragment(from, BorrowDetailFragment.class, args);
        return loaded(Jobs.start(Jobs.next(from)));
    }

    private static Activity loaded(Activity detail) {
        TextView left = detail.findViewById(R.id.borrow_account_left);
        // The left-to-invest figure is filled only after the server answers, so non-empty text
        // marks a loaded detail screen. The test fails after 10 s without it.
        assertTrue(AppHost.idle(() -> left.getText().length() > 0, 10000));
        return detail;
    }

    /** Types the amount, taps Invest and, when the dialog comes, confirms the pay password (or cancels on null). */
    private static PayPasswordDialogFragment invest(Activity detail, String amount, String payPassword) {
        // The input's error is cleared right after typing, so an error read after this call comes
        // from this tap and not an earlier one.
        Jobs.type(detail, R.id.edit_invest_money, amount);
        ((TextView) detail.findViewById(R.id.edit_invest_money)).setError(null);
        detail.findViewById(R.id.button_invest_now).performClick();
        AppHost.idle(() -> false, 100);
        PayPasswordDialogFragment shown = null;
        // Only a dialog that is still showing counts, so one dismissed by an earlier call is not
        // picked up again.
        for (android.app.Fragment f : detail.getFragmentManager().getFragments()) {
            if (f instanceof PayPasswordDialogFragment && ((PayPasswordDialogFragment) f).getDialog().isShowing()) {
                shown = (PayPasswordDialogFragment) f;
            }
        }
        // A null pay password cancels and returns the cancelled dialog. The caller can then check
        // that it is no longer added.
        if (shown != null && payPassword == null) {
            ((AlertDialog) shown.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            AppHost.idle(() -> false, 100);
            return shown;
        }
        // Null means no dialog appeared, as when the screen refuses before asking for the pay
        // password.
        return shown == null ? null : confirm(shown, payPassword);
    }

    private static PayPasswordDialogFragment confirm(PayPasswordDialogFragment dialog, String payPassword) {
        ((EditText) dialog.getPasswordInput()).setText(payPassword);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits 1500 ms for the server's answer. The dialog stays usable after a refused password,
        // so tests call confirm again on the same one.
        AppHost.idle(() -> false, 1500);
        return dialog;
    }

    private static String text(Activity activity, int id) {
        return activity.getString(id);
    }

    @Test
    public void homeShowsFiguresListsAndPullReloads() throws Exception {
        Activity main = main(0);
        TextView users = main.findViewById(R.id.user_count);
        AppHost.idle(() -> users.getText().length() > 0, 10000);
        // The user figure must equal the number of users in State, and the total below must equal
        // all tenders summed.
        assertEquals(String.valueOf(state.users.size()), users.getText().toString());
        TextView sum = main.findViewById(R.id.account_sum);
        long cents = 0;
        for (State.Tender t : state.tenders) {
            cents += t.amount;
        }
        // Cents divided by 1000000 gives units of ten thousand yuan: 12345600 cents is 123456
        // yuan, shown as 12.3456.
        assertEquals(UrlUtils.formatAmount(cents / 1000000.0), sum.getText().toString());
        assertEquals("累计投资(万元)", ((TextView) ((ViewGroup) sum.getParent()).getChildAt(1)).getText().toString());
        ListView list = main.findViewById(R.id.list_view_main);
        assertEquals(3, list.getAdapter().getCount());
        int open = 0;
        for (State.Borrow b : state.borrows) {
            // Counts open transfers, meaning a source is set and status is 1. The transfer list on
            // the home tab shows at most three.
            open += b.source != null && b.status == 1 ? 1 : 0;
        }
        assertEquals(Math.min(3, open), ((ListView) main.findViewById(R.id.list_view_transfer)).getAdapter().getCount());

        // Adds a user so that the pull-down reload shows a higher count.
        user(0);
        PullToRefreshBase<?> scroll = main.findViewById(R.id.scroll_view);
        pull(scroll, false);
        AppHost.idle(() -> users.getText().toString().equals(String.valueOf(state.users.size())), 10000);
        assertEquals(String.valueOf(state.users.size()), users.getText().toString());
        // A pull while the server is down must end, and must report the timeout with a toast.
        assertTrue(Jobs.pullWhileServerDown(scroll));
        assertTrue(ShadowToast.showedToast(text(main, R.string.network_timeout)));

        State.Borrow first = null;
        for (State.Borrow b : state.borrows) {
            // Keeps the first invest borrow in State order, which should be the home list's first
            // row.
            first = first == null && b.source == null ? b : first;
        }
        firstRow(list).performClick();
        assertEquals(first.encId, Jobs.next(main).getStringExtra("encId"));
    }

    @Test
    public void bannersShowCacheTurnAndOpenTheirLink() throws Exception {
        Activity main = main(0);
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Two banners are expected from the server, and the same two must be cached in shared
        // preferences.
        AppHost.idle(() -> pager.getAdapter().getCount() == 2, 10000);
        assertEquals(2, pager.getAdapter().getCount());
        String cached = main.getSharedPreferences("Dorleno.AppAD", 0).getString("data", "");
        assertTrue(cached, cached.contains("notice.png") && cached.contains("fresh.png"));

        int before = pager.getCurrentItem();
        // Five seconds of looper time turns the pager one page, wrapping: page 1 goes to (1 + 1) %
        // 2 = 0.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals((before + 1) % 2, pager.getCurrentItem());

        // The fresh.png banner opens nothing; the notice.png banner opens ViewPageActivity with
        // its link.
        pager.findViewWithTag("https://file.lendingsite.example/files/banner/fresh.png").performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        pager.findViewWithTag("https://file.lendingsite.example/files/banner/notice.png").performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPageActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra("url").startsWith("https://m.lendapp.example/appnotice"));

        // Copied before clearing so the finally block can restore the server's banners for later
        // tests.
        java.util.List<java.util.Map<String, Object>> served = new java.util.ArrayList<>(state.banners);
        state.banners.clear();
        try {
            // the cached banners show as the screen resumes, before the server's answer
            Activity next = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
            ViewPager again = next.findViewById(R.id.viewPager);
            assertEquals(2, again.getAdapter().getCount());
            AppHost.idle(() -> again.getAdapter().getCount() == 1, 10000);
            assertEquals(1, again.getAdapter().getCount());
        } finally {
            state.banners.addAll(served);
        }

        // three banners turning round: only the shown page and its neighbours stay in the pager
        java.util.Map<String, Object> third = new java.util.LinkedHashMap<>(served.get(1));
        third.put("url", "banner/third.png");
        state.banners.add(third);
        try {
            ViewPager three = main(0).findViewById(R.id.viewPager);
            AppHost.idle(() -> three.getAdapter().getCount() == 3, 10000);
            // Four turns of five seconds each. The pager must never hold more than three child
            // views.
            for (int turn = 0; turn < 4; turn++) {
                shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
                assertTrue("pages in the pager: " + three.getChildCount(), three.getChildCount() <= 3);
            }
        } finally {
            state.banners.remove(third);
        }
    }

    @Test
    public void projectsTabsPageRefreshAndComeBack() throws Exception {
        // Adds invest borrows until more than ten are open, so the list has a second page of its
        // ten-row pages.
        while (kindRows(false) < 11) {
            borrow(1000, 0, 100, 0, "");
        }
        Activity main = main(1);
        ViewPager pager = main.findViewById(R.id.viewpager);
        PullToRefreshBase<ListView> invest = (PullToRefreshBase<ListView>) pager.getChildAt(0).findViewById(R.id.list_view);
        ListView rows = invest.getRefreshableView();
        AppHost.idle(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2, 10000);
        assertEquals(10, count(rows));
        pull(invest, true);
        AppHost.idle(() -> count(rows) > 10, 10000);
        // A pull-up loads the second page, giving at most 20 rows.
        assertEquals(Math.min(20, kindRows(false)), count(rows));
        // When everything fits in two pages, a further pull-up adds no rows and must still stop
        // refreshing.
        if (kindRows(false) <= 20) {
            pull(invest, true);
            AppHost.idle(() -> false, 1500);
            assertEquals(kindRows(false), count(rows));
            assertFalse(invest.isRefreshing());
        }
        // Pulling down reloads only the first page of ten.
        pull(invest, false);
        AppHost.idle(() -> count(rows) == 10, 10000);
        assertEquals(10, count(rows));

        // The transfer title tab turns orange and animates its bottom line.
        main.findViewById(R.id.project_fragment_titletab_zhuanrang).performClick();
        ListView transfers = ((PullToRefreshBase<ListView>) pager.getChildAt(1).findViewById(R.id.list_view)).getRefreshableView();
        AppHost.idle(() -> count(transfers) > 0, 10000);
        assertEquals(Math.min(10, kindRows(true)), count(transfers));
        assertEquals(main.getResources().getColor(R.color.tab_orange),
                ((TextView) main.findViewById(R.id.project_fragment_titletab_zhuanrang)).getCurrentTextColor());
        assertTrue(main.findViewById(R.id.project_fragment_bottom_line).getAnimation() != null);

        // Leaving the projects tab and coming back must keep the invest list working.
        tab(main, 0);
        tab(main, 1);
        ViewPager back = main.findViewById(R.id.viewpager);
        back.setCurrentItem(0);
        AppHost.idle(() -> false, 300);
        firstRow(rows).performClick();
        State.Borrow first = null;
        for (State.Borrow b : state.borrows) {
            // Status 7 borrows are left out, as kindRows does, so first matches the list's first
            // row.
            first = first == null && b.source == null && b.status != 7 ? b : first;
        }
        assertEquals(first.encId, Jobs.next(main).getStringExtra("encId"));
    }

    @Test
    public void projectsLoadTheTabSwipedToWhileLoadingAndAfterFailureOrTimeout() throws Exception {
        Activity main = Jobs.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        synchronized (state) {
            // the first invest page waits at the server; back closes the spinner, then the transfer tab
            tab(main, 1);
            ((DialogFragment) main.getFragmentManager().findFragmentByTag("LoadingFragment")).getDialog().cancel();
            // The cancel above closes the spinner while the first invest page is still held at the
            // server by this lock. The transfer tab is then tapped before the lock is released.
            AppHost.idle(() -> false, 100);
            main.findViewById(R.id.project_fragment_titletab_zhuanrang).performClick();
        }
        ViewPager pager = main.findViewById(R.id.viewpager);
        PullToRefreshBase<ListView> transfer = (PullToRefreshBase<ListView>) pager.getChildAt(1).findViewById(R.id.list_view);
        ListView rows = transfer.getRefreshableView();
        AppHost.idle(() -> count(rows) > 0, 10000);
        // All transfer rows arrive in one page here, so the pull-up after it adds nothing and must
        // end.
        assertEquals(kindRows(true), count(rows));
        pull(transfer, true);
        AppHost.idle(() -> false, 1500);
        assertFalse(transfer.isRefreshing());

        Activity again = main(1);
        ViewPager pages = again.findViewById(R.id.viewpager);
        ListView investRows = ((PullToRefreshBase<ListView>) pages.getChildAt(0).findViewById(R.id.list_view)).getRefreshableView();
        AppHost.idle(() -> count(investRows) > 0, 10000);
        PullToRefreshBase<ListView> second = (PullToRefreshBase<ListView>) pages.getChildAt(1).findViewById(R.id.list_view);
        // The next answer on this path is a failure, so the first load of the transfer tab in the
        // second activity gets no rows.
        Jobs.failNext("/borrow/semi-index");
        again.findViewById(R.id.project_fragment_titletab_zhuanrang).performClick();
        AppHost.idle(() -> false, 1000);
        // After the failure and a timed-out pull, a pull-up must still load every transfer row.
        assertTrue(Jobs.pullWhileServerDown(second));
        pull(second, true);
        AppHost.idle(() -> count(second.getRefreshableView()) > 0, 10000);
        assertEquals(kindRows(true), count(second.getRefreshableView()));
    }

    /**
     * Counts borrows of one kind that are not status 7. A set source marks a transfer; a null
     * source marks an invest borrow.
     */
    private int kindRows(boolean transfer) {
        int n = 0;
        for (State.Borrow b : state.borrows) {
            n += (b.source != null) == transfer && b.status != 7 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void investFromRowMovesMoneyAndOpensRecords() throws Exception {
        // 500000 cents is the 5000 yuan the detail screen must show as usable money.
        State.User u = user(500000);
        State.Borrow b = borrow(10000, 0, 100, 0, "t9a.png");
        Activity main = tab(Jobs.logInWithGesture(u.phone, "abc12345"), 1);
        ListView rows = ((PullToRefreshBase<ListView>) ((ViewPager) main.findViewById(R.id.viewpager)).getChildAt(0)
                .findViewById(R.id.list_view)).getRefreshableView();
        AppHost.idle(() -> count(rows) > 0, 10000);
        firstRow(rows).performClick();
        Activity detail = loaded(Jobs.start(Jobs.next(main)));
        assertEquals(b.name, ((TextView) detail.findViewById(R.id.borrow_name)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.account_use_money)).getText().toString().startsWith("5000"));
        assertTrue(((TextView) detail.findViewById(R.id.borrow_apr)).getText().toString().startsWith("9"));
        assertEquals("3", ((TextView) detail.findViewById(R.id.project_term)).getText().toString());
        assertTrue(detail.findViewById(R.id.button_invest_now).isEnabled());

        // 200 yuan is 20000 cents, which moves from the user's balance to the borrow's invested
        // amount and appears as the newest tender.
        invest(detail, "200", "pay12345");
        assertEquals(text(detail, R.string.message_invest_success), ShadowToast.getTextOfLatestToast());
        assertEquals(500000 - 20000, u.useMoney);
        assertEquals(20000, b.accountYes);
        State.Tender last = state.tenders.get(state.tenders.size() - 1);
        assertTrue(last.user == u && last.borrow == b && last.amount == 20000);

        // After success the detail screen opens that borrow's invest records, where the one tender
        // shows as a single row.
        Intent records = Jobs.next(detail);
        assertEquals(b.id, records.getIntExtra("borrowId", 0));
        Activity list = Jobs.start(records);
        ListView recordRows = ((PullToRefreshBase<ListView>) list.findViewById(R.id.list_view)).getRefreshableView();
        AppHost.idle(() -> count(recordRows) == 1, 10000);
        assertEquals(1, count(recordRows));
    }

    @Test
    public void amountRulesAndWrongPayPasswordAreRefused() throws Exception {
        State.User u = user(100000);
        // capped allows 100 to 300 yuan per invest. nearlyFull has 150 yuan left of 10000.
        State.Borrow capped = borrow(10000, 0, 100, 300, "");
        State.Borrow nearlyFull = borrow(10000, 9850, 100, 0, "");
        Activity main = Jobs.logInWithGesture(u.phone, "abc12345");
        Activity detail = detail(main, capped);
        // Cancelling the pay-password dialog removes it without investing.
        assertFalse(invest(detail, "200", null).isAdded());
        // An empty amount, 50 below the lowest 100 and 400 above the most 300 are each refused in
        // the input before any dialog opens.
        invest(detail, "", "pay12345");
        assertEquals(text(detail, R.string.hint_recharge_amount), error(detail, R.id.edit_invest_money));
        invest(detail, "50", "pay12345");
        assertEquals(text(detail, R.string.hint_invest_less_lowest_money), error(detail, R.id.edit_invest_money));
        invest(detail, "400", "pay12345");
        assertEquals(text(detail, R.string.hint_invest_over_most_money), error(detail, R.id.edit_invest_money));
        // A wrong password leaves its error on the dialog's input and moves no money. "pay12" gets
        // a different hint, and only the right one moves 200 yuan.
        PayPasswordDialogFragment dialog = invest(detail, "200", "wrong1234");
        assertEquals(text(detail, R.string.hint_pay_password_mismatch),
                ((TextView) dialog.getPasswordInput()).getError().toString());
        assertEquals(100000, u.useMoney);
        confirm(dialog, "pay12");
        assertEquals(text(detail, R.string.hint_paypasswd_invalid),
                ((TextView) dialog.getPasswordInput()).getError().toString());
        confirm(dialog, "pay12345");
        assertEquals(80000, u.useMoney);
        // Once 200 yuan has gone in, the same amount again is refused with the over-most hint and
        // the balance stays 80000.
        invest(detail, "200", "pay12345");
        assertEquals(text(detail, R.string.hint_invest_over_most_money), error(detail, R.id.edit_invest_money));
        assertEquals(80000, u.useMoney);

        Activity full = detail(main, nearlyFull);
        // 2000 yuan is over the 800 yuan balance. 200 yuan is over the 150 yuan left, and
        // nearlyFull stays at 985000 cents.
        invest(full, "2000", "pay12345");
        assertEquals(text(full, R.string.hint_invest_over_use_money), error(full, R.id.edit_invest_money));
        invest(full, "200", "pay12345");
        assertEquals(text(full, R.string.hint_invest_over_total_money), error(full, R.id.edit_invest_money));
        assertEquals(985000, nearlyFull.accountYes);
    }

    @Test
    public void noPayPasswordOrNoVerificationStopsBeforeTheDialog() throws Exception {
        State.User u = user(100000);
        u.payPassword = null;
        State.Borrow b = borrow(10000, 0, 100, 0, "");
        Activity main = Jobs.logInWithGesture(u.phone, "abc12345");
        Activity detail = detail(main, b);
        // Without a pay password no dialog opens; the hint is set on the amount input instead.
        assertNull(invest(detail, "200", "pay12345"));
        assertEquals(text(detail, R.string.hint_paypasswd_none), error(detail, R.id.edit_invest_money));

        u.payPassword = "pay12345";
        // An unverified user is stopped the same way, and the borrow stays at 0 invested.
        u.realStatus = 0;
        Activity again = detail(main, b);
        assertNull(invest(again, "200", "pay12345"));
        assertEquals(text(again, R.string.hint_fully_verified_none), error(again, R.id.edit_invest_money));
        assertEquals(0, b.accountYes);
    }

    @Test
    public void descriptionImagesOpenAndClosePreview() throws Exception {
        State.User u = user(0);
        // Three comma-separated pictures become three entries in the content screen's image strip.
        State.Borrow b = borrow(10000, 0, 100, 0, "t9one.png,t9two.png,t9three.png");
        Activity detail = detail(Jobs.logInWithGesture(u.phone, "abc12345"), b);
        detail.findViewById(R.id.borrow_content).performClick();
        Activity content = Jobs.start(Jobs.next(detail));
        assertEquals(ProjectContentFragment.class, content.getIntent().getSerializableExtra("intent_fragment_name"));
        ViewGroup strip = content.findViewById(R.id.content_view_fragment_imglist);
        assertEquals(3, strip.getChildCount());
        assertTrue(shadowOf((android.webkit.WebView) content.findViewById(R.id.webview))
                .getLastLoadDataWithBaseURL().data.contains("t9 content"));

        View image = strip.getChildAt(1).findViewById(R.id.id_index_gallery_item_image);
        // The second image must be inside the window for its click to count.
        assertTrue("image inside the window", image.getGlobalVisibleRect(new Rect()));
        image.performClick();
        Intent open = Jobs.next(content);
        assertEquals(ImagePreviewFragment.class, open.getSerializableExtra("intent_fragment_name"));
        Activity preview = Jobs.start(open);
        ViewPager pager = preview.findViewById(R.id.fragm_viewpager);
        // The preview opens on the tapped image's index, 1, with its title bar hidden.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, preview.findViewById(R.id.title_bar).getVisibility());
        // swiped to the last image, back to the first and on to the last: images of the pages
        // already gone arrive with nothing to show them on
        pager.setCurrentItem(2, false);
        // Jumping 2, 0, 2 without animation drops pages whose images may still arrive later. The
        // idle lets those arrive.
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        AppHost.idle(() -> false, 1000);
        // Tapping a preview page closes the preview.
        pager.getChildAt(0).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void investRecordsPageByPullingUp() throws Exception {
        State.User u = user(0);
        // 11 tenders of 10000 cents each match the 1100 yuan already invested. Each tender is one
        // second older than the last.
        State.Borrow b = borrow(10000, 1100, 100, 0, "");
        for (int i = 0; i < 11; i++) {
            State.Tender t = new State.Tender();
            t.user = u;
            t.borrow = b;
            t.amount = 10000;
            t.time = System.currentTimeMillis() - i * 1000;
            state.tenders.add(t);
        }
        Activity detail = detail(Jobs.logInWithGesture(u.phone, "abc12345"), b);
        detail.findViewById(R.id.borrow_invested_record).performClick();
        Intent open = Jobs.next(detail);
        assertEquals(BorrowInvestRecordFragment.class, open.getSerializableExtra("intent_fragment_name"));
        Activity records = Jobs.start(open);
        PullToRefreshBase<ListView> view = records.findViewById(R.id.list_view);
        ListView rows = view.getRefreshableView();
        // The first page shows ten records, a pull-up adds the eleventh, and a further pull-up
        // adds nothing and must end.
        AppHost.idle(() -> count(rows) == 10, 10000);
        pull(view, true);
        AppHost.idle(() -> count(rows) == 11, 10000);
        assertEquals(11, count(rows));
        pull(view, true);
        AppHost.idle(() -> false, 1500);
        assertEquals(11, count(rows));
        assertFalse(view.isRefreshing());

        // Opening the records again starts over at the first page of ten.
        detail.findViewById(R.id.borrow_invested_record).performClick();
        ListView again = ((PullToRefreshBase<ListView>) Jobs.start(Jobs.next(detail)).findViewById(R.id.list_view))
                .getRefreshableView();
        AppHost.idle(() -> count(again) == 10, 10000);
        assertEquals(10, count(again));

        // The first load fails and a timed-out pull must end. A pull-down after that must still
        // bring back the first ten records.
        Jobs.failNext("/borrow/investrecord");
        detail.findViewById(R.id.borrow_invested_record).performClick();
        PullToRefreshBase<ListView> failed = Jobs.start(Jobs.next(detail)).findViewById(R.id.list_view);
        AppHost.idle(() -> false, 1000);
        assertTrue(Jobs.pullWhileServerDown(failed));
        pull(failed, false);
        AppHost.idle(() -> count(failed.getRefreshableView()) == 10, 10000);
        assertEquals(10, count(failed.getRefreshableView()));
    }
}
