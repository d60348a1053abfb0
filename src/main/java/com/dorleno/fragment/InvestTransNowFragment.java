/*
 * Shows the details of one tender the user holds and lets them transfer it once they enter a
 * six-digit SMS code. initExtras builds a Gson with a Double adapter and calls loadTender, whose
 * response fills the text views, including fee and bonus amounts worked out from the tender. A
 * submit tap runs Saripaar validation on the code field. On success, submitTender posts the code;
 * a successful answer opens the transfer list and finishes this activity, and a failed one is
 * turned into a field error or a toast. tenderId comes from the arguments in initData, and gson
 * must exist before either response is parsed.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.adapter.DoubleTypeAdapter;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.entity.ErrorResponseObject;
import com.dorleno.entity.TenderObject;
import com.dorleno.fragment.base.LoadingDialogFragment;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.NetworkUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.UrlUtils;
import com.dorleno.view.TitleBar;
import com.dorleno.view.YanzhengmaButton;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Regex;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InvestTransNowFragment extends RouteFragment implements Validator.ValidationListener {

    /**
     * Checked by the validator before any submit; a mismatch reaches onValidationFailed with the
     * invalid-code message.
     */
    @Regex(pattern = "[0-9]{6}", messageResId = R.string.toast_register_verify_code_invalid, order = 1)
    private EditText codeInput;

    private Button submitButton;
    private YanzhengmaButton codeButton;

    private TextView nameText;
    private TextView moneyText;
    private TextView aprText;
    private TextView yesInterestText;
    private TextView waitInterestText;
    private TextView remainDaysText;
    private TextView feeText;
    private TextView bonusFundsText;
    private TextView fullBonusText;

    /**
     * Read from the "tenderId" argument, 0 if absent; both the load and submit URLs end with it.
     */
    private int tenderId;
    private Gson gson;
    private Validator validator;

    /**
     * An unauthorized status hands off to route(). Otherwise, a response without a "tender" object
     * leaves every field empty.
     */
    private void loadTender() {
        HttpRequest.create().setUrl("/invest/transnow/" + Integer.toString(tenderId)).execute(JSONObject.class,
                new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        CommonUtils.dismissDialog(loadingDialog);
                        if (apiResponse.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            route();
                        } else {
                            JSONObject data = (JSONObject) apiResponse.getData();
                            JSONObject tenderObject = JsonUtils.getJSONObject(data, "tender", (JSONObject)null);
                            if (tenderObject != null) {
                                // Uses the Gson from initExtras with its Double adapter.
                                TenderObject tender = gson.fromJson(tenderObject.toString(), TenderObject.class);
                                // Both rates default to 0.0 when absent, so the fee and the extra
                                // part of the bonus become 0.
                                double fee = JsonUtils.getDouble(data, "serviceRate", 0.0);
                                double extraFunds = JsonUtils.getDouble(data, "extra", 0.0);
                                nameText.setText(tender.getBorrow().getName());
                                moneyText.setText(tender.getAccount() + getString(R.string.unit_account));
                                aprText.setText(tender.getBorrow().getApr() + "%");
                                yesInterestText.setText(tender.getRepaymentYesinterest() + getString(R.string.unit_account));
                                waitInterestText.setText(tender.getWaitInterest() + getString(R.string.unit_account));
                                // Days left, computed in seconds and truncated by integer
                                // division. For example, 216000 s left gives 216000/86400 = 2, not
                                // 2.5.
                                remainDaysText.setText(Long.toString((tender.getBorrow().getEndTime() - System.currentTimeMillis() / 1000L) / (3600L * 24)));
                                // Fee is serviceRate times the amount; for example, 0.005 * 10000
                                // = 50.
                                feeText.setText(UrlUtils.formatAmount(fee * tender.getAccount()) + getString(R.string.unit_account));
                                // Bonus is the extra amount plus 1% of the amount times the
                                // borrow's funds; for example, 10 + 0.01*10000*2 = 210.
                                bonusFundsText.setText(UrlUtils.formatAmount(extraFunds + 0.01 * tender.getAccount() * tender.getBorrow().getFunds()) + getString(R.string.unit_account));
                                // 0.1% of the amount; for example, 10000 gives 10.
                                fullBonusText.setText(UrlUtils.formatAmount(0.001 * tender.getAccount()) + getString(R.string.unit_account));
                            }
                        }
                    }
                });
    }

    /**
     * Shows a loading dialog and posts the trimmed code as mobileCheck together with codeLifetime
     * "now"; every response closes the dialog.
     */
    private void submitTender() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToast(activity, R.string.network_error);
        } else {
            loadingDialog = new LoadingDialogFragment();
            loadingDialog.show(getFragmentManager(), "LoadingFragment");
            HttpRequest.create().setMethod("POST").addParam("mobileCheck", getCode())
                    .addParam("codeLifetime", "now").setUrl("/invest/transnow/" + Integer.toString(tenderId))
                    .execute(JSONObject.class,
                            new ApiCallback() {
                                @Override
                                public void onResponse(ApiResponse apiResponse) {
                                    CommonUtils.dismissDialog(loadingDialog);
                                    JSONObject data = (JSONObject) apiResponse.getData();
                                    if (!JsonUtils.getBoolean(data, "success",false)) {
                                        try {
                                            // An "errors" string longer than one character is
                                            // parsed as an object of field errors.
                                            if (data.has("errors") && data.getString("errors").length()>1) {
                                                ErrorResponseObject errorResponseObject = gson.fromJson(data.getString("errors"), ErrorResponseObject.class);
                                                // "mismatch" and "validation.before" are shown on the
                                                // code field. Any other field error code shows the
                                                // failure toast.
                                                if (CommonUtils.containsValue(errorResponseObject.getMobileCheck(),"mismatch")) {
                                                    CommonUtils.showError(activity.getApplicationContext(),
                                                            codeInput, R.string.toast_register_verify_code_invalid);
                                                }else if(CommonUtils.containsValue(errorResponseObject.getCodeLifetime(),"validation.before")){
                                                    CommonUtils.showError(activity.getApplicationContext(),
                                                            codeInput, R.string.toast_register_verify_code_expired);
                                                }else{
                                                    ToastUtils.showToast(activity, R.string.toast_transnow_submit_failed);
                                                }
                                            }else{
                                                // Otherwise the toast joins the failure text, the
                                                // raw errors string and, if present, the message,
                                                // one per line.
                                                String errorString = getString(R.string.toast_transnow_submit_failed) + "\n" + JsonUtils.getString(data, "errors","");
                                                if(data.has("message")){
                                                    errorString = errorString + "\n" +  JsonUtils.getString(data, "message","");
                                                }
                                                ToastUtils.showToast(activity.getApplicationContext(),errorString,Toast.LENGTH_LONG);
                                            }
                                        } catch (JSONException | JsonSyntaxException e) {
                                            // Also errors that are plain text, not an object of
                                            // field errors.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ToastUtils.showToast(activity, R.string.toast_transnow_submit_success);
                                        // Opens the transfer list before closing this screen.
                                        SharedFragmentActivity.startFragment(activity, InvestTransFragment.class, null);
                                        activity.finish();
                                    }
                                }
                            });
        }
    }

    @Override
    protected void initView() {
        titleBar = (TitleBar)getActivity().findViewById(R.id.title_bar);
        codeInput = (EditText)rootView.findViewById(R.id.edit_verify_code);
        submitButton = (Button)rootView.findViewById(R.id.btn_submit);
        codeButton = (YanzhengmaButton)rootView.findViewById(R.id.btn_get_code);

        nameText = (TextView) rootView.findViewById(R.id.value_name);
        moneyText = (TextView) rootView.findViewById(R.id.value_money);
        aprText = (TextView) rootView.findViewById(R.id.value_apr);
        yesInterestText = (TextView) rootView.findViewById(R.id.value_yes_interest);
        waitInterestText = (TextView) rootView.findViewById(R.id.value_wait_interest);
        remainDaysText = (TextView) rootView.findViewById(R.id.value_remain_days);
        feeText = (TextView) rootView.findViewById(R.id.value_fee);
        bonusFundsText = (TextView) rootView.findViewById(R.id.value_bonus_funds);
        fullBonusText = (TextView) rootView.findViewById(R.id.value_full_bonus);
    }

    @Override
    protected void initData() {
        titleBar.setTitle(R.string.label_invest_trans);
        tenderId = getArguments().getInt("tenderId",0);
        // Sets the code button's count to 60.
        codeButton.setCount(60);
    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);
        submitButton.setOnClickListener(this);
        // The validator is created here, so onClick works only after initListeners has run.
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @Override
    protected void initExtras() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Double.class, new DoubleTypeAdapter());
        gson = gsonBuilder.create();
        loadTender();
    }

    public String getCode(){
        return this.codeInput.getText().toString().trim();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_submit:
                validator.validate();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_invest_transnow);
    }

    @Override
    public void onValidationSucceeded() {
        submitTender();
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();
        // An invalid text field gets focus and an inline error; any other failed view shows the
        // message as a toast.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            CommonUtils.showError(activity.getApplicationContext(), failedView, message);
        } else {
            ToastUtils.showToast(activity, message);
        }
    }

}
