/*
 * Shows the user's bank cards. initExtras turns on event delivery and calls
 * InvestApi.fetchCashInfo. A BankListEvent delivered on the main thread then either reveals the
 * no-card hint or fills the list with a BankCardAdapter. initData and initListeners use the views
 * that initView looks up, so they rely on initView having run first. The add button and each list
 * row open another fragment through SharedFragmentActivity.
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

import com.dorleno.R;
import com.dorleno.activity.SharedFragmentActivity;
import com.dorleno.adapter.BankCardAdapter;
import com.dorleno.entity.AccountBankObject;
import com.dorleno.event.BankListEvent;
import com.dorleno.fragment.base.RouteFragment;
import com.dorleno.init.InvestApi;
import com.dorleno.utils.CommonUtils;
import com.dorleno.view.TitleBar;

/**
 * 银行卡Fragment
 */
public class BankcardFragment extends RouteFragment {

    /**
     * Set from each BankListEvent: true when the event's list holds at least one card. It is read
     * only inside that handler.
     */
    private boolean hasBankcards;
    /** 没有默认银行卡提示 */
    private LinearLayout noDefaultBankLayout;
    /** 银行卡列表 */
    private ListView bankcardList;
    /** 增加新的银行卡按钮 */
    private Button addBankcardButton;

    @Override
    protected void initView() {
        // 顶栏
        titleBar = (TitleBar) getActivity().findViewById(R.id.title_bar);

        // These views are looked up in rootView, the fragment's own layout, while titleBar comes
        // from the host activity's views.
        noDefaultBankLayout = (LinearLayout) rootView.findViewById(R.id.bankcard_no_default_bank);
        addBankcardButton = (Button) rootView.findViewById(R.id.bankcard_btn_add_bankcard);
        bankcardList = (ListView) rootView.findViewById(R.id.bankcard_fg_list);
    }

    @Override
    protected void initData() {
        // 配置顶栏
        titleBar.setTitle(R.string.label_invest_cash);
    }

    @Override
    public void initListeners() {
        // 顶栏
        titleBar.bindBackButton(getActivity());

        addBankcardButton.setOnClickListener(this);
    }

    @Override
    protected void initExtras() {
        // Event delivery is switched on before the request goes out, so onEventMainThread can
        // receive a BankListEvent.
        enableEventBus();

        InvestApi investApi = new InvestApi();
        // Nothing is returned here; the card list is filled later in onEventMainThread.
        investApi.fetchCashInfo(activity.getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 添加银行卡按钮
            case R.id.bankcard_btn_add_bankcard:
                SharedFragmentActivity.startFragment(activity, RechargeFragment.class, null);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_bankcard);
    }

    public void onEventMainThread(BankListEvent event) {
        // 关闭加载对话框
        CommonUtils.dismissDialog(loadingDialog);

        // Example: a list of size 0 shows the no-card hint and leaves the button and list as they
        // were. A size of 1 or more hides the hint and the add button and fills the list.
        hasBankcards = event.getBankList().size() > 0;

        if (!hasBankcards) {
            noDefaultBankLayout.setVisibility(View.VISIBLE);
        } else {
            noDefaultBankLayout.setVisibility(View.GONE);
            // INVISIBLE, not GONE, hides the add button but keeps the space it takes in the
            // layout.
            addBankcardButton.setVisibility(View.INVISIBLE);

            BankCardAdapter bankCardAdapter = new BankCardAdapter(activity.getApplicationContext(),
                    R.layout.adapter_bankcard, event.getBankList());
            bankcardList.setAdapter(bankCardAdapter);

            bankcardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row's item is fetched from the adapter by position. Only its id is
                    // passed on, under the key bankId.
                    AccountBankObject accountBankObject = (AccountBankObject) parent.getAdapter().getItem(position);
                    Bundle bundle = new Bundle();
                    bundle.putInt("bankId", accountBankObject.getId());
                    SharedFragmentActivity.startFragment(activity, BankCardInfoFragment.class, bundle);
                }
            });
        }
    }
}
