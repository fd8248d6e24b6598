package com.zalmerio.codeapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.parse.ParseObject;

import java.util.Date;

/**
 * The booking request screen. Carro2Activity also creates it with new and uses it as a plain
 * helper object holding the order's date and hour state; on that path it has no Activity
 * lifecycle of its own and must work through selfContext.
 */
public class SolicitarReservaActivity extends Activity {

    // Set by Carro2Activity when used as a helper.
    public Carro2Activity selfContext;
    public EditText fechaTxtf;
    public EditText horaTxtf;
    public boolean superTramo;
    public boolean tienda;
    public CompletionHandlerAppearence completionHandlerAppearence;
    public CompletionHandler completionHandler;
    public String titleEntrega;
    public String titleEntregaAdmin;
    public Date selectedDate;
    public ParseObject metodoSeleccionado;
    // The calendar checkDatesForMonth shows on the helper path, made by startUp.
    com.roomorama.caldroid.CaldroidFragment calendario;

    // Set by Carro3Activity through Singleton.solicitarReservaActivity.
    public String notas;
    public String telefonoStr;
    public boolean cash;

    public SolicitarReservaActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Initialisation for the helper path, called right after selfContext is set.
     */
    public void startUp() {
        calendario = new CaldroidSampleCustomFragment();
        Bundle args = new Bundle();
        args.putInt(com.roomorama.caldroid.CaldroidFragment.START_DAY_OF_WEEK, com.roomorama.caldroid.CaldroidFragment.MONDAY);
        calendario.setArguments(args);
        // Days before today can't be chosen.
        calendario.setMinDate(new Date());
        calendario.setCaldroidListener(new com.roomorama.caldroid.CaldroidListener() {
            @Override
            public void onSelectDate(Date date, android.view.View view) {
                selectedDate = date;
                fechaTxtf.setText(new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).format(date));
                completionHandlerAppearence.dateSelected();

                // The hours come from that weekday's "H:mm" open/close pairs in the client's
                // schedule (Monday first), one an hour from the opening, or each whole pair as one
                // slot with superTramo. Without a schedule the store is open all day, as in
                // Singleton.availableAtDate. Hours already past are left out.
                java.util.Calendar dia = java.util.Calendar.getInstance();
                dia.setTime(date);
                int weekday = (dia.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7;
                java.util.List horario = Singleton.getInstance().cliente.getList("arrHorario");
                java.util.List pares = java.util.Arrays.asList("0:00", "24:00");
                if (horario != null && horario.size() >= 7 && ((java.util.Map) horario.get(weekday)).get("horarios") != null) {
                    pares = (java.util.List) ((java.util.Map) horario.get(weekday)).get("horarios");
                }
                java.util.ArrayList<String> horas = new java.util.ArrayList<>();
                for (int i = 0; i + 1 < pares.size(); i += 2) {
                    int abre = Singleton.minutos(String.valueOf(pares.get(i)));
                    int cierra = Singleton.minutos(String.valueOf(pares.get(i + 1)));
                    if (superTramo) {
                        if (date.getTime() + cierra * 60000L > System.currentTimeMillis()) {
                            horas.add(pares.get(i) + " - " + pares.get(i + 1));
                        }
                        continue;
                    }
                    for (int minuto = abre; minuto < cierra; minuto += 60) {
                        if (date.getTime() + minuto * 60000L > System.currentTimeMillis()) {
                            horas.add(minuto / 60 + ":" + String.format(java.util.Locale.US, "%02d", minuto % 60));
                        }
                    }
                }
                completionHandler.gotHours(horas);
                calendario.dismiss();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Caldroid counts months from 1.
                checkDatesForMonth(year, month - 1);
            }
        });
    }

    /**
     * Shows the dates of the given month (month is 0-based, as Calendar.MONTH) to choose from.
     */
    public void checkDatesForMonth(int year, int month) {
        // The days the store is closed (weekly schedule and holidays) can't be chosen.
        java.util.ArrayList<Date> cerrados = new java.util.ArrayList<>();
        java.util.Calendar dia = java.util.Calendar.getInstance();
        dia.clear();
        dia.set(year, month, 1);
        while (dia.get(java.util.Calendar.MONTH) == month) {
            if (!Singleton.getInstance().availableAtDate(Singleton.getInstance().cliente, dia.getTime(), true)) {
                cerrados.add(dia.getTime());
            }
            dia.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        calendario.setDisableDates(cerrados);
        if (calendario.isAdded()) {
            calendario.refreshView();
        } else {
            calendario.getArguments().putInt(com.roomorama.caldroid.CaldroidFragment.MONTH, month + 1);
            calendario.getArguments().putInt(com.roomorama.caldroid.CaldroidFragment.YEAR, year);
            calendario.showNow(selfContext.getSupportFragmentManager(), "calendario");
        }
    }

    /**
     * Updates the state from Singleton.multiseleccionDict.
     */
    public void multicheckinUpdateWithAddition(boolean addition) {
        // Gifts exist only in multi-check-in mode. A selected offer is a gift while it is in the
        // "actual" of its gift's group (Singleton.dictSelected, keyed by the gift's
        // parentObjectId); with addition it also takes a free place there, up to the group's
        // "max". Cart lines ({"obj": offer}) get "regalo" set to whether they are gifts.
        AppDelegate app = (AppDelegate) (selfContext != null ? selfContext.getApplication() : getApplication());
        Singleton s = Singleton.getInstance();
        if (!app.conMulticheckin || s.multiseleccionDict == null || s.dictSelected == null || s.arrPromosRegalo == null) {
            return;
        }
        for (Object entrada : s.multiseleccionDict.values()) {
            ParseObject oferta = entrada instanceof ParseObject ? (ParseObject) entrada : (ParseObject) ((java.util.Map) entrada).get("obj");
            boolean regalo = false;
            for (ParseObject promo : s.arrPromosRegalo) {
                String id = promo.getParseObject("pointer") != null ? promo.getParseObject("pointer").getObjectId() : promo.getObjectId();
                java.util.HashMap grupo = s.dictSelected.get(promo.getString("parentObjectId"));
                if (grupo != null && oferta.getObjectId().equals(id)) {
                    java.util.HashMap actual = (java.util.HashMap) grupo.get("actual");
                    if (addition && !actual.containsKey(id) && actual.size() < ((Number) grupo.get("max")).intValue()) {
                        actual.put(id, oferta);
                    }
                    regalo = regalo || actual.containsKey(id);
                }
            }
            if (entrada instanceof java.util.Map) {
                ((java.util.Map) entrada).put("regalo", regalo);
            }
        }
    }
}
