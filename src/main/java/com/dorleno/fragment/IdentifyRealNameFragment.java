/*
 * Drives a real-name verification screen for a name and an ID-card number. The realStatus argument
 * picks the layout in refreshStatusViews: 1 and 2 show the status layout with a tip, 0 and 3 show
 * the entry form with an alert, and any other value changes neither layout. Text watchers keep
 * realNameValid and idCardValid current as the user types. The next button rechecks both trimmed
 * fields before posting them to /account/identify with form_type 1, and a separate link hands the
 * current status and name to the manual verification screen.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import org.json.JSONObject;

/**
 * 实名认证界面
 */
public class IdentifyRealNameFragment extends RouteFragment {

    private EditText realNameInput;

    private EditText idCardInput;

    private Button nextButton;

    private ImageView realNameIcon;

    private ImageView idCardIcon;

    private TextView manualButton;

    private TextView tipsText;

    private TextView alertText;

    /**
     * Name taken from the arguments; it is used in the status-1 tip and passed to the manual
     * screen, but the submit request reads the input field instead.
     */
    private String realName;

    private boolean realNameValid = false;

    private boolean idCardValid = false;

    /**
     * Status code from the arguments, 0 when the key is absent; refreshStatusViews maps each value
     * to a layout.
     */
    private int realStatus = 0;

    private LinearLayout identifiedLayout;

