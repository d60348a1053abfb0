/*
 * Shows the investor's account and security settings as a list of clickable rows, shows the
 * current state of each setting, and opens the matching screen when a row is tapped. Each resume
 * starts an account-info fetch through AccountApi and a separate request for the unread-message
 * flag. Account details arrive on the main thread as a UserAccountEvent. Its handler caches them
 * in fields and redraws the status texts, and the cached values later supply the Bundle arguments
 * for the pay-password and identity screens. Logging out, or receiving a ResultEvent, drops the
 * stored mobile token and returns to MainActivity, closing the current activity.
 */
package com.dorleno.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorleno.GlobalApplication;
import com.dorleno.R;
import com.dorleno.activity.MainActivity;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.entity.UserObject;
import com.dorleno.event.ResultEvent;
import com.dorleno.event.UserAccountEvent;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.guesturelock.LockSetupActivity;
import com.dorleno.init.AccountApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.PrefUtils;
import com.dorleno.view.TitleBar;

import org.json.JSONObject;

public class InvestSettingFragment extends RouteFragment {

    private RelativeLayout personalRow;
    private RelativeLayout loginPasswordRow;
    private RelativeLayout payPasswordRow;
    private RelativeLayout gestureLockRow;
    private RelativeLayout setupGestureLockRow;
    private RelativeLayout identifyRealNameRow;
    private RelativeLayout identifyMobileRow;
    private RelativeLayout identifyEmailRow;
    private RelativeLayout systemMessageRow;
    private RelativeLayout notificationRow;
    private RelativeLayout logoutRow;

    private TextView loginPasswordValue;
    private TextView payPasswordValue;
    private ImageView gestureLockValue;
    private ImageView messageBadge;
    private TextView setupGestureLockValue;
    private TextView realNameValue;
    private TextView mobileValue;
    private TextView emailValue;

    /**
     * Cached from the latest UserAccountEvent. Until one arrives they keep their defaults (false,
     * 0, null), and a row tapped before then passes those defaults on to the next screen.
     */
    private boolean havePayPassword;
    private int realStatus;
    private boolean mobileVerified;
    private boolean emailVerified;
    private String realName;
    private String mobile;
    private String email;

    /**
     * Picks the text and colour for a status view. A true status shows the go-to-change text in
     * orange for the login-password, pay-password and gesture-setup views, and the already-set
     * text in gray for any other view. A false status always shows go-to-set in orange. For
     * example, payPasswordValue with true reads as go-to-change, while emailValue with true reads
     * as already set.
     */
    private void setStatusText(TextView textView, boolean status) {
        if (status) {
            switch (textView.getId()) {
                case R.id.value_login_password:
                case R.id.value_pay_password:
                case R.id.value_setup_guesture_lock:
                    textView.setText(R.string.value_goto_change);
                    textView.setTextColor(getResources().getColor(R.color.tab_orange));
                    break;
                default:
                    textView.setText(R.string.value_already_set);
                    textView.setTextColor(getResources().getColor(R.color.gray));
            }
        } else {
            textView.setText(R.string.value_goto_set);
            textView.setTextColor(getResources().getColor(R.color.tab_orange));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_invest_setting);
    }

    @Override
    public void onResume() {
        // Runs on every resume, not once, so returning from a child screen such as the
        // pay-password or identity screens requests fresh account data and a fresh message flag.
        super.onResume();
        AccountApi accountApi = new AccountApi();
        accountApi.fetchAccountInfo(activity.getApplicationContext());
        loadMessageFlag();
    }

