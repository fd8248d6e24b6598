package com.zalmerio.codeapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Date;

/**
 * Step 4 of the publishing wizard: how long the offer lasts, from now, and the day/slot periods
 * excluded from bookings. Then the texts (NPTituloActivity).
 */
public class NPDuracionActivity extends AppCompatActivity {

    /**
     * Excluded periods, one "day_slot" string per row ("" when not chosen yet). AdapterExcluir
     * edits this list through its activity reference.
     */
    public ArrayList<String> excludedArr = new ArrayList<String>();

    NumberPicker pickerDias;
    NumberPicker pickerHoras;
    AdapterExcluir adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npduracion);

        pickerDias = (NumberPicker) findViewById(R.id.pickerDias);
        pickerDias.setMinValue(0);
        pickerDias.setMaxValue(60);
        pickerDias.setValue(1);
        pickerHoras = (NumberPicker) findViewById(R.id.pickerHoras);
        pickerHoras.setMinValue(0);
        pickerHoras.setMaxValue(23);

        adapter = new AdapterExcluir(this, excludedArr, this);
        ((ListView) findViewById(R.id.listExcluir)).setAdapter(adapter);

        // Registered so the last step can close this screen once publishing is done.
        Singleton.getInstance().duracionActivity = this;
    }

    /** A new row, empty until a day and slot are picked in it. */
    public void addExcluido(View view) {
        excludedArr.add("");
        adapter.notifyDataSetChanged();
    }

    /**
     * The offer starts now and ends after the chosen days and hours (contador, in seconds). Rows
     * left empty are not kept.
     */
    public void siguiente(View view) {
        Singleton s = Singleton.getInstance();
        s.contador = (pickerDias.getValue() * 24 + pickerHoras.getValue()) * 3600;
        s.fecha = new Date();
        s.fechaFinal = new Date(s.fecha.getTime() + s.contador * 1000L);
        s.excluidos = new ArrayList<String>();
        for (String periodo : excludedArr) {
            if (!periodo.equals("")) {
                s.excluidos.add(periodo);
            }
        }

        Intent intent = new Intent(this, NPTituloActivity.class);
        intent.putExtra("articuloOnline", getIntent().getBooleanExtra("articuloOnline", false));
        startActivity(intent);
    }
}
