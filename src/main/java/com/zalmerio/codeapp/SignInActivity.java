/*
 * Turns the form into a new ParseUser and signs it up in the background while a button-less wait
 * dialog is shown. The callback always dismisses the dialog; on success it links the device
 * installation to the user and finishes with RESULT_OK, and on failure it shows an error and keeps
 * the form as it was.
 */
package com.zalmerio.codeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * Sign-up form, started by LoginMenuActivity for result 33. The email is also the username, as
 * the profile keeps them; name, surname and birthday are the fields the profile shows. The new
 * user comes back logged in, so LoginMenuActivity closes too.
 */
public class SignInActivity extends Activity {

    EditText nombre;
    EditText apellidos;
    EditText email;
    EditText contrasena;
    EditText nacimiento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        nombre = (EditText) findViewById(R.id.editTextNombre);
        apellidos = (EditText) findViewById(R.id.editTextApellidos);
        email = (EditText) findViewById(R.id.editTextEmail);
        contrasena = (EditText) findViewById(R.id.editTextContrasena);
        nacimiento = (EditText) findViewById(R.id.editTextNacimiento);
    }

    public void registrar(View view) {

        // The dialog has no buttons; the sign-up callback cancels it whatever the outcome.
        final Dialog dia = new AlertDialog.Builder(this)
                .setTitle(R.string.SEND_DATA)
                .setMessage(R.string.SEND_DATA_MESSAGE)
                .show();

        final ParseUser user = new ParseUser();
        String mail = email.getText().toString().replace(" ", "");
        user.setUsername(mail);
        user.setEmail(mail);
        user.setPassword(contrasena.getText().toString());
        user.put("name", nombre.getText().toString());
        user.put("surname", apellidos.getText().toString());
        // Birthday is stored as the raw text typed, and only when something was typed.
        if (nacimiento.getText().length() > 0)
            user.put("birthday", nacimiento.getText().toString());
        // The push player id is attached only when one is known.
        if (Singleton.getInstance().userId != null)
            user.put("playerid", Singleton.getInstance().userId);

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                dia.cancel();
                if (e == null) {
                    // The device's installation record gets the new user and is saved in the
                    // background; its result is not awaited.
                    ParseInstallation.getCurrentInstallation().put("user", user);
                    ParseInstallation.getCurrentInstallation().saveInBackground();
                    // RESULT_OK is what the calling screen reads to close itself as well.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    new AlertDialog.Builder(SignInActivity.this).setMessage(R.string.ERROR_REGISTRO)
                            .setNegativeButton(R.string.ACEPTAR, null)
                            .show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back uses its own exit animation pair instead of the default transition.
        overridePendingTransition(R.anim.animation4, R.anim.animation3);
    }
}
