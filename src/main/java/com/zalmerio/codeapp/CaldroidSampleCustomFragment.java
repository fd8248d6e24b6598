/*
 * Makes every month page of the Caldroid calendar use CaldroidSampleCustomAdapter. A refresh
 * pushes the current data into the existing adapters and redraws them without rebuilding the
 * dates.
 */
package com.zalmerio.codeapp;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class CaldroidSampleCustomFragment extends CaldroidFragment {
    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CaldroidSampleCustomAdapter(getActivity(), month, year,
               getCaldroidData(), extraData);
    }

    // Refresh only color, do not change dates
    @Override
    public void refreshView() {
        // -1 means no month or year has been set yet.
        if (month == -1 || year == -1) {
            return;
        }

        refreshMonthTitleTextView();

        // Refresh colors of the dates
        for (CaldroidGridAdapter adapter : datePagerAdapters) {

            // Refresh gridView's data

            adapter.setCaldroidData(getCaldroidData());
            adapter.setExtraData(extraData);
            // Makes each grid call getView again, so new selected or disabled dates show.
            adapter.notifyDataSetChanged();
        }
    }
}
