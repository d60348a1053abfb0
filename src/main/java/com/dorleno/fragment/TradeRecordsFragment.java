/*
 * Shows the user's recharge or cashout records in a pull-to-refresh list with two tabs and a
 * sliding indicator. The active tab, the page counters and the loading flag live in static fields
 * that loadTrades, the tab clicks, the refresh listener and the event handlers all read and
 * change. loadTrades posts a page request for the current tab; the answer replaces or extends that
 * tab's adapter and records the page numbers, and pull-up asks for more only while the next page
 * is within the last page. The event handlers reload page 1 after a withdrawal cancel and start
 * deleting a cash account on request.
 */
package com.dorleno.fragment;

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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorleno.R;
import com.dorleno.adapter.CashoutRecordAdapter;
import com.dorleno.adapter.RechargeRecordAdapter;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.event.BundleEvent;
import com.dorleno.event.SuccessEvent;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.init.InvestApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.TimeUtil;
import com.dorleno.utils.ToastUtils;
import com.dorleno.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值/提现记录
 * 
 */
public class TradeRecordsFragment extends RouteFragment {
	private PullToRefreshListView listView = null;
	/**
	 * Static, so the tab, paging and loading state are shared by all instances and outlive this
	 * fragment; 0 selects recharge records and 1 cashout.
	 */
	private static int recordType = 0;
	private static int currentPage = 1;
	private static int nextPage = 1;
	private static int lastPage = 1;
	/**
	 * Blocks overlapping requests; it is cleared only in the response and timeout callbacks of
	 * loadTrades.
	 */
	private static boolean isLoading = false;
	private RechargeRecordAdapter rechargeAdapter = null;
	private CashoutRecordAdapter cashoutAdapter = null;
	private TextView rechargeTab;
	private TextView cashoutTab;
	private ImageView tabIndicator;
	private int tabWidth;
	private int indicatorOffset = 0;
    private LinearLayout rechargeRecordsLayout;
    private LinearLayout cashoutRecordsLayout;

	private Handler handler;

