/*
 * Shows the investor's money statistics loaded from the semi-stat endpoint: balances, hongbao
 * sums, borrow revenue and capital, recharge and cash-out sums, and invest totals. initExtras
 * starts the single request. The callback either hands an unauthorised response to route() or
 * parses the JSON and writes each value into its text view. Two summary rows, cash total and
 * account sum, expand or collapse their detail panels when tapped. No state is kept beyond the
 * view references.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.JsonUtils;
import com.dorleno.utils.UrlUtils;
import com.dorleno.view.TitleBar;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InvestStatFragment extends RouteFragment {
    /**
     * Tapping either row toggles its matching detail panel through onClick.
     */
    private RelativeLayout cashTotalRow;
    private RelativeLayout accountRow;
    private LinearLayout cashTotalDetailPanel;
    private LinearLayout accountDetailPanel;

    private TextView useMoneyValue;
    private TextView hongbaoValue;
    private TextView noUseMoneyValue;
    private TextView borrowRevenueBeforeValue;
    private TextView borrowRevenueNowValue;
    private TextView rechargeValue;
    private TextView cashTotalValue;
    private TextView cashAccountValue;
    private TextView cashFeeValue;
    private TextView accountSumValue;
    private TextView investNowValue;
    private TextView investBeforeValue;
    private TextView investZhuanValue;
    private TextView borrowCapitalValue;
    private TextView borrowInterestValue;
    private TextView preHongbaoValue;

    /**
     * Shows a GONE view and hides any other. An INVISIBLE view also becomes GONE, so a toggle
     * never leaves a panel invisible while it still takes up space.
     */
    private void toggleVisibility(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_invest_stat);
    }

    private void loadStats() {
        HttpRequest.create()
                .setUrl("/invest/semi-stat")
                .execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // The dialog is dismissed before the status check, so it closes on both
                        // the unauthorised path and the success path.
                        CommonUtils.dismissDialog(loadingDialog);
                        // A 401 skips parsing and calls route() from the base class instead.
                        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            route();
                        } else {
                            JSONObject obj = (JSONObject) response.getData();
                            try {
                                // Only the first element of each borrow-amount array is read. An
                                // empty array throws JSONException, and then none of the views
                                // below are set.
                                JSONObject borrowAmountBefore = obj.getJSONArray("sumBorrowAmountBefore")
                                        .getJSONObject(0);
                                // A missing interest value falls back to the text null, so the
                                // checks below turn both a missing key and a value that reads as
                                // null into 0.00. For example, an absent interest gives 0.00,
                                // while 12.50 passes through unchanged.
                                String borrowRevenueBefore = JsonUtils.getString(borrowAmountBefore,
                                        "interest", "null");
                                JSONObject borrowAmount = obj.getJSONArray("sumBorrowAmount")
                                        .getJSONObject(0);
                                String borrowRevenueNow = JsonUtils.getString(borrowAmount,
                                        "interest", "null");
                                String borrowCapital = JsonUtils.getString(borrowAmount, "capital", "null");
                                if (borrowRevenueBefore.equals("null")) {
                                    borrowRevenueBefore = "0.00";
                                }
                                if (borrowRevenueNow.equals("null")) {
                                    borrowRevenueNow = "0.00";
                                }
                                if (borrowCapital.equals("null")) {
                                    borrowCapital = "0.00";
                                }
                                // These balances and sums are shown exactly as the server sends
                                // them. Only the hongbao, cash-account, zhuan and pre-hongbao
                                // values go through UrlUtils.formatAmount.
                                useMoneyValue.setText(obj.getJSONObject("account")
                                        .getString("use_money"));
                                noUseMoneyValue.setText(obj.getJSONObject("account")
                                        .getString("no_use_money"));
                                hongbaoValue.setText(UrlUtils.formatAmount(obj.getDouble("sumHongbao")));
                                borrowRevenueBeforeValue.setText(borrowRevenueBefore);
                                borrowRevenueNowValue.setText(borrowRevenueNow);
                                rechargeValue.setText(obj.getString("sumRecharge"));
                                cashTotalValue.setText(obj.getString("sumCashTotal"));
                                cashFeeValue.setText(obj.getString("sumFee"));
                                // The cash-account figure is derived: sumCashTotal minus sumFee,
                                // parsed from the same text already shown above. For example,
                                // 1000.00 and 2.00 give 998.0 before formatting.
                                double cashTotal = Double.parseDouble(JsonUtils.getString(obj, "sumCashTotal", "0"));
                                double fee = Double.parseDouble(JsonUtils.getString(obj, "sumFee", "0"));
                                cashAccountValue.setText(UrlUtils.formatAmount(cashTotal - fee));
                                accountSumValue.setText(obj.getString("sumAccount"));
                                investNowValue.setText(obj.getString("sumInvestNow"));
                                investBeforeValue.setText(obj.getString("sumInvestBefore"));
                                investZhuanValue.setText(UrlUtils.formatAmount(obj.getDouble("sumInvestZhuan")));
                                borrowCapitalValue.setText(borrowCapital);
                                // The interest row reuses borrowRevenueNow, so it shows the same
                                // value as the current borrow-revenue row, including the 0.00
                                // fallback.
                                borrowInterestValue.setText(borrowRevenueNow);
                                preHongbaoValue.setText(UrlUtils.formatAmount(obj.getDouble("sumPreHongbao")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

    }

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        useMoneyValue = (TextView) rootView.findViewById(R.id.value_account_use_money);
        hongbaoValue = (TextView) rootView.findViewById(R.id.value_account_hongbao);
        noUseMoneyValue = (TextView) rootView.findViewById(R.id.value_account_no_use_money);
        borrowRevenueBeforeValue = (TextView) rootView.findViewById(R.id.value_sum_borrow_revenue_before);
        borrowRevenueNowValue = (TextView) rootView.findViewById(R.id.value_sum_borrow_revenue_now);
        rechargeValue = (TextView) rootView.findViewById(R.id.value_sum_recharge);
        cashTotalValue = (TextView) rootView.findViewById(R.id.value_sum_cash_total);
        cashAccountValue = (TextView) rootView.findViewById(R.id.value_sum_cash_account);
        cashFeeValue = (TextView) rootView.findViewById(R.id.value_sum_cash_fee);
        accountSumValue = (TextView) rootView.findViewById(R.id.value_sum_account);
        investNowValue = (TextView) rootView.findViewById(R.id.value_sum_invest_now);
        investBeforeValue = (TextView) rootView.findViewById(R.id.value_sum_invest_before);
        investZhuanValue = (TextView) rootView.findViewById(R.id.value_sum_invest_zhuan);
        borrowCapitalValue = (TextView) rootView.findViewById(R.id.value_sum_borrow_amount_capital);
        borrowInterestValue = (TextView) rootView.findViewById(R.id.value_sum_borrow_amount_interest);
        preHongbaoValue = (TextView) rootView.findViewById(R.id.value_sum_pre_hongbao);
        cashTotalRow = (RelativeLayout) rootView.findViewById(R.id.sum_cash_total);
        accountRow = (RelativeLayout) rootView.findViewById(R.id.sum_account);
        cashTotalDetailPanel = (LinearLayout) rootView.findViewById(R.id.detail_sum_cash_total);
        accountDetailPanel = (LinearLayout) rootView.findViewById(R.id.detail_sum_account);
    }

    @Override
    protected void initData() {
        titleBar.showBackTitle(R.string.label_my_account_short, R.string.label_invest_stat);
    }

    @Override
    protected void initListeners() {
        // Only the two summary rows are clickable, and onClick dispatches on their ids.
        titleBar.bindBackButton(activity);
        cashTotalRow.setOnClickListener(this);
        accountRow.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {
        // Loading starts from initExtras, not from onResume, so this class does not repeat the
        // request on every resume.
        loadStats();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sum_cash_total:
                toggleVisibility(cashTotalDetailPanel);
                break;
            case R.id.sum_account:
                toggleVisibility(accountDetailPanel);
                break;
            default:
                break;
        }
    }
}