    private LinearLayout unidentifiedLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_identify_realname);
    }

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        realNameInput = (EditText) rootView.findViewById(R.id.edit_real_name);
        idCardInput = (EditText) rootView.findViewById(R.id.edit_id_card);
        nextButton = (Button) rootView.findViewById(R.id.btn_register_next);
        realNameIcon = (ImageView) rootView.findViewById(R.id.iv_real_name);
        idCardIcon = (ImageView) rootView.findViewById(R.id.iv_id_card);
        manualButton = (TextView) rootView.findViewById(R.id.identify_real_name_manual);
        identifiedLayout = (LinearLayout) rootView.findViewById(R.id.identify_show);
        unidentifiedLayout = (LinearLayout) rootView.findViewById(R.id.un_identify_show);
        tipsText = (TextView) rootView.findViewById(R.id.tv_identify_tips);
        alertText = (TextView) rootView.findViewById(R.id.identify_alert);
    }

    @Override
    protected void initData() {
        titleBar.showBackTitle(R.string.label_invest_setting, R.string.label_identify_real_name);
        Bundle bundle = getArguments();
        // getArguments() must return a bundle. A missing realStatus defaults to 0, which shows the
        // entry form, and a missing realName gives null.
        realStatus = bundle.getInt("realStatus", 0);
        realName = bundle.getString("realName");
    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);
        realNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updates realNameValid and the icon on every edit, using the untrimmed text.
                updateRealNameIcon(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        idCardInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updates idCardValid and the icon on every edit, using the untrimmed text.
                updateIdCardIcon(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nextButton.setOnClickListener(this);
        manualButton.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {
        // Reads the realStatus and realName values from initData and the views from initView, so
        // both must have run first.
        refreshStatusViews();
    }

    public String getRealName() {
        return realNameInput.getText().toString().trim();
    }

    public String getIdCard() {
        return idCardInput.getText().toString().trim();
    }

    /**
     * 根据真实姓名做相关处理
     */
    private void updateRealNameIcon(String realName) {
        // Only length is checked, counted in Java chars: a 2-char name passes, while a 1-char or
        // 21-char name fails; the characters themselves are not checked.
        if (realName.length() >= 2 && realName.length() <= 20) {
            realNameValid = true;
        } else {
            realNameValid = false;
        }
        //不合法时不显示图标
        if (!realNameValid) {
            realNameIcon.setVisibility(View.GONE);
        } else {
            realNameIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据身份证号做相关处理
     */
    private void updateIdCardIcon(String idCard) {
        // Only length is checked, 15 to 19 chars, with no digit or checksum test: any 17-character
        // string passes, while 14 or 20 characters fail.
        if (idCard.length() >= 15 && idCard.length() <= 19) {
            idCardValid = true;
        } else {
            idCardValid = false;
        }
        //不合法时不显示图标
        if (!idCardValid) {
            idCardIcon.setVisibility(View.GONE);
        } else {
            idCardIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 刷新状态视图
     */
    private void refreshStatusViews() {
        // Closes any leftover loading dialog before the layouts are switched.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
        switch (realStatus) {
            case 0:
                //未认证,显示认证视图
                identifiedLayout.setVisibility(View.GONE);
                unidentifiedLayout.setVisibility(View.VISIBLE);
                alertText.setText(R.string.tip_identify_real_name_status_false);
                break;
            case 1:
                //已认证，显示提示布局
                identifiedLayout.setVisibility(View.VISIBLE);
                unidentifiedLayout.setVisibility(View.GONE);
                tipsText.setText(String.format(getString(R.string.text_identify_real_name_status_true), realName));
                break;
            // Status 2 uses the status layout with a fixed tip instead of the name.
            case 2:
                identifiedLayout.setVisibility(View.VISIBLE);
                unidentifiedLayout.setVisibility(View.GONE);
                tipsText.setText(R.string.text_identify_real_name_status_2);
                break;
            // Status 3 keeps the entry form but shows its own alert in place of the status-0 text.
            case 3:
                identifiedLayout.setVisibility(View.GONE);
                unidentifiedLayout.setVisibility(View.VISIBLE);
                alertText.setText(R.string.text_identify_real_name_status_3);
                break;
        }
    }

    /**
     * 验证输入
     */
    private boolean validateInputs() {
        // Reruns both checks on the trimmed text, because the watcher results came from untrimmed
        // text; the icons are refreshed too.
        updateRealNameIcon(getRealName());
        updateIdCardIcon(getIdCard());
        //都合法时返回true
        if (realNameValid && idCardValid) {
            return true;
        }
        //提示返回false
        if (!realNameValid) {
            ToastUtils.show(activity, R.string.toast_identify_real_name_invalid);
        }
        // Both toasts appear one after the other when both fields fail.
        if (!idCardValid) {
            ToastUtils.show(activity, R.string.toast_identify_id_card_invalid);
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
        HttpRequest.create()
                .setMethod("POST")
                .addParam("form_type", "1")
                .addParam("realname", getRealName())
                .addParam("card_id", getIdCard())
                .setUrl("/account/identify")
                .execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        CommonUtils.dismissDialog(loadingDialog);
                        JSONObject obj = (JSONObject) apiResponse.getData();
                        // A missing success key counts as failure because the default is false.
                        if (JsonUtils.getBoolean(obj, "success", false)) {
                            ToastUtils.show(activity, R.string.toast_identify_real_name_success);
                            // Opens the invest settings screen in a shared activity, then finishes
                            // this one so that back does not return here.
                            SharedFragmentActivity.startFragment(activity, InvestSettingFragment.class, null);
                            activity.finish();
                        } else {
                            JSONObject errors = JsonUtils.getJSONObject(obj, "errors", null);
                            // The card_id error is read as a single string. Each of mismatch,
                            // nomoney and none has its own toast, and any other value, including
                            // the null default, gives the generic failure toast.
                            String errorCode = JsonUtils.getString(errors, "card_id", null);
                            if ("mismatch".equals(errorCode)) {
                                ToastUtils.show(activity, R.string.toast_identify_real_name_error_mismatch);
                            } else if ("nomoney".equals(errorCode)) {
                                ToastUtils.show(activity, R.string.toast_identify_real_name_error_nomoney);
                            } else if ("none".equals(errorCode)) {
                                ToastUtils.show(activity, R.string.toast_identify_real_name_error_none);
                            } else {
                                ToastUtils.show(activity, R.string.toast_identify_real_name_failed);
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register_next:
                if (validateInputs()) {
                    submitIdentify();
                }
                break;
            case R.id.identify_real_name_manual:
                //跳转到手动认证
                Bundle bundle = new Bundle();
                bundle.putInt("realStatus", realStatus);
                bundle.putString("realName", realName);
                SharedFragmentActivity.startFragment(activity, RealNameManualFragment.class, bundle);
                activity.finish();
                break;
        }
    }
}
