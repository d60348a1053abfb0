/*
 * Sets a pay password after checking the login password and a verification code, and submits it to
 * /account/secure. The fragment's arguments supply a flag saying whether a pay password already
 * exists and a mobile number; if the number is missing or empty, the activity closes during setup.
 * The Validator combines annotated rules on the new password, its confirmation and the code with
 * rules added by put for the login password and new password. A click on submit runs the
 * validator. When every rule passes, a POST is sent, and the submit button stays disabled until
 * the reply arrives. The reply is then turned into field errors or toasts, and on success the
 * activity finishes.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorleno.R;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.validation.ValidationRules;
import com.dorleno.view.TitleBar;
import com.dorleno.view.YanzhengmaButton;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.NumberRule;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyPayPasswordFragment extends RouteFragment implements
        Validator.ValidationListener {

    private Validator validator;
    private EditText originalPasswordInput;

    /**
     * Annotation orders 1 and 2 belong to the code field, so its checks come before the password
     * (4) and confirmation (5) checks.
     */
    @Password(order = 4, messageResId = R.string.hint_wrong_format)
    private EditText newPasswordInput;

    @ConfirmPassword(order = 5, messageResId = R.string.toast_register_re_password_invalid)
    private EditText rePasswordInput;

    /**
     * gt and lt are both exclusive, so only integers from 100000 to 999999 pass. For example,
     * "123456" passes, while "099999" parses to 99999 and fails.
     */
    @NumberRule(gt = 99999, lt = 1000000, order = 2, messageResId = R.string.hint_wrong_format, type = NumberRule.NumberType.INTEGER)
    @Required(order = 1, messageResId = R.string.hint_wrong_format)
    private EditText verifyCodeInput;

    private LinearLayout setupLayoutStep1;

    private TextView originalPasswordLabel;

    private LinearLayout setupLayoutStep2;

    private ImageView newPasswordIcon;

    private ImageView rePasswordIcon;

    private ImageView originalPasswordIcon;

    private ImageView verifyCodeIcon;

    private Button submitButton;

    private YanzhengmaButton getCodeButton;

    private boolean countingDown = false;
    private boolean codeSent = false;
    private boolean verified = false;
    private boolean submitting = false;
    private int countdownSeconds = 60;

    /**
     * Read from the arguments in initData; it decides which success toast is shown and whether the
     * fields are cleared before finishing.
     */
    private boolean havePayPassword = false;

    private TextView mobileText;
    /**
     * Read from the arguments; null or "" makes applyModeTexts close the activity.
     */
    private String mobile = "";

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        originalPasswordInput = (EditText) rootView
                .findViewById(R.id.edit_original_password);
        newPasswordInput = (EditText) rootView.findViewById(R.id.edit_password);
        rePasswordInput = (EditText) rootView
                .findViewById(R.id.edit_re_password);
        verifyCodeInput = (EditText) rootView
                .findViewById(R.id.edit_verify_code);
        submitButton = (Button) rootView
                .findViewById(R.id.btn_register_next);
        getCodeButton = (YanzhengmaButton) rootView
                .findViewById(R.id.btn_get_code);
        originalPasswordIcon = (ImageView) rootView
                .findViewById(R.id.iv_original_password);
        newPasswordIcon = (ImageView) rootView
                .findViewById(R.id.iv_password);
        rePasswordIcon = (ImageView) rootView
                .findViewById(R.id.iv_re_password);
        verifyCodeIcon =
                (ImageView) rootView
                        .findViewById(R.id.iv_verify_code);
        setupLayoutStep1 = (LinearLayout) rootView
                .findViewById(R.id.layout_setup_pay_password_1);
        setupLayoutStep2 = (LinearLayout) rootView
                .findViewById(R.id.layout_setup_pay_password_2);
        originalPasswordLabel = (TextView) rootView
                .findViewById(R.id.label_original_password);
        mobileText = (TextView) rootView.findViewById(R.id.value_mobile);
    }

    @Override
    protected void initData() {
        // getArguments() must not be null here. A missing "havePayPassword" key reads as false,
        // and a missing "mobile" key reads as null.
        havePayPassword = getArguments().getBoolean("havePayPassword");
        mobile = getArguments().getString("mobile");
        // Unlike the login fragment, the listener is set here in initData, so initListeners only
        // adds rules.
        validator = new Validator(this);
        validator.setValidationListener(this);

    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);

        // Any rules already on the field are removed first, so it ends up with just the two added
        // below.
        validator.removeRulesFor(originalPasswordInput);
        // The field holds the login password (see applyModeTexts). Trimming is on, so input made
        // only of whitespace fails the required check.
        validator.put(originalPasswordInput, Rules.required(getString(R.string.hint_edit_password), true));
        validator.put(originalPasswordInput, ValidationRules.passwordRule(getResources()
                .getString(R.string.toast_register_password_invalid)));

        validator.put(newPasswordInput, Rules.required(getString(R.string.hint_wrong_format), true));
        validator.put(newPasswordInput, ValidationRules.passwordRule(getResources()
                .getString(R.string.toast_register_password_invalid)));

        // This check compares the new pay password against the login password field through
        // notEqualsRule; it is added after the format rule.
        validator.put(newPasswordInput,ValidationRules.notEqualsRule(getResources().getString(R.string.toast_login_pay_password_same),originalPasswordInput));

        submitButton.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {

        // Passes 60 to the code button's setCount, the same value countdownSeconds starts with.
        getCodeButton.setCount(60);

        applyModeTexts();
    }

    private void applyModeTexts() {

        // Closes a loading dialog still held in the inherited field; a null field is skipped.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }

        // The title and the login-password label are set the same way whether or not a pay
        // password already exists.
        titleBar.showBackTitle(R.string.label_invest_setting, R.string.label_setup_pay_password);
        originalPasswordLabel.setText(R.string.label_login_password);
        originalPasswordInput.setHint(R.string.hint_edit_password);

        mobileText.setText(mobile);
        // A verified mobile number is required to set up the pay password
        if (mobile == null || mobile.equals("")) {
            ToastUtils.showToast(activity, R.string.toast_need_identify_mobile);
            // finish() does not stop this method; it only asks the activity to close, after the
            // toast has been queued.
            activity.finish();
        }
    }

    public String getOriginalPassword() {
        return originalPasswordInput.getText().toString().trim();
    }

    public String getNewPassword() {
        return newPasswordInput.getText().toString().trim();
    }

    public String getVerifyCode() {
        // Trimmed, so " 123456 " becomes "123456" before it is sent as mobileCheck.
        return verifyCodeInput.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register_next:
                validator.validate();
                break;
        }
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();
        if (failedView instanceof EditText) {
            // A failing EditText gets focus and an inline error; any other failing view gets a
            // short toast instead.
            failedView.requestFocus();
            CommonUtils.showError(activity.getApplicationContext(), failedView, message);
        } else {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onValidationSucceeded() {
        originalPasswordIcon.setVisibility(View.VISIBLE);
        newPasswordIcon.setVisibility(View.VISIBLE);
        verifyCodeIcon.setVisibility(View.VISIBLE);
        // Only three icons are shown; rePasswordIcon is left as it was.
        submitPayPassword();
    }



    private void submitPayPassword() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.network_error);
            return;
        }
        loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getFragmentManager(), "LoadingFragment");
        // The button stays unclickable until onResponse makes it clickable again, which blocks a
        // second submit while a request is in flight.
        submitButton.setClickable(false);
        HttpRequest request = HttpRequest.create()
                .setMethod("POST")
                .setUrl("/account/secure");

        request.addParam("type", "new_paypassword");

        request
                .addParam("password", getOriginalPassword())
                .addParam("newpassword1", getNewPassword())
                .addParam("newpassword2", getNewPassword())
                .addParam("codeLifetime", "now")
                .addParam("mobileCheck", getVerifyCode())
                .execute(JSONObject.class, new ApiCallback() {

                    @Override
                    public void onResponse(ApiResponse response) {
                        CommonUtils.dismissDialog(loadingDialog);

                        JSONObject data = (JSONObject) response.getData();
                        submitButton.setClickable(true);
                        // The false default treats a reply without "success" as a failure. The
                        // "password" error is read as a plain string, and "mismatch" is shown
                        // inline on the login password field; any other value, including null,
                        // gets the generic failure toast.
                        if (!JsonUtils.getBoolean(data, "success", false)) {
                            JSONObject errors = JsonUtils.getJSONObject(data, "errors", null);
                            String errorCode = JsonUtils.getString(errors, "password", null);
                            if ("mismatch".equals(errorCode)) {
                                CommonUtils.showError(activity.getApplicationContext(), originalPasswordInput, R.string.toast_original_password_mismatch);
                            } else {
                                ToastUtils.showToast(activity,
                                        R.string.toast_modify_pay_password_failed);
                            }
                            try {
                                // The code errors are read as arrays, and only the first entry is
                                // checked. For an empty array, optString(0) returns "", which
                                // matches neither case. Both errors can show, together with the
                                // password toast.
                                errorCode = JsonUtils.getJSONArray(errors, "mobileCheck", new JSONArray()).optString(0);
                                if ("mismatch".equals(errorCode)) {
                                    CommonUtils.showError(activity.getApplicationContext(), verifyCodeInput, R.string.toast_register_verify_code_invalid);
                                }

                                errorCode = JsonUtils.getJSONArray(errors, "codeLifetime", new JSONArray()).optString(0);
                                if ("validation.before".equals(errorCode)) {
                                    CommonUtils.showError(activity.getApplicationContext(), verifyCodeInput, R.string.toast_register_verify_code_expired);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // The pay-password-change path shows its own toast and clears the
                            // three fields. Otherwise the setup toast is shown. Either way, the
                            // activity then finishes.
                            if (havePayPassword){
                                ToastUtils.showToast(activity, R.string.toast_modify_pay_password_success);
                                newPasswordInput.setText("");
                                rePasswordInput.setText("");
                                originalPasswordInput.setText("");
                            }
                            else {
                                ToastUtils.showToast(activity, R.string.toast_setup_pay_password_success);
                            }
                            activity.finish();
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the pay-password layout through the base class's createView, which is expected
        // to set up rootView for initView.
        return super.createView(inflater, container, savedInstanceState, R.layout.fragment_modify_paypwd);
    }
}