	// 没有更多数据时结束刷新，直到列表不再处于刷新状态
	Runnable stopRefreshTask = new Runnable() {
		@Override
		public void run() {
			listView.onRefreshComplete();
			if (listView.isRefreshing()) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	private void delayStopRefresh() {
		// A new Handler is created on each call and stored in the field that stopRefreshTask posts
		// through, so the task keeps re-posting on the newest one.
		handler = new Handler();
		handler.postDelayed(stopRefreshTask, 1000);
	}

	private void switchTab() {
        // With a 1080 px screen and a 200 px tab image, indicatorOffset is (540 - 200) / 2 = 170
        // and offset is 170 * 2 + 200 = 540, half the screen, which is the distance between the
        // two tab centres.
        int offset = indicatorOffset * 2 + tabWidth;
		TranslateAnimation animation;
		if (recordType == 0) {
			titleBar.setTitle(R.string.label_recharge_records);
            rechargeRecordsLayout.setVisibility(View.VISIBLE);
            cashoutRecordsLayout.setVisibility(View.GONE);
			rechargeTab.setTextColor(activity.getResources().getColor(R.color.tab_orange));
			cashoutTab.setTextColor(activity.getResources().getColor(R.color.money_black));
			animation = new TranslateAnimation(offset, 0, 0, 0);
		} else {
			titleBar.setTitle(R.string.label_cashout_records);
            rechargeRecordsLayout.setVisibility(View.GONE);
            cashoutRecordsLayout.setVisibility(View.VISIBLE);
			rechargeTab.setTextColor(activity.getResources().getColor(R.color.money_black));
			cashoutTab.setTextColor(activity.getResources().getColor(R.color.tab_orange));
			animation = new TranslateAnimation(0, offset, 0, 0);
		}
		// setFillAfter keeps the indicator at the animation's end position, because a view
		// animation does not move the view itself.
		animation.setFillAfter(true);
		animation.setDuration(300);
		tabIndicator.startAnimation(animation);
	}

	private void reloadData() {
		nextPage = 1;
		if (recordType == 0) {
			loadTrades(true);
		} else {
            switchTab();
            loadTrades(true);
		}
	}

	private void initIndicator() {
		tabIndicator = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
		// tabWidth is the pixel width of the tab_divide bitmap, and indicatorOffset centres that
		// width within half the screen's width.
		tabWidth = BitmapFactory.decodeResource(activity.getResources(), R.drawable.tab_divide).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		indicatorOffset = (dm.widthPixels / 2 - tabWidth) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(indicatorOffset, 0);
		tabIndicator.setImageMatrix(matrix);
	}

	/**
	 * Returns 0 and sends nothing while a request is in flight, and 1 once a request has been
	 * issued. isLoading is reset when the answer or the timeout arrives.
	 */
	public int loadTrades(final boolean refresh) {
        if (isLoading) {
            return 0;
        } else {
            isLoading = true;
        }
		// Captures the tab at request time so the response can tell whether the user switched tabs
		// while it loaded.
		final int type = recordType;
		String status = "";
		// Cashout requests send status -1, and recharge requests send an empty status.
		if (recordType == 1) {
			status = "-1";
		}
		HttpRequest.create().setMethod("POST")
				.addParam("date1", "2013-01-01")
				.addParam("date2", TimeUtil.today())
				.addParam("status", status)
				.addParam("tradeType", Integer.toString(recordType))
				.addParam("page", Integer.toString(nextPage))
				.setUrl("/invest/trades")
				.execute(JSONObject.class, new ApiCallback() {
					@Override
					public void showTimeoutError() {
						super.showTimeoutError();
						isLoading = false;
						CommonUtils.dismissDialog(loadingDialog);
						listView.onRefreshComplete();
					}

					@Override
					public void onResponse(ApiResponse response) {
						CommonUtils.dismissDialog(loadingDialog);
						isLoading = false;
						// A tab switched while this page loaded: the page is dropped and the shown
						// tab loads its first page.
						if (type != recordType) {
							loadTrades(true);
							return;
						}
						JSONObject jsonObject = (JSONObject) response.getData();
						try {
							// refresh true builds a new adapter from the page and sets it on the
							// list; false appends to the adapter an earlier refresh created.
							if (recordType == 0) {
								if (refresh) {
									rechargeAdapter = new RechargeRecordAdapter(jsonObject.getJSONArray("data"), activity);
									listView.setAdapter(rechargeAdapter);
								} else {
									rechargeAdapter.appendItems(jsonObject.getJSONArray("data"));
								}
								rechargeAdapter.notifyDataSetChanged();
							} else {
								if (refresh) {
									cashoutAdapter = new CashoutRecordAdapter(jsonObject.getJSONArray("data"), activity);
									listView.setAdapter(cashoutAdapter);
								} else {
									cashoutAdapter.appendRecords(jsonObject.getJSONArray("data"));
								}
								cashoutAdapter.notifyDataSetChanged();
							}
							listView.onRefreshComplete();
							// Example: current_page 2 and last_page 3 give nextPage 3, so a
							// pull-up loads page 3; after that nextPage is 4, which exceeds 3, and
							// pull-up only stops the refresh.
							currentPage = jsonObject.getInt("current_page");
							lastPage = jsonObject.getInt("last_page");
							nextPage = currentPage + 1;
						} catch (JSONException e) {
							// On a malformed answer the refresh spinner is stopped and the page
							// counters keep their previous values.
							listView.onRefreshComplete();
							e.printStackTrace();
						}
					}
				});

		return 1;
	}

	@Override
	protected void initView() {
		titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
		rechargeTab = (TextView) rootView.findViewById(R.id.fragment_titletab_money_trades);
		cashoutTab = (TextView) rootView.findViewById(R.id.fragment_titletab_frozen_trades);
		tabIndicator = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
        rechargeRecordsLayout = (LinearLayout) rootView.findViewById(R.id.layout_recharge_records);
        cashoutRecordsLayout = (LinearLayout) rootView.findViewById(R.id.layout_cashout_records);
	}

	@Override
	protected void initData() {
		// "kind" 0 means recharge records and any other value cashout. openRechargeRecords in RechargeFragment
		// passes 0.
		recordType = getArguments().getInt("kind");
		if(recordType == 0) {
			titleBar.setTitle(R.string.label_recharge_records);
		} else {
			titleBar.setTitle(R.string.label_cashout_records);
		}
		initIndicator();
	}

	@Override
	protected void initListeners() {
		enableEventBus();
		titleBar.bindBackButton(activity);
		// BOTH enables pull-down, which reloads from page 1, and pull-up, which asks for the next
		// page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				nextPage = 1;
				loadTrades(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (nextPage <= lastPage) {
					loadTrades(false);
				} else {
					delayStopRefresh();
				}
			}
		});
		rechargeTab.setOnClickListener(this);
		cashoutTab.setOnClickListener(this);
	}

	@Override
	protected void initExtras() {
        reloadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_titletab_money_trades:
			// Tapping the tab that is already active does nothing; switching resets to page 1,
			// moves the indicator and reloads.
			if (recordType != 0) {
				nextPage = 1;
				recordType = 0;
				switchTab();
                loadTrades(true);
			}
			break;
		case R.id.fragment_titletab_frozen_trades:
			if (recordType != 1) {
				nextPage = 1;
				recordType = 1;
				switchTab();
                loadTrades(true);
			}
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(inflater, container, savedInstanceState,
				R.layout.fragment_recharge_records);
	}

	/**
	 * After a successful withdrawal cancel the current tab is reloaded from page 1; on failure
	 * only a toast appears and the list stays as it is.
	 */
	public void onEventMainThread(SuccessEvent successEvent) {
		CommonUtils.dismissDialog(loadingDialog);
		if(successEvent.getSuccess()) {
			ToastUtils.showToast(activity, R.string.hint_cancel_withdraw_success);
			nextPage = 1;
			loadTrades(true);
		} else {
			ToastUtils.showToast(activity, R.string.hint_cancel_withdraw_fail);
		}
	}

	public void onEventMainThread(BundleEvent bundleEvent) {
		if(bundleEvent.getSuccess()) {
			// The loading dialog is created once and then reused; it is dismissed by the
			// SuccessEvent handler and by each loadTrades answer.
			if(loadingDialog == null) {
				loadingDialog = new LoadingDialogFragment();
			}
			loadingDialog.show(getFragmentManager(), "LoadingFragment");
			InvestApi api = new InvestApi();
			// The record id comes from the event's Bundle under key id, defaulting to 0 when it is
			// absent.
			api.deleteCashAccount(activity, bundleEvent.getBundle().getInt("id", 0));
		}
	}

}
