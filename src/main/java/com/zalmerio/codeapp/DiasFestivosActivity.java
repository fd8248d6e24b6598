package com.zalmerio.codeapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Last screen of the opening-hours set-up, after Sunday: the holidays are tapped on a calendar and
 * saved, with the week of the seven day screens (Singleton.arrHorario), to the client. Then the
 * day screens close and, when bookings go through professionals, their configuration follows.
 */
public class DiasFestivosActivity extends AppCompatActivity {

    // Holidays as "yyyy-MM-dd", the form Singleton.availableAtDate compares.
    ArrayList<String> festivos = new ArrayList<>();
    SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    CaldroidSampleCustomFragment caldroidFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dias_festivos);

        caldroidFragment = new CaldroidSampleCustomFragment();
        Calendar cal = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
        caldroidFragment.setArguments(args);

        // The holidays already saved start selected.
        List guardados = Singleton.getInstance().getCliente().getList("diasFestivos");
        if (guardados != null) {
            for (Object festivo : guardados) {
                String dia = festivo instanceof Date ? formato.format((Date) festivo) : String.valueOf(festivo);
                try {
                    caldroidFragment.setSelectedDate(formato.parse(dia));
                    festivos.add(dia);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // A tap marks the day as a holiday, or unmarks it.
        caldroidFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                String dia = formato.format(date);
                if (festivos.remove(dia)) {
                    caldroidFragment.clearSelectedDate(date);
                } else {
                    festivos.add(dia);
                    caldroidFragment.setSelectedDate(date);
                }
                caldroidFragment.refreshView();
            }
        });

        getSupportFragmentManager().beginTransaction().replace(R.id.calendar1, caldroidFragment).commit();
    }

    public void guardar(View v) {
        ParseObject cliente = Singleton.getInstance().getCliente();
        cliente.put("arrHorario", Singleton.getInstance().arrHorario);
        cliente.put("diasFestivos", festivos);
        cliente.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Toast.makeText(DiasFestivosActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Singleton s = Singleton.getInstance();
                ConfigurarHorariosActivity[] dias = {s.configActivity1, s.configActivity2, s.configActivity3,
                        s.configActivity4, s.configActivity5, s.configActivity6, s.configActivity7};
                for (ConfigurarHorariosActivity dia : dias) {
                    dia.finish();
                }

                if (((AppDelegate) getApplication()).profesionales) {
                    Intent intent = new Intent(DiasFestivosActivity.this, ProfesionalesListView.class);
                    intent.putExtra("isConfiguring", true);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Like the day screens, so that going back to Sunday edits Sunday again; a screen that is
        // only recreated keeps its day.
        if (isFinishing())
            Singleton.getInstance().progressConfig -= 1;
    }
}
