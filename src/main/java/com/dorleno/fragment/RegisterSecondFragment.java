/*
 * Runs the second registration step: it receives the mobile number and password from the first
 * step, sends an SMS code to that number, and submits phone, user name, code and password to the
 * server. The get-code button starts a background countdown thread that drives countdownHandler
 * with messages, and the button stays unclickable until the countdown's final message. The next
 * button runs the Validator, and only onValidationSucceeded calls submitRegister, whose success
 * opens RegisterFinishFragment with the mobile number. In both requests, onResponse first
 * dismisses the loading dialog and then reads the success flag.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.entity.ErrorResponseObject;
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
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第二步
 *
 */
public class RegisterSecondFragment extends BaseFragment implements Validator.ValidationListener {

    private ImageView verifyCodeIcon, userNameIcon;
	private TextView mobileValueView;

    /**
     * The SMS code. It is required and must be 5 to 6 characters long, and it is sent as
     * mobileCheck.
     */
    @Required(order = 1, messageResId = R.string.toast_register_verify_code_invalid)
    @TextRule(order = 2, minLength = 5, maxLength = 6, messageResId = R.string.toast_register_verify_code_invalid)
	private EditText verifyCodeInput;
	private EditText userNameInput;
	private Button nextButton;
	private Button getCodeButton;

