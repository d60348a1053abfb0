/*
 * Lets subclasses subscribe to the default EventBus and closes the screen with an integrity hint
 * when an EnabledEvent reports false. Registration happens in onCreate and unregistration in
 * onDestroy, and both depend on the same flag. A subclass must call enableEventBus before
 * super.onCreate runs, or it is never registered.
 */
package com.dorleno.activity;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.dorleno.R;
import com.dorleno.event.EnabledEvent;
import com.dorleno.utils.ToastUtils;

/**
 * 基础Activity
 */
@SuppressWarnings("unused")
public class BaseActivity extends Activity {

	/**
	 * Read in both onCreate and onDestroy, so register and unregister always follow the same
	 * value.
	 */
	private boolean eventBusEnabled = false;

	protected void enableEventBus() {
		eventBusEnabled = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if (eventBusEnabled) {
				EventBus.getDefault().register(this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (eventBusEnabled) {
				EventBus.getDefault().unregister(this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// to receive enabled events
	@SuppressWarnings("unused")
	public void onEventMainThread(EnabledEvent event) {
		// Only a false flag matters: the toast uses the application context because the activity
		// finishes right after showing it.
		if (!event.getEnabled()) {
			ToastUtils.show(getApplicationContext(), R.string.hint_integrity_error, Toast.LENGTH_LONG);
			finish();
		}
	}

}
