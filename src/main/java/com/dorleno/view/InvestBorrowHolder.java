package com.dorleno.view;

import android.widget.Button;
import android.widget.TextView;

/**
 * Plain holder of one invested-borrow row, with no behavior.
 */
public class InvestBorrowHolder {
    public TextView nameView;
    public TextView aprView;
    public TextView investLastDayView;
    public TextView investDayView;
    public TextView statusView;
    public TextView investMoneyView;
    public TextView rewardView;
    public Button contractButton;
    public Button collectionButton;
}
