/*
 * Withdrawal form for one bank card, whose id arrives as the "bankId" intent extra. initExtras
 * enables the event bus, asks InvestApi and AccountApi for cash and account info, and loads this
 * card's cash limits. Those limits then rebuild the amount rules. BankListEvent and
 * UserAccountEvent fill the card name, user name and usable balance. Pressing submit runs the
 * Saripaar validator, and only onValidationSucceeded posts the withdrawal. A success opens the
 * trade records screen and finishes the activity, while server errors are shown on the matching
 * field. routeEnabled is set to false once the chosen card is found and set back to true on
 * destroy.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.entity.AccountBankObject;
import com.dorleno.entity.AccountObject;
import com.dorleno.entity.ErrorResponseObject;
import com.dorleno.entity.UserObject;
import com.dorleno.event.BankListEvent;
import com.dorleno.event.UserAccountEvent;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.init.AccountApi;
import com.dorleno.init.InvestApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.validation.ValidationRules;
import com.dorleno.utils.watchers.DecimalInputWatcher;
import com.dorleno.view.TitleBar;
import com.dorleno.view.YanzhengmaButton;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawEditFragment extends RouteFragment implements Validator.ValidationListener {

    /**
     * Created in initData; updateValidationRules uses it, so initData must run before initExtras.
     */
    private Validator validator;
    /**
     * Rules run in order: empty input fails the required rule first, and then any length outside 5
     * to 6 fails, e.g. "1234".
     */
    @Required(order = 1, messageResId = R.string.toast_register_verify_code_invalid)
    @TextRule(order = 2, minLength = 5, maxLength = 6, messageResId = R.string.toast_register_verify_code_invalid)
    private TextView verifyCodeView;

    /**
     * The pay password is only checked for presence; its correctness comes back from the server as
     * a "mismatch" error.
     */
    @Required(order = 3, messageResId = R.string.hint_pay_password_required)
    private TextView payPasswordView;
    private TextView bankNameText;
    private TextView noUseAccountText;
    private TextView maxCashText;
    private EditText moneyInput;
    private Button submitButton;
    private TextView useMoneyText;
    private TextView usernameText;

    /**
     * Read from the intent extras, 0 when the key is absent; it is used in the cash-limit URL, the
     * submit request and the card lookup.
     */
    private int bankId;

    private boolean hasBankCard;

    /**
     * Stays 0.0 until loadCashoutInfo reads it, so the first max rule is built with a bound of
     * 0.0.
     */
    private Double maxMoney = 0.0;
    /**
     * Fixed lower bound, formatted into the minimum-amount hint.
     */
    private Double minMoney = 50.0;
    private ImageView moneyIconView;
    private YanzhengmaButton sendCodeButton;

    /**
     * Linear scan that returns the first card whose id equals bankId, or null when none matches or
     * the list is empty.
     */
    protected AccountBankObject findBankById(List<AccountBankObject> bankObjects) {
        AccountBankObject result = null;
        for (AccountBankObject bankObject : bankObjects) {
            if (bankObject.getId() == bankId) {
                result = bankObject;
                break;
            }
        }
        return result;
    }

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        usernameText = (TextView) rootView.findViewById(R.id.bankcard_username);
        useMoneyText = (TextView) rootView.findViewById(R.id.account_use_money);
        bankNameText = (TextView) rootView.findViewById(R.id.label_cashout_bank);
        noUseAccountText = (TextView) rootView.findViewById(R.id.label_account_no_use);

        maxCashText = (TextView) rootView.findViewById(R.id.label_cashout_max);
        moneyInput = (EditText) rootView.findViewById(R.id.label_withdraw_money);
        verifyCodeView = (TextView) rootView.findViewById(R.id.edit_verify_code);
        sendCodeButton = (YanzhengmaButton) rootView.findViewById(R.id.btn_get_code);
        payPasswordView = (TextView) rootView.findViewById(R.id.pay_password);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit_withdraw);
        moneyIconView = (ImageView) rootView.findViewById(R.id.label_withdraw_money_img);
    }

    @Override
    protected void initData() {
        titleBar.setTitle(R.string.label_tixian);
        titleBar.bindBackButton(getActivity());

        Bundle bundle = this.activity.getIntent().getExtras();
        bankId = bundle.getInt("bankId", 0);

        // The validator takes its rules from the annotated fields and reports to this fragment
        // through onValidationFailed and onValidationSucceeded.
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @Override
    public void initListeners() {
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {
        // load account, user, banks
        enableEventBus();

        InvestApi investService = new InvestApi();
        investService.fetchCashInfo(activity.getApplicationContext());
        AccountApi accountApi = new AccountApi();
        accountApi.fetchAccountInfo(activity.getApplicationContext());
        // Runs after initData has set bankId, which this request puts in its path.
        loadCashoutInfo();

        sendCodeButton.setCount(60);
        moneyInput.addTextChangedListener(new DecimalInputWatcher(moneyInput));
        // Gives the amount field its rules right away, using maxMoney 0.0 until the limits load.
        updateValidationRules();
    }

    public void validateForm() {
        validator.validate();
    }

    public void submitWithdraw() {
        // Blocks repeat taps while the request is in flight; only the server-error branch makes it
        // clickable again, and the success branch finishes the activity.
        submitButton.setClickable(false);

        HttpRequest.create()
                .setMethod("POST")
                .addParam("bank_id", bankId)
                .addParam("money", Double.parseDouble(moneyInput.getText().toString()))
                .addParam("paypassword", payPasswordView.getText())
                .addParam("mobileCheck", verifyCodeView.getText())
                .addParam("codeLifetime", "now")
                .setUrl("/invest/cashout/")
                .execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        final JSONObject json = (JSONObject) response.getData();
                        final Gson gson = new Gson();
                        // Skips all UI work once the host activity is gone or finishing.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        try {
                            // An errors string counts only if it is longer than one character, so
                            // an empty or one-character value falls through to the success check.
                            if (json.has("errors") && json.getString("errors").length() > 1) {
                                ErrorResponseObject error = gson.fromJson(json.getString("errors"), ErrorResponseObject.class);
                                // Checks run in a fixed order (code mismatch, code expired, pay
                                // password mismatch), and only the first match is shown; anything
                                // else shows the raw errors after the unknown-response text in a
                                // long toast.
                                if (CommonUtils.containsValue(error.getMobileCheck(), "mismatch")) {
                                    CommonUtils.showError(activity.getApplicationContext(), verifyCodeView, R.string.toast_register_verify_code_mismatch);
                                } else if (CommonUtils.containsValue(error.getCodeLifetime(), "validation.before")) {
                                    CommonUtils.showError(activity.getApplicationContext(), verifyCodeView, R.string.toast_register_verify_code_expired);
                                } else if (CommonUtils.containsValue(error.getPaypassword(), "mismatch")) {
                                    CommonUtils.showError(activity.getApplicationContext(), payPasswordView, R.string.hint_pay_password_mismatch);
                                } else {
                                    String toastText = activity.getString(R.string.hint_response_unknown) + "\n" + json.getString("errors");
                                    ToastUtils.showToast(activity.getApplicationContext(), toastText, Toast.LENGTH_LONG);
                                }
                                submitButton.setClickable(true);
                            } else if (json.getBoolean("success")) {
                                // Kind 1 is the same records filter that WithdrawFragment's title
                                // button opens.
                                Bundle bundle = new Bundle();
                                bundle.putInt("kind", 1);
                                SharedFragmentActivity.startFragmentNoScroll(activity, TradeRecordsFragment.class, bundle);
                                // Finishing removes this form, so going back does not return to a
                                // completed withdrawal.
                                activity.finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    protected void loadCashoutInfo() {
        HttpRequest.create()
                .setMethod("GET")
                .setUrl("/invest/semi-cashout/" + bankId)
                .execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        JSONObject json = (JSONObject) response.getData();
                        // Both values start at 0.0, so a failed parse shows zero; if accountCash
                        // fails, maxMoney is never read and stays 0.0.
                        Double accountCash = 0.0;
                        maxMoney = 0.0;
                        try {
                            accountCash = json.getDouble("accountCash");
                            maxMoney = json.getDouble("maxMoney");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The Double is printed as is, so 1200 shows as "1200.0" followed by the
                        // currency string.
                        noUseAccountText.setText(accountCash + activity.getString(R.string.chinese_yuan));
                        maxCashText.setText(String.valueOf(maxMoney) + activity.getString(R.string.chinese_yuan));
                        // Rebuilds the rules so that both the bound and the message use the newly
                        // loaded maxMoney.
                        updateValidationRules();
                    }
                });
    }

    protected void updateValidationRules() {
        // Old amount rules are removed first so that repeated calls do not stack an outdated
        // maximum.
        validator.removeRulesFor(moneyInput);
        validator.put(moneyInput, Rules.required(activity.getString(R.string.hint_withdraw_money_required), true));
        // String.format places the limit into the hint, e.g. a maxMoney of 3000.0 appears in the
        // message as 3000.0.
        validator.put(moneyInput, ValidationRules.maxValueRule(String.format(activity.getResources().getString(R.string.hint_cashout_maxvalue), maxMoney), maxMoney.doubleValue()));
        validator.put(moneyInput, ValidationRules.minValueRule(String.format(activity.getResources().getString(R.string.hint_cashout_minvalue), minMoney), minMoney.doubleValue()));

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit_withdraw:
                validateForm();
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_withdraw_edit);
    }

    @Override
    public void onDestroy() {
        // Restored before the base class is destroyed, undoing the false set once a card was
        // found.
        routeEnabled = true;
        super.onDestroy();
    }

    public void onEventMainThread(BankListEvent bankListEvent) {
        CommonUtils.dismissDialog(loadingDialog);
        // The label is only set when the list is non-empty and a card matching bankId is in it.
        hasBankCard = bankListEvent.getBankList().size() > 0;
        AccountBankObject bankCard = findBankById(bankListEvent.getBankList());
        if ( hasBankCard && bankCard != null) {
            StringBuilder bankNameBuilder = new StringBuilder();
            bankNameBuilder.append(bankCard.getName());
            bankNameBuilder.append("(").append(getString(R.string.hint_last_card_number));
            // Shows the last four characters of the account, e.g. "12345678" gives "5678".
            bankNameBuilder.append(bankCard.getAccount().substring(bankCard.getAccount().length() - 4)).append(")");
            bankNameText.setText(bankNameBuilder.toString());
            routeEnabled = false;
        }
    }

    public void onEventMainThread(UserAccountEvent userAccountEvent) {
        UserObject user = userAccountEvent.getUser();
        AccountObject account = userAccountEvent.getAccount();
        usernameText.setText(user.getRealname());
        useMoneyText.setText(account.getUseMoney() + getString(R.string.chinese_yuan));
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();
        // Fields that are EditText instances take focus and show the error inline; any other view
        // reports it in a short toast.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            CommonUtils.showError(activity.getApplicationContext(), failedView, message);
        } else {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onValidationSucceeded() {
        // The icon is shown only on the success path, just before the request is sent.
        moneyIconView.setVisibility(View.VISIBLE);
        submitWithdraw();
    }

}
