/*
 * Final registration screen: shows the mobile number passed in the arguments under key mobile and
 * stores it as the saved username preference. The next button opens LoginActivity and finishes the
 * current activity.
 */
package com.dorleno.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.LoginActivity;
import com.dorleno.fragment.base.BaseFragment;
import com.dorleno.utils.PrefUtils;
import com.dorleno.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

/**
 * 注册完成界面
 */
public class RegisterFinishFragment extends BaseFragment {
	private Button nextButton;

    private TextView mobileText;

    @Override
	protected void initView() {
		titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
		nextButton = (Button) rootView.findViewById(R.id.btn_register_next);
        mobileText = (TextView) rootView.findViewById(R.id.value_mobile);
	}

	@Override
	protected void initData() {
        titleBar.showTitleOnly(R.string.register);
        // The fragment must be created with arguments that hold a mobile entry; getArguments() is
        // null when no Bundle was set.
        mobileText.setText(getArguments().getString("mobile"));
	}

	@Override
	protected void initListeners() {
		nextButton.setOnClickListener(this);
	}

    @Override
    protected void initExtras() {
        // Stores the registered number under pref_username as soon as the screen is set up, before
        // the user taps next.
        PrefUtils.putString(activity, "pref_username", getArguments().getString("mobile"));
    }

    @Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register_next: {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                // Finishing removes the registration activity, so going back from login does not
                // return here.
                activity.finish();
                break;
            }
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return createView(inflater, container, savedInstanceState,
				R.layout.fragment_register_finish);
	}

	@Override
	public void onPause() {
		super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
	}

	@Override
	public void onResume() {
		super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
	}
}
