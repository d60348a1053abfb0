/*
 * Lets a user top up their account through a mobile payment SDK. onResume requests cash and
 * account info, and the events that arrive on the main thread set up the screen: either a
 * card-entry field or the bound default card, plus the balance and link texts. Tapping submit runs
 * the saripaar Validator over the annotated fields, and on success submitRecharge disables the
 * button and asks InvestApi for a recharge. A TradeEvent re-enables the button and hands the
 * signed trade to MobileSecurePayer, whose result string returns to mHandler as message 1 and is
 * shown in a dialog; a successful payment also opens the recharge records.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.entity.AccountBankObject;
import com.dorleno.entity.AccountObject;
import com.dorleno.entity.ImageObject;
import com.dorleno.entity.TradeInfo;
import com.dorleno.entity.TradeRiskItemInfo;
import com.dorleno.entity.UserObject;
import com.dorleno.event.BankListEvent;
import com.dorleno.event.TradeEvent;
import com.dorleno.event.UserAccountEvent;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.init.AccountApi;
import com.dorleno.init.InvestApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.ImageCallback;
import com.dorleno.utils.ImageLoadTask;
import com.dorleno.utils.ToastUtils;
import com.dorleno.utils.UrlUtils;
import com.dorleno.utils.watchers.AccountTextWatcher;
import com.dorleno.utils.watchers.DecimalInputWatcher;
import com.dorleno.view.TitleBar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Checked;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.yintong.pay.utils.BaseHelper;
import com.yintong.pay.utils.MobileSecurePayer;
import com.yintong.pay.utils.PayOrder;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * Acts as its own image callback for the bank logo and as the validation listener, so every
 * validate() call ends in onValidationFailed or onValidationSucceeded.
 */
public class RechargeFragment extends RouteFragment implements ImageCallback, Validator.ValidationListener {
    /**
     * The order values set the sequence in which the Validator checks fields: the amount first,
     * then the agreement box, then the card number's presence and length; the failing view and
     * rule are handed to onValidationFailed.
     */
    @Required(order = 1, messageResId = R.string.hint_recharge_amount)
    private EditText rechargeAmountInput;
    @Checked(order = 2, messageResId = R.string.hint_check_recharge_agreement)
    @Required(order = 5)
    private CheckBox agreementCheckBox;
    /**
     * The 6 to 23 length is checked on the raw text as typed, which may include spaces;
     * submitRecharge strips the spaces only afterwards.
     */
    @Required(order = 3, messageResId = R.string.hint_valid_bank_account)
    @TextRule(order = 4, minLength = 6, maxLength = 23, messageResId = R.string.hint_valid_bank_account)
    private EditText bankCardInput;
    private TextView useMoneyText;
    private TextView usernameText;
    private Button submitButton;
    /**
     * Set by each BankListEvent; true means a card is already bound, so the typed card field is
     * hidden and bankAccount holds the default card's account.
     */
    private boolean hasBoundCard;
    private LinearLayout defaultBankLayout;
    private TextView bankNameText;
    private ImageView bankLogoView;
    private TextView defaultCardNumberText;
    private TextView supportedBanksText;
    /**
     * Account number sent with the recharge request: the first bound card when hasBoundCard is
     * true, otherwise the typed number with spaces removed at submit time.
     */
    private String bankAccount;
    private Validator validator;

    /**
     * Created during field initialisation; its case 1 receives the result string from the payAuth
     * call in startPay.
     */
    private Handler mHandler = createHandler();

    /**
     * Copies the signing and order fields of the server-built TradeInfo into the SDK's PayOrder
     * one to one; risk_item must already be set on the TradeInfo, which startPay does before
     * calling this.
     */
    private PayOrder buildPayOrder(TradeInfo tradeInfo) {
        PayOrder order = new PayOrder();
        order.setBusi_partner(tradeInfo.getBusi_partner());
        order.setSign_type(tradeInfo.getSign_type());
        order.setSign(tradeInfo.getSign());
        order.setBusi_partner(tradeInfo.getBusi_partner());
        order.setNo_order(tradeInfo.getNo_order());
        order.setDt_order(tradeInfo.getDt_order());
        order.setName_goods(tradeInfo.getName_goods());
        order.setMoney_order(tradeInfo.getMoney_order());
        order.setNotify_url(tradeInfo.getNotify_url());
        order.setValid_order(tradeInfo.getValid_order());
        order.setRisk_item(tradeInfo.getRisk_item());
        order.setInfo_order(tradeInfo.getInfo_order());
        order.setUser_id(tradeInfo.getUser_id());
        order.setId_type(tradeInfo.getId_type());
        order.setId_no(tradeInfo.getId_no());
        order.setAcct_name(tradeInfo.getAcct_name());
        order.setCard_no(tradeInfo.getCard_no());
        order.setOid_partner(tradeInfo.getOid_partner());
        return order;
    }


