/*
 * Bare container of public fields for five text views and two linear layouts, with no behaviour.
 */
package com.dorleno.view;

import android.widget.LinearLayout;
import android.widget.TextView;

public class TextLayoutHolder {
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public TextView text4;
    public TextView text5;

    public LinearLayout layout1;
    public LinearLayout layout2;
}
