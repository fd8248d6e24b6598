/*
 * Shows a 24-hour time picker that opens at the current hour and minute and reports the chosen
 * time to its host activity. The host must implement `TimePickedListener`; `onAttach` checks this
 * and fails at once with a descriptive ClassCastException otherwise. When a time is set, the
 * listener receives a Calendar for today's date with the picked hour and minute.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    public interface TimePickedListener{
        public void onTimePicked(Calendar calendar);
    }

    private TimePickedListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is captured at attach time, so `onTimeSet` can rely on it being
            // non-null.
            mListener = (TimePickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + TimePickedListener.class.getName());
        }
    }


    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        Log.v("Time", "Hora: "+hourOfDay+" Min: "+minute);
        // Only hour and minute are overwritten, so date, seconds and milliseconds keep the values
        // of the moment the time was set.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        mListener.onTimePicked(c);

    }
}
