package com.dorleno.view;

import android.widget.Button;
import android.widget.TextView;

/**
 * Plain holder of one transferred row, with no behavior.
 */
public class InvestTransTransferedHolder {
    public TextView nameView;
    public TextView oldAprView;
    public TextView newAprView;
    public TextView transDayView;
    public TextView statusView;
    public TextView transMoneyView;
    public Button contractButton;
}
