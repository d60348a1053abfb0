/*
 * Bare container of six public text-view fields and one button field, with no behaviour.
 */
package com.dorleno.view;

import android.widget.Button;
import android.widget.TextView;

public class ButtonTextHolder {
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public TextView text4;
    public TextView text5;
    public TextView text6;
    public Button button;
}
