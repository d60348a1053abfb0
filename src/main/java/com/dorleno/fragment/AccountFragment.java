/*
 * Shows the signed-in user's account summary: balance, usable money, two interest totals and a
 * profit line chart. loadAccount requests "/invest/semi-index" on every onResume and every
 * pull-to-refresh. Its callback either hands a 401 to route() or fills the text views and rebuilds
 * the chart through setChartData. The chart's fixed styling is set once in initChart, so each load
 * only replaces its data. The title bar slots and the tiles all report to onClick, which opens
 * other screens through SharedFragmentActivity. initView must run before initData and
 * initListeners, because both use the views it looks up.
 */
package com.dorleno.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.github.mikephil.charting.charts.LineChart;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.entity.AccountObject;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.view.TitleBar;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Through this fragment, user can check their accounts.
 *
 */
public class AccountFragment extends RouteFragment {

	/**
	 * Filled by loadAccount from the response's account object and from the first entries of the
	 * two interest-sum arrays.
	 */
	TextView accountTotal;
	TextView accountUseMoney;
	TextView sumInvestBefore;
	TextView sumInvestNow;

    /**
     * Its refresh listener calls loadAccount, and loadAccount stops the refresh indicator once it
     * has handled a non-401 response.
     */
    PullToRefreshScrollView scrollView;

    private LinearLayout statLayout;
    private LinearLayout rechargeLayout;	// 充值
    private LinearLayout cashoutLayout;	// 提现
    private LinearLayout cashLayout;
    private LinearLayout tradesLayout;	// 交易记录
    private LinearLayout borrowLayout;	// 理财记录
    private LinearLayout transLayout;
    private LinearLayout autoInvestLayout;	// 自动投标
    private LinearLayout settingLayout;	// 设置
    /**
     * Styled once by initChart; each load replaces its data through setChartData.
     */
    private LineChart lineChart;
	
	/**
	 * Public no-argument constructor, which Android needs to recreate the fragment.
	 */
	public AccountFragment() {}

