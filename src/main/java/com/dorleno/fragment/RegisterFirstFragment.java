/*
 * Runs the first registration step: it collects a mobile number, a password typed twice and
 * agreement to the protocol, checks them with a Saripaar Validator, and then asks the server
 * whether the number is still free. Validation results arrive through the ValidationListener
 * callbacks. Success leads to checkMobileUnique, and a positive reply from it opens
 * RegisterSecondFragment with the mobile and password in its arguments. The views are looked up in
 * initView, the validator is built in initData and its code rules are added in initListeners, so
 * those three must run in that order.
 */
package com.dorleno.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dorleno.R;
import com.dorleno.activity.LoginActivity;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.fragment.base.BaseFragment;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.UrlUtils;
import com.dorleno.utils.validation.ValidationRules;
import com.dorleno.view.TitleBar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Checked;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Password;

import org.json.JSONObject;

/**
 * 注册第一步
 *
 */
public class RegisterFirstFragment extends BaseFragment implements Validator.ValidationListener {
	private EditText mobileInput;
	private TextView loginTextView, protocolTextView;
	/**
	 * The order values set the sequence of the annotated checks: password format, then
	 * rePasswordInput matching passwordInput, then the ticked checkbox.
	 */
	@Password(messageResId = R.string.hint_wrong_format ,order = 4)
	private EditText passwordInput;
	@ConfirmPassword(messageResId = R.string.toast_register_re_password_invalid, order = 5)
	private EditText rePasswordInput;
	private Button nextButton;
	@Checked(messageResId = R.string.taost_register_checkbox_invalid, order = 6)
	private CheckBox readCheckBox;
	private ImageView mobileIcon, passwordIcon, rePasswordIcon;

	private boolean mobileChecked = false;
	private boolean passwordChecked = false;
	private boolean submitting = false;

	private Validator validator;
	private LoadingDialogFragment loadingDialog;

    @Override
    protected void initView() {
        // The title bar belongs to the host activity, not to this fragment's layout, so it is
        // looked up through getActivity() rather than rootView.
        titleBar = (TitleBar) getActivity().findViewById(com.dorleno.R.id.title_bar);
        this.loginTextView = (TextView) rootView.findViewById(R.id.tr_login);
        this.protocolTextView = (TextView) rootView.findViewById(R.id.tr_protocol);
    	this.mobileInput = (EditText) rootView.findViewById(R.id.edit_mobile);
    	this.passwordInput = (EditText) rootView.findViewById(R.id.edit_password);
    	this.rePasswordInput = (EditText) rootView.findViewById(R.id.edit_re_password);
    	this.nextButton = (Button) rootView.findViewById(R.id.btn_register_next);
    	this.readCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_read);
    	this.mobileIcon = (ImageView) rootView.findViewById(R.id.iv_mobile);
    	this.passwordIcon = (ImageView) rootView.findViewById(R.id.iv_password);
    	this.rePasswordIcon = (ImageView) rootView.findViewById(R.id.iv_re_password);
    }

    @Override
    protected void initData() {
        titleBar.showLeftRightTitle(R.string.cancel, R.string.register, R.string.login);
        protocolTextView.setAutoLinkMask(Linkify.WEB_URLS);
        protocolTextView.setAutoLinkMask(0);
        // Replaces the protocol text with linked text built by UrlUtils; the LinkMovementMethod
        // set next is what makes those links respond to taps.
        protocolTextView.setText(UrlUtils.createLinkText(getActivity(), activity, protocolTextView.getText()));
        protocolTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The validator inspects this fragment, whose annotated fields supply the password and
        // checkbox rules; it must exist before initListeners registers the listener and the mobile
        // and password rules.
        validator = new Validator(this);
    }
    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);
        // The title bar's right button and the login text both reach onClick, where they open the
        // login screen.
        titleBar.setRightLayoutClickListener(this);
        nextButton.setOnClickListener(this);
        loginTextView.setOnClickListener(this);

        /**
         * 设置验证规则
         */
        validator.setValidationListener(this);
        // Clearing first leaves mobileInput with exactly the required rule and the phone-format
        // rule below, even if this method runs more than once.
        validator.removeRulesFor(mobileInput);
        validator.put(mobileInput, Rules.required(getString(R.string.toast_register_mobile_invalid), true));
        validator.put(mobileInput, ValidationRules.mobilePhoneRule(getResources().getString(R.string.toast_register_mobile_invalid)));
        // These two code rules apply on top of the @Password annotation on the same field, and
        // each failure reports its own message.
        validator.put(passwordInput, Rules.required(getString(R.string.hint_wrong_format), true));
        validator.put(passwordInput, ValidationRules.passwordRule(getResources().getString(R.string.toast_register_password_invalid)));
    }

    @Override
    protected void initExtras() {
    }

    public String getMobile(){
		// The trimmed text is what checkMobileUnique sends and what it passes on to the second
		// step.
		return this.mobileInput.getText().toString().trim();
	}

	public String getPassword(){
		return this.passwordInput.getText().toString().trim();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_register_next:
				// Only starts validation; onValidationSucceeded continues to checkMobileUnique and
				// onValidationFailed reports the message.
				validator.validate();
				break;
			case R.id.frame_title_right:
			case R.id.tr_login:
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
			    // Finishing removes the registration screen, so Back from the login screen does
			    // not return here.
			    activity.finish();
				break;
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_register_first);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page end and page start are paired in onPause and onResume under the class name, so the
        // analytics record covers only the time this page is visible.
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

	private void checkMobileUnique(){
		// Without a network only a toast is shown and nothing is sent, so the user stays on this
		// step.
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			ToastUtils.showToast(activity, R.string.network_error);
		} else {
			/**
			 * 显示进度对话框
			 */
			loadingDialog = new LoadingDialogFragment();
			// The dialog is dismissed inside the callback, so it stays up until the server
			// answers.
			loadingDialog.show(getFragmentManager(), "LoadingFragment");

			HttpRequest.create()
					.setMethod("POST")
					.addParam("phone",getMobile())
					.setUrl("/user/check-mobile")
					.execute(JSONObject.class, new ApiCallback() {
						@Override
						public void onResponse(ApiResponse response) {
							CommonUtils.dismissDialog(loadingDialog);
							JSONObject json = (JSONObject) response.getData();
							// Because the default passed here is false, a reply with a missing
							// success flag is treated the same as a number that is already taken.
							boolean result = JsonUtils.getBoolean(json,"success", false);
							if (!result) {
								CommonUtils.showError(activity.getApplicationContext(), mobileInput, R.string.toast_register_phone_notunique);
							} else {
								// 注册第二步
								Bundle bundle = new Bundle();
								// The keys mobile and password must match the ones
								// RegisterSecondFragment reads from its arguments in initData.
								bundle.putString("mobile", getMobile());
								bundle.putString("password", getPassword());
								SharedFragmentActivity.startFragment(activity, RegisterSecondFragment.class, bundle);
							}
						}
					});
		}
	}

    @Override
    public void onValidationFailed(View view, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();

        // Text fields get focus and an inline error; the only other annotated view here is
        // readCheckBox, whose failure appears as a short toast.
        if (view instanceof EditText) {
            view.requestFocus();
            CommonUtils.showError(activity.getApplicationContext(), view, message);
        } else {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onValidationSucceeded() {

        // All three field icons are shown as soon as every rule passes, before the server check
        // answers.
        mobileIcon.setVisibility(View.VISIBLE);
        passwordIcon.setVisibility(View.VISIBLE);
        rePasswordIcon.setVisibility(View.VISIBLE);

        checkMobileUnique();
    }
}
