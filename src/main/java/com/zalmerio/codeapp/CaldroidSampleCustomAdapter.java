/*
 * Draws each Caldroid day cell from custom_cell. The day number is grey when the day lies outside
 * the shown month, and the background depends on whether the day is disabled (outside min/max or
 * listed as disabled), selected, or today. Selection overrides the disabled look, and enabled,
 * unselected days get the today or plain background. The cell's padding is restored after the
 * background changes, and setCustomResources runs last so per-date resources can still apply.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.Map;

public class CaldroidSampleCustomAdapter extends CaldroidGridAdapter {

    protected HashMap<DateTime, ParseObject> events = new HashMap<DateTime, ParseObject>();

    public CaldroidSampleCustomAdapter(Context context, int month, int year,
                                       Map<String, Object> caldroidData,
                                       Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    /**
     * From API 23 the colour resource is read as a string and parsed; older versions use the
     * resource lookup directly.
     */
    public static final int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            return Color.parseColor(context.getResources().getString(id));
        } else {
            return context.getResources().getColor(id);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // For reuse
        if (convertView == null) {
            // Reused cells skip inflation, so every colour and background is set again below.
            convertView = inflater.inflate(R.layout.custom_cell, null);
        }

        // Get dateTime of this cell
        DateTime dateTime = this.datetimeList.get(position);

        // Padding is read before any background is changed so it can be put back afterwards.
        int topPadding = convertView.getPaddingTop();
        int leftPadding = convertView.getPaddingLeft();
        int bottomPadding = convertView.getPaddingBottom();
        int rightPadding = convertView.getPaddingRight();

        TextView tv1 = (TextView) convertView.findViewById(R.id.tv1);
        TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);

        // Set color of the dates in previous / next month

        tv1.setTextColor(Color.BLACK);

        // Days from the adjacent months shown in the grid are greyed.
        if (dateTime.getMonth() != month) {
            tv1.setTextColor(getColor(context, R.color.caldroid_darker_gray));
        }

        boolean dateEnabled = true;

        // Customize for disabled dates and date outside min/max dates
        if ((minDateTime != null && dateTime.lt(minDateTime))
                || (maxDateTime != null && dateTime.gt(maxDateTime))
                || (disableDates != null && disableDates.indexOf(dateTime) != -1)) {

            dateEnabled = false;

            tv1.setTextColor(CaldroidFragment.disabledTextColor);
            if (CaldroidFragment.disabledBackgroundDrawable == -1) {
                convertView.setBackgroundResource(R.drawable.disable_cell);
            } else {
                convertView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
            }

            // A disabled today gets its own grey background with a red border.
            if (dateTime.equals(getToday())) {
                convertView.setBackgroundResource(R.drawable.red_border_gray_bg);
            }

        }

        Log.v("Selected dates", "Selected dates count: " + selectedDates.size());
        boolean addBackground = true;
        if(selectedDates != null) {
            // A selected date gets a dark red border and black text even if it is disabled.
            if (selectedDates.indexOf(dateTime) != -1) {

                convertView.setBackgroundResource(R.drawable.red_border_dark);
                tv1.setTextColor(Color.BLACK);
                addBackground = false;
            }
        }

        // Only enabled, unselected days fall back to the today border or the plain cell
        // background.
        if(dateEnabled && addBackground){

            if(dateTime.equals(getToday()))
            {
                convertView.setBackgroundResource(R.drawable.red_border);

            } else {
                convertView.setBackgroundResource(R.drawable.cell_bg);

            }
        }

        tv1.setText("" + dateTime.getDay());

        // Somehow after setBackgroundResource, the padding collapse.
        // This is to recover the padding
        convertView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        // The base class applies any per-date background or text colour last, overriding the
        // choices above.
        setCustomResources(dateTime, convertView, tv1);

        return convertView;
    }
}
