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
    }

    /**
     * Shows the dates of the given month (month is 0-based, as Calendar.MONTH) to choose from.
     */
    public void checkDatesForMonth(int year, int month) {
    }

    /**
     * Updates the state from Singleton.multiseleccionDict.
     */
    public void multicheckinUpdateWithAddition(boolean addition) {
    }
}
