/*
 * Bare container of public fields: six text views, one button and two linear layouts, with no
 * methods or logic.
 */
package com.dorleno.view;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DetailViewHolder {
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public TextView text4;
    public TextView text5;
    public Button button;
    public TextView text6;
    public LinearLayout layout1;
    public LinearLayout layout2;
}
