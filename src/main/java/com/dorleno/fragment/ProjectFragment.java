/*
 * A two-tab screen of borrowing projects: an invest list and a transfer list, each a
 * pull-to-refresh page inside a ViewPager, with an underline image that slides between the tab
 * labels. loadList posts kind 0 or 1 with a page number, then either replaces that list's adapter
 * or appends to it, and sets the page counters from current_page and last_page. The page counters
 * and isLoading are static, so every instance shares them and they outlive the fragment; only one
 * request of either kind runs at a time. After each reply, the other tab is loaded if it is
 * showing and was never loaded. A Handler loop stops the spinners when no page is left to fetch.
 */
package com.dorleno.fragment;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorleno.R;
import com.dorleno.adapter.BorrowAdapter;
import com.dorleno.adapter.ViewPagerAdapter;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.fragment.base.LoadingBaseFragment;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 借款项目
 */
public class ProjectFragment extends LoadingBaseFragment {

    /** 当前Tab——投资 */
    private TextView investTab;
    /** 当前Tab——转让 */
    private TextView transferTab;
    /** 当前Tab底线 */
    private ImageView bottomLine;
    /** ViewPager */
    private ViewPager viewPager;

    /** 当前Tab底线长度，默认应为Bitmap宽度，单位为像素 */
    private int lineWidth;
    /** 当前Tab底线初始偏移量，由屏幕宽度及Bitmap宽度决定，单位为像素 */
    private int lineOffset = 0;
    /** 投资列表 */
    private PullToRefreshListView investList;
    /** 转让列表 */
    private PullToRefreshListView transferList;
    /** 投资项目列表adapter */
    private BorrowAdapter investAdapter = null;
    /** 转让项目列表adapter */
    private BorrowAdapter transferAdapter = null;
    /** ViewPager适配器要用到的页面 */
    private List<View> pageViews = null;
    /** Handler */
    private Handler handler;
    /** 投资数据是否已经加载过一次 */
    private boolean investLoaded = false;
    /** 转让数据是否已经加载过一次 */
    private boolean transferLoaded = false;

    /** 下次请求的页数（投资） */
    private static int nextPageInvest = 1;
    /** 当前页数（投资） */
    private static int currentPageInvest = 1;
    /** 最后一页（投资） */
    private static int lastPageInvest = 1;
    /** 下次请求的页数（转让） */
    private static int nextPageTransfer = 1;
    /** 当前页数（转让） */
    private static int currentPageTransfer = 1;
    /** 最后一页（转让） */
    private static int lastPageTransfer = 1;
    /** 列表是否在加载时 */
    private static boolean isLoading = false;

