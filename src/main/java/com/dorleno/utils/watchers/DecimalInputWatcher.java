/*
 * Limits an EditText to two decimal places and strips leading zeros as the user types, rewriting
 * the widget's text from onTextChanged. Each setText fires the watcher again; the rewritten text
 * then passes the checks unchanged.
 */
package com.dorleno.utils.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DecimalInputWatcher implements TextWatcher {
    private EditText editText;
    private Boolean enabled;

    public DecimalInputWatcher(EditText widget) {
        editText = widget;
        enabled = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (s.toString().contains(".")) {
            // Counts the characters after the first point, e.g. "3.141" has 3, so it is cut to
            // "3.14" with the cursor at the end.
            if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                s = s.toString().subSequence(0,
                        s.toString().indexOf(".") + 3);
                editText.setText(s);
                editText.setSelection(s.length());
            }
        }

        if (s.toString().trim().equals(".")) {
            // A lone point becomes "0." with the cursor after the point.
            s = "0" + s;
            editText.setText(s);
            editText.setSelection(2);
        }

        // A leading zero not followed by a point is reduced to "0", e.g. "05" becomes "0".
        if (s.toString().startsWith("0")
                && s.toString().trim().length() > 1) {
            if (!s.toString().substring(1, 2).equals(".")) {
                editText.setText(s.subSequence(0, 1));
                editText.setSelection(1);
                return;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
