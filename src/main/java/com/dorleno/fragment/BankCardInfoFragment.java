/*
 * Shows one saved bank card and lets the user fill in its branch name and its province, city and
 * district, then posts them to the server. Setup reads bankId and actionFlag from the host
 * activity's intent and starts two fetches. A BankListEvent fills the card fields and builds the
 * three cascading spinners, and a UserAccountEvent fills the real name. The spinner lists and
 * adapters are shared between that handler and the selection listeners, which refill cities and
 * districts. Submitting runs saripaar validation on the branch field; on success the choice is
 * posted, and the reply either shows errors or moves on according to actionFlag.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.adapter.AreaAdapter;
import com.dorleno.init.AccountApi;
import com.dorleno.init.InvestApi;
import com.dorleno.config.PayType;
import com.dorleno.entity.AccountBankObject;
import com.dorleno.entity.AreaObject;
import com.dorleno.entity.ErrorResponseObject;
import com.dorleno.entity.UserObject;
import com.dorleno.event.BankListEvent;
import com.dorleno.event.UserAccountEvent;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.api.ApiCallback;
import com.dorleno.api.ApiResponse;
import com.dorleno.api.HttpRequest;
import com.dorleno.utils.AreaManager;
import com.dorleno.utils.CommonUtils;
import com.dorleno.utils.ToastUtils;
import com.dorleno.view.TitleBar;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Validator.ValidationListener so that validate() reports back through
 * onValidationSucceeded or onValidationFailed.
 */
public class BankCardInfoFragment extends RouteFragment implements Validator.ValidationListener {
    private TextView realnameText;
    private TextView bankNameText;
    private TextView accountText;
    private Button submitButton;
    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private Spinner areaSpinner;
    private ImageView branchWarningImage;
    private LinearLayout missingHintLayout;

    /**
     * The card's saved location, resolved in the bank list handler. The province listener
     * overwrites selectedProvince so it can tell a user's pick from the saved one.
     */
    private AreaObject selectedProvince;
    private AreaObject selectedCity;
    private AreaObject selectedArea;

    /**
     * Read from the intent extras, with 0 when it is absent. It picks the card out of the bank
     * list and is sent with the submit request.
     */
    private int bankId;
    /**
     * True when the last bank list had any entries; it is only read inside the handler that sets
     * it.
     */
    private boolean hasBank;

    private AreaManager areaManager;
    private List<AreaObject> provinces;
    private List<AreaObject> cities;
    private List<AreaObject> districts;
    /**
     * The bank list handler creates these adapters. The spinner listeners refill them in place
     * with clear and addAll, so they must exist before any selection callback runs.
     */
    private AreaAdapter provinceAdapter;
    private AreaAdapter cityAdapter;
    private AreaAdapter districtAdapter;

    /**
     * Falls back to PayType.DEFAULT. BANKCARDINFOMISSING shows the missing-info hint and sends a
     * successful submit to the withdraw form instead of the card list.
     */
    private PayType actionFlag;

    private Validator validator;

    /**
     * Saripaar checks these rules in order: first that the field is filled, then that its text is
     * 5 to 40 characters long. For example, "abc" passes the first rule and fails the second with
     * hint_bank_branch_invalid. The field must be assigned in initView before validate runs.
     */
    @Required(order = 1, messageResId = R.string.hint_bank_branch_required)
    @TextRule(order = 2, minLength = 5, maxLength = 40, messageResId = R.string
            .hint_bank_branch_invalid)
    private EditText branchEdit;

