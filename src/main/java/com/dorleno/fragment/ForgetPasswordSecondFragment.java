/*
 * Runs the second step of password recovery. It takes the username, mobile and captcha passed by
 * the first step, collects the received code and a new password typed twice, and posts them to
 * /user/resetPassword. On success it opens LoginActivity and finishes the current activity. A
 * background thread counts countdown down once per second and posts messages to handler, which
 * redraws the get-code button on the UI thread. Resending the code posts the first step's request
 * again with the same saved values. initData reads the arguments and creates the validator that
 * initListeners then configures, so initData must run first.
 */
package com.dorleno.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.dorleno.R;
import com.dorleno.activity.LoginActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.fragment.base.BaseFragment;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.validation.ValidationRules;
import com.dorleno.view.TitleBar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import org.json.JSONObject;

public class ForgetPasswordSecondFragment extends BaseFragment implements Validator.ValidationListener{

	/**
	 * The code must be present and between 5 and 6 characters long.
	 */
	@Required(order = 1, messageResId = R.string.toast_register_verify_code_invalid)
	@TextRule(order = 2, minLength = 5, maxLength = 6, messageResId = R.string.toast_register_verify_code_invalid)
	private EditText codeInput;

    @Password(order = 4, messageResId = R.string.hint_wrong_format)
    private EditText passwordInput;

    @ConfirmPassword(order = 5, messageResId = R.string.toast_register_re_password_invalid)
    private EditText confirmPasswordInput;

	private Button getCodeButton;
    private Button submitButton;

    /**
     * username, captcha and mobile are copied from the arguments in initData and sent unchanged
     * with every request.
     */
    private String username;
    private String captcha;
	private String mobile;
    /**
     * Seconds left before the code can be requested again. It is volatile because the countdown
     * thread decrements it while the handler resets it on the UI thread.
     */
    private volatile int countdown = 60;

    private LoadingDialogFragment loadingDialog;
	private Validator validator;

	public ForgetPasswordSecondFragment() {
	}

	/**
	 * Message what 1 redraws the button with the remaining seconds on an inactive background. Any
	 * other value re-enables the button, offers to send again and resets countdown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The fragment may have lost its activity by the time a message arrives
			if ( activity != null) {
				if (msg.what == 1) {
					// The number is read when the message is handled, so the text shows the
					// current value, for example 60 followed by the seconds suffix.
					getCodeButton.setText(Integer.toString(countdown) + activity.getResources().getString(R.string.text_register_get_code_seonds_after));
					getCodeButton.setBackground(activity.getResources().getDrawable(R.drawable.button_inactivate));
				} else {
					getCodeButton.setClickable(true);
					getCodeButton.setText(R.string.text_register_get_code_send_again);
					getCodeButton.setBackground(activity.getResources().getDrawable(R.drawable.block_round_green));
					// Reset here so the next startCountdown begins from 60 again.
					countdown = 60;
				}
			}
		}
	};

	/**
	 * Starting from 60, the loop posts 60 update messages one second apart, as countdown falls
	 * from 60 to 0, and then posts the finishing message.
	 */
	private void startCountdown() {
		new Thread(){
			@Override
			public void run() {
				do{
					handler.sendEmptyMessage(1);
					SystemClock.sleep(1000);
					countdown--;
				} while(countdown > 0);
				handler.sendEmptyMessage(2);
			}
		}.start();
	}

	/**
	 * Posts the same request as the first step with the saved values; success only shows a toast,
	 * and nothing navigates.
	 */
	private void resendResetCode() {
		if( !NetworkUtils.isNetworkAvailable(activity) ) {
			ToastUtils.showToast(activity, R.string.network_error);
		} else {
			loadingDialog = new LoadingDialogFragment();
			loadingDialog.show(getFragmentManager(), "LoadingFragment");
			HttpRequest.create()
					.setMethod("POST")
					.addParam("username", username)
					.addParam("phone", mobile)
					.addParam("captcha", captcha)
					.setUrl("/user/sendPwdResetCheck")
					.execute(JSONObject.class, new ApiCallback() {
						@Override
						public void onResponse(ApiResponse apiResponse) {
							CommonUtils.dismissDialog(loadingDialog);
							JSONObject responseObject = (JSONObject)apiResponse.getData();
							if (JsonUtils.getBoolean(responseObject, "success", false)) {
								ToastUtils.showToast(activity, R.string.toast_forget_password_veify_code_success);
							} else {
								JSONObject errorObject = JsonUtils.getJSONObject(responseObject, "errors", null);
								// A "mobileCheck" entry under "errors" is shown inline on the code
								// field as a mismatch.
								if (errorObject != null && JsonUtils.getString(errorObject, "mobileCheck", null) != null) {
									CommonUtils.showError(activity.getApplicationContext(), codeInput, R.string.toast_register_verify_code_mismatch);
								} else  if ( errorObject == null ) {
									String errorString = JsonUtils.getString(responseObject, "msg", null);
									if (errorString != null ) {
										ToastUtils.showToast(activity, errorString);
									} else {
										ToastUtils.showToast(activity, R.string.toast_forget_password_veify_code_failed);
									}
								} else {
									ToastUtils.showToast(activity, R.string.toast_forget_password_veify_code_failed);
								}
							}
						}
					});
		}
	}

