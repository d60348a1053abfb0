package com.dorleno.view;

import android.widget.TextView;

/**
 * Plain holder of one borrow row; position is the row currently bound, read by its click listener.
 */
public class BorrowViewHolder {
    public TextView icon3;
    public TextView name;
    public TextView apr;
    public TextView timeLimit;
    public TextView account;
    public TextView accountUnit;
    public TextView borrowVersion;
    public TextView txStatus;
    public TextView reward;
    public CirclePercentView percentView;
    public int position;
}
