package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * Dialog with one NumberPicker over data. The picker's value is the index into data. When the
 * dialog closes, ctxt (a DialogInterface.OnDismissListener, such as Carro2Activity) is told, so it
 * can read picker.getValue().
 */
public class NumberPickerCustomPicker extends DialogFragment {

    public Context ctxt;
    public ArrayList data;
    public NumberPicker picker;

    public NumberPickerCustomPicker() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        picker = new NumberPicker(getActivity());
        String[] labels = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            labels[i] = String.valueOf(data.get(i));
        }
        picker.setMinValue(0);
        // An empty list (no free hours) still opens the dialog; the picker then stays at 0.
        if (labels.length > 0) {
            picker.setMaxValue(labels.length - 1);
            picker.setDisplayedValues(labels);
        }
        picker.setWrapSelectorWheel(false);

        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ((DialogInterface.OnDismissListener) ctxt).onDismiss(dialog);
    }
}
