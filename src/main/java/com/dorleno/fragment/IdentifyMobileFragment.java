/*
 * Drives a mobile-number verification screen. When the arguments say the number is already
 * verified, it shows the verified layout with that number; otherwise it shows an entry form for a
 * number and a six-digit code. Text watchers keep the mobileValid and codeValid flags current as
 * the user types. The get-code button posts a code request and starts a background countdown
 * thread that posts messages to a Handler on the main thread. The next button rechecks both
 * trimmed inputs before posting them to /account/identify, and both requests share the
 * loadingDialog field.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.view.TitleBar;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyMobileFragment extends RouteFragment {

    private EditText mobileInput;

    private EditText verifyCodeInput;

    private Button nextButton;

    private Button getCodeButton;

    private ImageView mobileIcon;

    private TextView tipsText;

    /**
     * Number taken from the arguments; it only fills the verified-status tip and is never sent to
     * the server, since the requests read the input field through getMobile().
     */
    private String mobile;

    /**
     * Set by updateMobileIcon from the last text it checked. The get-code click reads this flag
     * directly, so it reflects the untrimmed watcher text, while the requests send the trimmed
     * getMobile() value.
     */
    private boolean mobileValid = false;

    private boolean codeValid = false;

    /**
     * Countdown value shared between the timer thread, which decrements it, and myHandler on the
     * main thread, which displays it and resets it to 60; volatile makes each write visible across
     * both threads.
     */
    private volatile int seconds = 60;

    /**
     * Read from the mobileStatus argument; true selects the verified layout in refreshStatusViews.
     */
    private boolean mobileStatus = false;

    private LinearLayout identifiedLayout;

    private LinearLayout unidentifiedLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_identify_mobile);
    }

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        mobileInput = (EditText) rootView.findViewById(R.id.edit_mobile);
        verifyCodeInput = (EditText) rootView.findViewById(R.id.edit_verify_code);
        nextButton = (Button) rootView.findViewById(R.id.btn_register_next);
        getCodeButton = (Button) rootView.findViewById(R.id.btn_get_code);
        mobileIcon = (ImageView) rootView.findViewById(R.id.iv_mobile);
        identifiedLayout = (LinearLayout) rootView.findViewById(R.id.identify_show);
        unidentifiedLayout = (LinearLayout) rootView.findViewById(R.id.un_identify_show);
        tipsText = (TextView) rootView.findViewById(R.id.tv_identify_tips);
    }

    @Override
    protected void initData() {
        titleBar.showBackTitle(R.string.label_invest_setting, R.string.label_identify_mobile);
        Bundle bundle = getArguments();
        // getArguments() must return a bundle. A missing mobileStatus key gives false, so the
        // entry form is shown, and a missing mobile key gives null.
        mobileStatus = bundle.getBoolean("mobileStatus");
        mobile = bundle.getString("mobile");
    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);

        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the icon and mobileValid follow the raw, untrimmed text.
                updateMobileIcon(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only updates codeValid; nothing on screen changes while the code is typed.
                checkVerifyCode(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nextButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {
        // Reads the views found in initView and the mobileStatus and mobile values read in
        // initData, so both must have run first.
        refreshStatusViews();
    }

    /**
     * 根据手机号码做相关处理
     */
    private void updateMobileIcon(String mobile) {
        //手机号码不合法时隐藏图标
        mobileValid = Patterns.PHONE.matcher(mobile).matches() && mobile.length() == 11;
        // Patterns.PHONE alone also accepts separators and other lengths, so the extra length test
        // narrows it: "12345678901" passes, while the 10-character "1234567890" or the
        // 13-character "123-4567-8901" fail.
        if (!mobileValid) {
            mobileIcon.setVisibility(View.GONE);
        } else {
            mobileIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 校验验证码是否为6位数字
     */
    private void checkVerifyCode(String code) {
        // matches() requires the whole string to be exactly six digits: "123456" passes, while
        // "12345", "1234567" and "12345a" fail.
        Pattern pattern = Pattern.compile("[0-9]{6}");
        codeValid = pattern.matcher(code).matches();
    }

    /**
     * 刷新状态视图
     */
    private void refreshStatusViews() {
        // Closes any dialog left from an earlier request before the layouts are switched.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
        if (mobileStatus) {
            //true,已认证，显示提示布局
            identifiedLayout.setVisibility(View.VISIBLE);
            unidentifiedLayout.setVisibility(View.GONE);
            // The mobile argument fills the format string; with no mobile in the arguments,
            // String.format prints null in its place.
            tipsText.setText(String.format(getString(R.string.text_identify_mobile_status_true), mobile));
        } else {
            //未认证显示认证视图
            identifiedLayout.setVisibility(View.GONE);
            unidentifiedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 验证输入
     */
    private boolean validateInputs() {
        // Reruns both checks on the trimmed field text instead of relying on the watcher flags,
        // which were computed from untrimmed text; this also refreshes the icon.
        updateMobileIcon(getMobile());
        checkVerifyCode(getVerifyCode());
        if (mobileValid && codeValid) {
            return true;
        }
        //手机号码和验证码提示
        if (!mobileValid) {
            ToastUtils.show(activity, R.string.toast_register_mobile_invalid);
        }
        // Both toasts appear one after the other when both inputs fail.
        if (!codeValid) {
            ToastUtils.show(activity, R.string.toast_register_verify_code_invalid);
        }
        return false;
    }

    /**
     * 提交认证
     */
    private void submitIdentify() {
        // Returns before the dialog is created, so nothing is left on screen when offline.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.network_error);
            return;
        }
        // Overwrites the shared loadingDialog field; the response handler dismisses whatever
        // dialog the field holds when the response arrives.
        loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getFragmentManager(), "LoadingFragment");
        // Sends form_type 3 with the trimmed number and code, and asks for the response data as a
        // JSONObject.
        HttpRequest.create()
                .setMethod("POST")
                .addParam("form_type", "3")
                .addParam("phone", getMobile())
                .addParam("mobileCheck", getVerifyCode())
                .setUrl("/account/identify")
                .execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        CommonUtils.dismissDialog(loadingDialog);
                        JSONObject obj = (JSONObject) apiResponse.getData();
                        // A missing success key counts as failure because the default is false.
                        if (JsonUtils.getBoolean(obj, "success", false)) {
                            ToastUtils.show(activity, R.string.toast_identify_mobile_success);
                            // Opens the invest settings screen in a shared activity, then finishes
                            // this one so that back does not return here.
                            SharedFragmentActivity.startFragment(activity, InvestSettingFragment.class, null);
                            activity.finish();
                        } else {
                            JSONObject errors = JsonUtils.getJSONObject(obj, "errors", null);
                            // A "mismatch" code in errors.mobileCheck takes precedence over the
                            // flag. Flag 503 maps to the not-unique toast, and anything else maps
                            // to the generic failure, also with no errors or no mobileCheck entry.
                            try {
                                JSONArray mobileCheck = JsonUtils.getJSONArray(errors, "mobileCheck", new JSONArray());
                                if ("mismatch".equals(mobileCheck.optString(0))) {
                                    ToastUtils.show(activity, R.string.toast_register_verify_code_invalid);
                                } else if (503 == JsonUtils.getInt(obj, "flag", 0)) {
                                    ToastUtils.show(activity, R.string.toast_mobile_verify_notunique);
                                } else {
                                    ToastUtils.show(activity, R.string.toast_identify_mobile_failed);
                                }
                            } catch (Exception e) {
                                // Any exception while the errors are read is only logged, and no
                                // toast is shown in that case.
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 获取手机验证
     */
    private void requestVerifyCode() {
        //网络
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.network_error);
            return;
        }
        // Replaces the shared dialog field as in submitIdentify; the response and timeout
        // callbacks both dismiss it.
        loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getFragmentManager(), "LoadingFragment");
        HttpRequest.create()
                .setMethod("POST")
                .addParam("phone", getMobile())
                .setUrl("/user/sendMobileCheck")
                .execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void showTimeoutError() {
                        CommonUtils.dismissDialog(loadingDialog);
                    }

                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        CommonUtils.dismissDialog(loadingDialog);
                        JSONObject obj = (JSONObject) apiResponse.getData();
                        if (JsonUtils.getBoolean(obj, "success", false)) {
                            ToastUtils.show(activity, R.string.toast_register_send_verify_code_success);
                        } else {
                            JSONObject errors = JsonUtils.getJSONObject(obj, "errors", null);
                            if (errors != null) {
                                //请求失败处理
                                try {
                                    // getString(0) throws JSONException on an empty phone array;
                                    // that exception is caught and logged.
                                    if ("notunique".equals(JsonUtils.getJSONArray(errors, "phone", new JSONArray()).getString(0))) {
                                        ToastUtils.show(activity, R.string.toast_mobile_verify_notunique);
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                // Shown whenever an errors object is present, so a notunique phone
                                // produces two toasts in a row.
                                ToastUtils.show(activity, R.string.toast_register_send_verify_code_error);
                            } else {
                                // With no errors object, the msg text decides the toast: text
                                // containing 4085 gets the exceed toast, any other text is shown
                                // as is, and a missing msg shows nothing.
                                String errorMsg = JsonUtils.getString(obj, "msg", null);
                                if (errorMsg != null) {
                                    if (errorMsg.contains("4085")) {
                                        ToastUtils.show(activity, R.string.toast_register_send_verify_code_exceed);
                                    } else {
                                        ToastUtils.show(activity, errorMsg);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    public String getMobile() {
        // Trimmed so that surrounding spaces are not sent to the server or counted by
        // validateInputs.
        return mobileInput.getText().toString().trim();
    }

    public String getVerifyCode() {
        return verifyCodeInput.getText().toString().trim();
    }

    //获取验证码的按钮随后的秒数
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Skips all updates once activity is null. Message 1 shows the current seconds value
            // plus a suffix on the inactive background. Any other what value makes the button
            // clickable again, shows the send-again text and resets seconds to 60 for the next
            // countdown.
            if (activity != null) {
                if (msg.what == 1) {
                    getCodeButton.setText(Integer.toString(seconds) + activity.getResources().getString(R
                            .string.text_register_get_code_seonds_after));
                    getCodeButton.setBackground(activity.getResources().getDrawable(R.drawable
                            .button_inactivate));
                } else {
                    getCodeButton.setClickable(true);
                    getCodeButton.setText(R.string.text_register_get_code_send_again);
                    getCodeButton.setBackground(activity.getResources().getDrawable(R.drawable.block_round_green));
                    seconds = 60;
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_code:
                if (mobileValid) {
                    // Disabled before the request so that repeated taps cannot start a second
                    // countdown thread; myHandler re-enables the button when the count ends.
                    getCodeButton.setClickable(false);
                    //请求
                    requestVerifyCode();
                    // The countdown starts as soon as the request is sent, whatever its outcome.
                    // With seconds at 60, the loop sends an update, sleeps about a second and
                    // decrements, so the label steps down from 60 to 1. The loop exits at 0, and
                    // message 2 restores the button.
                    new Thread() {
                        public void run() {
                            do {
                                myHandler.sendEmptyMessage(1);//子线程每秒发消息给主线程，更新获取验证码的按钮
                                SystemClock.sleep(1000);
                                seconds--;
                            } while (seconds > 0);
                            myHandler.sendEmptyMessage(2);
                        }
                    }.start();
                } else {
                    ToastUtils.show(activity, R.string.toast_register_mobile_invalid);
                }
                break;
            case R.id.btn_register_next:
                // Submits only when both trimmed inputs pass; otherwise validateInputs has already
                // shown the toasts.
                if (validateInputs()) {
                    submitIdentify();
                }
                break;
        }
    }
}
