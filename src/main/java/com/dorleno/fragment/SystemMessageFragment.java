/*
 * Shows the user's system messages in a pull-to-refresh list split into two tabs: tradeType 1 for
 * the unread tab and 2 for the read tab. loadMessages posts the tab and page to the server and
 * either replaces the adapter or appends to it. Pulling down reloads page 1, and pulling up
 * appends the next page until lastPage is passed. Tab, paging and loading state are static and
 * shared, and a reply for a tab no longer shown is dropped in favour of a fresh load. Tab taps
 * slide an underline image between the two halves of the screen.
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
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorleno.R;
import com.dorleno.adapter.SystemMessageAdapter;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessageFragment extends RouteFragment {
	private PullToRefreshListView listView = null;
	private SystemMessageAdapter adapter = null;
    private TextView unreadTab, readedTab;
    private ImageView bottomLine;
	private int tabWidth;
	private int tabOffset = 0;

	/**
	 * These fields are static, so tab, paging and loading state are shared by all instances. Each
	 * opening starts again on the unread tab at page 1.
	 */
	private static int tradeType = 1;
	private static int currentPage = 1;
    private static int nextPage = 1;
	private static int lastPage = 1;
	private static boolean loading = false;
	private Handler refreshHandler;

    /**
     * Runs again every second for as long as listView.isRefreshing() returns true.
     */
    Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// Used only when pulling up past the last page, where no request is made that would
			// end the refresh indicator.
			listView.onRefreshComplete();
			if (listView.isRefreshing()) {
				refreshHandler.postDelayed(this,1000);
			}
		}
	};

	private void startRefreshCheck(){
		// Each call makes a new Handler on the calling thread's looper, and the first check runs
		// one second later.
		refreshHandler = new Handler();
		refreshHandler.postDelayed(refreshTask,1000);
	}

    private void initBottomLine(){
        bottomLine = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
        // tabWidth is the pixel width of the tab_divide image, which the underline uses as its
        // width.
        tabWidth = BitmapFactory.decodeResource(getResources(),R.drawable.tab_divide).getWidth();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Centres the underline inside the left half of the screen: with widthPixels 1080 and
        // tabWidth 100, tabOffset = (540 - 100) / 2 = 220.
        tabOffset = (metrics.widthPixels / 2 - tabWidth) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(tabOffset,0);
        bottomLine.setImageMatrix(matrix);
    }

	/**
	 * Returns 0 if a load is already running, 1 if a request was started. reset replaces the
	 * adapter; otherwise items are appended. loading is cleared when the reply or the timeout
	 * arrives.
	 */
	public int loadMessages(final boolean reset) {
		// 正在加载中，拒绝重复加载
        if (loading) {
            return 0;
        } else {
            loading = true;
        }
		// Captures the tab at request time, so the reply can tell whether the user switched tabs
		// meanwhile.
		final int type = tradeType;

		HttpRequest.create()
				.setMethod("POST")
                .addParam("action", "list")
                .addParam("tradeType", Integer.toString(tradeType))
                .addParam("page", Integer.toString(nextPage))
				.setUrl("/account/messages")
				.execute(JSONObject.class, new ApiCallback() {
					@Override
					public void showTimeoutError() {
						super.showTimeoutError();
						// Clearing loading on timeout matters: while it stays true, every later
						// loadMessages call returns 0 and sends nothing.
						loading = false;
						CommonUtils.dismissDialog(loadingDialog);
						listView.onRefreshComplete();
					}

					@Override
					public void onResponse(ApiResponse response) {
                        CommonUtils.dismissDialog(loadingDialog);
						loading = false;
						// A tab switched while this page loaded: the page is dropped and the shown
						// tab loads its first page.
						if (type != tradeType) {
							loadMessages(true);
							return;
						}
						JSONObject json = (JSONObject) response.getData();
						try {
							// Reset loads replace the adapter; appending relies on an adapter set
							// by an earlier reset load.
							if (reset) {
								adapter = new SystemMessageAdapter(json.getJSONArray("data"), activity);
								listView.setAdapter(adapter);
							} else {
								adapter.appendItems(json.getJSONArray("data"));
							}
							listView.onRefreshComplete();
							// Paging follows the server. For example, current_page 2 and last_page
							// 3 give nextPage 3, so one more pull-up loads page 3; after that
							// nextPage 4 exceeds lastPage and a pull-up only ends the indicator.
							currentPage = json.getInt("current_page");
							lastPage = json.getInt("last_page");
							nextPage = currentPage + 1;
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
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
        unreadTab = (TextView) rootView.findViewById(R.id.fragment_titletab_unread_message);
        readedTab = (TextView) rootView.findViewById(R.id.fragment_titletab_readed_message);
        bottomLine = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
    }

    @Override
    protected void initData() {
        titleBar.showBackTitle(R.string.label_invest_setting, R.string.label_system_message);
        tradeType = 1;
        nextPage = 1;
        initBottomLine();
    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);
        // BOTH enables pull-down and pull-up, which go to the two callbacks below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page 1 is set before the reset load so the request asks for the first page.
                nextPage = 1;
				// 加载页面
				loadMessages(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (nextPage <= lastPage) {
					loadMessages(false);
                } else {
					startRefreshCheck();
				}
            }
        });
        unreadTab.setOnClickListener(this);
        readedTab.setOnClickListener(this);

    }

    @Override
    protected void initExtras() {
		// The first load on opening, using the tab and page set in initData.
		loadMessages(true);
    }

	@Override
	public void onClick(View view) {
        // The distance between the two underline positions, about half the screen: with tabWidth
        // 100 and tabOffset 220 it is 100 + 440 = 540 on a 1080-pixel screen.
        int offset = tabWidth + 2 * tabOffset;
        TranslateAnimation animation = null;

        switch (view.getId()) {
		case R.id.fragment_titletab_unread_message:
            // Tapping the tab that is already selected does nothing; otherwise the colours swap,
            // the underline slides back to the left half and page 1 of this tab loads.
            if(tradeType != 1 ){
                unreadTab.setTextColor(getResources().getColor(R.color.tab_orange));
                readedTab.setTextColor(getResources().getColor(R.color.money_black));
                animation  = new TranslateAnimation(offset,0, 0, 0);
				// setFillAfter keeps the underline drawn at the animation's end position; the view
				// itself is not moved.
				animation.setFillAfter(true);
				animation.setDuration(300);
				bottomLine.startAnimation(animation);
                // nextPage and tradeType change before loadMessages reads them. If a load is
                // already running, the call returns 0, and the running reply sees a different
                // tradeType and reloads this tab.
                nextPage = 1 ;
                tradeType = 1 ;
				loadMessages(true);
            }
			break;
		case R.id.fragment_titletab_readed_message:
            if(tradeType != 2 ){
                unreadTab.setTextColor(getResources().getColor(R.color.money_black));
                readedTab.setTextColor(getResources().getColor(R.color.tab_orange));
                animation = new TranslateAnimation(0,offset, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(300);
				bottomLine.startAnimation(animation);
                nextPage = 1 ;
                tradeType = 2 ;
				loadMessages(true);
            }
			break;
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_system_message);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }
}
