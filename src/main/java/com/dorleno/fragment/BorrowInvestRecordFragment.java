/*
 * Lists the investment records of one borrow in a pull-to-refresh list, fetched page by page by
 * POST from /borrow/investrecord. The first page loads when initExtras reads borrowId. Pulling
 * down reloads page 1 into a new adapter; pulling up appends the next page while nextPage does not
 * pass lastPage, and otherwise only stops the refresh indicator. Each reply sets currentPage and
 * lastPage and moves nextPage one past currentPage, while a loading flag keeps a single request in
 * flight.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorleno.R;
import com.dorleno.adapter.BorrowInvestRecordAdapter;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

public class BorrowInvestRecordFragment extends RouteFragment {
    /**
     * These fields are static, so every instance of this class shares one set of paging values.
     * nextPage is the page the next request asks for.
     */
    private static int currentPage = 1;
    private static int nextPage = 1;
    private static int lastPage = 1;
    /**
     * Set while a request is outstanding so that another pull sends nothing. It is cleared in
     * onResponse and in showTimeoutError.
     */
    private static boolean loading = false;
    // 页面控件设定
    private PullToRefreshListView listView = null;

    // 绑定适配器
    private BorrowInvestRecordAdapter adapter = null;

    /**
     * Stays 0 until initExtras reads it from the arguments.
     */
    private int borrowId = 0;

    private Handler handler;

    /**
     * Calls listView.onRefreshComplete() after one second and keeps reposting itself every 1000 ms
     * while listView.isRefreshing() returns true.
     */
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
     * Used when a pull-up finds no further page: the indicator the pull started is closed after a
     * second. Each call creates a new Handler.
     */
    private void scheduleRefreshStop() {
        handler = new Handler();
        handler.postDelayed(refreshRunnable, 1000);
    }

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
    }

    @Override
    protected void initData() {
        titleBar.showBackTitle(R.string.label_borrow_detail, R.string.label_borrow_tenders);
    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);

        // BOTH enables the pull-down and the pull-up gestures together.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Starting from page 1 with reset true replaces the adapter instead of appending
                // to it.
                nextPage = 1;
                loadRecords(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, after page 3 of 3, nextPage is 4 and lastPage is 3, so no request
                // is sent and only the indicator is stopped.
                if (nextPage <= lastPage) {
                    loadRecords(false);
                } else {
                    scheduleRefreshStop();
                }
            }
        });
    }

    @Override
    protected void initExtras() {
        // The arguments must be set; a missing borrowId reads as 0.
        borrowId = getArguments().getInt("borrowId");
        nextPage = 1;
        loadRecords(true);
    }

    /**
     * Returns 0 without sending anything when a request is already running, and 1 once a request
     * is started. It is not a record count.
     */
    public int loadRecords(final boolean reset) {
        if (loading) {
            return 0;
        }
        loading = true;
        String url = "/borrow/investrecord";
        // The borrow id and page number are sent as strings.
        HttpRequest request = HttpRequest.create().setMethod("POST")
                .addParam("bid", Integer.toString(borrowId))
                .addParam("page", Integer.toString(nextPage)).setUrl(url);
        request.execute(JSONObject.class, new ApiCallback() {

            @Override
            public void showTimeoutError() {
                // A timeout clears the loading flag so later pulls can request again, and it also
                // closes the dialog and the indicator.
                super.showTimeoutError();
                loading = false;
                CommonUtils.dismissDialog(loadingDialog);
                listView.onRefreshComplete();
            }

            @Override
            public void onResponse(ApiResponse apiResponse) {
                CommonUtils.dismissDialog(loadingDialog);
                loading = false;
                JSONObject jsonObject = (JSONObject) apiResponse.getData();
                try {
                    // The append path needs an adapter from an earlier reset load; initExtras
                    // provides one.
                    if (reset) {
                        adapter = new BorrowInvestRecordAdapter(jsonObject.getJSONArray("data"), activity);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.appendRecords(jsonObject.getJSONArray("data"));
                    }
                    listView.onRefreshComplete();
                    // 更新当前页信息
                    currentPage = JsonUtils.getInt(jsonObject, "current_page", 1);
                    // 1 is the fallback passed to JsonUtils.getInt. For a reply with current_page
                    // 2 and last_page 5, nextPage becomes 3; if both read as 1, nextPage is 2 and
                    // pull-up stops.
                    lastPage = JsonUtils.getInt(jsonObject, "last_page", 1);
                    nextPage = currentPage + 1;

                    // 通知更新
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // A parse failure still closes the indicator; the loading flag was already
                    // cleared above.
                    listView.onRefreshComplete();
                    e.printStackTrace();
                }
            }
        });
        return 1;
    }

    @Override
    public void onClick(View v) {
        // No view is routed here, so every click falls to default.
        int viewId = v.getId();
        switch (viewId) {

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_borrow_invest_record);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page end and page start are paired in onPause and onResume, with the class name as the
        // page name.
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
    }
}
