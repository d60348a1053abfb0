/*
 * Shows a four-page swipe guide with a row of page-indicator dots, and reports page start and end
 * to the Umeng analytics agent. onCreate sets the layout, then initPages builds the pages and the
 * pager, then initDots reads the dots. That order matters because initDots sizes its dot array
 * from pageViews. The pager calls onPageSelected, which moves the marked dot through selectDot,
 * and currentPage holds the index of the marked dot.
 */
package com.dorleno.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.dorleno.R;
import com.dorleno.adapter.GuidePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    private List<View> pageViews;
    /**
     * One dot per page, taken in order from the indicator layout's children; a disabled dot marks
     * the current page.
     */
    private ImageView[] dotViews;
    private int currentPage;

    private void initPages() {
        LayoutInflater inflater = LayoutInflater.from(this);
        pageViews = new ArrayList<View>();
        pageViews.add(inflater.inflate(R.layout.what_new_one, null));
        pageViews.add(inflater.inflate(R.layout.what_new_two, null));
        pageViews.add(inflater.inflate(R.layout.what_new_three, null));
        pageViews.add(inflater.inflate(R.layout.what_new_four, null));
        pagerAdapter = new GuidePagerAdapter(pageViews, this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    private void initDots() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll);
        // Child i of the R.id.ll layout is used as the dot for page i, so the layout must hold at
        // least four ImageView children.
        dotViews = new ImageView[pageViews.size()];
        for (int i = 0; i < pageViews.size(); i++) {
            dotViews[i] = (ImageView) linearLayout.getChildAt(i);
            dotViews[i].setEnabled(true);
        }
        currentPage = 0;
        dotViews[currentPage].setEnabled(false);
    }

    private void selectDot(int position) {
        // Out-of-range positions and re-selecting the current page leave the dots unchanged. For
        // example, moving from page 0 to page 2 disables dot 2 and enables dot 0 again.
        if (position < 0 || position > pageViews.size() - 1 || currentPage == position) {
            return;
        }
        dotViews[position].setEnabled(false);
        dotViews[currentPage].setEnabled(true);

        currentPage = position;
    }

    @Override
    public void onPageSelected(int position) {
        selectDot(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        initPages();
        initDots();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page view before pausing the session, the reverse of the order in onResume.
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

}