    /**
     * 定时刷新，两个列表都结束刷新为止
     */
    Runnable refreshRunnable = new Runnable() {
        // Each pass tells both lists their refresh is complete. It runs again one second later
        // only while either list still reports refreshing, so the loop ends by itself.
        public void run() {
            investList.onRefreshComplete();
            transferList.onRefreshComplete();

            if (investList.isRefreshing() || transferList.isRefreshing()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 开始定时刷新页面
     */
    private void startRefreshLoop() {
        // Handler() binds to the calling thread's looper, which is the main thread for the pull
        // callbacks. A new Handler is made on each call.
        handler = new Handler();
        handler.postDelayed(refreshRunnable, 1000);
    }

    /**
     * 无网给提示，有网显示加载界面
     */
    private void checkNetworkAndShowLoading() {
        // Called right after loadList in onPageSelected. With no network, the request has still
        // been sent; only a toast is shown here instead of the dialog.
        if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            ToastUtils.showToast(activity.getApplicationContext(), R.string.network_error);
        } else {
            // 显示加载对话框
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialogFragment();
            }
            // The same dialog instance is reused; loadList's reply and timeout callbacks dismiss
            // it.
            loadingDialog.show(getFragmentManager(), "LoadingFragment");
        }
    }

    /**
     * 移动底线到投资Tab
     */
    private void animateToInvestTab() {
        // The distance between the two underline positions. Example: on a 1080-pixel-wide screen
        // with a 200-pixel line, lineOffset is (540-200)/2 = 170, so offset is 170*2+200 = 540,
        // exactly one tab width.
        int offset = lineOffset * 2 + lineWidth;
        investTab.setTextColor(getResources().getColor(R.color.tab_orange));
        transferTab.setTextColor(getResources().getColor(R.color.money_black));

        // 平移动画
        TranslateAnimation animation = new TranslateAnimation(offset, 0, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(300);
        bottomLine.startAnimation(animation);
    }

    /**
     * 移动底线到转让Tab
     */
    private void animateToTransferTab() {
        int offset = lineOffset * 2 + lineWidth;
        investTab.setTextColor(getResources().getColor(R.color.money_black));
        transferTab.setTextColor(getResources().getColor(R.color.tab_orange));

        // The mirror of the invest animation: from 0 to offset, which is one tab, or half the
        // screen width.
        TranslateAnimation animation = new TranslateAnimation(0, offset, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(300);
        bottomLine.startAnimation(animation);
    }

    /**
     * 初始化底线
     */
    private void initBottomLine() {
        bottomLine = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
        // The line width is the pixel width of the decoded tab_divide bitmap.
        lineWidth = BitmapFactory.decodeResource(getResources(), R.drawable.tab_divide).getWidth();
        // 计算底线初始偏移量
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        // Centres the line under the first tab, which spans half the screen. Half of that tab's
        // leftover width goes on each side of the line.
        lineOffset = (screenWidth / 2 - lineWidth) / 2;
        Matrix matrix = new Matrix();
        // The image matrix moves the drawn line by lineOffset inside the ImageView. The translate
        // animations then move the whole view on from there.
        matrix.postTranslate(lineOffset, 0);
        bottomLine.setImageMatrix(matrix);
    }

    /**
     * 载入列表
     * @param isRefresh 是否刷新
     * @param type 列表类型，0 投资，1 转让
     */
    public int loadList(final boolean isRefresh, final int type) {
        // Returns 1 when a request was sent, and 0 when a load was already running or the type is
        // neither 0 nor 1.
        int resultCode = 0;
        // isLoading is static and shared by both lists. A load asked for while the other list is
        // loading is dropped and returns 0.
        if (!isLoading) {
            isLoading = true;

            final String page;
            if (type == 0) {
                page = Integer.toString(nextPageInvest);
            } else if (type == 1) {
                page = Integer.toString(nextPageTransfer);
            } else {
                return resultCode;
            }

            // Sends the kind and page as form parameters with an empty keyword. The reply is
            // parsed as a JSONObject.
            HttpRequest.create().setMethod("POST")
                    .addParam("keyword", "")
                    .addParam("kind", Integer.toString(type))
                    .addParam("page", page)
                    .setUrl("/borrow/semi-index")
                    .execute(JSONObject.class, new ApiCallback() {
                        @Override
                        public void showTimeoutError() {
                            // On timeout, the flag is cleared and the matching list's spinner is
                            // stopped, so a later pull can load again.
                            super.showTimeoutError();
                            isLoading = false;
                            CommonUtils.dismissDialog(loadingDialog);
                            (type == 0 ? investList : transferList).onRefreshComplete();
                        }

                        @Override
                        public void onResponse(ApiResponse response) {
                            // 请求API成功，关闭等待对话框
                            CommonUtils.dismissDialog(loadingDialog);
                            // Cleared before parsing so that the follow-up loadList at the end of
                            // this callback is not blocked.
                            isLoading = false;

                            JSONObject jsonObject = (JSONObject) response.getData();
                            try {
                                // 设置列表的adapter，列表还没有adapter时也是刷新
                                if (isRefresh || (type == 0 ? investAdapter : transferAdapter) == null) {
                                    if (type == 0) {
                                        // 投资项目列表
                                        investAdapter = new BorrowAdapter(jsonObject.getJSONArray("data"), activity);
                                        investList.setAdapter(investAdapter);
                                    } else {
                                        // 转让项目列表
                                        transferAdapter = new BorrowAdapter(jsonObject.getJSONArray("data"), activity);
                                        transferList.setAdapter(transferAdapter);
                                    }
                                } else {
                                    if (type == 0) {
                                        // 投资项目列表
                                        investAdapter.appendItems(jsonObject.getJSONArray("data"));
                                    } else {
                                        // 转让项目列表
                                        transferAdapter.appendItems(jsonObject.getJSONArray("data"));
                                    }
                                }

                                if (type == 0) {
                                    // 投资项目列表
                                    investList.onRefreshComplete();

                                    // 设置下次请求的页数
                                    currentPageInvest = jsonObject.getInt("current_page");
                                    lastPageInvest = jsonObject.getInt("last_page");
                                    nextPageInvest = currentPageInvest + 1;

                                    investAdapter.notifyDataSetChanged();
                                    investLoaded = true;
                                } else {
                                    // 转让项目列表
                                    transferList.onRefreshComplete();

                                    // 设置下次请求的页数
                                    currentPageTransfer = jsonObject.getInt("current_page");
                                    lastPageTransfer = jsonObject.getInt("last_page");
                                    nextPageTransfer = currentPageTransfer + 1;

                                    transferAdapter.notifyDataSetChanged();
                                    transferLoaded = true;
                                }
                            } catch (JSONException e) {
                                (type == 0 ? investList : transferList).onRefreshComplete();
                                e.printStackTrace();
                            }

                            // 加载期间切换到的另一列表还没有加载过，现在加载
                            int shown = viewPager.getCurrentItem();
                            // Example: the invest load (type 0) finishes while page 1 is showing
                            // and transfer was never loaded. The transfer load asked for in
                            // onPageSelected was dropped because isLoading was true, so
                            // loadList(true, 1) starts it now.
                            if (shown != type && !(shown == 0 ? investLoaded : transferLoaded)) {
                                loadList(true, shown);
                            }
                        }
                    });

            resultCode = 1;
        }
        return resultCode;
    }

    @Override
    protected void initView() {
        // 顶栏
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);

        investTab = (TextView) rootView.findViewById(R.id.project_fragment_titletab_touzi);
        transferTab = (TextView) rootView.findViewById(R.id.project_fragment_titletab_zhuanrang);
        bottomLine = (ImageView) rootView.findViewById(R.id.project_fragment_bottom_line);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // The two list pages are inflated only once per instance. When the view is rebuilt, the
        // same pages are handed to a new ViewPagerAdapter.
        if (pageViews == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            LinearLayout investPage = (LinearLayout) inflater.inflate(R.layout.project_listview, null);
            LinearLayout transferPage = (LinearLayout) inflater.inflate(R.layout.project_listview, null);

            investList = (PullToRefreshListView) investPage.findViewById(R.id.list_view);
            transferList = (PullToRefreshListView) transferPage.findViewById(R.id.list_view);

            pageViews = new ArrayList<View>();
            pageViews.add(investPage);
            pageViews.add(transferPage);

        }

        viewPager.setAdapter(new ViewPagerAdapter(pageViews));
    }

    @Override
    protected void initData() {
        // 配置顶栏
        titleBar.showTitleOnly(R.string.tab_name_project);

        // 初始化底线
        initBottomLine();
    }

    @Override
    protected void initListeners() {
        // 投资列表上拉加载与下拉刷新
        investList.setMode(PullToRefreshBase.Mode.BOTH);
        // Mode BOTH enables pull-down and pull-up. OnRefreshListener2 gives a separate callback
        // for each direction.
        investList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下拉，重新加载列表
                nextPageInvest = 1;
                // Resetting to page 1 first makes loadList request the first page and replace the
                // adapter.
                loadList(true, 0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉，加载列表
                if (nextPageInvest <= lastPageInvest) {
                    // Past the last page no request is sent; the refresh loop just stops the
                    // spinner.
                    loadList(false, 0);
                } else {
                    startRefreshLoop();
                }
            }
        });

        // 转让列表上拉加载与下拉刷新
        transferList.setMode(PullToRefreshBase.Mode.BOTH);
        transferList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下拉，重新加载列表
                nextPageTransfer = 1;
                // Same rules as the invest list, using type 1 and the transfer counters.
                loadList(true, 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉，加载列表
                if (nextPageTransfer <= lastPageTransfer) {
                    loadList(false, 1);
                } else {
                    startRefreshLoop();
                }
            }
        });

        investTab.setOnClickListener(this);
        transferTab.setOnClickListener(this);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe or a tab-label click that changes the page moves the underline. It also
                // loads that list the first time it is shown.
                if (position == 0) {
                    animateToInvestTab();

                    // 投资没有刷新过就开始刷新
                    if (!investLoaded) {
                        nextPageInvest = 1;
                        loadList(true, 0);

                        // 无网给提示，有网显示加载界面
                        checkNetworkAndShowLoading();
                    }
                } else if (position == 1) {
                    animateToTransferTab();

                    // 转让没有刷新过就开始刷新
                    if (!transferLoaded) {
                        nextPageTransfer = 1;
                        loadList(true, 1);

                        // 无网给提示，有网显示加载界面
                        checkNetworkAndShowLoading();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void initExtras() {
        // investLoaded belongs to the instance, so a new fragment always loads the invest list.
        // The static page counters keep their values across instances.
        if (!investLoaded) {
            nextPageInvest = 1;
            loadList(true, 0);
        } else {
            // dismissAllowingStateLoss closes the dialog even after the state has been saved,
            // where a plain dismiss could throw.
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.project_fragment_titletab_touzi:
                // When the page actually changes, setCurrentItem triggers onPageSelected, which
                // handles the animation and the first load.
                viewPager.setCurrentItem(0);
                break;
            case R.id.project_fragment_titletab_zhuanrang:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_project);
    }

    @Override
    public void onPause() {
        super.onPause();

        // 结束该页统计
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // 开始该页统计
        MobclickAgent.onPageStart(getClass().getName());
    }
}
