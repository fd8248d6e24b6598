/*
 * Shows one row per excluded time slot, each with an uneditable text field and a delete button.
 * Each slot is kept in activity.excludedArr as "day_slot" indices into the dias and horarios
 * arrays, e.g. "2_3" shows "Miércoles tarde". Tapping or focusing the field opens a dialog with
 * two NumberPickers, and the chosen indices are written back to that entry. The delete button
 * removes the entry and refreshes the list. The row count comes from the list given to the
 * constructor, while text and edits use activity.excludedArr at the same position.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.util.List;

public class AdapterExcluir
        extends ArrayAdapter<String>
{
    /**
     * Static, so all instances share the Context of the last one built.
     */
    private static Context context;
    private final List<String> values;
    /**
     * Owns excludedArr, and is the context the picker dialogs are built on.
     */
    NPDuracionActivity activity;
    boolean shown;


    public AdapterExcluir(Context context, List<String> periodoSelected, NPDuracionActivity activityNP) {
        super(context, R.layout.excluir_row, periodoSelected);
        AdapterExcluir.context = context;
        values = periodoSelected;
        activity = activityNP;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so listeners and the
        // showing flag start anew for each row.
        View rowView = inflater.inflate(R.layout.excluir_row, parent, false);
        final EditText txtTramo = (EditText) rowView.findViewById(R.id.editText40);
        Button delBtn = (Button) rowView.findViewById(R.id.button20);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when this row was built; notifyDataSetChanged then
                // rebuilds the rows so each captures its new position.
                activity.excludedArr.remove(position);

                AdapterExcluir.this.notifyDataSetChanged();

            }
        });

        Typeface leagueGothic = Typeface.createFromAsset(context.getAssets(), "LeagueGothic-Regular.otf");
        Typeface robotoCondensed = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface robotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        txtTramo.setTypeface(robotoLight);
        // Order matters: stored entries and picker values are indices, day 0 to 6 and slot 0 to 4,
        // matching the picker ranges set in the dialogs.
        String dias[] = new String[] { "Lunes", "Martes", "Miércoles","Jueves","Viernes","Sábado","Domingo" };
        String horarios[] = new String[] { "todo el día", "mañana", "mediodía","tarde","noche" };


        // An empty entry leaves the field blank. Otherwise both halves must parse as in-range
        // integers, or Integer.valueOf or the array lookup throws.
        if (!activity.excludedArr.get(position).equals("")) {
            String tempDiaString = activity.excludedArr.get(position).split("_")[0];
            int tempDiaInt = Integer.valueOf(tempDiaString);

            String tempTurnoString = activity.excludedArr.get(position).split("_")[1];
            int tempTurnoInt = Integer.valueOf(tempTurnoString);

            txtTramo.setText(dias[tempDiaInt] + " " + horarios[tempTurnoInt]);
        }

        // TYPE_NULL keeps the soft keyboard closed, so the field acts as a button that opens the
        // pickers.
        txtTramo.setInputType(InputType.TYPE_NULL);

        txtTramo.setOnClickListener(null);
        txtTramo.setOnFocusChangeListener(null);

        View.OnClickListener clickListener;

        // Opens the picker dialog on each click. Accepting stores the indices, e.g. day 4 and slot
        // 1 become "4_1" and the text "Viernes mañana"; Cancel changes nothing.
        txtTramo.setOnClickListener(clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                View dialogLayout = inflater.inflate(R.layout.alert_dialog_custom, null);
                final NumberPicker diaPick = (NumberPicker)dialogLayout.findViewById(R.id.dia_picker);
                final NumberPicker tramoPicker = (NumberPicker)dialogLayout.findViewById(R.id.tramos_picker);

                alertDialog.setView(dialogLayout)
                        .setPositiveButton(R.string.ACEPTAR, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String finalDia = String.valueOf(diaPick.getValue());
                                String finalHora = String.valueOf(tramoPicker.getValue());


                                activity.excludedArr.set(position,finalDia+"_"+finalHora);
                                txtTramo.setText(dias[diaPick.getValue()]+" "+horarios[tramoPicker.getValue()]);
                                Log.d("DBG", "Price is: " + diaPick.getValue() + "." + tramoPicker.getValue());


                            }
                        })
                        .setNegativeButton(R.string.CANCELAR, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                // setDisplayedValues needs one label per value in the range: 7 days for 0..6 and 5
                // slots for 0..4.
                diaPick.setMinValue(0);
                diaPick.setMaxValue(6);

                diaPick.setDisplayedValues(dias);
                tramoPicker.setMinValue(0);
                tramoPicker.setMaxValue(4);

                tramoPicker.setDisplayedValues(horarios);




                alertDialog.show();

            }});
        // A one-element array so the anonymous listener can change the flag; it stops repeated
        // focus gains from stacking dialogs.
        boolean showing[] = {false};
        // A first tap on a field without focus usually only gives it focus, so this listener opens
        // the same dialog on that tap; later taps reach the click listener.
        txtTramo.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {


                if (hasFocus == true && showing[0] == false){
                    showing[0]  = true;
                    Log.v("tag","show 'em");

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    View dialogLayout = inflater.inflate(R.layout.alert_dialog_custom, null);
                    final NumberPicker diaPick = (NumberPicker)dialogLayout.findViewById(R.id.dia_picker);
                    final NumberPicker tramoPicker = (NumberPicker)dialogLayout.findViewById(R.id.tramos_picker);

                    alertDialog.setView(dialogLayout)
                            .setPositiveButton(R.string.ACEPTAR, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    String finalDia = String.valueOf(diaPick.getValue());
                                    String finalHora = String.valueOf(tramoPicker.getValue());


                                    activity.excludedArr.set(position,finalDia+"_"+finalHora);
                                    txtTramo.setText(dias[diaPick.getValue()]+" "+horarios[tramoPicker.getValue()]);
                                    Log.d("DBG", "Price is: " + diaPick.getValue() + "." + tramoPicker.getValue());


                                }
                            })
                            .setNegativeButton(R.string.CANCELAR, new DialogInterface.OnClickListener() {
                                // Only Cancel clears the flag. After Accept, focus returning to
                                // this field does not reopen the dialog until the row is rebuilt,
                                // though clicks still do.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    showing[0]=false;
                                }
                            });

                    diaPick.setMinValue(0);
                    diaPick.setMaxValue(6);

                    diaPick.setDisplayedValues(dias);
                    tramoPicker.setMinValue(0);
                    tramoPicker.setMaxValue(4);

                    tramoPicker.setDisplayedValues(horarios);




                    alertDialog.show();


                }
            }
        });


        return rowView;
    }


}
