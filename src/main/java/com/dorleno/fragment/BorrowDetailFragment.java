/*
 * Shows one borrow project's details and lets the signed-in user invest in it. Each resume starts
 * an account fetch, and the resulting UserAccountEvent stores the user and available balance, then
 * requests the project by its "encId" argument. The project response fills the views and rebuilds
 * the amount validation rules from the project's lowest and most amounts and the balance. Tapping
 * invest checks pay-password and verification status, then opens a pay-password dialog aimed at
 * this fragment. setPayPassword stores the password and runs the validator, and only a passing
 * validation posts the investment, whose error codes are mapped to messages on the amount field or
 * password input.
 */
package com.dorleno.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.entity.AccountObject;
import com.dorleno.entity.BorrowObject;
import com.dorleno.entity.ErrorResponseObject;
import com.dorleno.entity.UserObject;
import com.dorleno.event.UserAccountEvent;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.fragment.base.PayPasswordDialogFragment;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.init.AccountApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.UrlUtils;
import com.dorleno.utils.validation.ValidationRules;
import com.dorleno.utils.watchers.DecimalInputWatcher;
import com.dorleno.view.CirclePercentView;
import com.dorleno.view.TitleBar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.umeng.analytics.MobclickAgent;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ValidationListener so the results of validator.validate() come back to
 * onValidationFailed or onValidationSucceeded on this same fragment.
 */
public class BorrowDetailFragment extends RouteFragment implements Validator.ValidationListener {
    private Button mInvestButton;
    private Button mRechargeButton;
    private EditText mInvestMoneyInput;
    private TextView mProgressValueView;
    private TextView mAprView;
    private TextView mBorrowAccountView;
    /**
     * Created in initData; its rules for the amount field are replaced as a whole by
     * setupValidationRules each time the bounds change.
     */
    public Validator validator;
    /**
     * A value of 0 means no per-investor cap; it only changes when the project response reports a
     * positive most amount.
     */
    private Double mostAccount = 0.00;
    /**
     * Lower bound for the amount rule; stays 0.00 until the project detail has loaded.
     */
    private Double lowestAccount = 0.00;
    /**
     * Available balance taken from the latest UserAccountEvent; used as the upper amount bound
     * when no smaller cap applies.
     */
    private Double useMoney = 0.00;
    private BorrowObject borrow;
    private AccountObject account;
    private UserObject user;

    private PayPasswordDialogFragment payPasswordDialog;
    private TextView mAccountLeftView;
    private TextView mInterestStyleView;
    private TextView mGuaranteeStyleView;
    private TextView mUseMoneyView;
    private TextView mContentView;
    private TextView mInvestedRecordView;
    private TextView mProjectTermView;
    private TextView mInvestRewardsView;
    private TextView mIconView1;
    private TextView mIconView2;
    private TextView mIconView3;
    private TextView mIconView4;
    /**
     * Raw "content" string of the project, kept so the content page can be opened without
     * reparsing the response.
     */
    private String borrowContent;
    /**
     * Held between setPayPassword and submitInvestment, where it is sent as the "paypassword" POST
     * parameter.
     */
    private String payPassword;
    private TextView mBorrowNameView;
    private TextView mVersionView;
    private CirclePercentView mCirclePercentView;
    private RelativeLayout mFeatureLayout;

    @Override
    protected void initView() {
        titleBar = (TitleBar) activity.findViewById(R.id.title_bar);
        mInvestMoneyInput = (EditText) rootView.findViewById(R.id.edit_invest_money);
        mInvestButton = (Button) rootView.findViewById(R.id.button_invest_now);
        mRechargeButton = (Button) rootView.findViewById(R.id.button_recharge_now);
        mBorrowNameView = (TextView) rootView.findViewById(R.id.borrow_name);
        mProgressValueView = (TextView) rootView.findViewById(R.id.borrow_progress_value);
        mAprView = (TextView) rootView.findViewById(R.id.borrow_apr);
        mBorrowAccountView = (TextView) rootView.findViewById(R.id.borrow_account);
        mAccountLeftView = (TextView) rootView.findViewById(R.id.borrow_account_left);
        mInterestStyleView = (TextView) rootView.findViewById(R.id.borrow_interest_style);
        mGuaranteeStyleView = (TextView) rootView.findViewById(R.id.borrow_guarantee_style);
        mUseMoneyView = (TextView) rootView.findViewById(R.id.account_use_money);
        mContentView = (TextView) rootView.findViewById(R.id.borrow_content);
        mInvestedRecordView = (TextView) rootView.findViewById(R.id.borrow_invested_record);
        mProjectTermView = (TextView) rootView.findViewById(R.id.project_term);
        mInvestRewardsView = (TextView) rootView.findViewById(R.id.invest_rewards);
        mIconView1 = (TextView) rootView.findViewById(R.id.icon1);
        mIconView2 = (TextView) rootView.findViewById(R.id.icon2);
        mIconView3 = (TextView) rootView.findViewById(R.id.icon3);
        mIconView4 = (TextView) rootView.findViewById(R.id.icon4);
        mVersionView = (TextView) rootView.findViewById(R.id.borrow_version);
        mCirclePercentView = (CirclePercentView) rootView.findViewById(R.id.circle_percent_view);
        mFeatureLayout = (RelativeLayout) rootView.findViewById(R.id.rl_feature);
    }

