/*
 * Shows the signed-in user's username and phone number in masked form. initExtras registers for
 * events and asks AccountApi to fetch the account info. The result arrives as a UserAccountEvent,
 * handled on the main thread, which fills the two text views. initView must therefore have found
 * those views before the event arrives.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.entity.UserObject;
import com.dorleno.event.UserAccountEvent;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.init.AccountApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.UrlUtils;
import com.dorleno.view.TitleBar;

public class PersonalInfoFragment extends RouteFragment {
    private TextView usernameView;
    private TextView mobileView;

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        usernameView = (TextView) rootView.findViewById(R.id.userinfo_username);
        mobileView = (TextView) rootView.findViewById(R.id.userinfo_mobile);
    }

    @Override
    protected void initData() {
        titleBar.setTitle(R.string.label_personal);
    }

    @Override
    public void initListeners() {
        titleBar.bindBackButton(this.getActivity());
    }

    @Override
    protected void initExtras() {
        enableEventBus();
        // Passes the application context rather than the activity itself.
        new AccountApi().fetchAccountInfo(activity.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_personal_info);
    }

    /**
     * Runs on the main thread, so the text views are set directly. It closes the loading dialog
     * first, then masks the username with widths 3 and 3 and the phone number with widths 4 and 4.
     */
    public void onEventMainThread(UserAccountEvent event) {
        CommonUtils.dismissDialog(loadingDialog);

        UserObject user = event.getUser();

        usernameView.setText(UrlUtils.maskText(user.getUsername(), 3, 3));
        mobileView.setText(UrlUtils.maskText(user.getPhone(), 4, 4));
    }
}
