/*
 * Runs the first step of password recovery. It collects a username, an 11-digit mobile number and
 * a 5-character image captcha, validates them, and posts them to /user/sendPwdResetCheck. Tapping
 * next runs the validator, and only its success callback sends the request. On success the three
 * trimmed values go in a Bundle to ForgetPasswordSecondFragment; on failure an error is shown and
 * a new captcha is loaded. initData uses the views bound in initView, and initListeners uses the
 * validator created in initData, so they must run in that order.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.google.gson.Gson;
import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.entity.ErrorResponseObject;
import com.dorleno.entity.ImageObject;
import com.dorleno.fragment.base.BaseFragment;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.ImageCallback;
import com.dorleno.utils.ImageLoadTask;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.validation.ValidationRules;
import com.dorleno.view.TitleBar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Regex;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordFirstFragment extends BaseFragment implements ImageCallback, Validator.ValidationListener{
    /**
     * Mobile must be non-empty and then match exactly eleven digits; the order values set the
     * sequence in which the validator checks annotated rules.
     */
    @Required(order = 3, messageResId = R.string.toast_register_mobile_invalid)
    @Regex(order = 4, pattern = "[0-9]{11}", messageResId = R.string.toast_register_mobile_invalid)
    private EditText mobileInput;

    /**
     * Carries no annotations; its rules are added in code in initListeners.
     */
    private EditText usernameInput;

    /**
     * Both length limits are 5, so the captcha must be exactly five characters after being
     * required.
     */
    @Required(order = 5, messageResId = R.string.hint_edit_captcha)
    @TextRule(order = 6, minLength = 5, maxLength = 5, messageResId = R.string.hint_edit_captcha_length)
    private EditText captchaInput;
    private ImageView captchaImage;

    private Button nextButton;

    private LoadingDialogFragment loadingDialog;
    private Validator validator;
    /**
     * False while a captcha download is in progress and set back to true only in onImageLoaded, so
     * at most one download runs at a time.
     */
    private Boolean captchaRefreshable = true;

	public ForgetPasswordFirstFragment() {
	}

    /**
     * Does nothing if captchaImage is not bound yet or a previous download has not finished;
     * otherwise starts a fresh captcha download whose bitmap arrives in onImageLoaded.
     */
    private void refreshCaptcha() {
        if (captchaImage != null && captchaRefreshable) {
            // Cleared before the task starts so repeated taps on the image cannot start
            // overlapping downloads.
            captchaRefreshable = false;
            String captchaUrl = CommonUtils.getCaptchaUrl();
            captchaImage.setTag(captchaUrl);
            // The fragment is passed as the ImageCallback, so the result comes back through
            // onImageLoaded.
            new ImageLoadTask(activity.getApplicationContext(), this).execute(captchaUrl);
        }
    }

    /**
     * With no network only a toast is shown and nothing is sent; otherwise a loading dialog stays
     * up until the server answers.
     */
    private void requestResetCheck() {
        if( !NetworkUtils.isNetworkAvailable(activity) ) {
            ToastUtils.showToast(activity, R.string.network_error);
        } else {
            loadingDialog = new LoadingDialogFragment();
            loadingDialog.show(getFragmentManager(), "LoadingFragment");
            HttpRequest.create()
                    .setMethod("POST")
                    .addParam("username", getUsername())
                    .addParam("phone", getMobile())
                    .addParam("captcha", getCaptcha())
                    .setUrl("/user/sendPwdResetCheck")
                    .execute(JSONObject.class, new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse apiResponse) {
                            // Dismissed first so the dialog closes on both the success and failure
                            // paths.
                            CommonUtils.dismissDialog(loadingDialog);
                            JSONObject responseObject = (JSONObject)apiResponse.getData();
                            Gson gson = new Gson();
                            // The default is false, so a response without "success" is handled as
                            // a failure.
                            if ( JsonUtils.getBoolean(responseObject, "success", false) ) {
                                ToastUtils.showToast(activity, R.string.toast_forget_password_veify_code_success);
                                //Go to second
                                Bundle bundle = new Bundle();
                                // All three values are handed on because the second step sends
                                // them again with both the resend and reset requests.
                                bundle.putString("mobile", getMobile());
                                bundle.putString("username", getUsername());
                                bundle.putString("captcha", getCaptcha());
                                SharedFragmentActivity.startFragment(activity, ForgetPasswordSecondFragment.class, bundle);
                            } else {
                                try {
                                    // The "errors" string is parsed only when it is longer than
                                    // one character; otherwise the plain "msg" branch below is
                                    // used.
                                    if (responseObject.has("errors") && responseObject.getString("errors").length() > 1) {
                                        ErrorResponseObject errorResponseObject = gson.fromJson(responseObject.getString("errors"), ErrorResponseObject.class);
                                        // The username error list is checked before the captcha
                                        // list; if neither holds the expected code, the generic
                                        // failure toast is shown.
                                        if (CommonUtils.containsValue(errorResponseObject.getUsername(), "noexistphone")) {
                                            ToastUtils.showToast(activity, R.string.taost_forget_password_username_noexistphone);
                                        } else if (CommonUtils.containsValue(errorResponseObject.getCaptcha(), "captcha")) {
                                            ToastUtils.showToast(activity, R.string.toast_register_verify_code_invalid);
                                        } else {
                                            ToastUtils.showToast(activity, R.string.toast_forget_password_veify_code_failed);
                                        }
                                    } else {
                                        // Server text from "msg" is shown as-is, falling back to
                                        // the generic failure message when it is absent.
                                        String errorString = JsonUtils.getString(responseObject, "msg", null);
                                        if (errorString != null) {
                                            ToastUtils.showToast(activity, errorString);
                                        } else {
                                            ToastUtils.showToast(activity, R.string.toast_forget_password_veify_code_failed);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A JSON error is only logged and no toast appears, but the
                                    // captcha below is still refreshed.
                                    e.printStackTrace();
                                }
                                // Every failed attempt, including one that hit a JSON error, loads
                                // a new captcha image for the next try.
                                refreshCaptcha();
                            }
                        }});
        }
    }

    @Override
	protected void initView() {
        // The title bar belongs to the host activity's layout rather than rootView, so it is
        // looked up through getActivity().
        titleBar = (TitleBar)getActivity().findViewById(R.id.title_bar);
        nextButton = (Button)rootView.findViewById(R.id.btn_next);
        mobileInput = (EditText)rootView.findViewById(R.id.edit_mobile);
        usernameInput = (EditText)rootView.findViewById(R.id.edit_user_name);
        captchaInput = (EditText)rootView.findViewById(R.id.edit_captcha);
        captchaImage = (ImageView)rootView.findViewById(R.id.img_captcha);
	}

    //CapthaImageLoadTask
    @Override
    public void onImageLoaded(ImageObject imageObject) {
        // Setting captchaRefreshable back to true lets the next tap or failed request load another
        // image.
        captchaImage.setImageBitmap(imageObject.getBitmap());
        captchaRefreshable = true;
    }

    @Override
	protected void initData() {
        titleBar.setTitle(R.string.label_forget_password);
        // The validator reads the annotated EditText fields of this fragment, so those fields must
        // already be bound by initView.
        validator = new Validator(this);
        refreshCaptcha();
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshCaptcha();
            }
        });
	}

    @Override
	protected void initListeners() {
        titleBar.bindBackButton(activity);
        // The fragment is the click listener itself; onClick dispatches on the view id.
        nextButton.setOnClickListener(this);
        validator.setValidationListener(this);

        // Any existing username rules are cleared first, then two are added in code: the field
        // must not be empty, and its length must be between 1 and 16.
        validator.removeRulesFor(usernameInput);
        validator.put(usernameInput, Rules.required(getString(R.string.hint_wrong_format), true));
        validator.put(usernameInput, ValidationRules.lengthRule(getResources().getString(R.string.toast_register_user_name_invalid), 1, 16));
	}

	@Override
	protected void initExtras() {
	}

    /**
     * Leading and trailing whitespace is dropped, and these trimmed values are what get sent and
     * passed to step two.
     */
    public String getUsername() {
        return usernameInput.getText().toString().trim();
    }

    public String getMobile() {
        return mobileInput.getText().toString().trim();
    }

    public String getCaptcha() {
        return captchaInput.getText().toString().trim();
    }

    @Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btn_next:
			// The outcome comes back through onValidationFailed or onValidationSucceeded, and only
			// the latter sends the request.
			validator.validate();
			break;
		default:
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(inflater, container, savedInstanceState, R.layout.fragment_forget_password_first);
	}

    @Override
    public void onPause() {
        super.onPause();
        // Page end and page start analytics events are paired by this fragment's class name.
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
        requestResetCheck();
    }
}
