/*
 * Shows a pattern lock screen that compares a drawn pattern with one stored in preferences and, on
 * a match, starts a token login over the network. Results arrive in onEventMainThread as
 * ResultEvents, which either open MainActivity or send the user to LoginActivity through
 * logoutToLogin after the saved token is blanked. Five wrong patterns or the forget button also
 * lead to LoginActivity, and the back key is swallowed so the screen cannot simply be dismissed.
 */
package com.dorleno.guesturelock;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dorleno.GlobalApplication;
import com.dorleno.R;
import com.dorleno.activity.BaseActivity;
import com.dorleno.activity.LoginActivity;
import com.dorleno.activity.MainActivity;
import com.dorleno.entity.ErrorResponseObject;
import com.dorleno.event.ResultEvent;
import com.dorleno.init.UserApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.PrefUtils;
import com.dorleno.utils.ToastUtils;

import java.util.List;

public class LockActivity extends BaseActivity implements View.OnClickListener, LockPatternView.OnPatternListener {
	private TextView tipText;
	private TextView forgetButton;
	private LockPatternView patternView;

	/**
	 * Counts wrong attempts for this activity instance; it starts at 0 and is never reset here, so
	 * the fifth miss in the screen's life triggers logout.
	 */
	private int errorCount = 0;
	/**
	 * Set in onCreate from the stored string; it stays null when nothing is stored, and in that
	 * case the activity finishes at once.
	 */
	private List<LockPatternView.Cell> correctPattern;

	private void showUnknownError() {
		ToastUtils.show(getApplicationContext(), getString(R.string.hint_response_unknown), Toast.LENGTH_LONG);
	}

	/**
	 * Shared exit for the forget button, the fifth wrong pattern and token or lock errors;
	 * blanking the saved token and finishing means back from LoginActivity cannot return here.
	 */
	private void logoutToLogin() {
		PrefUtils.putString(this, "pref_mobile_token", null);
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	public void onPatternStart() {
	}

	@Override
	public void onPatternCleared() {
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		// List equality, so the cells must match in the same order and count; a partial or
		// reversed path counts as a miss.
		if (pattern.equals(correctPattern)) {
			// Offline, a correct pattern only shows a toast and returns without touching
			// errorCount, so it costs no attempt.
			if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
				ToastUtils.show(getBaseContext(), R.string.network_error);
				return;
			}
			// Only starts the request; no screen is opened here, as navigation waits for
			// onEventMainThread.
			new UserApi().tokenLogin(getApplicationContext());
		} else {
			errorCount++;
			// Attempts 1 to 4 only show an error; for example the third miss formats the tip with
			// 3 and 5.
			if (errorCount < 5) {
				patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				tipText.setTextColor(getResources().getColor(R.color.red));
				tipText.setText(String.format(
						getResources().getString(R.string.tip_lockpattern_input_error), errorCount,
						5));
			} else {
				// The fifth miss clears cookies as well as the token, unlike the forget button,
				// which only calls logoutToLogin.
				GlobalApplication.getInstance().clearCookies();
				logoutToLogin();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lock_forget:
			logoutToLogin();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableEventBus();
		super.onCreate(savedInstanceState);

		// With no stored pattern there is nothing to check, so the activity finishes before any
		// layout is set and the view fields stay null.
		String pattern = PrefUtils.getString(this, "haoli_gusture_lock");
		if (pattern == null) {
			finish();
		} else {
			correctPattern = LockPatternView.stringToPattern(pattern);

			setContentView(R.layout.activity_lock);

			patternView = (LockPatternView) findViewById(R.id.lock_pattern);
			patternView.setOnPatternListener(this);
			tipText = (TextView) findViewById(R.id.lock_tips);

			forgetButton = (TextView) findViewById(R.id.lock_forget);
			forgetButton.setOnClickListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onEventMainThread(ResultEvent event) {
		// Retry is checked before success, so a set retry flag wins even if success is also set.
		if (event.getRetry()) {
			PrefUtils.putString(this, "pref_mobile_token", null);
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else if (event.getSuccess()) {
			Intent intent = new Intent(this, MainActivity.class);
			// Marks for MainActivity that it was opened from the lock screen.
			intent.putExtra("login", "lock");
			startActivity(intent);
			finish();
		} else {
			ErrorResponseObject error = event.getError();
			if (error != null) {
				// Error fields are tried in the order pwd, token, uid; a missing password only
				// shows a hint and keeps the lock screen open for another try.
				if (CommonUtils.containsValue(error.getPwd(), "required")) {
					ToastUtils.show(getApplicationContext(), R.string.hint_edit_password,
							Toast.LENGTH_LONG);
				} else if (CommonUtils.containsValue(error.getToken(), "timeout")
						|| CommonUtils.containsValue(error.getToken(), "mismatch")) {
					ToastUtils.show(this, R.string.toast_guesturelock_token_timeout,
							Toast.LENGTH_LONG);
					logoutToLogin();
				} else if (CommonUtils.containsValue(error.getUid(), "islocked")) {
					ToastUtils.show(this, R.string.hint_error_uid_is_locked, Toast.LENGTH_LONG);
					logoutToLogin();
				} else {
					showUnknownError();
				}
			} else {
				// A failure with no error body gets the same generic toast as an unmatched error.
				showUnknownError();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the lock cannot be bypassed; all other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Page tracking is keyed by the class name, pairing this end and pause with the start and
		// resume in onResume.
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}
}