    /**
     * Treats labels and values as parallel arrays: labels[i] becomes the i-th x label, and
     * values[i], read as a string and parsed to a float, is paired with index i. For example,
     * labels ["Jan","Feb"] with values ["1.5","2"] give the pairs (1.5, 0) and (2.0, 1). A
     * JSONException stops filling at that element, but the set is still built from what was
     * collected.
     */
    private void setChartData(JSONArray labels, JSONArray values) {
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<com.github.mikephil.charting.d.h> yVals = new ArrayList<com.github.mikephil.charting.d.h>();

        try {
            for (int i = 0; i < labels.length(); i++) {
                xVals.add(labels.getString(i));
            }

            for (int i = 0; i < values.length(); i++) {
                float val = Float.parseFloat(values.getString(i));
                yVals.add(new com.github.mikephil.charting.d.h(val, i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.github.mikephil.charting.d.j set1 = new com.github.mikephil.charting.d.j(yVals, null);
        // The colours come from the activity's resources, so while the fragment has no activity,
        // setData is skipped and the chart keeps its previous data.
        if (activity != null) {

            set1.c(activity.getResources().getColor(R.color.chart_line_yellow));
            set1.f(activity.getResources().getColor(R.color.chart_line_yellow));
            set1.c(1f);
            set1.b(3f);
            set1.b(false);
            set1.a(9f);
            set1.a(false);
            set1.c(true);
            set1.h(40);
            set1.g(activity.getResources().getColor(R.color.chart_line_yellow));

            ArrayList<com.github.mikephil.charting.d.j> dataSets = new ArrayList<com.github.mikephil.charting.d.j>();
            dataSets.add(set1);

            com.github.mikephil.charting.d.i data = new com.github.mikephil.charting.d.i(xVals, dataSets);
            lineChart.setData(data);
        }
    }

    /**
     * Called once from initData, before any data arrives. loadAccount later only swaps in the data
     * set and redraws.
     */
    private void initChart() {
        // Touch stays on so entries can be highlighted, while drag, scale and pinch zoom are off,
        // so the chart cannot be panned or zoomed.
        lineChart.setDescription(getString(R.string.label_chart_profit));
        lineChart.setDescriptionColor(Color.WHITE);
        lineChart.setHighlightEnabled(true);
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setDrawGridBackground(false);

        com.github.mikephil.charting.c.f xAxis = lineChart.getXAxis();
        xAxis.a(true);
        xAxis.a(com.github.mikephil.charting.c.f.a_2.BOTTOM);
        xAxis.a(10.0f);
        xAxis.b(getResources().getColor(R.color.chart_line_yellow));
        xAxis.a(getResources().getColor(R.color.chart_grid_line_yellow));

        com.github.mikephil.charting.c.g leftAxis = lineChart.getAxisLeft();
        leftAxis.a(true);
        leftAxis.b(getResources().getColor(R.color.chart_line_yellow));
        leftAxis.a(10.0f);
        leftAxis.a(getResources().getColor(R.color.chart_grid_line_yellow));

        lineChart.getLegend().a(false);
        lineChart.getAxisRight().a(false);

        // Draws the empty, styled chart; data arrives later from loadAccount.
        lineChart.invalidate();
    }
	
	@Override
	protected void initView() {
		// The title bar is part of the hosting activity's layout, not of rootView, so it is looked
		// up through getActivity().
		titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);

		accountTotal = (TextView) rootView.findViewById(R.id.account_total);
		accountUseMoney = (TextView) rootView.findViewById(R.id.account_use_money);
		sumInvestBefore = (TextView) rootView.findViewById(R.id.sum_invest_before);
		sumInvestNow = (TextView) rootView.findViewById(R.id.sum_invest_now);

        statLayout = (LinearLayout) rootView.findViewById(R.id.invest_stat);
        rechargeLayout = (LinearLayout) rootView.findViewById(R.id.invest_recharge);
        cashoutLayout = (LinearLayout) rootView.findViewById(R.id.invest_cashout);
        cashLayout = (LinearLayout) rootView.findViewById(R.id.invest_cash);
        tradesLayout = (LinearLayout) rootView.findViewById(R.id.invest_trades);
        borrowLayout = (LinearLayout) rootView.findViewById(R.id.invest_borrow);
        transLayout = (LinearLayout) rootView.findViewById(R.id.invest_trans);
        autoInvestLayout = (LinearLayout) rootView.findViewById(R.id.invest_autoinvest);
        settingLayout = (LinearLayout) rootView.findViewById(R.id.invest_setting);

        lineChart = (LineChart) rootView.findViewById(R.id.line_chart);
        scrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.scroll_view);
	}

	@Override
	protected void initData() {
        // The left and right title slots are labelled recharge and withdraw; onClick maps their
        // frame ids to openRecharge and openCashout.
        titleBar.showLeftRightTitle(R.string.label_recharge, R.string.label_my_account, R.string.label_tixian);
        initChart();
	}

	@Override
	protected void initListeners() {
		// Every clickable area, title slots and tiles alike, reports to this fragment's onClick,
		// which dispatches by view id.
		titleBar.setLeftLayoutClickListener(this);
		titleBar.setRightLayoutClickListener(this);

        statLayout.setOnClickListener(this);
        rechargeLayout.setOnClickListener(this);
        cashoutLayout.setOnClickListener(this);
        cashLayout.setOnClickListener(this);
        tradesLayout.setOnClickListener(this);
        borrowLayout.setOnClickListener(this);
        transLayout.setOnClickListener(this);
        autoInvestLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);

        // A pull gesture repeats exactly the request made on resume.
        scrollView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ScrollView> pullToRefreshBase) {
                loadAccount();
            }
        });
	}

	@Override
	protected void initExtras() {
		enableEventBus();
	}

	/**
	 * Requests the account summary and renders it in a single callback, so calls from onResume and
	 * from a refresh can overlap. Any status other than 401 is read as a JSONObject holding
	 * account, sumBorrowAmountBefore, sumBorrowAmount and chartData.
	 */
	public void loadAccount() {
        HttpRequest.create().setUrl("/invest/semi-index")
                .execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // The loading dialog is dismissed for every status, including 401.
                        CommonUtils.dismissDialog(loadingDialog);

                        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            route();
                        } else {
                            JSONObject json = (JSONObject)response.getData();

                            try {
                                // A JSONException at any step skips the remaining updates. Views
                                // already set keep their new values, and the refresh indicator is
                                // still stopped below.
                                accountTotal.setText(json.getJSONObject("account").getString("total"));
                                accountUseMoney.setText(json.getJSONObject("account").getString("use_money"));
                                String sumBefore = JsonUtils.getString(
                                        json.getJSONArray("sumBorrowAmountBefore").getJSONObject(0),
                                        "interest", "null");
                                String sumNow = JsonUtils.getString(
                                        json.getJSONArray("sumBorrowAmount").getJSONObject(0),
                                        "interest", "null");

                                // Whenever the lookup yields the text null, which is also the
                                // default passed in, 0.00 is shown. For example, interest "12.50"
                                // is displayed as 12.50, and a lookup that falls back to the
                                // default shows 0.00.
                                sumBefore = sumBefore.equals("null") ? "0.00" : sumBefore;
                                sumNow = sumNow.equals("null") ? "0.00" : sumNow;

                                sumInvestBefore.setText(sumBefore);
                                sumInvestNow.setText(sumNow);

                                JSONArray labels = json.getJSONObject("chartData").getJSONArray("labels");
                                JSONArray profits = json.getJSONObject("chartData").getJSONArray("data");
                                setChartData(labels, profits);
                                lineChart.a(2000, 2000);
                                // Redraws with the new data set.
                                lineChart.invalidate();

                                new AccountObject(json.getJSONObject("account"));

                                // Each response that parses this far subscribes the device to the
                                // app_vip push topic.
                                MiPushClient.subscribe(activity, "app_vip", null);

                                // app_yitouzi is added only when the first earlier sum has a
                                // non-null capital above zero. For example, a capital of 0 or null
                                // subscribes nothing more, and 500.0 subscribes.
                                JSONArray sumBorrowAmountBefore = json.getJSONArray("sumBorrowAmountBefore");
                                if (sumBorrowAmountBefore.length() > 0) {
                                    JSONObject sumObj = sumBorrowAmountBefore.getJSONObject(0);
                                    if (!sumObj.isNull("capital")) {
                                        Double capital = sumObj.getDouble("capital");
                                        if (capital > 0) {
                                            MiPushClient.subscribe(activity, "app_yitouzi", null);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Runs for every non-401 response, whether parsing succeeded or failed
                            // part-way.
                            scrollView.onRefreshComplete();
                        }
                    }
                });
	}

    /**
     * Reached both from the left title slot and from the recharge tile.
     */
    public void openRecharge() {
        SharedFragmentActivity.startFragment(activity, RechargeFragment.class, null);
    }

    /**
     * Reached both from the right title slot and from the cash-out tile.
     */
    public void openCashout() {
        SharedFragmentActivity.startFragment(activity, WithdrawFragment.class, null);
    }

	/**
	 * The borrow, cash, trans and trades tiles open through startFragmentNoScroll; the other
	 * targets open through startFragment. Ids not listed here are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.frame_title_left: // top left
                openRecharge();
                break;
            case R.id.frame_title_right: // top right
                openCashout();
                break;
			case R.id.invest_recharge: // 充值
                openRecharge();
				break;
			case R.id.invest_cashout: // 提现
                openCashout();
				break;
			case R.id.invest_borrow:
                SharedFragmentActivity.startFragmentNoScroll(activity, BorrowListFragment.class, null);
				break;
			case R.id.invest_stat:
                SharedFragmentActivity.startFragment(activity, InvestStatFragment.class, null);
				break;
			case R.id.invest_cash:
                SharedFragmentActivity.startFragmentNoScroll(activity, BankcardFragment.class, null);
				break;
			case R.id.invest_autoinvest:
                SharedFragmentActivity.startFragment(activity, AutoInvestFragment.class, null);
				break;
			case R.id.invest_trans:
                SharedFragmentActivity.startFragmentNoScroll(activity, InvestTransFragment.class, null);
				break;
			case R.id.invest_setting:
                SharedFragmentActivity.startFragment(activity, InvestSettingFragment.class, null);
				break;
			case R.id.invest_trades:
                SharedFragmentActivity.startFragmentNoScroll(activity, InvestTradesFragment.class, null);
                break;
			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates fragment_account through the base class's createView.
		return createView(inflater, container, savedInstanceState,
				R.layout.fragment_account);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Pairs with the onPageStart call in onResume; both use the class name as the page key.
        MobclickAgent.onPageEnd(this.getClass().getName());
	}
	
	@Override
	public void onResume() {
		super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
		// Reloading on every resume means that returning from any screen opened by onClick shows
		// current figures.
		loadAccount();
	}
}
