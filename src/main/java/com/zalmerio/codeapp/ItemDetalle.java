package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

public class ItemDetalle extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns a new Date that is the given number of minutes after date. The date passed in is
     * not changed.
     */
    public static Date addMinutesToDate(int minutes, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }
}
