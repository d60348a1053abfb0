/*
 * Changes the login password: three text fields are checked on the device by a Saripaar Validator,
 * and a POST goes to /account/secure only when every rule passes. The lifecycle hooks inherited
 * from RouteFragment find the views, build the validator, and then register its rules and the
 * submit listener. Because initListeners uses the validator built in initData, initData must run
 * first. A click on submit runs validate(), which calls back either onValidationFailed to mark one
 * field or onValidationSucceeded to start the request. The request shares the inherited
 * loadingDialog field with the response callback, which closes it and reports the result by toast.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dorleno.utils.PrefUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.validation.ValidationRules;
import com.dorleno.view.TitleBar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Password;

import org.json.JSONObject;

public class ModifyLoginPasswordFragment extends RouteFragment implements
        Validator.ValidationListener {

    /**
     * Created in initData and given its listener and rules in initListeners, so it is null before
     * initData has run.
     */
    private Validator validator;
    /**
     * Has no annotations; its required and format rules are added with put in initListeners.
     */
    private EditText originalPasswordInput;

    @Password(order = 2, messageResId = R.string.hint_wrong_format)
    private EditText newPasswordInput;

    @ConfirmPassword(order = 3, messageResId = R.string.toast_register_re_password_invalid)
    private EditText rePasswordInput;

    /**
     * The three icons stay hidden until onValidationSucceeded makes them visible; nothing in this
     * class hides them again.
     */
    private ImageView newPasswordIcon;

    private ImageView rePasswordIcon;

    private ImageView originalPasswordIcon;

    private Button submitButton;

    /**
     * dismissAllowingStateLoss closes the dialog without throwing if the fragment state has
     * already been saved; a null loadingDialog is skipped.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void initView() {
        // The title bar is found in the host activity's layout rather than rootView, so this needs
        // the fragment to be attached.
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        originalPasswordInput = (EditText) rootView.findViewById(R.id.edit_original_password);
        newPasswordInput = (EditText) rootView.findViewById(R.id.edit_password);
        rePasswordInput = (EditText) rootView.findViewById(R.id.edit_re_password);

        submitButton = (Button) rootView.findViewById(R.id.btn_register_next);

        originalPasswordIcon = (ImageView) rootView.findViewById(R.id.iv_original_password);
        newPasswordIcon = (ImageView) rootView.findViewById(R.id.iv_password);
        rePasswordIcon = (ImageView) rootView.findViewById(R.id.iv_re_password);
    }

    @Override
    protected void initData() {
        titleBar.showBackTitle(R.string.label_invest_setting, R.string.label_modify_login_password);
        // Passing this binds the validator to this fragment, whose annotated EditText fields it
        // reads.
        validator = new Validator(this);
    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);
        submitButton.setOnClickListener(this);
        validator.setValidationListener(this);
        // The true flag trims the input before the required check, so a value of only spaces fails
        // just like an empty one.
        validator.put(originalPasswordInput, Rules.required(getString(R.string.hint_wrong_format), true));
        validator.put(originalPasswordInput, ValidationRules.passwordRule(getResources()
                .getString(R.string.toast_register_password_invalid)));
        // The new password gets three checks in this order: required, compared against the
        // original field through notEqualsRule, then password format.
        validator.put(newPasswordInput, Rules.required(getString(R.string.hint_wrong_format), true));
        validator.put(newPasswordInput, ValidationRules.notEqualsRule(getResources().getString(R.string.toast_original_new_password_same),originalPasswordInput));
        validator.put(newPasswordInput, ValidationRules.passwordRule(getResources()
                .getString(R.string.toast_register_password_invalid)));
    }

    @Override
    protected void initExtras() {
        // The guard in dismissLoading makes this a no-op until submitPasswordChange has assigned a
        // dialog.
        dismissLoading();
    }


    public String getOriginalPassword(){
        // Surrounding whitespace is removed, so "  abc123 " is sent as "abc123".
        return originalPasswordInput.getText().toString().trim();
    }


    public String getNewPassword() {
        return newPasswordInput.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        // Only the submit button's id is handled; clicks from any other view that uses this
        // listener are ignored.
        switch (v.getId()) {
            case R.id.btn_register_next:
                validator.validate();
                break;
        }
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();
        // An EditText gets focus and an inline error; any other failing view gets a short toast
        // instead. Both use the application context.
        if (failedView instanceof EditText) {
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
        rePasswordIcon.setVisibility(View.VISIBLE);
        // The icons are shown before the network check, so they stay visible even if
        // submitPasswordChange returns early.
        submitPasswordChange();
    }

    private void submitPasswordChange() {
        // Without a network, the method toasts and returns before any dialog is shown, so nothing
        // needs closing.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.network_error);
            return;
        }
        loadingDialog = new LoadingDialogFragment();
        loadingDialog.show(getFragmentManager(), "LoadingFragment");
        // Both newpassword fields carry the new password's text; the confirmation field is never
        // sent, because its match was checked locally by @ConfirmPassword.
        HttpRequest.create()
                .setMethod("POST")
                .addParam("type", "password")
                .addParam("password", getOriginalPassword())
                .addParam("newpassword1", getNewPassword())
                .addParam("newpassword2", getNewPassword())
                .setUrl("/account/secure")
                .execute(JSONObject.class, new ApiCallback() {

                    @Override
                    public void onResponse(ApiResponse response) {
                        CommonUtils.dismissDialog(loadingDialog);
                        // The execute call asks for JSONObject.class, so the response data is cast
                        // to that type.
                        JSONObject data = (JSONObject) response.getData();

                        // The false default treats a reply without a "success" key as a failure.
                        if (!JsonUtils.getBoolean(data, "success", false)) {
                            JSONObject errors = JsonUtils.getJSONObject(data, "errors", null);
                            String errorCode = JsonUtils.getString(errors, "password", "");
                            // Only a "password" error of exactly "mismatch" gets the
                            // original-password-mismatch toast; any other value, including the ""
                            // default, gets the generic failure toast.
                            if (errorCode.equals("mismatch")) {
                                ToastUtils.showToast(activity,
                                        R.string.toast_original_password_mismatch);
                            } else {
                                ToastUtils.showToast(activity,
                                        R.string.toast_modify_login_password_failed);
                            }
                        } else {
                            ToastUtils.showToast(activity, R.string.toast_modify_login_password_success);
                            // The password is not kept on the device: this removes one stored
                            // by an earlier change.
                            PrefUtils.putString(activity, "pref_password", null);
                            // All three fields are cleared after success so the old and new
                            // passwords no longer sit in the form.
                            newPasswordInput.setText("");
                            rePasswordInput.setText("");
                            originalPasswordInput.setText("");
                        }
                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through the base class's createView, which is expected to set up
        // rootView for initView.
        return super.createView(inflater, container, savedInstanceState, R.layout.fragment_modify_loginpwd);
    }
}
