/*
 * Lists the investor's trades page by page in one pull-to-refresh list, with two tabs that select
 * the trade type sent to the server. loadTrades posts the type, a date range ending today and the
 * next page number to the trades endpoint. It then replaces or extends the tab's adapter and
 * records the paging values returned. Pulling down restarts at page 1, pulling up fetches the
 * following page, and a tab tap moves the indicator and reloads from page 1. The static fields
 * hold the paging and in-flight state shared by these paths, so a load started for one tab must
 * check on arrival that the same tab is still selected.
 */
package com.dorleno.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorleno.R;
import com.dorleno.adapter.InvestFrozenTradeAdapter;
import com.dorleno.adapter.InvestTradeAdapter;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.utils.TimeUtil;
import com.dorleno.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

public class InvestTradesFragment extends RouteFragment {

    /**
     * These fields are static, so their values persist across instances of this fragment.
     * initExtras resets tradeType, and loadFirstPage nextPage.
     */
    private static int tradeType = 2; //2: money trades, 3: frozen trades
    private static int currentPage = 1;
    private static int nextPage = 1;
    private static int lastPage = 1;
    /**
     * Allows one request at a time. It is cleared when the answer or the timeout arrives.
     */
    private static boolean loadingTrades = false;

    private LinearLayout moneyTradesPanel;
    private LinearLayout frozenTradesPanel;

    private PullToRefreshListView listView = null;
    private InvestTradeAdapter moneyAdapter = null;
    private InvestFrozenTradeAdapter frozenAdapter = null;

    private TextView moneyTradesTab;
    private TextView frozenTradesTab;
    private ImageView tabIndicator;
    private int tabWidth;
    private int indicatorOffset = 0;

    /**
     * Created anew by each scheduleRefreshStop call and used by stopRefreshTask to re-post itself.
     * The task only runs after that method has set this field.
     */
    private Handler handler;