    /**
     * Reads only the haveMessage flag from the semi-index response and uses it to show or hide the
     * badge.
     */
    private void loadMessageFlag() {
        HttpRequest.create()
                .setUrl("/invest/semi-index")
                .execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // The loading dialog from the base class is dismissed first, before the
                        // response is read.
                        CommonUtils.dismissDialog(loadingDialog);
                        JSONObject obj = (JSONObject) response.getData();
                        // A missing haveMessage key counts as false, which hides the badge.
                        Boolean haveMessage = JsonUtils.getBoolean(obj,
                                "haveMessage", false);
                        if (haveMessage) {
                            messageBadge.setVisibility(View.VISIBLE);
                        } else {
                            messageBadge.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    protected void initView() {
        // The title bar belongs to the host activity, so it is looked up there rather than in
        // rootView.
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        personalRow = (RelativeLayout) rootView.findViewById(R.id.personal);
        loginPasswordRow = (RelativeLayout) rootView.findViewById(R.id.login_password);
        payPasswordRow = (RelativeLayout) rootView.findViewById(R.id.pay_password);
        gestureLockRow = (RelativeLayout) rootView.findViewById(R.id.guesture_lock);
        setupGestureLockRow = (RelativeLayout) rootView.findViewById(R.id.setup_guesture_lock);
        identifyRealNameRow = (RelativeLayout) rootView.findViewById(R.id.identify_real_name);
        identifyMobileRow = (RelativeLayout) rootView.findViewById(R.id.identify_mobile);
        identifyEmailRow = (RelativeLayout) rootView.findViewById(R.id.identify_email);
        systemMessageRow = (RelativeLayout) rootView.findViewById(R.id.system_message);
        notificationRow = (RelativeLayout) rootView.findViewById(R.id.notification_management);
        logoutRow = (RelativeLayout) rootView.findViewById(R.id.logout);
        loginPasswordValue = (TextView) rootView.findViewById(R.id.value_login_password);
        payPasswordValue = (TextView) rootView.findViewById(R.id.value_pay_password);
        gestureLockValue = (ImageView) rootView.findViewById(R.id.value_guesture_lock);
        setupGestureLockValue = (TextView) rootView.findViewById(R.id.value_setup_guesture_lock);
        realNameValue = (TextView) rootView.findViewById(R.id.value_identify_real_name);
        mobileValue = (TextView) rootView.findViewById(R.id.value_identify_mobile);
        emailValue = (TextView) rootView.findViewById(R.id.value_identify_email);
        messageBadge = (ImageView) rootView.findViewById(R.id.iv_have_message);
    }

    @Override
    protected void initData() {
        titleBar.showBackTitle(R.string.label_my_account_short, R.string.label_invest_setting);
    }

    @Override
    protected void initListeners() {
        // Enables event bus delivery, which the two onEventMainThread handlers below depend on.
        enableEventBus();
        titleBar.bindBackButton(activity);
        // Every row sends its clicks to this fragment's onClick, which dispatches on the row's id.
        personalRow.setOnClickListener(this);
        loginPasswordRow.setOnClickListener(this);
        payPasswordRow.setOnClickListener(this);
        gestureLockRow.setOnClickListener(this);
        setupGestureLockRow.setOnClickListener(this);
        identifyRealNameRow.setOnClickListener(this);
        identifyMobileRow.setOnClickListener(this);
        identifyEmailRow.setOnClickListener(this);
        systemMessageRow.setOnClickListener(this);
        notificationRow.setOnClickListener(this);
        logoutRow.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {
    }

    @Override
    public void onClick(View view) {
        Bundle args;
        switch (view.getId()) {
            case R.id.personal:
                SharedFragmentActivity.startFragment(activity, PersonalInfoFragment.class, null);
                break;
            case R.id.login_password:
                SharedFragmentActivity.startFragment(activity, ModifyLoginPasswordFragment.class, null);
                break;
            // Passes whether a pay password exists, and passes the mobile number only when it is
            // verified. For example, with mobileVerified false and a stored phone, mobile is sent
            // as null.
            case R.id.pay_password:
                args = new Bundle();
                args.putBoolean("havePayPassword", havePayPassword);
                args.putString("mobile", mobileVerified ? mobile : null);
                SharedFragmentActivity.startFragment(activity, ModifyPayPasswordFragment.class, args);
                break;
            case R.id.setup_guesture_lock:
                Intent intent = new Intent(activity, LockSetupActivity.class);
                activity.startActivity(intent);
                break;
            // Passes the raw realStatus code and the name. The same codes 0 to 3 drive the label
            // chosen in onEventMainThread.
            case R.id.identify_real_name:
                args = new Bundle();
                args.putInt("realStatus", realStatus);
                args.putString("realName", realName);
                SharedFragmentActivity.startFragment(activity, IdentifyRealNameFragment.class, args);
                break;
            case R.id.identify_mobile:
                args = new Bundle();
                args.putBoolean("mobileStatus", mobileVerified);
                args.putString("mobile", mobile);
                SharedFragmentActivity.startFragment(activity, IdentifyMobileFragment.class, args);
                break;
            case R.id.identify_email:
                args = new Bundle();
                args.putBoolean("emailStatus", emailVerified);
                args.putString("email", email);
                SharedFragmentActivity.startFragment(activity, IdentifyEmailFragment.class, args);
                break;
            case R.id.system_message:
                SharedFragmentActivity.startFragment(activity, SystemMessageFragment.class, null);
                break;
            // Clears the cookies and the stored mobile token before MainActivity starts, then
            // finishes this activity so that Back does not return to the settings screen.
            case R.id.logout:
                GlobalApplication.getInstance().clearCookies();
                PrefUtils.putString(activity, "pref_mobile_token", null);
                Intent it = new Intent(activity, MainActivity.class);
                activity.startActivity(it);
                activity.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Caches the account fields and redraws the status views. A phone or email status counts as
     * verified only when it equals 1; any other code, such as 0 or 2, reads as unverified.
     */
    public void onEventMainThread(UserAccountEvent event) {
        UserObject user = event.getUser();
        havePayPassword = user.isHavePayPassword();
        realStatus = user.getRealStatus();
        mobileVerified = user.getPhoneStatus() == 1;
        emailVerified = user.getEmailStatus() == 1;
        realName = user.getRealname();
        mobile = user.getPhone();
        email = user.getEmail();
        setStatusText(emailValue, emailVerified);
        // Real-name statuses 3 and 2 get their own labels, 1 shows already-set in gray and 0 shows
        // go-to-set. Any other code leaves the previous text in place.
        switch (realStatus) {
            case 3:
                realNameValue.setText(R.string.label_real_name_status_3);
                break;
            case 2:
                realNameValue.setText(R.string.label_real_name_status_2);
                break;
            case 1:
                setStatusText(realNameValue, true);
                break;
            case 0:
                setStatusText(realNameValue, false);
                break;
            default:
        }
        setStatusText(payPasswordValue, havePayPassword);
        // A verified mobile shows the number itself instead of a status word; an unverified one
        // shows go-to-set.
        if (mobileVerified) {
            mobileValue.setText(mobile);
        } else {
            setStatusText(mobileValue, false);
        }

    }

    /**
     * Any ResultEvent drops the stored mobile token and returns to MainActivity in the same way as
     * logout, but cookies are not cleared here.
     */
    public void onEventMainThread(ResultEvent event) {
        PrefUtils.putString(activity, "pref_mobile_token", null);
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
