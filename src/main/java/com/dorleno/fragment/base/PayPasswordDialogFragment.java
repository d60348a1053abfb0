/*
 * Asks for a pay password in an alert dialog and hands the trimmed text to the target
 * BorrowDetailFragment when the confirm button is pressed. Before showing, it puts required,
 * 8-character minimum and 16-character maximum rules for the input on that fragment's validator.
 * The dialog must have a BorrowDetailFragment set as its target fragment.
 */
package com.dorleno.fragment.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorleno.R;
import com.dorleno.fragment.BorrowDetailFragment;
import com.mobsandgeeks.saripaar.Rules;
import com.mobsandgeeks.saripaar.Validator;

public class PayPasswordDialogFragment extends DialogFragment{

    private EditText passwordInput;
    public View getPasswordInput() {
        return passwordInput;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new EditText is made on each call, so the rules below are attached to this instance
        // only.
        passwordInput = new EditText(getActivity());
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The text is empty here, so the cursor goes to position 0.
        passwordInput.setSelection(passwordInput.getText().length());

        BorrowDetailFragment targetFragment = (BorrowDetailFragment)getTargetFragment();

        Validator validator = targetFragment.validator;
        validator.removeRulesFor(passwordInput);
        validator.put(passwordInput, Rules.required(getString(R.string.hint_pay_password_required), true));
        // Both length rules share one message, so an input of 7 or of 17 characters shows the same
        // hint.
        validator.put(passwordInput, Rules.maxLength(getResources().getString(R.string.hint_paypasswd_invalid), 16, false));
        validator.put(passwordInput, Rules.minLength(getResources().getString(R.string.hint_paypasswd_invalid), 8, false));

        // Null listeners leave the default behaviour, so cancel simply closes the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher).setTitle(getActivity().getResources().getString(R.string.label_pay_password))
                .setView(passwordInput).setPositiveButton(getActivity().getResources().getString(R.string.confirm), null)
                .setNegativeButton(getActivity().getResources().getString(R.string.cancel), null)
                .create();
        // The positive button is wired after showing so that the dialog is not dismissed automatically.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BorrowDetailFragment targetFragment = (BorrowDetailFragment)getTargetFragment();
                        // Nothing here closes the dialog or runs the validator.
                        targetFragment.setPayPassword(passwordInput.getText().toString().trim());
                    }
                });
            }
        });
        return dialog;
    }


}