    /**
     * Calls listView.onRefreshComplete() and re-posts itself every 1000 ms for as long as
     * listView.isRefreshing() returns true.
     */
    Runnable stopRefreshTask = new Runnable() {
        @Override
        public void run() {
            listView.onRefreshComplete();
            if (listView.isRefreshing()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Used when pull-up finds no further page. The refresh indicator is stopped about a second
     * later, since no request will be sent to stop it.
     */
    private void scheduleRefreshStop() {
        handler = new Handler();
        handler.postDelayed(stopRefreshTask, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_invest_trades);
    }

    /**
     * Resets the page counter before asking for a first page, so the request sends page 1 and the
     * response replaces the adapter.
     */
    private void loadFirstPage() {
        nextPage = 1;
        loadTrades(true);
    }

    /**
     * Centres the indicator under the first of two equal-width tabs. The offset is half the gap
     * left when the bitmap width is subtracted from one tab's width. For a 1080-pixel screen and a
     * 120-pixel bitmap it is (540 - 120) / 2 = 210, applied as a translation in the image matrix.
     */
    private void initTabIndicator() {
        tabIndicator = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
        Bitmap tabBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_divide);
        tabWidth = tabBitmap.getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int tabCount = 2;
        indicatorOffset = (screenWidth / tabCount - tabWidth) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(indicatorOffset, 0);
        tabIndicator.setImageMatrix(matrix);
    }

    /**
     * Returns 0 and sends nothing while a request is in flight, and returns 1 once a request is
     * sent. The type is captured at send time, and the type and page parameters are read from the
     * static fields at that same moment.
     */
    public int loadTrades(final boolean firstPage) {
        if (loadingTrades) {
            return 0;
        } else {
            loadingTrades = true;
            final int type = tradeType;
            HttpRequest.create()
                    .setMethod("POST")
                    .addParam("date1", "2013-01-01")
                    .addParam("date2", TimeUtil.today())
                    .addParam("status", "")
                    .addParam("tradeType", Integer.toString(tradeType))
                    .addParam("page", Integer.toString(nextPage))
                    .setUrl("/invest/trades")
                    .execute(JSONObject.class, new ApiCallback() {
                        @Override
                        public void showTimeoutError() {
                            // Clearing the flag and stopping the refresh indicator here lets the
                            // next pull or tab tap send again. Without this, every later call
                            // would return 0.
                            super.showTimeoutError();
                            loadingTrades = false;
                            listView.onRefreshComplete();
                        }

                        @Override
                        public void onResponse(ApiResponse response) {
                            // The flag is cleared before the type check so that the follow-up
                            // loadTrades(true) can go through.
                            loadingTrades = false;
                            // A tab switched while this page loaded: the page is dropped and the
                            // shown tab loads its first page.
                            if (type != tradeType) {
                                loadTrades(true);
                                return;
                            }
                            JSONObject obj = (JSONObject) response.getData();
                            try {
                                // A first page replaces the adapter; later pages append to it.
                                if (tradeType == 2) {
                                    if (firstPage) {
                                        moneyAdapter = new InvestTradeAdapter(obj.getJSONArray("data"),
                                                activity);
                                        listView.setAdapter(moneyAdapter);
                                    } else {
                                        // Appending assumes that an earlier first page of this tab
                                        // has already created the adapter; the same holds for
                                        // frozenAdapter below.
                                        moneyAdapter.addItems(obj.getJSONArray("data"));
                                    }
                                    moneyAdapter.notifyDataSetChanged();
                                } else {
                                    if (firstPage) {
                                        frozenAdapter = new InvestFrozenTradeAdapter(obj.getJSONArray("data"),
                                                activity);
                                        listView.setAdapter(frozenAdapter);
                                    } else {
                                        frozenAdapter.addItems(obj.getJSONArray("data"));
                                    }
                                    frozenAdapter.notifyDataSetChanged();
                                }
                                listView.onRefreshComplete();
                                // For example, current_page 3 gives nextPage 4. Once nextPage
                                // exceeds last_page, pulling up stops requesting.
                                currentPage = obj.getInt("current_page");
                                lastPage = obj.getInt("last_page");
                                nextPage = currentPage + 1;
                            } catch (JSONException e) {
                                // A malformed page still stops the refresh indicator. nextPage
                                // keeps its old value because it is set only after both paging
                                // values are read.
                                listView.onRefreshComplete();
                                e.printStackTrace();
                            }
                        }
                    });
            return 1;
        }
    }

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
        moneyTradesTab = (TextView) rootView.findViewById(R.id.fragment_titletab_money_trades);
        frozenTradesTab = (TextView) rootView.findViewById(R.id.fragment_titletab_frozen_trades);
        tabIndicator = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
        moneyTradesPanel = (LinearLayout) rootView.findViewById(R.id.layout_trades);
        frozenTradesPanel = (LinearLayout) rootView.findViewById(R.id.layout_frozen_trades);
    }

    @Override
    protected void initData() {
        titleBar.showBackTitle(R.string.label_my_account_short, R.string.label_invest_trades);
        initTabIndicator();
        // dismissAllowingStateLoss closes the dialog even after the activity state has been saved,
        // where a plain dismiss would throw.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);
        // Mode.BOTH enables both the pull-down and the pull-up gestures, which map to the two
        // callbacks below.
        listView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
                // Pulling down restarts from page 1; pulling up appends the next page, or only
                // schedules the stop task when none remain.
                nextPage = 1;
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
                if (nextPage > lastPage) {
                    scheduleRefreshStop();
                } else {
                    loadTrades(false);
                }
            }
        });
        moneyTradesTab.setOnClickListener(this);
        frozenTradesTab.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {
        tradeType = 2;
        loadFirstPage();
    }

    @Override
    public void onClick(View view) {
        // Distance between the two indicator positions, from the first tab's centred offset to the
        // second's. With the figures from initTabIndicator, 210 * 2 + 120 = 540, exactly half the
        // screen width.
        int offset = indicatorOffset * 2 + tabWidth;
        switch (view.getId()) {
            case R.id.fragment_titletab_money_trades:
                // A tap on the tab already selected does nothing, so it never restarts the list.
                if (tradeType != 2) {
                    moneyTradesPanel.setVisibility(View.VISIBLE);
                    frozenTradesPanel.setVisibility(View.GONE);
                    moneyTradesTab.setTextColor(getResources().getColor(R.color.tab_orange));
                    frozenTradesTab.setTextColor(getResources().getColor(R.color.money_black));
                    TranslateAnimation translateAnimation = new TranslateAnimation(offset, 0, 0, 0);
                    // fillAfter keeps the indicator at the animation's end position, since the
                    // animation does not move the view itself.
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(300);
                    tabIndicator.startAnimation(translateAnimation);
                    // nextPage and tradeType are set before loadTrades(true) so the request asks
                    // for page 1 of the new type. If a load is still in flight, this call returns
                    // 0, and the older response then reloads for the new type because its captured
                    // type no longer matches.
                    nextPage = 1;
                    tradeType = 2;
                    loadTrades(true);
                }
                break;
            case R.id.fragment_titletab_frozen_trades:
                if (tradeType != 3) {
                    moneyTradesPanel.setVisibility(View.GONE);
                    frozenTradesPanel.setVisibility(View.VISIBLE);
                    moneyTradesTab.setTextColor(getResources().getColor(R.color.money_black));
                    frozenTradesTab.setTextColor(getResources().getColor(R.color.tab_orange));
                    // The same steps mirrored for type 3, animating the indicator from the first
                    // tab's position to the second.
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, offset, 0, 0);
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(300);
                    tabIndicator.startAnimation(translateAnimation);
                    nextPage = 1;
                    tradeType = 3;
                    loadTrades(true);
                }
                break;
            default:
                break;
        }
    }
}
