/*
 * Shows an AdminReservasFragment in content_frame, handing it the date from the
 * "reservasFiltradas" extra, and plays a custom animation when leaving.
 */
package com.zalmerio.codeapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.Date;

public class AgendaListViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agenda_list_view);


        Date reservasFiltradas = new Date();
        // A missing extra yields -1, which becomes one millisecond before the epoch rather than
        // null.
        reservasFiltradas.setTime(getIntent().getLongExtra("reservasFiltradas", -1));
        Log.v("DATE", "reservasFiltradas: " + reservasFiltradas);

        AdminReservasFragment fragment = new AdminReservasFragment();
        fragment.reservasFiltradas = reservasFiltradas;
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super.onBackPressed so it applies to this activity's
        // closing.
        overridePendingTransition(R.anim.animation4, R.anim.animation3);
    }
}
