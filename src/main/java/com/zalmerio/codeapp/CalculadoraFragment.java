/*
 * Loads the financing options of the Parse "Calculadora" class, sorted by months, into a number
 * picker, and shows the monthly fee (amount × coeficiente) and first fee for the typed amount.
 * onCreateView wires the amount field's callback to calculate, a TextWatcher that keeps a trailing
 * euro sign, and a picker listener that recomputes for the chosen row; it then starts the
 * background query. calculate clamps the amount between a minimum derived from the first row and
 * 21000. For users who are not local admins, it filters out options under 30 a month before
 * rebuilding the picker. arr, arrCurrent, showingResults and currentIndex are shared between these
 * paths, and until the query returns, arr is null and calculate leaves the picker alone.
 */
package com.zalmerio.codeapp;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Financing calculator that loads the "Calculadora" rows, lists them in the picker by months, and
 * computes the fees for the amount typed in editImporte.
 */
public class CalculadoraFragment extends Fragment {

    /**
     * Holds the amount with a trailing "€"; both parsers strip that sign and turn a comma into a
     * dot.
     */
    EditTextBackHandler editImporte;

    TextView lblPrimeraCuota;
    TextView lblOutput;
    NumberPicker numberPicker;
    AdapterFinanciaciones adapterFinanciaciones;

    /**
     * Every loaded row in ascending months; null until the query succeeds.
     */
    ArrayList<ParseObject> arr;
    /**
     * A copy of arr without options whose fee is under 30; rebuilt only while showingResults is
     * true.
     */
    ArrayList<ParseObject> arrCurrent;

    /**
     * Kept in a field so the watcher can detach itself around its own setText and not re-enter.
     */
    TextWatcher watcher;
    /**
     * Chooses arrCurrent over arr for the picker, the fee and the email; calculate sets it for
     * every non-admin user.
     */
    boolean showingResults;

    /**
     * Picker position, used as an index into whichever list is shown.
     */
    int currentIndex;

