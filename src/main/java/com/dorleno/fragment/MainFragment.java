/*
 * Builds the home screen: three summary figures and two lists filled from one index request, plus
 * a square image carousel. initView finds the views, initData sizes the carousel and creates its
 * CarouselObject, and initListeners makes pull-to-refresh re-run the index request. initExtras
 * starts the first index load, creates indexService and runs its signature check. onResume asks
 * indexService for banners, and each MessageEvent received afterwards loads that message into
 * carouselObject and hands it to the carousel view.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dorleno.R;
import com.dorleno.adapter.BorrowAdapter;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.entity.CarouselObject;
import com.dorleno.event.MessageEvent;
import com.dorleno.fragment.base.LoadingBaseFragment;
import com.dorleno.init.AppApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.ScreenUtils;
import com.dorleno.utils.UrlUtils;
import com.dorleno.view.CarouselImagesView;
import com.dorleno.view.FullLengthListView;
import com.dorleno.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends LoadingBaseFragment {
    /**
     * Created only in initExtras and used by loadCarousel on every resume, so initExtras must have
     * run before onResume.
     */
    AppApi indexService;
    /**
     * Built in initData and filled later by onEventMainThread, which needs it to exist before any
     * MessageEvent is handled.
     */
    CarouselObject carouselObject;

    CarouselImagesView carouselView;

    PullToRefreshScrollView scrollView;

    FullLengthListView mainList;
    FullLengthListView transferList;
    TextView userCountText;
    TextView accountSumText;
    TextView profitAvgText;

    /**
     * The loading dialog is dismissed and the pull-to-refresh state ended on both the timeout path
     * and the response path.
     */
    private void loadIndex() {
        HttpRequest.create()
                   .setUrl("/SemiIndex")
                   .execute(JSONObject.class, new ApiCallback() {
                       @Override
                       public void showTimeoutError() {
                           super.showTimeoutError();
                           CommonUtils.dismissDialog(loadingDialog);
                           scrollView.onRefreshComplete();
                       }

                       @Override
                       public void onResponse(ApiResponse response) {
                           CommonUtils.dismissDialog(loadingDialog);
                           // The cast holds because the request was executed with
                           // JSONObject.class.
                           JSONObject json = (JSONObject) response.getData();
                           // A missing or mistyped key throws JSONException, which is only
                           // printed; views set before the failing key keep their new values and
                           // the rest keep their old ones.
                           try {
                               // userCount is an array whose first object carries the count under
                               // "cnt".
                               userCountText.setText(Integer.toString(json.getJSONArray("userCount").getJSONObject(0)
                                                                          .getInt("cnt")));
                               accountSumText.setText(
                                       UrlUtils.formatAmount(json.getDouble("accountSumOneYear"), false));
                               profitAvgText.setText(json.getString("profitAvg"));

                               // Each load builds fresh adapters, so a refresh replaces both lists
                               // rather than appending to them.
                               BorrowAdapter borrowAdapter = new BorrowAdapter(json.getJSONArray("borrowNew"), activity);
                               mainList.setAdapter(borrowAdapter);
                               borrowAdapter.notifyDataSetChanged();

                               BorrowAdapter transferAdapter = new BorrowAdapter(json.getJSONArray("borrowZhuan"), activity);
                               transferList.setAdapter(transferAdapter);
                               transferAdapter.notifyDataSetChanged();
                           } catch (JSONException e) {
                               e.printStackTrace();
                           }
                           // Placed after the catch so the refresh indicator stops even when
                           // parsing fails part way.
                           scrollView.onRefreshComplete();
                       }
                   });
    }

    private void loadCarousel() {
        indexService.loadBanners(activity, carouselObject);
    }


    @Override
    protected void initView() {
        // The title bar is looked up in the host activity, not in this fragment's rootView.
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);

        accountSumText = (TextView) rootView.findViewById(R.id.account_sum);
        userCountText = (TextView) rootView.findViewById(R.id.user_count);
        profitAvgText = (TextView) rootView.findViewById(R.id.profit_avg);
        mainList = (FullLengthListView) rootView.findViewById(R.id.list_view_main);
        transferList = (FullLengthListView) rootView.findViewById(R.id.list_view_transfer);
        scrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.scroll_view);
        carouselView = (CarouselImagesView) rootView.findViewById(R.id.carouselImagesView);
    }

    @Override
    protected void initData() {
        titleBar.showTitleOnly(R.string.app_name);

        // set height of carousel view to width
        LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) carouselView.getLayoutParams();
        // On a screen 1080 px wide the carousel becomes 1080 px tall.
        imageLayoutParams.height = ScreenUtils.getScreenWidth(getActivity());
        carouselView.setLayoutParams(imageLayoutParams);

        carouselObject = new CarouselObject("Dorleno.AppAD", "m_index_top", new int[]{R.drawable.banner1_2_1});
    }

    @Override
    protected void initListeners() {
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull only reloads the index data; the carousel is reloaded on resume instead.
                loadIndex();
            }
        });
    }

    @Override
    protected void initExtras() {
        // Enabled before any request so MessageEvents can reach onEventMainThread.
        enableEventBus();
        // loadIndex does not use indexService, so it can run before indexService is created.
        loadIndex();
        indexService = new AppApi();
        indexService.checkSignature(activity.getApplicationContext());
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_main);
    }


    public void onEventMainThread(MessageEvent messageEvent) {
        // The event's message and toast flag are loaded into the shared carouselObject, and the
        // same object is then passed to the view.
        carouselObject.setImageObjects(activity, messageEvent.getMessage(), messageEvent.getShowToast());
        carouselView.setImageObjects(this.carouselObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume, keyed by the same class name.
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Banners are requested again each time the fragment resumes.
        loadCarousel();
        MobclickAgent.onPageStart(this.getClass().getName());
    }
}
