/*
 * Bare container of four public text-view fields, with no behaviour.
 */
package com.dorleno.view;

import android.widget.TextView;

public class QuadTextHolder {
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public TextView text4;
}
