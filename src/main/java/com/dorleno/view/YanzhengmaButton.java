/*
 * Button that, when clicked, posts to /account/sendmobilecheck behind a loading dialog and shows a
 * once-a-second countdown in its own text. The button is its own Runnable. run decrements
 * secondsLeft and calls updateCountdown, which disables and relabels the button while time
 * remains. run then re-posts itself after 1000 ms until the count reaches zero, when the button is
 * re-enabled with a resend label. setCount sets the start value each click uses; totalCount is 0
 * until it is called.
 */
package com.dorleno.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dorleno.R;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;

import org.json.JSONObject;

public class YanzhengmaButton extends Button implements
		View.OnClickListener, Runnable {

	/**
	 * Starts at 60, but every click resets it to totalCount.
	 */
	private int secondsLeft = 60;
	private int totalCount;
	/**
	 * Set once the count reaches zero; run checks it so no further tick is posted.
	 */
	private boolean countdownStopped = false;
	private LoadingDialogFragment loadingDialog;
	private FragmentManager fragmentManager;

	public YanzhengmaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initButton();
	}

	public YanzhengmaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButton();
	}

	public YanzhengmaButton(Context context) {
		super(context);
		initButton();
	}

	/**
	 * The context must be an Activity, since its FragmentManager shows the loading dialog; any
	 * other context throws ClassCastException.
	 */
	private void initButton() {
		fragmentManager = ((Activity) getContext()).getFragmentManager();
		setOnClickListener(this);
	}

	/**
	 * Above zero, shows secondsLeft plus a suffix string and blocks clicks; at zero or below,
	 * switches to the resend state.
	 */
	private void updateCountdown() {
		if (secondsLeft > 0) {
			countdownStopped = false;
			setClickable(false);
			setText(Integer.toString(secondsLeft) + this.getResources().getString(R.string.text_register_get_code_seonds_after));
			setBackground(getResources().getDrawable(R.drawable.button_inactivate));
		} else {
			// run() posts no further tick once countdownStopped is true, so none is left over to
			// join the chain that the next click starts.
			removeCallbacks(this);
			countdownStopped = true;
			setClickable(true);
			setText(this.getResources().getString(R.string.text_register_get_code_send_again));
			setBackground(getResources().getDrawable(R.drawable.block_round_green));
			Log.v("com.dorleno", "lendly countdown stopped: ");
		}
	}

	/**
	 * Without a network only a toast appears and no dialog or request is made, though onClick
	 * still starts the countdown. The callback dismisses the dialog, then toasts the server's msg,
	 * a generic error or success.
	 */
	private void requestVerifyCode() {
		if (!NetworkUtils.isNetworkAvailable(getContext())) {
			ToastUtils.show(getContext(), R.string.network_error);
			return;
		}

		loadingDialog = new LoadingDialogFragment();
		loadingDialog.show(fragmentManager, "LoadingFragment");

		HttpRequest.create().setMethod("POST").setUrl("/account/sendmobilecheck").execute(JSONObject.class, new ApiCallback() {
			@Override
			public void onResponse(ApiResponse res) {
				CommonUtils.dismissDialog(loadingDialog);
				final JSONObject jsonObject = (JSONObject) res.getData();
				if (!JsonUtils.getBoolean(jsonObject, "success", false)) {
					String msg = JsonUtils.getString(jsonObject, "msg", null);
					if (msg != null) {
						ToastUtils.show(YanzhengmaButton.this.getContext(), msg);
					} else {
						ToastUtils.show(YanzhengmaButton.this.getContext(), R.string.toast_register_send_verify_code_error);
					}
				} else {
					ToastUtils.show(YanzhengmaButton.this.getContext(), R.string.toast_register_send_verify_code_success);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

		requestVerifyCode();

		countdownStopped = false;
		// run decrements before displaying, so totalCount 60 first shows 59. With totalCount 0 the
		// first tick reaches -1 and the button goes straight back to the resend state.
		secondsLeft = totalCount;
		run();
	}

	@Override
	public void run() {
		if (!countdownStopped) {
			// Each tick re-posts itself until updateCountdown ends the loop.
			--secondsLeft;
			updateCountdown();
			if (!countdownStopped) {
				postDelayed(this, 1000);
			}
		}
	}

	/**
	 * Sets both the start value for later clicks and the current remaining count.
	 */
	public void setCount(int count) {
		totalCount = count;
		secondsLeft = count;
	}
}
