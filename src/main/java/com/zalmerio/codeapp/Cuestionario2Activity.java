package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Last step of the rating started in Cuestionario1Activity: sends the four values.
 */
public class Cuestionario2Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuestionario2);
    }

    /**
     * Marks the booking as rated and adds the raw values to the client's "valoracion" as
     * EstadisticasFragment reads it, ["v1+v2+v3+v4-total", date of the last rating]; then closes
     * both questionnaire screens, so MainActivity gets request 123 back.
     */
    public void enviar(View v) {
        Singleton s = Singleton.getInstance();
        s.objToRate.put("valorada", true);
        s.objToRate.saveInBackground();

        float[] sumas = {s.valor1, s.valor2, s.valor3, s.valor4};
        int total = 1;
        ParseObject cliente = s.getCliente();
        List valoracion = cliente.getList("valoracion");
        if (valoracion != null && valoracion.size() > 0) {
            String[] partes = ((String) valoracion.get(0)).split("-");
            String[] valores = partes[0].split("\\+");
            for (int i = 0; i < 4; i++) {
                sumas[i] += Float.valueOf(valores[i]);
            }
            total += Integer.valueOf(partes[1]);
        }
        ArrayList<String> nueva = new ArrayList<>();
        nueva.add(Math.round(sumas[0]) + "+" + Math.round(sumas[1]) + "+" + Math.round(sumas[2]) + "+"
                + Math.round(sumas[3]) + "-" + total);
        nueva.add(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        cliente.put("valoracion", nueva);
        cliente.saveInBackground();

        s.cuestionario1.finish();
        finish();
    }
}