    /**
     * The password is stored before validating because a passing validation calls submitInvestment
     * straight away, which reads this field.
     */
    public void setPayPassword(String payPassword) {
        this.payPassword = payPassword;
        validator.validate();
    }

    @Override
    protected void initData() {
        titleBar.setTitle(R.string.label_borrow_detail);
        titleBar.bindBackButton(activity);
        // The listener is this fragment, so validation always ends in one of the two callbacks at
        // the bottom of this class.
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @Override
    protected void initListeners() {
        mInvestButton.setOnClickListener(this);
        mRechargeButton.setOnClickListener(this);
        mContentView.setOnClickListener(this);
        mInvestedRecordView.setOnClickListener(this);
        mInvestMoneyInput.addTextChangedListener(new DecimalInputWatcher(mInvestMoneyInput));
    }

    @Override
    protected void initExtras() {
        // Event bus registration lets onEventMainThread receive the account event; the rules set
        // up here still use the 0.00 default bounds.
        enableEventBus();
        setupValidationRules();
    }

    /**
     * Runs on every account event, so the project is fetched again after each resume; the "encId"
     * argument must be present in the fragment's arguments.
     */
    public void loadBorrowDetail(){
        String encId = this.getArguments().getString("encId");
        HttpRequest.create().setUrl("/borrow/semi-detail/" + encId).execute(JSONObject.class, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse) {
                // A null activity means the fragment is no longer attached, so the reply is
                // dropped before any view or resource is touched.
                if (activity == null) {
                    return;
                }
                CommonUtils.dismissDialog(loadingDialog);

                // An unauthorized status hands control to the base class route() and leaves the
                // views unfilled.
                if (apiResponse.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    route();
                }
                else {
                    JSONObject response = (JSONObject) apiResponse.getData();
                    try {
                        // Only the first entry of the "borrow" array is used; its "content" is
                        // read separately for the content page.
                        borrow = new BorrowObject(response.getJSONArray("borrow").getJSONObject(0));
                        borrowContent = response.getJSONArray("borrow").getJSONObject(0).getString("content");
                        // Icons are only ever hidden here; no branch makes them visible again.
                        if (!borrow.isIcon1()) {
                            mIconView1.setVisibility(View.GONE);
                        }
                        if (!borrow.isIcon2()) {
                            mIconView2.setVisibility(View.GONE);
                        }
                        if (!borrow.isIcon3()) {
                            mIconView3.setVisibility(View.GONE);
                        }
                        if (!borrow.isIcon4()) {
                            mIconView4.setVisibility(View.GONE);
                        }
                        mProgressValueView.setText(UrlUtils.formatAmount(borrow.getProgressValueString()));
                        mCirclePercentView.setPercent(borrow.getProgressValue());
                        mCirclePercentView.animatePercent(3000);
                        mAprView.setText(UrlUtils.formatAmount(borrow.getApr()));
                        // Remaining amount is total minus already invested, e.g. 100000 - 62500
                        // leaves 37500 shown as "37500元" after formatting, and the same value
                        // decides below whether investing is allowed.
                        double account_left = borrow.getAccount() - borrow.getAccountYes();
                        mAccountLeftView.setText(UrlUtils.formatAmount(account_left) + "元");

                        // Type id 11 shows the plain name in black with the version and feature
                        // views hidden and the total rounded to whole units; every other type
                        // shows the name code with "号", coloured by the version colour.
                        if (borrow.getBiaoTypeId() == 11) {
                            mBorrowNameView.setText(borrow.getName());
                            mBorrowNameView.setTextColor(activity.getResources().getColor(R.color.money_black));
                            mVersionView.setVisibility(View.GONE);
                            mFeatureLayout.setVisibility(View.GONE);
                            String projectAccount = UrlUtils.formatAmount(Math.round(borrow.getAccount()));
                            // A formatted total longer than seven characters gets the smaller 13
                            // text size so it fits; shorter ones use 16.
                            if (projectAccount.length() > 7) {
                                mBorrowAccountView.setTextSize(13);
                            }
                            else {
                                mBorrowAccountView.setTextSize(16);
                            }
                            mBorrowAccountView.setText(projectAccount);
                        }
                        else {
                            mBorrowNameView.setText(borrow.getNamecode() + "号");
                            mBorrowNameView.setTextColor(Color.parseColor(borrow.getVersionColor()));
                            mVersionView.setText(borrow.getVersionName());
                            mVersionView.setVisibility(View.VISIBLE);
                            mVersionView.setBackgroundColor(Color.parseColor(borrow.getVersionColor()));
                            mFeatureLayout.setVisibility(View.VISIBLE);
                            mBorrowAccountView.setText(UrlUtils.formatAmount(borrow.getAccount(), true));
                        }
                        mProjectTermView.setText(Integer.toString(borrow.getTimeLimit()));
                        mInterestStyleView.setText(activity.getResources().getString(borrow.getInterestStyle()));
                        mGuaranteeStyleView.setText(activity.getResources().getString(borrow.getGuaranteeStyle()));
                        mInvestRewardsView.setText(UrlUtils.formatAmount(UrlUtils.toDisplayUnit(borrow.getFunds())));

                        //使得“立即投资”按钮不可用
                        if (borrow.getRemainTime() < 1 || account_left < 1) {
                            // Disabled when less than 1 of remaining time or less than 1 of amount
                            // is left, e.g. 0.5元 remaining blocks investing.
                            mInvestButton.setEnabled(false);
                            mInvestButton.setClickable(false);
                        }
                        // The lowest amount is always taken from the project, but a zero or
                        // negative most amount keeps the previous cap, so the rules rebuilt next
                        // combine these bounds with the balance from the latest account event.
                        lowestAccount = borrow.getLowestAccount();
                        if (borrow.getMostAccount() > 0) {
                            mostAccount = borrow.getMostAccount();
                        }
                        setupValidationRules();
                        // Double.toString renders the lowest amount into the hint, e.g. 100.0.
                        mInvestMoneyInput.setHint(String.format(activity.getResources().getString(R.string.hint_please_input_invest_money), lowestAccount.toString()));
                    } catch (JSONException e) {
                        // A malformed response is only logged, leaving whichever views were
                        // already set before the failing field.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onInvalidRequest(ApiResponse response) {
                // After the base handling, the hosting activity is closed, since the page has
                // nothing to show without a project.
                super.onInvalidRequest(response);
                activity.finish();
            }
        });
    }
    public void submitInvestment() {
        // Without a network only a toast is shown; no request is sent and the pay-password dialog
        // stays open.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.network_error);
        }
        else {
            loadingDialog = new LoadingDialogFragment();
            loadingDialog.show(getFragmentManager(), "LoadingFragment");
            // The button stays disabled while the request is in flight so repeated taps can't post
            // the same investment twice.
            mInvestButton.setEnabled(false);
            // Posts the project id, the trimmed amount text and the stored pay password.
            HttpRequest.create().setMethod("POST")
                    .addParam("bid", Integer.toString(borrow.getId()))
                    .addParam("amount", mInvestMoneyInput.getText().toString().trim())
                    .addParam("paypassword", payPassword)
                    .setUrl("/borrow/detail")
                    .execute(JSONObject.class, new ApiCallback() {
                        @Override
                        public void onResponse(ApiResponse apiResponse) {
                            if (activity == null) {
                                return;
                            }
                            CommonUtils.dismissDialog(loadingDialog);

                            JSONObject response = (JSONObject) apiResponse.getData();

                            Gson gson = new Gson();
                            // The button is re-enabled for every reply that reaches this point,
                            // whatever its outcome.
                            mInvestButton.setEnabled(true);
                            try {
                                // A missing "success" key counts as failure.
                                if (JsonUtils.getBoolean(response, "success", false)) {
                                    if (payPasswordDialog != null) {
                                        payPasswordDialog.dismiss();
                                    }
                                    ToastUtils.showToast(activity, R.string.message_invest_success, Toast.LENGTH_LONG);
                                    if (borrow != null) {
                                        Bundle args = new Bundle();
                                        args.putInt("borrowId", borrow.getId());
                                        // On success the investment record page for this project
                                        // opens so the new entry can be seen.
                                        SharedFragmentActivity.startFragmentNoScroll(activity, BorrowInvestRecordFragment.class, args);
                                    }
                                } else {
                                    // Error objects are parsed only when "errors" is present and
                                    // longer than one character; otherwise the generic failure
                                    // branch runs.
                                    if (response.has("errors") && response.getString("errors").length() > 1) {
                                        ErrorResponseObject errorResponseObject = gson.fromJson(response.getString("errors"), ErrorResponseObject.class);
                                        // A password mismatch keeps the dialog open and marks its
                                        // input so the user can retry; every other error dismisses
                                        // the dialog first.
                                        if (CommonUtils.containsValue(errorResponseObject.getPaypassword(), "mismatch")) {
                                            if (payPasswordDialog != null) {
                                                CommonUtils.showError(activity.getApplicationContext(), payPasswordDialog.getPasswordInput(), R.string.hint_pay_password_mismatch);
                                            }
                                            else {
                                                ToastUtils.showToast(activity.getApplicationContext(), R.string.hint_pay_password_mismatch, Toast.LENGTH_LONG);
                                            }
                                        }
                                        else {
                                            if (payPasswordDialog != null) {
                                                payPasswordDialog.dismiss();
                                            }
                                            // Codes are checked in this order and the first match
                                            // picks the message shown on the amount field: "min",
                                            // "max", "max2", "max3", then "notverified" on the
                                            // password.
                                            if (CommonUtils.containsValue(errorResponseObject.getAmount(), "min")) {
                                                CommonUtils.showError(activity.getApplicationContext(), mInvestMoneyInput, R.string.hint_invest_less_lowest_money);
                                            } else if (CommonUtils.containsValue(errorResponseObject.getAmount(), "max")) {
                                                CommonUtils.showError(activity.getApplicationContext(), mInvestMoneyInput, R.string.hint_invest_over_use_money);
                                            } else if (CommonUtils.containsValue(errorResponseObject.getAmount(), "max2")) {
                                                CommonUtils.showError(activity.getApplicationContext(), mInvestMoneyInput, R.string.hint_invest_over_most_money);
                                            } else if (CommonUtils.containsValue(errorResponseObject.getAmount(), "max3")) {
                                                CommonUtils.showError(activity.getApplicationContext(), mInvestMoneyInput, R.string.hint_invest_over_total_money);
                                            } else if (CommonUtils.containsValue(errorResponseObject.getPaypassword(), "notverified")) {
                                                CommonUtils.showError(activity.getApplicationContext(), mInvestMoneyInput, R.string.hint_fully_verified_none);
                                            } else {
                                                // An unrecognised error shows the raw "errors" text
                                                // appended after the unknown-response message.
                                                String responseMsg = getString(R.string.hint_response_unknown) + "\n" + response.getString("errors");
                                                ToastUtils.showToast(activity.getApplicationContext(), responseMsg, Toast.LENGTH_LONG);
                                            }
                                        }
                                    }
                                    else {
                                        // A failure without error details shows only the generic
                                        // failure message.
                                        if (payPasswordDialog != null) {
                                            payPasswordDialog.dismiss();
                                        }
                                        ToastUtils.showToast(activity, R.string.message_invest_failed, Toast.LENGTH_LONG);
                                    }
                                }
                            } catch (JSONException e) {
                                // A JSON failure is only logged; the loading dialog is already
                                // dismissed and the button already re-enabled by then.
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Skipped when the fragment has no activity, since the messages come from its resources.
     */
    protected void setupValidationRules() {
        if (activity != null) {
            // Existing rules are removed first because this runs from initExtras and again after
            // each project load, and put would otherwise add more rules to the same field.
            validator.removeRulesFor(mInvestMoneyInput);
            validator.put(mInvestMoneyInput, Rules.required(activity.getString(R.string.hint_recharge_amount), true));
            // The upper bound is the project cap only when a cap exists and the balance exceeds
            // it, otherwise the balance; e.g. cap 5000 with balance 8000 gives 5000, cap 5000 with
            // balance 3000 gives 3000, and no cap gives the balance.
            if (mostAccount > 0 && useMoney > mostAccount) {
                validator.put(mInvestMoneyInput, ValidationRules.maxValueRule(activity.getResources().getString(R.string.hint_invest_over_most_money), mostAccount.doubleValue()));
            }
            else {
                validator.put(mInvestMoneyInput, ValidationRules.maxValueRule(activity.getResources().getString(R.string.hint_invest_over_use_money), useMoney.doubleValue()));
            }
            // The lower bound is the project's lowest amount, 0.00 until the detail loads.
            validator.put(mInvestMoneyInput, ValidationRules.minValueRule(activity.getResources().getString(R.string.hint_invest_less_lowest_money), lowestAccount.doubleValue()));
        }
    }

    @Override
    public void onClick(View view) {
        // One bundle is shared by the branches that pass arguments to another page.
        Bundle args = new Bundle();

        switch (view.getId()) {
            case R.id.button_invest_now:
                // The user comes from the account event; a pay password must exist before any
                // amount is checked, and the verification product is zero unless real-name status
                // and at least one of email or phone are non-zero, e.g. 1*(0+1)=1 passes while
                // 0*(1+1)=0 fails.
                if (user.isHavePayPassword() != true) {
                    CommonUtils.showError(activity.getApplicationContext(), mInvestMoneyInput, R.string.hint_paypasswd_none);
                } else if (user.getRealStatus()*(user.getEmailStatus() + user.getPhoneStatus()) == 0) {
                    // Requires real-name verification plus email or phone verification
                    CommonUtils.showError(activity.getApplicationContext(), mInvestMoneyInput, R.string.hint_fully_verified_none);
                } else {
                    // The dialog is given this fragment as target with request code 1, so it can
                    // reach back to this fragment.
                    payPasswordDialog = new PayPasswordDialogFragment();
                    payPasswordDialog.setTargetFragment(this, 1);
                    payPasswordDialog.show(getFragmentManager(), "EncryptionFragment");
                }
                break;

            case R.id.button_recharge_now:
                SharedFragmentActivity.startFragment(activity, RechargeFragment.class, null);
                break;

            case R.id.borrow_content:
                // Both the content and the parsed project must exist, so tapping before the detail
                // loads does nothing.
                if (borrowContent != null && borrow != null) {
                    args.putInt("titleMiddleTxt", R.string.label_borrow_content);
                    args.putString("content", borrowContent);
                    args.putString("imgSource", borrow.getAttachPics());
                    SharedFragmentActivity.startFragment(activity, ProjectContentFragment.class, args);
                }
                break;

            case R.id.borrow_invested_record:
                // The record page needs the project id, so it only opens after the detail has
                // loaded.
                if (borrow != null) {
                    args.putInt("borrowId", borrow.getId());
                    SharedFragmentActivity.startFragmentNoScroll(activity, BorrowInvestRecordFragment.class, args);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class createView inflates the project detail layout.
        return createView(inflater, container, savedInstanceState, R.layout.fragment_project_detail);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Called on the main thread for each account event; the balance is stored before
     * loadBorrowDetail so the rules rebuilt from its reply use the fresh value.
     */
    public void onEventMainThread(UserAccountEvent event){
        user = event.getUser();
        account =  event.getAccount();
        // The balance is shown converted by toDisplayUnit while the raw value is kept for
        // validation.
        mUseMoneyView.setText(UrlUtils.toDisplayUnit(account.getUseMoney()));
        useMoney = account.getUseMoney();
        loadBorrowDetail();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page session opened in onResume, keyed by the class name.
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching the account here drives the whole refresh chain: account event, then project
        // detail, then rules.
        new AccountApi().fetchAccountInfo(activity.getApplicationContext());
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onValidationFailed(View view, Rule<?> rule) {
        // The rule's own message is shown, so each bound set in setupValidationRules reports its
        // specific reason.
        String message = rule.getFailureMessage();
        if (view instanceof TextView) {
            // An amount failure dismisses the pay-password dialog so the error on the amount field
            // underneath is visible.
            if (view.getId() == R.id.edit_invest_money && payPasswordDialog != null) {
                payPasswordDialog.dismiss();
            }
            view.requestFocus();
            CommonUtils.showError(activity.getApplicationContext(), view, message);
        } else {
            // Views that aren't TextViews can't show an inline error, so a short toast is used
            // instead.
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onValidationSucceeded() {
        // Reached only after the amount passes the required, maximum and minimum rules.
        submitInvestment();
    }

}