    /**
     * Smallest amount whose fee with the first row's coefficient reaches 30; stays 0 until rows
     * load, so calculate's minimum check does nothing before then.
     */
    double presupuestoMin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_calculadora, container, false);

        lblPrimeraCuota = (TextView)rootView.findViewById(R.id.textView140);
        lblOutput = (TextView)rootView.findViewById(R.id.textView141);

        editImporte = (EditTextBackHandler)rootView.findViewById(R.id.editText45);
        // Whatever triggers the field's callback runs the full calculation.
        editImporte.listener = new EditTextBackHandler.MyListener() {
            @Override
            public void callback(View v, String text) {
                Log.v("tag", text);
                calculate(v);
            }
        };

        numberPicker = (NumberPicker)rootView.findViewById(R.id.numberPicker);
        // Recomputes only the fee label for the newly chosen row; an empty amount leaves the
        // labels as they are.
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // newVal is the newly selected value.
                currentIndex = newVal;

                ArrayList<ParseObject> arrL;
                if(showingResults) arrL = arrCurrent;
                else arrL = arr;

                if(arrL.size() > 0) {

                    ParseObject po = arrL.get(currentIndex);

                    // The field keeps its euro sign when cleared, so only an amount before it counts.
                    if (editImporte.getText().toString().replace("€","").length() > 0) {
                        lblOutput.setText(getMonthlyFeePerObj(po));
                    }
                }

            }
        });
        // Placeholder label until the rows arrive.
        numberPicker.setDisplayedValues(new String[]{"cargando..."});

        watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                Log.v("tag", "i: "+start+" i1: " +before +" i2: "+ count);

                Log.v("tag", "ed "+charSequence.toString());
                // Keep a single euro sign at the end of the amount
                String con = charSequence.toString().replace("€", "").concat("€");
                Log.v("tag", "concat "+con);
                // Without detaching, the setText below would call onTextChanged again without end.
                editImporte.removeTextChangedListener(watcher);

                editImporte.setText(con);

                editImporte.addTextChangedListener(watcher);

            }

            @Override
            public void afterTextChanged(Editable editable) {


                Log.v("tag", "l1: "+editable.length() +" l2: "+editImporte.getText().length());

                // Place the cursor before the euro sign
                editImporte.setSelection(editImporte.getText().length()-1);

            }
        };
        editImporte.addTextChangedListener(watcher);

        getFinanciaciones();

        return rootView;
    }

    public void getFinanciaciones()
    {
        ParseQuery query = ParseQuery.getQuery("Calculadora");
        query.addAscendingOrder("meses");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                // On failure arr keeps its previous value, and a toast is shown only while the
                // fragment is attached.
                if (e != null) {
                    if (getActivity() != null) Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                arr = new ArrayList<ParseObject>(objects);

                // Labels are cleared before the range changes so the old label array never has to
                // match the new range.
                numberPicker.setDisplayedValues(null);
                numberPicker.setMinValue(0);
                // With no rows the picker keeps one empty position, as calculate does.
                if(objects.size() == 0){
                    numberPicker.setMaxValue(0);
                    return;
                }
                numberPicker.setMaxValue(objects.size() - 1);

                String[] strings = new String[objects.size()];
                int index = 0;
                for(ParseObject obj : objects)
                {
                    strings[index] = "Financiación en " + obj.getInt("meses") + " meses";
                    index++;
                }

                if(objects.size()>0) {
                    Number coeficiente = objects.get(0).getNumber("coeficiente");
                    // Rows are ascending by months, so the first row sets the minimum; e.g.
                    // coeficiente 0.045 gives ceil(666.67) = 667.
                    presupuestoMin = Math.ceil(30 / coeficiente.doubleValue());
                }

                numberPicker.setDisplayedValues(strings);
            }
        });
    }

    public void filterFinanciaciones()
    {
        // Admins keep the full list; before loading there is nothing to filter.
        if(!showingResults) return;
        if(arr == null) return;

        arrCurrent = new ArrayList<ParseObject>(arr);

        // Drop the options whose monthly fee is below 30
        Iterator<ParseObject> iter = arrCurrent.iterator();
        while (iter.hasNext()) {
            ParseObject s = iter.next();

            // Parses back the formatted fee, e.g. "29,50€ mes" becomes 29.50, which is then
            // dropped. Each call also rewrites lblPrimeraCuota, which calculate later resets for
            // the selected row.
            Float f = Float.valueOf(getMonthlyFeePerObj(s).replace("€ mes","").replace(",","."));
            Log.v("tag", "monthly cost! + " + f);
            if (f < 30.f) {
                iter.remove();
            }
        }



        // Clearing the field triggers the watcher, which leaves just "€".
        if(arrCurrent.size() == 0){
            editImporte.setText("");
            lblOutput.setText("");
        }

    }

    /**
     * Builds a plain-text summary from the current labels and opens it in an activity whose name
     * contains "android.gm"; if none resolves, nothing is sent.
     */
    public void email()
    {

            Log.v("Bot", "Mail");

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");

            // Removes the label prefix so only the amount goes into the message.
            String primeracuota = lblPrimeraCuota.getText().toString().replace("Primera cuota: ", "").replace("Cuota","");
            String cuotamensual = lblOutput.getText().toString();

            // With no term to show (rows not loaded, or none at all) the period stays empty.
            String periodo = "";
            if(showingResults){
                if(arrCurrent != null && arrCurrent.size() > 0) periodo = "Financiación en "+arrCurrent.get(currentIndex).getInt("meses") + " meses";
            } else {
                if(arr != null && arr.size() > 0) periodo = "Financiación en "+arr.get(currentIndex).getInt("meses") + " meses";
            }

            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    "Importe a financiar: "
                            + " " +  editImporte.getText().toString()
                            + System.getProperty("line.separator") + "Primera cuota: "
                            + " " + primeracuota
                            + System.getProperty("line.separator") + "Cuota mensual: "
                            + " " + cuotamensual
                            + System.getProperty("line.separator") + "Período: "
                            + " "+ periodo
                            + System.getProperty("line.separator") + System.getProperty("line.separator")
                            + "* sujeto a aprobación por la entidad bancaria."
                            +    System.getProperty("line.separator"));
            // Replaces the empty subject set earlier.
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Simulación de financiación.");


            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> appsList = pm.queryIntentActivities(emailIntent, 0);

            boolean send = false;

        // Send only through the Gmail app
        for(ResolveInfo ri : appsList) {
            if (ri.activityInfo.name.contains("android.gm"))
            {
                ComponentName name = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
                emailIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_NEW_TASK);

                emailIntent.setComponent(name);
                send = true;
                break;
            }
        }

        if(send)  getActivity().startActivity(emailIntent);


    }

    /**
     * Opens InfoCalculadoraActivity.
     */
    public void info()
    {

        Intent intent = new Intent(getActivity(), InfoCalculadoraActivity.class);
        startActivity(intent);

    }

    /**
     * Parses the field (euro sign removed, comma as dot) and returns amount × coeficiente as
     * "%.2f€ mes" in the default locale. It also sets lblPrimeraCuota as a side effect. The field
     * must hold a number: callers check it is non-empty or write a number into it first.
     */
    public String getMonthlyFeePerObj(ParseObject obj)
    {
        String lbl = "";
        String str = editImporte.getText().toString();
        str = str.replace(",",".");
        str = str.replace("€","");
        Float amount = Float.valueOf(str);
        Number coef = obj.getNumber("coeficiente");

        Log.v("tag", "coef: "+obj.get("coeficiente"));

        int months = obj.getInt("meses");
        Number comision = obj.getNumber("comisionApertura");

        // monthly fee = amount * coefficient
        double monthlyFee;
        monthlyFee = amount * coef.doubleValue();
        Log.v("tag", " (" + amount + ") * (" + coef + ") = "+monthlyFee);

        double feeActual;
        // When "conInteres" is true, the label shows just "Cuota"; otherwise it shows the first
        // fee with the opening commission.
        boolean noFee = obj.getBoolean("conInteres");

        lbl = String.format("%.2f€ mes", monthlyFee);

        if(noFee)
        {
            lblPrimeraCuota.setText("Cuota");

        } else {
            // first fee adds the opening commission
            feeActual = monthlyFee + (comision.floatValue()/100.0f*amount);

            lblPrimeraCuota.setText(String.format("Primera cuota: %.2f€", feeActual*100/100.0));
        }

        return lbl;
    }

    double roundTwoDecimals(double d) {
        try {
            DecimalFormat twoDForm = new DecimalFormat("#,##");
            return Double.valueOf(twoDForm.format(d));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Clamps the amount to [presupuestoMin, 21000], filters for non-admins, rebuilds the picker
     * labels from the shown list and shows the fee for currentIndex.
     */
    public void calculate(View v)
    {
        Log.v("tag", "lets calc");

        double eur;
        try {
            // A cleared field or a lone separator fails to parse and counts as 0.
            eur = Double.valueOf(editImporte.getText().toString().replace("€","").replace(",","."));
        } catch (NumberFormatException e) {
            // A cleared field, or a lone decimal separator, counts as 0, which the minimum then
            // raises.
            editImporte.setText("0€");
            eur = 0;
        }
        if(eur < presupuestoMin)
        {
            // The double concatenation writes e.g. "667.0€"; the watcher keeps the single euro
            // sign.
            editImporte.setText(presupuestoMin+"€");

            Toast.makeText(getActivity(), "El importe mínimo es de "+presupuestoMin+" €", Toast.LENGTH_LONG).show();
        }

        // Parses again because the minimum may have rewritten the field.
        double eur2 = Double.valueOf(editImporte.getText().toString().replace("€","").replace(",","."));
        if(eur2 > 21000)
        {
            editImporte.setText("21000"+"€");

            Toast.makeText(getActivity(), "El importe máximo es de "+21000+" €", Toast.LENGTH_LONG).show();
        }


        showingResults = false;
        // Local admins see every option unfiltered; everyone else only sees options of 30 or more
        // a month.
        if(!Singleton.getInstance().localAdmin) showingResults = true;



        filterFinanciaciones();

        ArrayList<ParseObject> arrL;
        if(showingResults) arrL = arrCurrent;
        else arrL = arr;

        // Before the rows load there is nothing to show, so the picker is left as is.
        if(arrL != null)
        {
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(0);

        // When filtering leaves no option, the picker keeps one position and no fee is shown.
        if(arrL.size()-1 < 0){
            numberPicker.setMaxValue(0);

            lblOutput.setText("No disponible");
            return;
        }

        numberPicker.setMaxValue(arrL.size() - 1);
        // Keeps the index valid for a shorter list, e.g. index 5 with 3 options becomes 2.
        if(currentIndex> arrL.size()-1) currentIndex = arrL.size()-1;


        String[] strings = new String[arrL.size()];
        int index = 0;
        for(ParseObject obj : arrL)
        {
            strings[index] = "Financiación en " + obj.getInt("meses") + " meses";
            index++;
        }

        numberPicker.setDisplayedValues(strings);


            if(arrL.size() == 0)
            {
                lblOutput.setText("No disponible");
            } else {

                lblOutput.setText(getMonthlyFeePerObj(arrL.get(currentIndex)));
            }

        }

    }
}
