/*
 * Shows two customer service rows. Tapping either opens ViewPageActivity with a url and the help
 * center title in its extras. The kefu_weixin row also passes its url through UrlUtils.buildUrl
 * and adds PayType.WEIXINQRCODE as actionFlag.
 */
package com.dorleno.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorleno.R;
import com.dorleno.activity.ViewPageActivity;
import com.dorleno.config.PayType;
import com.dorleno.fragment.base.BaseFragment;
import com.dorleno.utils.UrlUtils;
import com.dorleno.view.TitleBar;

public class CustomerServiceFragment extends BaseFragment {
    private RelativeLayout qqLayout;
    private RelativeLayout weixinLayout;

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        qqLayout = (RelativeLayout) rootView.findViewById(R.id.kefu_qq);
        weixinLayout = (RelativeLayout) rootView.findViewById(R.id.kefu_weixin);
    }

    @Override
    protected void initData() {
        titleBar.setTitle(R.string.label_online_service);
        titleBar.bindBackButton(getActivity());
    }

    @Override
    protected void initListeners() {
        // Both rows share this fragment's onClick, which tells them apart by view id.
        qqLayout.setOnClickListener(this);
        weixinLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // A fresh Bundle is built on each click and filled only by the case that matches.
        Bundle bundle = new Bundle();
        switch (v.getId()){
            case R.id.kefu_qq:
                intent = new Intent(activity, ViewPageActivity.class);
                // This url is used exactly as written, while the other row's url goes through
                // UrlUtils.buildUrl first.
                bundle.putString("url", "https://www.lending.example/app400qq");
                bundle.putInt("midTitleResId", R.string.label_help_center);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                break;
            case  R.id.kefu_weixin:
                intent = new Intent(activity, ViewPageActivity.class);
                bundle.putString("url", UrlUtils.buildUrl("https://www.lending.example/html/apphelp/weixin.html"));
                bundle.putInt("midTitleResId", R.string.label_help_center);
                // Only this row adds an actionFlag to the extras.
                bundle.putSerializable("actionFlag", PayType.WEIXINQRCODE);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                break;default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_customer_service);
    }
}
