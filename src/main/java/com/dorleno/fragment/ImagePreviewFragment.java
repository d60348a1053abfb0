/*
 * Shows a swipeable, full-screen pager of images whose URL list and starting index come from the
 * hosting activity's intent extras. initView looks up the pager in the fragment's own layout but
 * the title bar and container in the activity's layout; initData then blacks out that container,
 * hides the title bar and attaches the adapter, so it depends on initView having run first.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorleno.R;
import com.dorleno.adapter.ImagePagerAdapter2;
import com.dorleno.fragment.base.BaseFragment;
import com.dorleno.view.TitleBar;

import java.util.ArrayList;

public class ImagePreviewFragment extends BaseFragment{
    private ViewPager viewPager;
    private LinearLayout container;
    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        viewPager = (ViewPager) rootView.findViewById(R.id.fragm_viewpager);
        // This container belongs to the host activity, so the black background set in initData
        // colours the whole screen behind the pager, not just this fragment.
        container= (LinearLayout) getActivity().findViewById(R.id.activity_noscroll_fragment_container_linerlayout);

    }
    @Override
    protected void initData() {
        container.setBackgroundColor(getResources().getColor(R.color.black));
        titleBar.setVisibility(View.GONE);

        Bundle bundle=activity.getIntent().getExtras();
        // A missing "position" extra starts the pager at the first image; the index is passed to
        // setCurrentItem only after the adapter is set.
        int position=bundle.getInt("position", 0);
        ArrayList<String> imageUrls=bundle.getStringArrayList("imgList");
        ImagePagerAdapter2 adapter=new ImagePagerAdapter2(activity, imageUrls);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);


    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState,
                R.layout.fragment_viewpager);
    }
}
