/*
 * Shows and edits the user's automatic-investment settings. On startup it fetches any saved
 * settings from /invest/semi-autoinvest and fills in the check boxes, spinners and amount field.
 * On the next button it validates the form and posts it to /invest/autoinvest. Validation has two
 * stages: the Saripaar annotations on the amount field and the type check box run first, then
 * validateRanges compares the min/max spinner pairs before the request is built. initView must run
 * before the other init methods, because they all use the view fields it assigns.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.dorleno.R;
import com.dorleno.adapter.KeyValueAdapter;
import com.dorleno.entity.BorrowAutoObject;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.utils.ApkInstaller;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.view.TitleBar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Checked;
import com.mobsandgeeks.saripaar.annotation.NumberRule;
import com.mobsandgeeks.saripaar.annotation.NumberRule.NumberType;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Acts as the Saripaar ValidationListener for its own annotated fields; the validator is built in
 * initListeners with this fragment as both source and listener.
 */
public class AutoInvestFragment extends RouteFragment implements Validator.ValidationListener {

	// 自动投资参数
	@Checked(order = 2, messageResId = R.string.hint_type_requested)
	private CheckBox checkFast;
	@NumberRule(order = 1, type = NumberType.INTEGER, gt = 49.0, messageResId = R.string.hint_auto_invest_tender_account_min)
	private EditText tenderAccount;
	private Spinner spinnerBorrowStyle;
	/**
	 * Position 0 means no time-limit filter; any higher position reveals the month range and is
	 * itself sent as timelimit_status.
	 */
	private Spinner spinnerTimeLimit;
	private Spinner spinnerTimeLimitMin;
	private Spinner spinnerTimeLimitMax;
	/**
	 * The apr spinners' selected positions, not their labels, are sent as apr_first and apr_last,
	 * and on load the saved values are turned back into positions.
	 */
	private Spinner spinnerAprMin;
	private Spinner spinnerAprMax;
	/**
	 * checkOnce and checkLong are kept mutually exclusive by their listeners and map to status 2
	 * and 1 on submit, with 0 when neither is ticked.
	 */
	private CheckBox checkOnce;
	private CheckBox checkLong;
	private CheckBox checkBorrowStyle;
	private CheckBox checkApr;
	private Spinner spinnerAward;
	private Button nextButton;
	private LinearLayout layoutCondition;
	private RelativeLayout layoutTimeLimitDetail;
	private CheckBox checkAward;
	private Validator validator;
	private Gson gson;

	@Override
	protected void initView() {
		// The title bar belongs to the host activity's layout, so it is looked up there rather
		// than in this fragment's rootView.
		titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
		
		checkOnce = (CheckBox) rootView.findViewById(R.id.checkbox_once);
		checkLong = (CheckBox) rootView.findViewById(R.id.checkbox_long);
		tenderAccount = (EditText) rootView.findViewById(R.id.tender_account);
		layoutCondition = (LinearLayout) rootView.findViewById(R.id.layout_condition);
		layoutTimeLimitDetail = (RelativeLayout) rootView.findViewById(R.id.layout_time_limit_detail);
		checkBorrowStyle = (CheckBox) rootView.findViewById(R.id.checkbox_borrow_style);
		spinnerBorrowStyle = (Spinner) rootView.findViewById(R.id.spinner_borrow_style);
		spinnerTimeLimit = (Spinner) rootView.findViewById(R.id.spinner_borrow_time_limit);
		spinnerTimeLimitMin = (Spinner) rootView.findViewById(R.id.spinner_borrow_time_limit_min);
		spinnerTimeLimitMax = (Spinner) rootView.findViewById(R.id.spinner_borrow_time_limit_max);
		checkApr = (CheckBox) rootView.findViewById(R.id.checkbox_apr);
		spinnerAprMin = (Spinner) rootView.findViewById(R.id.spinner_apr_min);
		spinnerAprMax = (Spinner) rootView.findViewById(R.id.spinner_apr_max);
		checkAward = (CheckBox) rootView.findViewById(R.id.checkbox_borrow_reward);
		spinnerAward = (Spinner) rootView.findViewById(R.id.spinner_borrow_reward);
		checkFast = (CheckBox) rootView.findViewById(R.id.checkbox_biao_type);
		nextButton = (Button) rootView.findViewById(R.id.btn_next);
	}

	@Override
	protected void initData() {
		// 设置标题栏
		titleBar.showBackTitle(R.string.label_my_account_short, R.string.label_invest_autoinvest);

		// borrow style
		KeyValueAdapter styleAdapter = new KeyValueAdapter(activity, android.R.layout.simple_spinner_item);
		styleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Keys from borrow_style_key are what submitAutoInvest sends as borrow_style and what
		// loadAutoInvestSettings compares saved styles against.
		styleAdapter.addPairs(getResources().getStringArray(R.array.borrow_style_key), getResources().getStringArray(
				R.array.borrow_style_vlaue));
		spinnerBorrowStyle.setAdapter(styleAdapter);

		// award
		KeyValueAdapter rewardAdapter = new KeyValueAdapter(activity, android.R.layout.simple_spinner_item);
		rewardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rewardAdapter.addPairs(getResources().getStringArray(R.array.borrow_award_key), getResources().getStringArray(
				R.array.borrow_award_value));
		spinnerAward.setAdapter(rewardAdapter);
	}

