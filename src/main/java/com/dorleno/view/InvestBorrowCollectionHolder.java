package com.dorleno.view;

import android.widget.TextView;

/**
 * Plain holder of one collection row, with no behavior.
 */
public class InvestBorrowCollectionHolder {
    public TextView nameView;
    public TextView aprView;
    public TextView investDayView;
    public TextView investMoneyView;
    public TextView repayDayView;
    public TextView repayYesDayView;
    public TextView repayAccountView;
    public TextView repayYesAccountView;
}
