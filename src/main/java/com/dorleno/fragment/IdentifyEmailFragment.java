/*
 * Shows whether the user's email is verified and, if it is not, lets the user submit an address to
 * /account/identify. The "emailStatus" argument picks which of two layouts is visible, and "email"
 * prefills the input and the tip text. Confirm runs the annotation-based validator, and only its
 * success callback posts the request. A successful reply closes the activity, while a flag of 502
 * shows an inline not-unique error. updateStatusView reads emailVerified and email, so it is only
 * meaningful after initData has filled them.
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
import com.dorleno.view.TitleBar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Required;

import org.json.JSONObject;

public class IdentifyEmailFragment extends RouteFragment  implements Validator.ValidationListener {
	private Button confirmButton;

	/**
	 * The email must be non-empty and then pass the email format check.
	 */
	@Required(order = 1, messageResId = R.string.hint_identify_email)
	@Email(order = 2, messageResId = R.string.toast_identify_email_invalid)
	private EditText emailInput;

	private LinearLayout verifiedLayout;
	private LinearLayout unverifiedLayout;

	private String email;
	private boolean emailVerified;
	private boolean verificationPending = false;

	private TextView statusText;
	private ImageView emailIcon;
	private TextView tipText;

	private Validator validator;

	/**
	 * The loading dialog is closed with dismissAllowingStateLoss, so the dismiss does not throw
	 * even when the fragment's state has already been saved.
	 */
	private void updateStatusView() {
		if (loadingDialog != null) {
			loadingDialog.dismissAllowingStateLoss();
		}

		if (emailVerified) {
			verifiedLayout.setVisibility(View.VISIBLE);
			unverifiedLayout.setVisibility(View.GONE);
			// The stored email is inserted into the verified status text.
			statusText.setText(String.format(this.getString(R.string.text_identify_email_status_true), email));
		} else {
			verifiedLayout.setVisibility(View.GONE);
			unverifiedLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The input is made unclickable while the request runs and is made clickable again only on
	 * failure, since success finishes the activity.
	 */
	private void sendIdentifyEmail() {
		if( !NetworkUtils.isNetworkAvailable(activity) ) {
			ToastUtils.showToast(activity, R.string.network_error);
		} else {
			emailInput.setClickable(false);
			loadingDialog = new LoadingDialogFragment();
			loadingDialog.show(getFragmentManager(),"LoadingFragment");
			HttpRequest.create()
					.setMethod("POST")
					.addParam("form_type", "2")
					.addParam("email", getEmail())
					.setUrl("/account/identify")
					.execute(JSONObject.class, new ApiCallback() {
						@Override
						public void onResponse(ApiResponse apiResponse) {
							CommonUtils.dismissDialog(loadingDialog);
							JSONObject responseObject = (JSONObject)apiResponse.getData();

							// Success needs a "success" key whose string value is anything but
							// "false", in any case; for example "true" passes, while "FALSE" or a
							// missing key fails.
							if ( responseObject.has("success") && !JsonUtils.getString(responseObject, "success", "false").equalsIgnoreCase("false") ) {
								ToastUtils.showToast(activity, R.string.toast_identify_email_success);
								activity.finish();
							} else {
								emailInput.setClickable(true);
								//Unique error
								if (502 == JsonUtils.getInt(responseObject, "flag", 0)) {
									CommonUtils.showError(activity.getApplicationContext(), emailInput, R.string.toast_identify_email_notunique);
								} else {
									ToastUtils.showToast(activity, R.string.toast_identify_email_failed);
								}
							}
						}
					});
		}
	}

	@Override
	protected void initView() {
        titleBar = (TitleBar)getActivity().findViewById(R.id.title_bar);
		emailInput = (EditText)rootView.findViewById(R.id.edit_email);
		confirmButton = (Button)rootView.findViewById(R.id.btn_register_next);
		emailIcon = (ImageView)rootView.findViewById(R.id.iv_email);
		verifiedLayout = (LinearLayout)rootView.findViewById(R.id.identify_show);
		unverifiedLayout = (LinearLayout)rootView.findViewById(R.id.un_identify_show);
		statusText = (TextView)rootView.findViewById(R.id.tv_identify_tips);
		tipText = (TextView)rootView.findViewById(R.id.tip_identify_email_jihuo_way2);
	}

	@Override
	protected void initData() {
        titleBar.showBackTitle(R.string.label_invest_setting, R.string.label_identify_email);
		// A missing "emailStatus" reads as false, which shows the unverified layout.
		emailVerified = getArguments().getBoolean("emailStatus");
		email = getArguments().getString("email");
		// Only an email longer than one character is used; a null or one-character value leaves
		// the input empty and the tip text unformatted.
		if ( email != null && email.length() > 1 ) {
			emailInput.setText(email);
			tipText.setText(String.format(this.getString(R.string.tip_identify_email_jihuo_way2), email));
		}
		validator = new Validator(this);
	}

	@Override
	protected void initListeners() {
        titleBar.bindBackButton(activity);
		confirmButton.setOnClickListener(this);
        validator.setValidationListener(this);
	}

	@Override
	protected void initExtras() {
        // Picks the verified or unverified layout from the arguments read in initData.
        updateStatusView();
	}

    public String getEmail() {
        return emailInput.getText().toString().trim();
    }

    @Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btn_register_next:
			// The request is sent only after validation succeeds.
			validator.validate();
			break;
		default:
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(inflater, container, savedInstanceState, R.layout.fragment_identify_email);
	}

    @Override
    public void onValidationFailed(View view, Rule<?> rule) {
        String failureMessage = rule.getFailureMessage();
        // Field errors are shown inline after focusing the failing EditText; any other view gets a
        // toast.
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
        sendIdentifyEmail();
    }
}