	@Override
	protected void initListeners() {
		titleBar.bindBackButton(activity);
		nextButton.setOnClickListener(this);

		// Ticking one type box unticks the other, and that unticking fires the other listener with
		// false. Because the first box is already checked at that point, the condition panel stays
		// visible. The panel hides only when both boxes end up clear.
		checkOnce.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkLong.setChecked(false);
					layoutCondition.setVisibility(View.VISIBLE);
				} else {
					if (!checkLong.isChecked()) {
						layoutCondition.setVisibility(View.GONE);
					}
				}
			}
		});

		checkLong.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkOnce.setChecked(false);
					layoutCondition.setVisibility(View.VISIBLE);
				} else {
					if (!checkOnce.isChecked()) {
						layoutCondition.setVisibility(View.GONE);
					}
				}
			}
		});

		spinnerTimeLimit.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Uses the same position >= 1 test as validateRanges, so the min/max checks apply
				// exactly when the month range is on screen.
				if (position > 0) {
					layoutTimeLimitDetail.setVisibility(View.VISIBLE);
				} else {
					layoutTimeLimitDetail.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The annotated fields must already hold their views from initView when validate() runs
		// later.
		validator = new Validator(this);
		validator.setValidationListener(this);

	}

	@Override
	protected void initExtras() {
		gson = new Gson();
		// gson is set first because the load callback uses it to parse the saved settings.
		loadAutoInvestSettings();
	}

	/**
	 * 获取用户输入的投资基数
	 */
	public String getTenderAccount() {
		return tenderAccount.getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// validate() reports back through onValidationFailed or onValidationSucceeded; only
			// the latter can lead to a request.
			validator.validate();
			break;

		default:
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(inflater, container, savedInstanceState, R.layout.fragment_invest_autoinvest);
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();

		// A failing EditText gets focus and an inline red error; any other view, such as
		// checkFast, gets the message as a toast.
		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(Html.fromHtml("<font color='red'>" + message + "</font>"));
		} else {
			ToastUtils.showToast(activity, message);
		}
	}

	@Override
	public void onValidationSucceeded() {
		if (validateRanges()) {
			submitAutoInvest();
		}
	}

	/**
	 * Compares selected positions, not parsed values, and evaluates both pairs, so two toasts can
	 * appear together. For example, with the time limit on, min at position 5 and max at 3 returns
	 * false. The month pair is checked only when spinnerTimeLimit is past 0, and the apr pair only
	 * when checkApr is ticked.
	 */
	private boolean validateRanges() {
		boolean result = true;
		// time limit
		if (spinnerTimeLimit.getSelectedItemPosition() >= 1
				&& spinnerTimeLimitMin.getSelectedItemPosition() > spinnerTimeLimitMax.getSelectedItemPosition()) {
			ToastUtils.showToast(activity, R.string.hint_auto_invest_time_limit_min_max);
			result = false;
		}

		// apr range
		if (checkApr.isChecked() && spinnerAprMin.getSelectedItemPosition() > spinnerAprMax.getSelectedItemPosition()) {
			ToastUtils.showToast(activity, R.string.hint_auto_invest_apr_min_max);
			result = false;
		}
		return result;
	}

	/**
	 * 提交自动投资申请
	 */
	private void submitAutoInvest() {

		// Without a network no dialog is shown and nothing is sent.
		if (!NetworkUtils.isNetworkAvailable(activity)) {

			ToastUtils.showToast(activity, R.string.network_error);

		} else {

			loadingDialog = new LoadingDialogFragment();
			// The dialog is dismissed in onResponse. In the request, status is 1 for checkLong, 2
			// for checkOnce and 0 otherwise. Month and apr bounds go as spinner positions, while
			// borrow_style and award_first go as adapter keys. Each filter value is sent whether
			// or not its switch is on.
			loadingDialog.show(getFragmentManager(), "LoadingFragment");
			// 创建提交申请
			HttpRequest request = HttpRequest.create().setMethod("POST").addParam("status", checkLong.isChecked() ? 1 : (checkOnce.isChecked() ? 2 : 0)) // 0,1,2
							.addParam("borrow_style_status", Boolean.toString(checkBorrowStyle.isChecked())) // true//false
							.addParam("timelimit_status", Integer.toString(spinnerTimeLimit.getSelectedItemPosition()))
							.addParam("apr_status", Boolean.toString(checkApr.isChecked())) // true//false
							.addParam("award_status", Boolean.toString(checkAward.isChecked())) // true//false
							.addParam("fast_status", Boolean.toString(checkFast.isChecked())) // true//false
							.addParam("tender_account", getTenderAccount())
							.addParam("borrow_style", ((KeyValueAdapter) spinnerBorrowStyle.getAdapter()).getKey(spinnerBorrowStyle
									.getSelectedItemPosition()))
							.addParam("timelimit_month_first", Integer.toString(spinnerTimeLimitMin.getSelectedItemPosition()))
							.addParam("timelimit_month_last", Integer.toString(spinnerTimeLimitMax.getSelectedItemPosition()))
							.addParam("apr_first", Integer.toString(spinnerAprMin.getSelectedItemPosition()))
							.addParam("apr_last", Integer.toString(spinnerAprMax.getSelectedItemPosition()))
							.addParam("award_first", ((KeyValueAdapter) spinnerAward.getAdapter()).getKey(spinnerAward.getSelectedItemPosition()))
							.setUrl("/invest/autoinvest");

			// 提交申请
			request.execute(JSONObject.class, new ApiCallback() {

				@Override
				public void onResponse(ApiResponse response) {
					CommonUtils.dismissDialog(loadingDialog);
					JSONObject json = (JSONObject) response.getData();
					// A response without a true success field counts as failure.
					if (JsonUtils.getBoolean(json, "success", false)) {
						ToastUtils.showToast(activity, R.string.toast_auto_invest_submit_success);
					} else {
						ToastUtils.showToast(activity, R.string.toast_auto_invest_submit_failed);
					}
				}
			});

		}
	}

	/**
	 * 读取自动投资信息
	 */
	private void loadAutoInvestSettings() {
		// Sends the app version code with the request. A 401 hands control to route(); otherwise
		// the form changes only when hasBorrowAuto is true and a borrowAuto object is present, so
		// in every other case the defaults stay.
		HttpRequest.create().setUrl("/invest/semi-autoinvest").addParam("appVersion", ApkInstaller.getVersionCode(activity)).execute(JSONObject.class, new ApiCallback() {

			@Override
			public void onResponse(ApiResponse response) {
				CommonUtils.dismissDialog(loadingDialog);
				if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					route();
				} else {
					JSONObject json = (JSONObject) response.getData();
					if (JsonUtils.getBoolean(json, "hasBorrowAuto", false)) { // 自动投资已设置
						JSONObject autoJSON = JsonUtils.getJSONObject(json, "borrowAuto", null);
						if (autoJSON != null) {
							// Status 2 ticks checkOnce and 1 ticks checkLong, mirroring the codes
							// sent on submit; those ticks also fire the listeners that show the
							// condition panel.
							BorrowAutoObject borrowAuto = gson.fromJson(autoJSON.toString(), BorrowAutoObject.class);
							// 投标类型
							if (borrowAuto.getStatus() == 2) {
								checkOnce.setChecked(true);
							} else if (borrowAuto.getStatus() == 1) {
								checkLong.setChecked(true);
							}

							tenderAccount.setText(Integer.toString(borrowAuto.getTenderAccount()));

							if (borrowAuto.getStatus() > 0) {
								layoutCondition.setVisibility(View.VISIBLE);
								checkBorrowStyle.setChecked(borrowAuto.isBorrowStyleStatus());
								// Matches the saved style as a decimal string, so style 3 selects
								// the entry whose key is "3"; with no match the spinner keeps its
								// current selection.
								for (int i = 0; i < getResources().getStringArray(R.array.borrow_style_key).length; i++) {
									if (getResources().getStringArray(R.array.borrow_style_key)[i].equals(Integer.toString(borrowAuto.getBorrowStyle()))) {
										spinnerBorrowStyle.setSelection(i);
									}
								}

								// A saved time limit selects position 1, and the stored month
								// numbers are used directly as positions in the min and max
								// spinners.
								if (borrowAuto.isTimelimitStatus()) {
									spinnerTimeLimit.setSelection(1);
									layoutTimeLimitDetail.setVisibility(View.VISIBLE);
									spinnerTimeLimitMin.setSelection(borrowAuto.getTimelimitMonthFirst());
									spinnerTimeLimitMax.setSelection(borrowAuto.getTimelimitMonthLast());
								} else {
									layoutTimeLimitDetail.setVisibility(View.GONE);
								}

								checkApr.setChecked(borrowAuto.isAprStatus());
								// Saved apr bounds arrive as strings; parsing and truncating gives
								// the position, so "12.5" selects position 12.
								spinnerAprMin.setSelection((int) Double.parseDouble(borrowAuto.getAprFirst()));
								spinnerAprMax.setSelection((int) Double.parseDouble(borrowAuto.getAprLast()));

								checkAward.setChecked(borrowAuto.isAwardStatus());
								for (int i = 0; i < getResources().getStringArray(R.array.borrow_award_key).length; i++) {
									// Keys are compared with Double.toString of the saved award,
									// so an award of 1 matches only a key written "1.0".
									if (getResources().getStringArray(R.array.borrow_award_key)[i].equals(Double.toString(borrowAuto.getAwardFirst()))) {
										spinnerAward.setSelection(i);
									}
								}

								checkFast.setChecked(borrowAuto.isFastStatus());
							} else {
								// Status 0 means neither type was saved, so the condition panel
								// stays hidden and its controls keep their defaults.
								layoutCondition.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		});
	}
}
