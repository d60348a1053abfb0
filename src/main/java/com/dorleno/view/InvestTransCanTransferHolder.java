package com.dorleno.view;

import android.widget.Button;
import android.widget.TextView;

/**
 * Plain holder of one can-transfer row, with no behavior.
 */
public class InvestTransCanTransferHolder {
    public TextView nameView;
    public TextView aprView;
    public TextView investLastDayView;
    public TextView investDayView;
    public TextView canTransMoneyView;
    public Button operationButton;
}