    /**
         * 开始支付<br>
         * 1、生成PayOrder对象<br>
         * 2、调起安全支付服务
         */
    private void startPay(TradeInfo tradeInfo, TradeRiskItemInfo riskItemInfo) {
        // The risk item is serialised to JSON with Gson and stored on the trade first, so the
        // PayOrder built from it carries that JSON.
        tradeInfo.setRisk_item(new Gson().toJson(riskItemInfo));
        String strInfo = BaseHelper.toJSONString(buildPayOrder(tradeInfo));
        // The 1 passed here is the what value the handler's switch matches; a result arriving
        // under any other code would reach no branch.
        new MobileSecurePayer().payAuth(
                strInfo, mHandler, 1, activity, false);
    }

    private Handler createHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                // msg.obj is cast to String before the switch, so every message posted to this
                // handler must carry a String or null.
                String strRet = (String) msg.obj;
                switch (msg.what) {
                    case 1: {
                        // optString yields an empty string for a missing key, so a result without
                        // ret_code falls through to the final else and shows the failure dialog.
                        JSONObject objContent = BaseHelper.string2JSON(strRet);
                        String retCode = objContent.optString("ret_code");
                        String retMsg = objContent.optString("ret_msg");
                        // Only ret_code 0000 together with result_pay SUCCESS counts as paid and
                        // opens the recharge records; 0000 with any other result_pay shows ret_msg
                        // and the code.
                        if ("0000".equals(retCode)) {
                            String result_pay = objContent.optString("result_pay");
                            if ("SUCCESS".equalsIgnoreCase(result_pay)) {
                                BaseHelper.showDialog(activity, "提示", "支付成功，交易状态码：" + retCode, android.R.drawable.ic_dialog_alert);
                                openRechargeRecords();
                            } else {
                                BaseHelper.showDialog(activity, "提示", retMsg + "，交易状态码:" + retCode, android.R.drawable.ic_dialog_alert);
                            }
                        } else if ("2008".equals(retCode)) {
                            String result_pay = objContent.optString("result_pay");
                            if ("PROCESSING".equalsIgnoreCase(result_pay)) {
                                BaseHelper.showDialog(activity, "提示", objContent.optString("ret_msg") + "交易状态码：" + retCode, android.R.drawable.ic_dialog_alert);
                            }
                        } else {
                            // 其他状态值则为交易失败
                            BaseHelper.showDialog(activity, "提示", retMsg + "，交易状态码:" + retCode, android.R.drawable.ic_dialog_alert);
                        }
                    }
                    break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void initView() {
        useMoneyText = (TextView) rootView.findViewById(R.id.account_use_money);
        usernameText = (TextView) rootView.findViewById(R.id.bankcard_username);
        rechargeAmountInput = (EditText) rootView.findViewById(R.id.recharge_money);
        agreementCheckBox = (CheckBox) rootView.findViewById(R.id.recharge_reademe);
        submitButton = (Button) rootView.findViewById(R.id.recharge_submit);
        bankCardInput = (EditText) rootView.findViewById(R.id.bankcard_account);
        defaultBankLayout = (LinearLayout) rootView.findViewById(R.id.default_bank);
        bankLogoView = (ImageView) rootView.findViewById(R.id.bank_logo);
        bankNameText = (TextView) rootView.findViewById(R.id.bank_name);
        defaultCardNumberText = (TextView) rootView.findViewById(R.id.def_bankcard_account);
        supportedBanksText = (TextView) rootView.findViewById(R.id.supported_banks);
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
    }

    @Override
    public void onImageLoaded(ImageObject data) {
        bankLogoView.setImageBitmap(data.getBitmap());
    }

    @Override
    protected void initData() {
        titleBar.showBackAndRightText(R.string.button_return, R.string.label_recharge, R.string.label_recharge_records);
        validator = new Validator(this);
        validator.setValidationListener(this);
        bankCardInput.addTextChangedListener(new AccountTextWatcher(bankCardInput, 4));
    }

    @Override
    protected void initListeners() {
        titleBar.bindBackButton(activity);
        titleBar.setRightLayoutClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {
        // The onEventMainThread handlers below receive bank list, account and trade events only
        // after this subscription is enabled.
        enableEventBus();
    }

    /**
     * kind 0 makes TradeRecordsFragment open on its recharge tab.
     */
    public void openRechargeRecords() {
        Bundle bundle = new Bundle();
        bundle.putInt("kind", 0);
        SharedFragmentActivity.startFragmentNoScroll(activity, TradeRecordsFragment.class, bundle);
    }

    /**
     * Reached from onValidationSucceeded; it repeats the amount and agreement checks, so an empty
     * amount or an unchecked box still stops the request here.
     */
    public void submitRecharge() {
        String amountText = rechargeAmountInput.getText().toString();
        if (amountText == null || amountText.length() == 0) {
            ToastUtils.showToast(getActivity(), getResources().getString(R.string.hint_recharge_amount));
            return;
        }
        Double amount = Double.parseDouble(amountText);
        if (!agreementCheckBox.isChecked()) {
            ToastUtils.showToast(getActivity(), getResources().getString(R.string.hint_check_recharge_agreement));
            return;
        }
        // With no bound card the typed number is used with its spaces removed, e.g. "1234 5678
        // 9012" becomes "123456789012".
        if (!hasBoundCard) {
            bankAccount = bankCardInput.getText().toString().replaceAll(" ", "");
        }
        // The button stays unclickable until the TradeEvent handler turns it back on.
        submitButton.setClickable(false);
        InvestApi api = new InvestApi();
        api.requestRecharge(activity, amount, bankAccount, "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recharge_submit:
                // The outcome arrives through the listener callbacks, not as a return value.
                validator.validate();
                break;
            case R.id.frame_title_right:
                openRechargeRecords();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_recharge);
    }

    @Override
    public void onDestroy() {
        // Restores routeEnabled, which the UserAccountEvent handler sets to false once the user is
        // verified.
        routeEnabled = true;
        super.onDestroy();
    }

    public void onEventMainThread(BankListEvent bankListEvent) {
        CommonUtils.dismissDialog(loadingDialog);
        // An empty list means no card is bound, so the screen switches to card entry with the
        // bind-and-recharge label; otherwise the default card is shown and the typed field hidden.
        hasBoundCard = bankListEvent.getBankList().size() > 0;
        if(!hasBoundCard) {
            submitButton.setText(getActivity().getResources().getString(R.string.btn_bind_and_recharge));
            bankCardInput.setVisibility(View.VISIBLE);
            defaultBankLayout.setVisibility(View.GONE);
        } else {
            submitButton.setText(getActivity().getResources().getString(R.string.btn_recharge));
            bankCardInput.setVisibility(View.GONE);
            defaultBankLayout.setVisibility(View.VISIBLE);
            // The first entry is taken as the default card; its bank code names the logo image
            // that is loaded in the background.
            AccountBankObject defaultBank = bankListEvent.getBankList().get(0);
            ImageLoadTask bankLogoTask = new ImageLoadTask(activity.getApplicationContext(), this);
            bankLogoTask.execute("https://www.site.example/images/banks/" + defaultBank.getBankCode() + ".png");
            bankNameText.setText(defaultBank.getName());
            defaultCardNumberText.setText(UrlUtils.maskText(defaultBank.getAccount(), 4, 4));
            bankAccount = defaultBank.getAccount();
        }
    }

    public void onEventMainThread(TradeEvent tradeEvent) {
        // Dismisses the loading dialog and re-enables submit before passing the trade and its risk
        // item to startPay.
        CommonUtils.dismissDialog(loadingDialog);
        submitButton.setClickable(true);
        startPay(tradeEvent.getTrade(), tradeEvent.getRiskItem());
    }

    public void onEventMainThread(UserAccountEvent userAccountEvent) {
        UserObject user = userAccountEvent.getUser();
        AccountObject account = userAccountEvent.getAccount();
        // 未通过实名认证时先跳转到认证页面
        if (user.getRealStatus() != 1) {
            ToastUtils.showToast(activity.getApplicationContext(), R.string.hint_identify_required, Toast.LENGTH_LONG);
            Bundle bundle = new Bundle();
            bundle.putInt("realStatus", user.getRealStatus());
            SharedFragmentActivity.startFragment(activity, IdentifyRealNameFragment.class, bundle);
            activity.finish();
        } else {
            // Only verified users get the decimal input watcher, the linked agreement and bank
            // texts, their name and their balance.
            rechargeAmountInput.addTextChangedListener(new DecimalInputWatcher(rechargeAmountInput));
            agreementCheckBox.setAutoLinkMask(Linkify.WEB_URLS);
            agreementCheckBox.setAutoLinkMask(0);
            // UrlUtils.createLinkText rebuilds the text with links, and LinkMovementMethod makes
            // those links respond to taps.
            agreementCheckBox.setText(UrlUtils.createLinkText(getActivity(), activity, agreementCheckBox.getText()));
            agreementCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
            usernameText.setText(user.getRealname());
            // The balance is shown as the account's use money followed by the yuan suffix string.
            useMoneyText.setText(account.getUseMoney() + getString(R.string.chinese_yuan));
            supportedBanksText.setAutoLinkMask(Linkify.WEB_URLS);
            supportedBanksText.setAutoLinkMask(0);
            supportedBanksText.setText(UrlUtils.createLinkText(getActivity(), activity, supportedBanksText.getText()));
            supportedBanksText.setMovementMethod(LinkMovementMethod.getInstance());
            routeEnabled = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the Umeng page record begun in onResume.
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume requests cash and account info again, so the screen's data is refreshed
        // whenever it comes back into view.
        InvestApi investApi = new InvestApi();
        investApi.fetchCashInfo(activity.getApplicationContext());
        AccountApi accountApi = new AccountApi();
        accountApi.fetchAccountInfo(activity.getApplicationContext());
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();
        // CheckBox is a TextView subclass, so the agreement box also takes this branch; the toast
        // only covers views outside the TextView hierarchy.
        if (failedView instanceof TextView) {
            failedView.requestFocus();
            CommonUtils.showError(activity.getApplicationContext(), failedView, message);
        } else {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onValidationSucceeded() {
        submitRecharge();
    }
}
