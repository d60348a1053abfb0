/*
 * Lists the user's investments in two tabs, bids (tab 0) and repayments (tab 1), fetched page by
 * page from /invest/borrow. Pull-down reloads page 1, and pull-up appends the next page. The
 * paging counters and the loading flag are static, so they are shared by every instance of this
 * fragment. loadBorrowList sends the tab as isFuben and nextPage as page; its callback rebuilds or
 * extends that tab's adapter and moves nextPage past the page received. A nonzero tid argument
 * locks the view on the repayment list and adds tid to each request.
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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorleno.R;
import com.dorleno.adapter.InvestBorrowAdapter;
import com.dorleno.adapter.InvestBorrowCollectionAdapter;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.TimeUtil;
import com.dorleno.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投标列表显示fragment
 */
public class BorrowListFragment extends RouteFragment {

	/**
	 * 私有变量序列
	 */
	private int currentTab = 0; // 0:投标子列表 1：回款子列表
	/**
	 * Static, so a new instance starts with whatever page values the last one left; refresh and
	 * the tab handlers reset nextPage to 1 before loading.
	 */
	private static int currentPage = 1; // 标记当前所在页
	private static int nextPage = 1; // 标记下次读取页码
	private static int lastPage = 1; // 标记最大页数
	/**
	 * Blocks a second request until the current response is handled. Only the callback clears it,
	 * on any response and on a timeout alike.
	 */
	private static boolean loading = false; // 标记正在读取状态
	
	/**
	 * 私有组件序列
	 */
	private LinearLayout titleTabLayout;
	private TextView tenderTab, collectionTab;
	private ImageView bottomLine;

	/**
	 * 动画工具
	 */
	private int tabWidth;
	private int offset = 0; // 动画图片偏移量
	
	private PullToRefreshListView listView = null;
	private InvestBorrowAdapter tenderAdapter = null;
	private InvestBorrowCollectionAdapter collectionAdapter = null;
	 
	private int tid = 0; // 非0时只显示回款列表，并作为请求参数tid


