/*
 * Shows the user's transfer records in four tabs that share one pull-to-refresh list, loading them
 * from the server one page at a time. A tab click or a resume resets nextPage to 1 and calls
 * loadTrans(true), which builds a fresh adapter for the tab held in transType. Pulling up calls
 * loadTrans(false), which appends the next page to that tab's adapter. The paging fields and the
 * requesting flag are static, so only one load runs at a time, and a response for a tab that is no
 * longer shown triggers a reload instead. A successful BundleEvent sends a pause request for the
 * id it carries and then reloads the first page.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorleno.R;
import com.dorleno.adapter.InvestTransBuyedAdapter;
import com.dorleno.adapter.InvestTransCanTransferAdapter;
import com.dorleno.adapter.InvestTransTransferedAdapter;
import com.dorleno.adapter.InvestTransferingAdapter;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.config.PayType;
import com.dorleno.event.BundleEvent;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.TimeUtil;
import com.dorleno.utils.ToastUtils;
import com.dorleno.view.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

public class InvestTransFragment extends RouteFragment{

    /**
     * Static, like the paging fields below, so the selected tab and paging state are shared by
     * every instance of the fragment; a new instance starts on tab 0, where its indicator is.
     */
    private static int transType=0;

    // current page of response
    private static int currentPage = 1;
    // next page to be request
    private static int nextPage = 1;
    // last page of response
    private static int lastPage = 1;
    // a flag of a request is being
    private static boolean requesting = false;

    /**
     * The one list used by all four tabs; a clean load swaps in a new adapter for the current tab.
     */
    private PullToRefreshListView listView = null;

    /**
     * One adapter per tab, created only by a clean load of that tab; later pages of the same tab
     * are appended to it.
     */
    private InvestTransCanTransferAdapter canTransferAdapter = null;
    private InvestTransferingAdapter transferringAdapter = null;
    private InvestTransTransferedAdapter transferredAdapter = null;
    private InvestTransBuyedAdapter boughtAdapter=null;


    private LinearLayout tabLayout;
    /**
     * Indexed by tab id 0 to 3 and filled in initData, so moveIndicator and initListeners need
     * initData to have run first.
     */
    private TextView[] tabViews;
    private TextView titleTab0, titleTab1, titleTab2, titleTab3;

    /**
     * Margin that centres the indicator inside a quarter of the screen width; set in
     * initIndicator.
     */
    private int indicatorOffset = 0;
    private ImageView bottomLine;
    private int dividerHalfWidth;
    private int indicatorOffsetY = 0;
    /**
     * Tab where the indicator now sits, used as the start of the next slide; unlike transType it
     * belongs to this instance.
     */
    private int currentTab = 0;

    /**
     * Created by scheduleRefreshStop; refreshRunnable reposts itself through it.
     */
    private Handler handler;

    /**
     * A click on the tab already shown does nothing. If a load is still running, loadTrans returns
     * 0 here, but that load's response sees the changed transType and reloads.
     */
    private void selectTab(int tabId) {
        if(transType != tabId){
            nextPage = 1;
            transType = tabId;
            moveIndicator(tabId);
            loadTrans(true);
        }
    }

    private void moveIndicator(int tabId){
        // Distance between tab positions. For example, on a 1080 px screen with a 20 px divider,
        // dividerHalfWidth is 10, indicatorOffset is 130 and width is 2*130+10 = 270, one quarter
        // of the screen.
        final int width = 2 * indicatorOffset + dividerHalfWidth;
        for(int i=0;i<4;i++){
            if(i!=tabId) {
                tabViews[i].setTextColor(getResources().getColor(R.color.money_black));
            }
            else{
                tabViews[i].setTextColor(getResources().getColor(R.color.tab_orange));
            }
        }
        // Slides from the old tab to the new one; with width 270, going from tab 0 to tab 2 moves
        // it from 0 to 540 px. setFillAfter keeps the line at its end point.
        TranslateAnimation animation = new TranslateAnimation(width * currentTab, width * tabId, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(300);
        bottomLine.startAnimation(animation);
        // The next slide starts from this tab.
        currentTab = tabId;

    }

    /**
     * Sends the pause request only when a view with the matching tag is found in rootView, and
     * disables that button so it cannot be tapped again while the request runs. The first page is
     * reloaded whatever the result, which rebuilds the list.
     */
    private void pauseTrans(int tenderId) {
        if (!NetworkUtils.isNetworkAvailable(this.activity)) {
            ToastUtils.showToast(this.activity, R.string.network_error);
        } else {
            // The tag is PayType.TRANSFERING and the tender id joined by a hyphen. If no view
            // carries it, no request is sent.
            Button btnPauseTrans = (Button)rootView.findViewWithTag(PayType.TRANSFERING+"-"+tenderId);
            if(btnPauseTrans!=null) {
                btnPauseTrans.setClickable(false);
                btnPauseTrans.setEnabled(false);
                HttpRequest.create().setMethod("POST").setUrl("/invest/pausetrans/" + Integer.toString(tenderId)).execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        JSONObject object = (JSONObject) apiResponse.getData();
                        if (JsonUtils.getBoolean(object, "success", false)) {
                            ToastUtils.showToast(activity, R.string.toast_transnow_pause_trans_success);
                        } else {
                            // A non-empty server message is shown first, then the generic failure
                            // toast.
                            if(!"".equals(JsonUtils.getString(object, "message",""))) {
                                ToastUtils.showToast(activity, JsonUtils.getString(object, "message",""));
                            }
                            ToastUtils.showToast(activity, R.string.toast_transnow_pause_trans_failed);
                        }
                        nextPage = 1;
                        loadTrans(true);
                    }
                });
            }
        }
    }

    // completes the pull-up refresh, retrying every second while the list is still refreshing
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
     * Closes the pull-up spinner after a second instead of at once. Each call makes a new Handler
     * on the calling thread; here that is the refresh listener's thread.
     */
    private void scheduleRefreshStop() {
        handler = new Handler();
        handler.postDelayed(refreshRunnable, 1000);
    }

    /**
     * Places the indicator under the first tab. Because preScale comes after postTranslate, the
     * image is halved in width first and then shifted by indicatorOffset.
     */
    private void initIndicator(){
        bottomLine = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
        Bitmap dividerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_divide);
        dividerHalfWidth = dividerBitmap.getWidth() / 2;

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A quarter of the screen width minus half the divider, halved. For example, (1080/4 -
        // 10)/2 = 130.
        indicatorOffset = (dm.widthPixels / 4 - dividerHalfWidth) / 2;

        Matrix matrix = new Matrix();
        matrix.postTranslate(indicatorOffset, indicatorOffsetY);
        matrix.preScale(0.5f, 1);
        bottomLine.setImageMatrix(matrix);
    }


    /**
     * Returns 1 when a request is sent and 0 when one is already running; in that case the call is
     * dropped. With clean true the tab gets a new adapter, and with false the page is appended.
     */
    public int loadTrans(final boolean clean) {
        int result = 1;
        if (requesting) {
            result = 0;
        } else {
            requesting = true;
            // The tab at send time, compared in the response to detect a tab switch.
            final int type = transType;
           // Asks for the records of the current tab from a fixed start date up to today, for page
           // nextPage.
           HttpRequest.create().setMethod("POST").addParam("date1","2013-01-01").addParam("date2",TimeUtil.today())
                   .addParam("transType", Integer.toString(transType)).addParam("page", Integer.toString(nextPage)).setUrl("/invest/trans").execute(JSONObject.class, new ApiCallback() {
               @Override
               public void showTimeoutError() {
                   super.showTimeoutError();
                   // Clears the flag on timeout so later loads are not blocked.
                   requesting = false;
                   CommonUtils.dismissDialog(loadingDialog);
                   listView.onRefreshComplete();
               }

               @Override
               public void onResponse(ApiResponse apiResponse) {
                   CommonUtils.dismissDialog(loadingDialog);
                   requesting = false;
                   // A tab switched while this page loaded: the page is dropped and the shown tab
                   // loads its first page.
                   if (type != transType) {
                       loadTrans(true);
                       return;
                   }
                   JSONObject data = (JSONObject) apiResponse.getData();
                   try {
                       // Tabs 0 to 2 are matched one by one; any other transType value uses the
                       // bought adapter.
                       if(transType==0){
                           if (clean) {
                               canTransferAdapter = new InvestTransCanTransferAdapter(data.getJSONArray("data"), activity);
                               listView.setAdapter(canTransferAdapter);
                           } else {
                               // Appending needs an earlier clean load of the same tab to have
                               // created this adapter.
                               canTransferAdapter.addItems(data.getJSONArray("data"));
                           }
                           canTransferAdapter.notifyDataSetChanged();
                       }else if(transType==1){
                           if(clean){
                               transferringAdapter = new InvestTransferingAdapter(data.getJSONArray("data"), activity);
                               listView.setAdapter(transferringAdapter);
                           } else {
                               transferringAdapter.appendItems(data.getJSONArray("data"));
                           }
                           transferringAdapter.notifyDataSetChanged();
                       }else if(transType==2){
                           if(clean){
                               transferredAdapter = new InvestTransTransferedAdapter(data.getJSONArray("data"), activity);
                               listView.setAdapter(transferredAdapter);
                           } else {
                               transferredAdapter.addItems(data.getJSONArray("data"));
                           }
                           transferredAdapter.notifyDataSetChanged();
                       }else{
                           if(clean){
                               boughtAdapter = new InvestTransBuyedAdapter(data.getJSONArray("data"), activity);
                               listView.setAdapter(boughtAdapter);
                           } else {
                               boughtAdapter.addItems(data.getJSONArray("data"));
                           }
                           boughtAdapter.notifyDataSetChanged();
                       }
                       listView.onRefreshComplete();
                       // For example, current_page 2 and last_page 5 give nextPage 3, and pull-up
                       // keeps loading until nextPage reaches 6.
                       currentPage = data.getInt("current_page");
                       lastPage = data.getInt("last_page");
                       nextPage = currentPage + 1;
                   } catch (JSONException e) {
                       // Malformed JSON closes the refresh spinner too, so a later pull can retry,
                       // and says the answer was bad.
                       listView.onRefreshComplete();
                       ToastUtils.showToast(activity, R.string.hint_invalid_request);
                       e.printStackTrace();
                   }
               }
           });
        }
        return result;
    }

    @Override
    protected void initView() {
        // The title bar belongs to the host activity, not to this fragment's layout.
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
        titleTab0 = (TextView) rootView.findViewById(R.id.fragment_titletab_trans_0);
        titleTab1 = (TextView) rootView.findViewById(R.id.fragment_titletab_trans_1);
        titleTab2 = (TextView) rootView.findViewById(R.id.fragment_titletab_trans_2);
        titleTab3 = (TextView) rootView.findViewById(R.id.fragment_titletab_trans_3);
        bottomLine = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
        tabLayout = (LinearLayout) rootView.findViewById(R.id.project_fragment_titletab);
    }

    @Override
    protected void initData() {
        titleBar.showBackTitle(R.string.label_my_account_short, R.string.label_invest_trans);
        transType = 0;

        tabViews = new TextView[4];
        tabViews[0] = titleTab0;
        tabViews[1] = titleTab1;
        tabViews[2] = titleTab2;
        tabViews[3] = titleTab3;

        initIndicator();
        // Shown in place of the list while the adapter has no rows.
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
    }

    @Override
    protected void initListeners() {
        // Registers for events so onEventMainThread receives BundleEvent.
        enableEventBus();

        titleBar.bindBackButton(this.activity);

        // Pull-down reloads page 1 with a new adapter; pull-up appends the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                nextPage = 1;
                loadTrans(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, after page 3 of 3, nextPage is 4, so no request is sent and
                // scheduleRefreshStop closes the spinner.
                if (nextPage <= lastPage) {
                    loadTrans(false);
                } else {
                    scheduleRefreshStop();
                }
            }
        });

        for(int i=0;i<4;i++){
            // The fragment itself handles the clicks, and onClick maps each view id to its tab.
            tabViews[i].setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // A view id other than the four tab ids is ignored.
        switch (v.getId()){
            case R.id.fragment_titletab_trans_0:
                selectTab(0);
                break;
            case R.id.fragment_titletab_trans_1:
                selectTab(1);
                break;
            case R.id.fragment_titletab_trans_2:
                selectTab(2);
                break;
            case R.id.fragment_titletab_trans_3:
                selectTab(3);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_invest_trans);

    }

    /**
     * Only successful events act. The id is read from the "borrowId" key, 0 if absent, and passed
     * as the tender id.
     */
    public void onEventMainThread(BundleEvent event) {
            if(event.getSuccess()){
                Bundle bundle=event.getBundle();
                int borrowId=bundle.getInt("borrowId",0);
                pauseTrans(borrowId);
            }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume, including the first display, reloads the first page of the current tab.
        nextPage = 1;
        loadTrans(true);
    }
}