    /**
     * Sends the saved first-step values together with the new password twice and the entered code;
     * each text value is trimmed by its getter.
     */
    private void resetPassword() {
        if( !NetworkUtils.isNetworkAvailable(activity) ) {
            ToastUtils.showToast(activity, R.string.network_error);
        } else {
            loadingDialog = new LoadingDialogFragment();
            loadingDialog.show(getFragmentManager(), "LoadingFragment");
            HttpRequest.create()
                    .setMethod("POST")
                    .addParam("phone", mobile)
					.addParam("username", username)
					.addParam("captcha", captcha)
                    .addParam("newpassword1", getPassword())
                    .addParam("newpassword2", getConfirmPassword())
                    .addParam("checkCode", getCode())
                    .addParam("codeLifetime", "now")
                    .setUrl("/user/resetPassword")
                    .execute(JSONObject.class, new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse apiResponse) {
                            CommonUtils.dismissDialog(loadingDialog);
                            JSONObject responseObject = (JSONObject)apiResponse.getData();
                            if (JsonUtils.getBoolean(responseObject, "success", false)) {
                                ToastUtils.showToast(activity, R.string.toast_reset_password_success);
                                // Goto login page
                                Intent intent = new Intent(activity, LoginActivity.class);
                                // With CLEAR_TOP, an existing LoginActivity on the back stack has
                                // the activities above it removed, and finishing this activity as
                                // well leaves the login page on top.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(intent);
                                activity.finish();
                            } else {
                                JSONObject errorObject = JsonUtils.getJSONObject(responseObject, "errors", null);
                                // Only a "checkCode" error gets the invalid-code message; every
                                // other failure shows the generic reset failure.
                                if ( errorObject != null && JsonUtils.getString(errorObject, "checkCode", null) != null ) {
                                    ToastUtils.showToast(activity, R.string.toast_register_verify_code_invalid);
                                } else {
                                    ToastUtils.showToast(activity, R.string.toast_reset_password_failed);
                                }
                            }
                        }
                    });
        }
    }

	@Override
	protected void initView() {
        titleBar = (TitleBar)getActivity().findViewById(R.id.title_bar);
        submitButton = (Button)rootView.findViewById(R.id.btn_submit);
		getCodeButton = (Button)rootView.findViewById(R.id.btn_get_reset_code);
		codeInput = (EditText)rootView.findViewById(R.id.edit_mobile_code);
        passwordInput = (EditText)rootView.findViewById(R.id.edit_password);
        confirmPasswordInput = (EditText)rootView.findViewById(R.id.edit_re_password);
	}

	@Override
	protected void initData() {
		// Expects the Bundle built by the first step, with the keys mobile, username and captcha.
		mobile = getArguments().getString("mobile");
        username = getArguments().getString("username");
        captcha = getArguments().getString("captcha");
        titleBar.setTitle(R.string.label_forget_password);

		validator = new Validator(this);
	}

	@Override
	protected void initListeners() {
        titleBar.bindBackButton(activity);

        // Adds a required rule and a password format rule in code, on top of the @Password
        // annotation.
        validator.put(passwordInput, Rules.required(getString(R.string.hint_wrong_format), true));
        validator.put(passwordInput, ValidationRules.passwordRule(getResources().getString(R.string.toast_register_password_invalid)));

        submitButton.setOnClickListener(this);

        // The countdown below starts after the click listener is set, so the button ignores taps
        // until the handler re-enables it.
        getCodeButton.setOnClickListener(this);
        validator.setValidationListener(this);
		// The countdown starts as soon as the page opens, because the first step's successful
		// request has already begun the wait. The button stays unclickable until it ends.
		getCodeButton.setClickable(false);
		startCountdown();
	}

	@Override
	protected void initExtras() {
	}

    public String getCode() {
        return codeInput.getText().toString().trim();
    }

    public String getPassword() {
        return passwordInput.getText().toString().trim();
    }

    public String getConfirmPassword() {
        return confirmPasswordInput.getText().toString().trim();
    }

    @Override
	public void onClick(View view) {

		switch (view.getId()) {
        case R.id.btn_get_reset_code:
            // The button is disabled before the request, and the countdown restarts even when no
            // request is sent for lack of network, so the button stays off for the full wait.
            getCodeButton.setClickable(false);
            resendResetCode();
            startCountdown();
            break;
		case R.id.btn_submit:
            // The reset request is sent only from onValidationSucceeded.
            validator.validate();
			break;
		default:
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(inflater, container, savedInstanceState, R.layout.fragment_forget_password_second);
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

    @Override
    public void onValidationFailed(View view, Rule<?> rule) {
        String failureMessage = rule.getFailureMessage();
        if (view instanceof EditText) {
            view.requestFocus();
            CommonUtils.showError(activity.getApplicationContext(), view, failureMessage);
        } else {
            ToastUtils.showToast(activity, failureMessage);
        }
    }

    @Override
    public void onValidationSucceeded() {
        //Submit
        resetPassword();
    }
}