	private boolean codeSent = false;
	private boolean countingDown = false;
	// 默认60秒倒计时
	private volatile int countdownSeconds = 60;
	private String mobile;
	private String  password;
	/**
	 * Built with the no-argument constructor, so it delivers on the looper of the thread that
	 * creates the fragment; the countdown thread updates the button only by sending it messages,
	 * what 1 for a tick and anything else for the end. countdownSeconds is volatile because that
	 * thread decrements it while this handler reads it and resets it.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (activity == null) {
				return;
			}

			// Tick: shows the remaining seconds followed by a localized suffix, e.g. 60 and then
			// the suffix text, on the inactive background.
			if (msg.what == 1) {
				getCodeButton.setText(Integer.toString(countdownSeconds)
						+ activity.getResources().getString(
								R.string.text_register_get_code_seonds_after));
				getCodeButton.setBackground(activity.getResources().getDrawable(R.drawable.button_inactivate));
			} else {
				// End of the countdown: the button becomes clickable again and offers to resend,
				// and the counter goes back to 60 so the next run starts from a full count.
				getCodeButton.setClickable(true);
				getCodeButton.setText(R.string.text_register_get_code_send_again);
				getCodeButton.setBackground(activity.getResources().getDrawable(R.drawable.block_round_green));
				countdownSeconds = 60;
			}
		}
	};

	private boolean canGetCode = true;
    private Validator validator;
    private LoadingDialogFragment loadingDialog;

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        this.mobileValueView = (TextView) rootView.findViewById(R.id.value_mobile);
    	this.verifyCodeInput = (EditText) rootView.findViewById(R.id.edit_mobile);
    	this.nextButton = (Button) rootView.findViewById(R.id.btn_register_next);
		this.getCodeButton = (Button) rootView.findViewById(R.id.btn_register_get_code);
    	this.userNameInput = (EditText) rootView.findViewById(R.id.edit_user_name);
        this.verifyCodeIcon = (ImageView) rootView.findViewById(R.id.iv_mobile);
    	this.userNameIcon = (ImageView) rootView.findViewById(R.id.iv_user_name);
    }

    @Override
    protected void initData() {
        // Both values come from the Bundle built in RegisterFirstFragment.checkMobileUnique;
        // getArguments() must not be null, so this fragment has to be started with arguments.
        this.mobile = getArguments().getString("mobile");
        this.password = getArguments().getString("password");
        titleBar.showLeftRightTitle(R.string.label_prev_step, R.string.register, R.string.cancel);
        mobileValueView.setText(this.mobile);
        // The code field's rules come from its annotations; only the user name rules are added in
        // initListeners, which needs this instance.
        validator = new Validator(this);
    }

    @Override
    protected void initListeners() {
        // The left and right title buttons both reach onClick, where they act as previous step and
        // cancel.
        titleBar.setLeftLayoutClickListener(this);
        titleBar.setRightLayoutClickListener(this);
    	nextButton.setOnClickListener(this);
    	getCodeButton.setOnClickListener(this);
        validator.setValidationListener(this);
        // Clears the user name field's rules first so it ends up with only the required rule and
        // the not-empty rule below.
        validator.removeRulesFor(userNameInput);
        validator.put(userNameInput, Rules.required(getString(R.string.hint_wrong_format), true));
        validator.put(userNameInput, ValidationRules.notEmptyRule(getResources().getString(R.string.toast_register_user_name_invalid)));

    }

    @Override
    protected void initExtras() {
    }

    public String getVerifyCode() {
        return this.verifyCodeInput.getText().toString().trim();
    }

	public String getUserName() {
		return this.userNameInput.getText().toString().trim();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_register_get_code:
				// 发送验证码请求
				getCodeButton.setClickable(false);
				sendVerifyCode();

				// The do-while sends a tick before each one-second sleep. Starting from 60 it
				// ticks 60, 59, down to 1, and when the count reaches 0 it sends the end message,
				// about 60 seconds after the tap.
				new Thread() {
					@Override
					public void run() {
						do {
							countdownHandler.sendEmptyMessage(1);
							SystemClock.sleep(1000);
							countdownSeconds--;
						} while (countdownSeconds > 0);
						countdownHandler.sendEmptyMessage(2);
					}
				}.start();

				break;
			// Submission goes only through validation; onValidationSucceeded is what calls
			// submitRegister.
			case R.id.btn_register_next:
				//提交注册

				validator.validate();

				break;
			case R.id.frame_title_left:
				// Back returns to the first step, while the right button finishes the activity and
				// leaves registration.
				activity.onBackPressed();
				break;
			case R.id.frame_title_right:
				activity.finish();
				break;
		}
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_register_second);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

	/**
	 * 发送短信验证码
	 */
	private void sendVerifyCode() {
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			ToastUtils.showToast(activity, R.string.network_error);
		} else {

			loadingDialog = new LoadingDialogFragment();
			loadingDialog.show(getFragmentManager(), "LoadingFragment");

			HttpRequest.create()
					.setMethod("POST")
					.addParam("phone",mobile)
					.setUrl("/user/sendMobileCheck")
					.execute(JSONObject.class, new ApiCallback() {
						@Override
						public void onResponse(ApiResponse response) {
							CommonUtils.dismissDialog(loadingDialog);
							JSONObject json = (JSONObject) response.getData();
							// A false or missing success flag leads to one of these paths: the
							// server's msg, a generic toast, or field errors under errors.
							boolean result = JsonUtils.getBoolean(json,"success",false);
							if (!result) {
								// Without an errors object, the server's msg text is shown when
								// present, and otherwise the generic send-failure text.
								JSONObject errors = JsonUtils.getJSONObject(json, "errors", null);
								if (errors == null) {
									String msg = JsonUtils.getString(json, "msg",null);
									if (msg != null) {
										ToastUtils.showToast(activity, msg);
									} else {
										ToastUtils.showToast(activity, R.string.toast_register_send_verify_code_error);
									}
								} else {
									try {
										// An absent phone array becomes an empty one, so
										// getString(0) throws a JSONException that is caught. A
										// reply with phone = ["notunique"] shows the not-unique
										// toast.
										JSONArray array = JsonUtils.getJSONArray(errors, "phone", new JSONArray());
										if ("notunique".equals(array.getString(0))) {
											ToastUtils.showToast(activity, R.string.toast_mobile_verify_notunique);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// The generic failure toast follows whichever branch ran
									// above, so after a not-unique number both toasts are shown.
									ToastUtils.showToast(activity, R.string.toast_register_send_verify_code_error);
								}

							} else {
								ToastUtils.showToast(activity, R.string.toast_register_send_verify_code_success);
							}
						}
					});
		}
	}

	/**
	 * 提交注册
	 */
	private void submitRegister() {

	    if (!NetworkUtils.isNetworkAvailable(activity)) {
		    ToastUtils.showToast(activity, R.string.network_error);
	    } else {

			loadingDialog = new LoadingDialogFragment();
			loadingDialog.show(getFragmentManager(), "LoadingFragment");

		    // The password is the one carried over from the first step; the code is sent as
		    // mobileCheck, and codeLifetime is always the constant now.
		    HttpRequest.create()
				    .setMethod("POST")
				    .addParam("phone", mobile)
				    .addParam("username", getUserName())
				    .addParam("mobileCheck", getVerifyCode())
					.addParam("password", password)
				    .addParam("codeLifetime", "now")
				    .setUrl("/user/semi-register")
				    .execute(JSONObject.class, new ApiCallback() {
					    @Override
					    public void onResponse(ApiResponse response) {
						    CommonUtils.dismissDialog(loadingDialog);
						    JSONObject json = (JSONObject) response.getData();
						    boolean result = JsonUtils.getBoolean(json, "success", false);
						    if (!result) {

							    try {
								    Gson gson = new Gson();
								    // Field errors are parsed only when errors exists and its text
								    // is longer than one character; otherwise a failed reply shows
								    // nothing beyond closing the dialog.
								    if (json.has("errors") && json.getString("errors").length() > 1 ) {
									    ErrorResponseObject errors = gson.fromJson(json.getString("errors"),ErrorResponseObject.class);
									    // The first non-null field wins: mobileCheck means a wrong
									    // code, then codeLifetime an expired code, then username.
									    // A username value other than invalidchar, e.g. "taken",
									    // is shown as not unique under userNameInput.
									    if (errors.getMobileCheck() != null) {
											CommonUtils.showError(activity.getApplicationContext(), verifyCodeInput, R.string.toast_register_verify_code_mismatch);
										} else if (errors.getCodeLifetime() != null) {
										    CommonUtils.showError(activity.getApplicationContext(), verifyCodeInput, R.string.toast_register_verify_code_expired);
									    } else if (errors.getUsername() != null) {
											if (errors.getUsername().equals("invalidchar")) {
												CommonUtils.showError(activity.getApplicationContext(), userNameInput, R.string.toast_register_user_name_invalid);
											} else {
												CommonUtils.showError(activity.getApplicationContext(), userNameInput, R.string.toast_register_user_name_notunique);
											}
										} else {
											// Unrecognised errors are shown as raw text after a
											// localized prefix, in a long toast.
											String msg = activity.getString(R.string.hint_response_unknown) + "\n" + json.getString("errors");
											ToastUtils.showToast(activity.getApplicationContext(),msg,Toast.LENGTH_LONG);
										}
									}
							    } catch(JSONException | JsonSyntaxException e){
								    // Also errors that are plain text, not an object of field errors.
								    e.printStackTrace();
							    }
					    } else {
							// Only the mobile number goes on to the finish step; the password is
							// not passed further.
							Bundle bundle = new Bundle();
							bundle.putString("mobile", mobile);
							SharedFragmentActivity.startFragment(activity, RegisterFinishFragment.class, bundle);
					    }
				    }
			    });
		    }
	    }

    @Override
    public void onValidationFailed(View view, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();

        // Both views validated here are EditTexts, so with these rules every failure takes this
        // branch: the field gets focus and an inline error.
        if (view instanceof EditText) {
            view.requestFocus();
            CommonUtils.showError(activity.getApplicationContext(), view, message);
        } else {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onValidationSucceeded() {

        // Both icons are shown once validation passes, before the registration request answers.
        verifyCodeIcon.setVisibility(View.VISIBLE);
        userNameIcon.setVisibility(View.VISIBLE);
        submitRegister();
    }
}
