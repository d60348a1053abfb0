/*
 * Shows the splash layout and, after a 5 second delay, opens either the guide or the main screen.
 * The "pref_isFirstIn" preference picks which one, and any data URI from the launching intent is
 * passed on to main. On an emulator or a debuggable build it shows a toast and finishes without
 * scheduling anything. Crash logs are sent off the main thread, and onDestroy drops any pending
 * navigation.
 */
package com.dorleno.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dorleno.R;
import com.dorleno.crash.CrashHandler;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.PrefUtils;
import com.dorleno.utils.ToastUtils;

public class SplashActivity extends Activity {

	boolean firstIn = false;

	/**
	 * Code 1000 leads to main and 1001 to the guide. Any other code is ignored.
	 */
	private Handler splashHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1000:
					navigateToMain();
					break;
				case 1001:
					navigateToGuide();
					break;
			}
			super.handleMessage(msg);
		}
	};

	private void startSplash() {
		// 禁止debug版本和模拟器
		if (CommonUtils.isEmulator() || CommonUtils.isDebuggable(getApplicationContext())) {
			ToastUtils.show(getApplicationContext(), R.string.hint_releasedebug_error, Toast.LENGTH_LONG);
			finish();
		} else {
			initAnalytics();
			// When nothing is stored this defaults to true, so a fresh install is sent to the
			// guide.
			firstIn = PrefUtils.getBoolean(this, "pref_isFirstIn", true);
			if (!firstIn) {
				splashHandler.sendEmptyMessageDelayed(1000, 5000L); // n秒后跳转
			} else {
				splashHandler.sendEmptyMessageDelayed(1001, 5000L); // n秒后跳转
			}

			// try send crash logs
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					CrashHandler.getInstance().sendCrashLogs();
				}

			});
		}
	}

	private void navigateToMain() {
		Uri uri = getIntent().getData();
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		// Only a launch that carries a URI forwards it to main, together with
		// FLAG_ACTIVITY_NEW_TASK.
		if (uri != null) {
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(intent);
		finish();
	}

	private void navigateToGuide() {
		Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
		startActivity(intent);
		finish();
	}

	public void initAnalytics() {
		com.b.b.a_2.a().a(this);

		// 调试时，开启日志；发布产品时去掉
		MobclickAgent.setDebugMode(true);

		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the intent merely brings an existing task to the front, the splash closes at once
		// with no layout and no timer. This avoids starting a second launch flow over the running
		// one.
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
			finish();
		}else{
			setContentView(R.layout.splash);
			startSplash();
		}
	}

	@Override
	protected void onDestroy() {
		// A splash left during the delay (back, or destroyed) opens neither screen afterwards.
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
