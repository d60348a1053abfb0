/*
 * Shows the user's bank cards so one can be chosen for withdrawal. initExtras enables the event
 * bus and asks InvestApi for cash info; each BankListEvent then switches between an empty-state
 * layout and the card list. Tapping a card passes its id as "bankId" either to
 * BankCardInfoFragment, when its details are incomplete, or to WithdrawEditFragment. The title's
 * right area opens the withdrawal records, and the verify button opens RechargeFragment.
 */
package com.dorleno.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.adapter.BankCardAdapter;
import com.dorleno.config.PayType;
import com.dorleno.entity.AccountBankObject;
import com.dorleno.event.BankListEvent;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.init.InvestApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.view.TitleBar;

public class WithdrawFragment extends RouteFragment {

    /**
     * Recomputed from each BankListEvent.
     */
    private boolean hasBankCards;
    private LinearLayout noDefaultBankLayout;
    private LinearLayout bankListContainer;
    private ListView bankListView;
    private Button verifyButton;
    private TextView headerTitleView;

    @Override
    protected void initView() {
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);
        noDefaultBankLayout = (LinearLayout) rootView.findViewById(R.id.no_default_bank);
        verifyButton = (Button) rootView.findViewById(R.id.btn_goto_bankcard_verify);

        bankListContainer = (LinearLayout) rootView.findViewById(R.id.bankcard_list_container);
        bankListView = (ListView) rootView.findViewById(R.id.bankcard_list);
    }

    @Override
    protected void initData() {
        titleBar.showBackAndRightText(R.string.button_return, R.string.label_tixian, R.string.label_cashout_records);
        // Inflated against the list for layout params but not attached, because addHeaderView
        // attaches it.
        View headerView = this.activity.getLayoutInflater().inflate(R.layout.list_header, bankListView, false);
        headerTitleView = (TextView)headerView.findViewById(R.id.list_header_title);
        // Passing false for isSelectable makes the header unclickable as a list item.
        bankListView.addHeaderView(headerView, null, false);

    }

    @Override
    public void initListeners() {
        titleBar.bindBackButton(getActivity());
        // Clicks on the right title area arrive in onClick under frame_title_right.
        titleBar.setRightLayoutClickListener(this);
        verifyButton.setOnClickListener(this);

    }

    @Override
    protected void initExtras() {
        enableEventBus();
        InvestApi investService = new InvestApi();
        investService.fetchCashInfo(activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_goto_bankcard_verify:
                // Opened without extras.
                SharedFragmentActivity.startFragment(activity, RechargeFragment.class, null);
                break;
            case R.id.frame_title_right:
                Bundle bundle = new Bundle();
                // Kind 1 is the same records filter that WithdrawEditFragment opens after a
                // successful withdrawal.
                bundle.putInt("kind", 1);
                SharedFragmentActivity.startFragmentNoScroll(activity, TradeRecordsFragment.class, bundle);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_withdraw);
    }

    public void onEventMainThread(BankListEvent bankListEvent) {
        CommonUtils.dismissDialog(loadingDialog);
        hasBankCards = bankListEvent.getBankList().size() > 0;
        if ( !hasBankCards) {
            noDefaultBankLayout.setVisibility(View.VISIBLE);
            // INVISIBLE hides the list but keeps its layout space.
            bankListContainer.setVisibility(View.INVISIBLE);
        } else {
            noDefaultBankLayout.setVisibility(View.INVISIBLE);
            bankListContainer.setVisibility(View.VISIBLE);
            headerTitleView.setText(R.string.label_bankcard_choose);
            // A new adapter per event replaces the previous list contents.
            BankCardAdapter bankCardsAdapter = new BankCardAdapter(activity.getApplicationContext(),R.layout.adapter_bankcard, bankListEvent.getBankList());
            bankListView.setAdapter(bankCardsAdapter);
            bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads through parent's adapter because the header shifts positions; position
                    // 1 is the first card.
                    AccountBankObject selectedBank = (AccountBankObject) parent.getAdapter().getItem(position);
                    Bundle bundle = new Bundle();
                    bundle.putInt("bankId", selectedBank.getId());
                    // Cards with incomplete info go to BankCardInfoFragment flagged
                    // BANKCARDINFOMISSING, and all others go straight to the withdrawal form.
                    if (CommonUtils.isBankInfoIncomplete(selectedBank)) {
                        bundle.putSerializable("actionFlag", PayType.BANKCARDINFOMISSING);
                        SharedFragmentActivity.startFragment(activity,BankCardInfoFragment.class, bundle);
                    } else {
                        SharedFragmentActivity.startFragment(activity,WithdrawEditFragment.class, bundle);
                    }
                }
            });
        }
    }
}
