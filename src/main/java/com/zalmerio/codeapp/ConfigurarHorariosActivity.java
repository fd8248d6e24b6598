/*
 * Edits one weekday's opening hours per screen, walking through seven days by stacking a new
 * instance for each. The shared float Singleton progressConfig is the day index. onCreate reads it
 * to label the screen and restore that day's saved entry from Singleton arrHorario. siguiente
 * writes the entry back at that index and advances the index before starting the next screen, and
 * onDestroy moves it back when a screen finishes. After the seventh day the flow moves on to
 * DiasFestivosActivity. Only the first day's screen also offers the motor toggle stored on the
 * client record.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigurarHorariosActivity extends AppCompatActivity {

    /**
     * Two time ranges per day, A and B, each with a start (1) and end (2) field; they are saved in
     * that order as up to four strings.
     */
    EditText txtfA1;
    EditText txtfA2;
    EditText txtfB1;
    EditText txtfB2;

    /**
     * Snapshot of the closed checkbox, taken only in siguiente.
     */
    boolean cerrado;
    CheckBox checkBoxMotor;
    CheckBox checkBoxCerrado;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configurar_horarios);

        txtfA1 = (EditText)findViewById(R.id.editText24);
        txtfA2 = (EditText)findViewById(R.id.editText26);
        txtfB1 = (EditText)findViewById(R.id.editText27);
        txtfB2 = (EditText)findViewById(R.id.editText28);

        final ArrayList arr = new ArrayList();
        arr.add(getString(R.string.LUNES));
        arr.add(getString(R.string.MARTES));
        arr.add(getString(R.string.MIERCOLES));
        arr.add(getString(R.string.JUEVES));
        arr.add(getString(R.string.VIERNES));
        arr.add(getString(R.string.SABADO));
        arr.add(getString(R.string.DOMINGO));

        // Rounded day index from 0 to 6; arr.get below throws for any other value, so
        // progressConfig must be in range when a screen opens.
        int index = Math.round(Singleton.getInstance().progressConfig);

        // Guardar esta vista
        if(index == 0) {
            Singleton.getInstance().configActivity1 = this;
        } else if(index == 1) {
            Singleton.getInstance().configActivity2 = this;
        } else if(index == 2) {
            Singleton.getInstance().configActivity3 = this;
        } else if(index == 3) {
            Singleton.getInstance().configActivity4 = this;
        } else if(index == 4) {
            Singleton.getInstance().configActivity5 = this;
        } else if(index == 5) {
            Singleton.getInstance().configActivity6 = this;
        } else if(index == 6) {
            Singleton.getInstance().configActivity7 = this;
        }


        TextView tv = (TextView)findViewById(R.id.textView45);
        tv.setText((String)arr.get(index));

        // Imagen
        ImageView imgView = (ImageView)findViewById(R.id.imageView45);

        checkBoxMotor = (CheckBox)findViewById(R.id.checkBox4);
        checkBoxCerrado = (CheckBox)findViewById(R.id.checkBox5);

        Typeface ultralight_typeface = Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf");
        txtfA2.setTypeface(ultralight_typeface);
        txtfB2.setTypeface(ultralight_typeface);
        txtfA1.setTypeface(ultralight_typeface);
        txtfB1.setTypeface(ultralight_typeface);
        tv.setTypeface(ultralight_typeface);
        checkBoxMotor.setTypeface(ultralight_typeface);
        checkBoxCerrado.setTypeface(ultralight_typeface);


        // Past the first day the image and motor checkbox are hidden; on the first day the box
        // shows the inverse of desactivarMotor, so checked means the motor is active.
        if(Singleton.getInstance().progressConfig>0) {
            imgView.setVisibility(View.INVISIBLE);
            checkBoxMotor.setVisibility(View.INVISIBLE);
        } else {
            checkBoxMotor.setChecked(!Singleton.getInstance().desactivarMotor);
        }

        decodeData(Singleton.getInstance().arrHorario, index);

    }

    /**
     * Restores the saved state for one day. A null list, or one with no entry yet at index (a
     * first set-up), restores nothing.
     */
    public void decodeData(ArrayList arr, int index) {
        if(arr == null || arr.size() <= index)
            return;

        HashMap hashMap = (HashMap)arr.get(index);
        boolean cerr = false;
        // cerrado may arrive as a Boolean, as siguiente stores it, or as an Integer where only 1
        // means closed; a missing key or another type throws.
        if(hashMap.get("cerrado") instanceof Boolean) {
            cerr = (boolean) hashMap.get("cerrado");
        }
        else {
            cerr = ((Integer) hashMap.get("cerrado")) == 1;
        }

        checkBoxCerrado.setChecked(cerr);

        ArrayList horarios = (ArrayList) hashMap.get("horarios");
        // i counts entries from 1. At each even i the current entry ends a range and the one
        // before starts it, so i = 2 fills A from entries 0 and 1, and i = 4 fills B from entries
        // 2 and 3; later entries are ignored. A list with only two entries fills A, even if they
        // were typed into B.
        int i = 1;
        for(String hora : (ArrayList<String>)horarios) {
            if(i%2 == 0) {
                String horaOrigen = (String)horarios.get(i-1-1);
                if(i == 2) {
                    txtfA1.setText(horaOrigen);
                    txtfA2.setText(hora);
                } else if(i == 4) {
                    txtfB1.setText(horaOrigen);
                    txtfB2.setText(hora);
                }
            }
            i++;
        }

        // Activar o desactivar los campos según el estado de cerrado
        cerradoChanged(checkBoxCerrado);
    }

    /**
     * Checking closed disables and empties all four fields, so siguiente then saves an empty
     * horarios list; unchecking only re-enables them and does not bring the old text back.
     */
    public void cerradoChanged(View v) {
        if(!checkBoxCerrado.isChecked()) {
            txtfA1.setEnabled(true);
            txtfA2.setEnabled(true);
            txtfB1.setEnabled(true);
            txtfB2.setEnabled(true);
        } else {
            txtfA1.setEnabled(false);
            txtfA2.setEnabled(false);
            txtfB1.setEnabled(false);
            txtfB2.setEnabled(false);
            txtfA1.setText("");
            txtfB1.setText("");
            txtfB2.setText("");
            txtfA2.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_configurar_horarios, menu);
        return true;
    }

    /**
     * Asks for confirmation of a motor toggle. The click has already flipped the box, so the
     * message reflects the new state; v stays disabled until the user answers.
     */
    public void checkBoxClicked(final View v) {
        v.setEnabled(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigurarHorariosActivity.this);
        String alertMessage = "";

        final String messageActivado = getString(R.string.MOTOR_ACTIVADO);

        if(!checkBoxMotor.isChecked()) {
            alertMessage = getString(R.string.MOTOR_DESACTIVADO);
        } else {
            alertMessage = messageActivado;
        }



        builder.setMessage(alertMessage);
        // Only the two buttons close it, so the checkbox is always re-enabled.
        builder.setCancelable(false);


        builder.setNegativeButton(getString(R.string.CANCELAR), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                v.setEnabled(true);
                ((CheckBox)v).setChecked(!((CheckBox)v).isChecked());
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.ACEPTAR), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored inverted: checked means active, so desactivarMotor is true when the box
                // is unchecked; both the client record and the Singleton copy are updated.
                Singleton.getInstance().getCliente().put("desactivarMotor", !checkBoxMotor.isChecked());
                Singleton.getInstance().desactivarMotor = !checkBoxMotor.isChecked();
                Singleton.getInstance().getCliente().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Re-enabled once the save finishes, whether or not it failed, since e is
                        // not checked.
                        checkBoxMotor.setEnabled(true);
                    }
                });
            }
        });

        // Show the AlertDialog
        builder.show();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each finished screen steps the day index back by one, keeping it aligned with the
        // screen on top; a screen that is only recreated keeps its day.
        if (isFinishing())
            Singleton.getInstance().progressConfig -= 1;
    }




    public void siguiente(View v) {
        cerrado = checkBoxCerrado.isChecked();
        ArrayList<String> horario = new ArrayList<>();


        // Añadir los minutos si la hora no los lleva
        String a1 = "";
        // A range is saved only when both ends are filled; a lone start or end is dropped.
        if(txtfA1.length()>0 && txtfA2.length()>0) {
            a1 = txtfA1.getText().toString();
            // Bare hours get minutes appended, e.g. 9 becomes 9:00 while 9:30 is kept as it is.
            if(!a1.contains(":")) {
                a1 = a1.concat(":00");
            }

            String a2 = txtfA2.getText().toString();
            if(!a2.contains(":")) {
                a2 = a2.concat(":00");
            }

            horario.add(a1);
            horario.add(a2);
        }

        if(txtfB1.length()>0 && txtfB2.length()>0) {
            String b1 = txtfB1.getText().toString();
            if(!b1.contains(":")) {
                b1 = b1.concat(":00");
            }
            String b2 = txtfB2.getText().toString();
            if(!b2.contains(":")) {
                b2 = b2.concat(":00");
            }
            horario.add(b1);
            horario.add(b2);
        }

        HashMap datos = new HashMap();
        datos.put("cerrado",cerrado);
        datos.put("horarios",horario);

        if(Singleton.getInstance().arrHorario == null) {
            Singleton.getInstance().arrHorario = new ArrayList();
        }

        // Overwrites the day's entry when it exists, as after coming back to an earlier day, and
        // appends otherwise. E.g. progressConfig 2 with three entries sets index 2; with two
        // entries the append lands at index 2.
        if(Singleton.getInstance().arrHorario.size() >= Singleton.getInstance().progressConfig + 1){
            Singleton.getInstance().arrHorario.set(Math.round(Singleton.getInstance().progressConfig), datos);
        } else {
            Singleton.getInstance().arrHorario.add(datos);
        }

        // Advanced before startActivity so the next screen's onCreate reads the following day.
        Singleton.getInstance().progressConfig += 1;

        // Saving day index 6 lifts progressConfig to 7 and ends the week. This screen is not
        // finished, so Back returns to it.
        if(Singleton.getInstance().progressConfig<7.0f) {
            Intent intent = new Intent(this, ConfigurarHorariosActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, DiasFestivosActivity.class);
            startActivity(intent);
        }
    }
}