	/**
	 * 延时处理列表的刷新状态
	 */
	private void scheduleRefreshStop() {
		// Each call creates a new Handler. The runnable reposts itself every second for as long as
		// listView.isRefreshing() returns true.
		handler = new Handler();
		handler.postDelayed(refreshRunnable, 1000);
	}

	Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			listView.onRefreshComplete();
			if (listView.isRefreshing()) {
				handler.postDelayed(this, 1000);
			}
		}
	};
	/**
	 * Reassigned on each scheduleRefreshStop call, so the runnable reposts onto the latest
	 * Handler.
	 */
	private Handler handler;

	/**
	 * 执行动画过渡tab
	 */
	private void animateTabIndicator() {

		Animation animation = null;
		// Distance between the indicator's two rest positions. For example, a 1080 px screen with
		// a 200 px divider gives offset (540 - 200) / 2 = 170, so defaultWidth is 2 * 170 + 200 =
		// 540, half the screen.
		int defaultWidth = 2 * offset + tabWidth;
		if (currentTab == 0) {
			titleBar.setTitle(R.string.label_invest_borrow_tender);
			tenderTab.setTextColor(getResources().getColor(R.color.tab_orange));
			collectionTab.setTextColor(getResources().getColor(R.color.money_black));
			// Slides the line back from the second tab to the first; setFillAfter keeps it at the
			// end point once the 300 ms animation finishes.
			animation = new TranslateAnimation(defaultWidth, 0, 0, 0);
		} else {
			titleBar.setTitle(R.string.label_invest_borrow_collection);
			tenderTab.setTextColor(getResources().getColor(R.color.money_black));
			collectionTab.setTextColor(getResources().getColor(R.color.tab_orange));
			animation = new TranslateAnimation(0, defaultWidth, 0, 0);
		}
		animation.setFillAfter(true);
		animation.setDuration(300);
		bottomLine.startAnimation(animation);

	}

	/**
	 * 刷新列表
	 */
	private void refresh() {
		// With nextPage at 1 and isRefresh true, the response replaces the adapter instead of
		// appending to it.
		nextPage = 1;
		loadBorrowList(true);
	}

	@Override
	protected void initView() {
		titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
		tenderTab = (TextView) rootView.findViewById(R.id.fragment_titletab_borrow_tender);
		collectionTab = (TextView) rootView.findViewById(R.id.fragment_titletab_borrow_collection);
		bottomLine = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
		titleTabLayout = (LinearLayout) rootView.findViewById(R.id.project_fragment_titletab);
	}

	@Override
	protected void initData() {
		// Expects the fragment to be created with an arguments Bundle; tid falls back to 0 when
		// the key is absent.
		tid = getArguments().getInt("tid", 0);
		if (tid != 0) {
			titleBar.setTitle(R.string.label_view_collection);
			titleTabLayout.setVisibility(View.GONE);
			bottomLine.setVisibility(View.GONE);
			currentTab = 1;
		} else {
			// 设置标题栏
			titleBar.showBackTitle(R.string.label_my_account_short, R.string.label_invest_borrow);
			// 页面数据初始化
			initBottomLine();
			currentTab = 0;
		}
	}

	@Override
	protected void initListeners() {
		titleBar.bindBackButton(activity);
		// BOTH enables pull-down and pull-up gestures, which reach the two callbacks below.
		listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				nextPage = 1;
				loadBorrowList(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Requests the next page only while nextPage is at most lastPage. Past the last
				// page no request is made and scheduleRefreshStop runs instead.
				if (nextPage <= lastPage) {
					loadBorrowList(false);
				} else {
					scheduleRefreshStop();
				}
			}
		});
		tenderTab.setOnClickListener(this);
		collectionTab.setOnClickListener(this);
	}

	@Override
	protected void initExtras() {
		refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_titletab_borrow_tender:
			if (currentTab != 0) {
				nextPage = 1;
				currentTab = 0;
				animateTabIndicator();
				loadBorrowList(true);
			}
			break;
		case R.id.fragment_titletab_borrow_collection:
			if (currentTab != 1) {
				nextPage = 1;
				currentTab = 1;
				animateTabIndicator();
				loadBorrowList(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(inflater, container, savedInstanceState, R.layout.fragment_invest_borrow);
	}

	/**
	 * Returns 1 when a request is started and 0 when one is already in flight, in which case the
	 * call is dropped. The tab is captured at send time so the callback can tell whether the user
	 * switched tabs meanwhile.
	 */
	public int loadBorrowList(final boolean isRefresh) {
		int result = 1;
		if (loading == true) {
			result = 0;
		} else {
			loading = true;
			final int tab = currentTab;
			HttpRequest request = HttpRequest.create().setMethod("POST").addParam("date1", "2013-01-01").addParam("date2", TimeUtil.today()).addParam("status", "")
					.addParam("isFuben", Integer.toString(currentTab)).addParam("page", Integer.toString(nextPage)).setUrl("/invest/borrow");

			if (tid != 0) {
				request.addParam("tid", Integer.toString(tid));
			}

			request.execute(JSONObject.class, new ApiCallback() {

				@Override
				public void showTimeoutError() {
					super.showTimeoutError();
					loading = false;
					CommonUtils.dismissDialog(loadingDialog);
					listView.onRefreshComplete();
				}

				@Override
				public void onResponse(ApiResponse response) {

					CommonUtils.dismissDialog(loadingDialog);
					// Cleared before the tab check so that the reload below is not blocked by this
					// same flag.
					loading = false;
					// A tab switched while this page loaded: the page is dropped and the shown tab
					// loads its first page.
					if (tab != currentTab) {
						loadBorrowList(true);
						return;
					}
					JSONObject json = (JSONObject) response.getData();
					try {
						if (currentTab == 0) {
							// Appending assumes an adapter for this tab was already built by an
							// earlier refresh.
							if(isRefresh){
								tenderAdapter = new InvestBorrowAdapter(json.getJSONArray("data"), activity);
								listView.setAdapter(tenderAdapter);
							}else {
								tenderAdapter.addItems(json.getJSONArray("data"));
							}
							tenderAdapter.notifyDataSetChanged();
						} else {
							if(isRefresh){
								collectionAdapter = new InvestBorrowCollectionAdapter(json.getJSONArray("data"), activity);
								listView.setAdapter(collectionAdapter);
							}else {
								collectionAdapter.addItems(json.getJSONArray("data"));
							}
							collectionAdapter.notifyDataSetChanged();
						}
						listView.onRefreshComplete();
						// Page numbers come from the response: current_page 2 with last_page 5
						// sets nextPage to 3, and pull-up keeps loading until nextPage reaches 6.
						currentPage = json.getInt("current_page");
						lastPage = json.getInt("last_page");
						nextPage = currentPage + 1;
					} catch (JSONException e) {
						// On a parse error the spinner stops, but the page counters keep their
						// previous values.
						e.printStackTrace();
						listView.onRefreshComplete();
					}
				}
			});
		}
		return result;
	}

	/**
	 * 设置动画指示器图片参数
	 */
	private void initBottomLine() {
		bottomLine = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
		// The indicator's width is taken from the tab_divide drawable's bitmap, so changing that
		// image changes every offset computed below.
		tabWidth = BitmapFactory.decodeResource(getResources(), R.drawable.tab_divide).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int windowWidth = dm.widthPixels;
		offset = (windowWidth / 2 - tabWidth) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		// Starting the line at offset centres it under the first tab, the rest point that the tab
		// animation returns to.
		bottomLine.setImageMatrix(matrix);
	}

}