    @Override
    protected void initView() {
        // The title bar belongs to the host activity's layout, so it is looked up there rather
        // than in rootView.
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        realnameText = (TextView) rootView.findViewById(R.id.bankcard_info_realname);
        bankNameText = (TextView) rootView.findViewById(R.id.label_bank);
        accountText = (TextView) rootView.findViewById(R.id.bankinfo_account);
        provinceSpinner = (Spinner) rootView.findViewById(R.id.label_bank_province);
        citySpinner = (Spinner) rootView.findViewById(R.id.label_bank_city);
        areaSpinner = (Spinner) rootView.findViewById(R.id.label_bank_area);
        branchEdit = (EditText) rootView.findViewById(R.id.label_bank_branch);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit_bankcardinfo);
        branchWarningImage = (ImageView) rootView.findViewById(R.id.label_bank_branch_img);
        missingHintLayout = (LinearLayout) rootView.findViewById(R.id.hint_bankcard_info_missing);
    }

    @Override
    protected void initData() {
        titleBar.setTitle(R.string.label_invest_cash);
        titleBar.bindBackButton(getActivity());

        // The host activity's intent must carry extras, because getExtras is dereferenced
        // directly.
        Bundle bundle = activity.getIntent().getExtras();
        bankId = bundle.getInt("bankId", 0);
        actionFlag = (PayType) bundle.getSerializable("actionFlag");
        if (actionFlag == null) {
            actionFlag = PayType.DEFAULT;
        }
        if(actionFlag == PayType.BANKCARDINFOMISSING) {
            missingHintLayout.setVisibility(View.VISIBLE);
        }

        // The validator is bound to this fragment: it inspects the fragment's annotated fields and
        // calls its listener methods.
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @Override
    public void initListeners() {
        // Clicks go to onClick, which acts only on the submit button.
        submitButton.setOnClickListener(this);

        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaObject province = (AreaObject) parent.getItemAtPosition(position);
                // The city list is rebuilt from the area manager using the province's zipcode, and
                // the existing adapter is refilled rather than replaced.
                cities = new ArrayList<AreaObject>(areaManager.getCities(province.getZipcode())
                        .values());
                cityAdapter.clear();
                cityAdapter.addAll(cities);
                cityAdapter.notifyDataSetChanged();
                // A province chosen by the user, not the saved one, starts at its first city.
                if (province != selectedProvince) {
                    citySpinner.setSelection(0);
                }
                selectedProvince = province;

                // Districts are reloaded for the city the city spinner shows: the first one of a
                // new province, or the saved one. This assumes the province has at least one city.
                districts = new ArrayList<AreaObject>(areaManager.getDistricts(((AreaObject) citySpinner
                        .getSelectedItem()).getZipcode()).values());
                districtAdapter.clear();
                districtAdapter.addAll(districts);
                districtAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Districts are reloaded from the chosen city's zipcode into the shared district
                // adapter.
                AreaObject city = (AreaObject) parent.getItemAtPosition(position);
                districts = new ArrayList<AreaObject>(areaManager.getDistricts(city.getZipcode())
                        .values());
                districtAdapter.clear();
                districtAdapter.addAll(districts);
                districtAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void initExtras() {
        // The event bus is registered first, so the onEventMainThread handlers are in place before
        // the fetches start.
        enableEventBus();

        // The bank list handler reads areaManager, so it must be set here before any of those events
        // arrive.
        areaManager = AreaManager.getInstance(activity.getApplicationContext());
        new InvestApi().fetchCashInfo(activity);
        new AccountApi().fetchAccountInfo(activity.getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit_bankcardinfo:
                // validate() reports through onValidationSucceeded, which submits, or through
                // onValidationFailed, which shows the failing rule's message.
                validator.validate();
                break;
            default:
                break;
        }
    }

    public void submitBankCardInfo() {
        // Further clicks are blocked until the reply arrives. The errors branch re-enables the
        // button, and a success moves to another screen.
        submitButton.setClickable(false);
        // bankId goes both into the path and into the bank_id field.
        String url = "/invest/semi-bank-card-info/" + bankId;
        // Each spinner's selected AreaObject supplies a zipcode, so all three spinners need an
        // adapter and a selection; the bank list handler provides both.
        HttpRequest.create().setMethod("POST")
                .addParam("bank_id", bankId)
                .addParam("province", ((AreaObject) provinceSpinner.getSelectedItem()).getZipcode())
                .addParam("city", ((AreaObject) citySpinner.getSelectedItem()).getZipcode())
                .addParam("area", ((AreaObject) areaSpinner.getSelectedItem()).getZipcode())
                .addParam("branch", branchEdit.getText().toString())
                .setUrl(url).execute(JSONObject.class, new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        // A reply that arrives after the activity is gone or finishing is dropped.
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        JSONObject jsonObject = (JSONObject) apiResponse.getData();
                        Bundle bundle;
                        Gson gson = new Gson();
                        try {
                            // The errors value counts only if its string is longer than one
                            // character; otherwise control falls through to the success check.
                            if (jsonObject.has("errors") && jsonObject.getString("errors").length()
                                    > 1) {
                                String error = jsonObject.getString("errors");
                                ErrorResponseObject errorResponseObject = gson.fromJson(error,
                                        ErrorResponseObject.class);

                                // Only the branch entry of the parsed errors is examined. A
                                // maxlength error marks the branch field with the invalid hint;
                                // anything else is toasted together with the raw errors text.
                                Object errors = errorResponseObject.getBranch();
                                if (CommonUtils.containsValue(errors, "maxlength")) {
                                    CommonUtils.showError(activity.getApplicationContext(),
                                            branchEdit, R.string.hint_bank_branch_invalid);
                                } else {
                                    error = activity.getString(R.string.hint_response_unknown)
                                            + "\n" + jsonObject.getString("errors");
                                    ToastUtils.showToast(activity.getApplicationContext(), error, Toast
                                            .LENGTH_LONG);
                                }
                                submitButton.setClickable(true);
                            } else if (jsonObject.getBoolean("success")) {
                                bundle = new Bundle();
                                // When the card info was missing, the user continues to the
                                // withdraw form for this bankId; otherwise the card list opens
                                // with no arguments.
                                if (actionFlag == PayType.BANKCARDINFOMISSING) {
                                    bundle.putInt("bankId", bankId);
                                    SharedFragmentActivity.startFragment(activity,
                                            WithdrawEditFragment.class, bundle);
                                } else {
                                    SharedFragmentActivity.startFragment(activity,
                                            BankcardFragment.class, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Linear search for the card whose id equals bankId. It returns the first match, or null when
     * the list is empty or no id matches.
     */
    protected AccountBankObject findBankById(List<AccountBankObject> bankList) {
        for (AccountBankObject bank : bankList) {
            if (bank.getId() == bankId) {
                return bank;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout
                .fragment_bankcard_info);
    }

    public void onEventMainThread(BankListEvent bankListEvent) {
        // The loading dialog is dismissed whatever the list holds, but the fields are filled only
        // when the card is found.
        CommonUtils.dismissDialog(loadingDialog);
        hasBank = bankListEvent.getBankList().size() > 0;
        AccountBankObject bank = findBankById(bankListEvent.getBankList());

        if (hasBank && (bank != null)) {
            bankNameText.setText(bank.getName());
            // Only the last four characters of the account are shown, so the account must have at
            // least four. For a 12-character account, substring starts at index 8.
            accountText.setText(getString(R.string.hint_last_card_number)
                    + bank.getAccount().substring(bank
                    .getAccount().length() - 4));
            branchEdit.setText(bank.getBranch());

            // The first argument is 1, 2 and 3 for the province, city and area codes respectively,
            // matching the order of the three spinners.
            selectedProvince = areaManager.getArea(1,
                    String.valueOf(bank.getProvince()));
            selectedCity = areaManager.getArea(2, String.valueOf(bank.getCity
                    ()));
            selectedArea = areaManager.getArea(3, String.valueOf(bank.getArea()));

            provinces = new ArrayList<AreaObject>(areaManager.getProvinces()
                    .values());
            provinceAdapter = new AreaAdapter(activity,
                    R.layout.dropdown_item, provinces);
            // A negative position, meaning the saved area is not in the list, is clamped to the
            // first entry; the city and district steps below use the same rule.
            int pos = provinceAdapter.getPosition(selectedProvince);
            pos = pos < 0 ? 0 : pos;
            // Selection callbacks from this spinner read cityAdapter and districtAdapter, which
            // are built further down in this same handler.
            provinceSpinner.setAdapter(provinceAdapter);
            provinceSpinner.setSelection(pos);

            // Cities and districts are loaded from the card's saved province and city codes rather
            // than from the spinners, so the saved city and district can be preselected.
            cities = new ArrayList<AreaObject>(areaManager.getCities(String
                    .valueOf(bank.getProvince())).values());
            cityAdapter = new AreaAdapter(activity,
                    R.layout.dropdown_item, cities);
            pos = cityAdapter.getPosition(selectedCity);
            pos = pos < 0 ? 0 : pos;
            citySpinner.setAdapter(cityAdapter);
            citySpinner.setSelection(pos);

            districts = new ArrayList<AreaObject>(areaManager
                    .getDistricts(String.valueOf(bank.getCity())).values());
            districtAdapter = new AreaAdapter(activity, R.layout
                    .dropdown_item, districts);
            pos = districtAdapter.getPosition(selectedArea);
            pos = pos < 0 ? 0 : pos;
            areaSpinner.setAdapter(districtAdapter);
            areaSpinner.setSelection(pos);
        }
    }

    public void onEventMainThread(UserAccountEvent userAccountEvent) {
        UserObject user = userAccountEvent.getUser();
        userAccountEvent.getAccount();

        // The event's user object must be non-null; only its real name is shown.
        realnameText.setText(user.getRealname());
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();
        // An EditText that fails gets focus and an inline error; any other view gets a short toast
        // with the same message.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            CommonUtils.showError(activity.getApplicationContext(), failedView, message);
        } else {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onValidationSucceeded() {
        // The branch warning image is revealed once the branch passes validation, and then the
        // info is submitted.
        branchWarningImage.setVisibility(View.VISIBLE);
        submitBankCardInfo();
    }
}
