/*
 * Signs a user in to Parse with a username or email and a password, then sets the user's admin
 * scope on Singleton. entrar starts the login. If the username attempt fails with
 * OBJECT_NOT_FOUND, it retries with the text as an email. Every success goes through userLoggedIn
 * and every failure through mostrarError. userLoggedIn writes the superadmin and localAdmin flags
 * and the current installation, then finishes the activity. recuperarPass asks Parse to send a
 * password reset email.
 */
package com.zalmerio.codeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.util.List;

public class LoginActivity extends AppCompatActivity {
	
	EditText usuario,
	contrasena;
	
	TextView nombreApp;
	
	CheckBox mostrarContrasena;
	ImageView logo;
	
	/**
	 * Opens the terms page in whatever app handles ACTION_VIEW; the View parameter gives it the
	 * signature Android needs for a layout onClick handler.
	 */
	public void terminosycondiciones(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.
			parse("http://www.app-terms.example/cms_condiciones/index.php?" +
				      "option=com_content&view=article&id=7&Itemid=133"));
		startActivity(browserIntent);
	}
	
	
	/**
	 * Shows a dialog with a text field. On Enviar it asks Parse to email reset instructions to the
	 * typed address, and closes the dialog and shows a toast whether the request succeeds or
	 * fails.
	 */
	public void recuperarPass(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(getString(R.string.RECUPERAR_CONTRASENA));
		alert.setMessage("Introduzca su email");
		
		
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setLayoutParams(
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		alert.setView(input);
		
		alert.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				String email = input.getText().toString().replace(" ", "");
				ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
					public void done(ParseException e) {
						if (e == null) {
							// An email was successfully sent with reset instructions.
							dialog.dismiss();
							Toast.makeText(LoginActivity.this, "Se ha enviado un correo " +
									"al email indicado con las instrucciones para recuperar la contraseña.", Toast.LENGTH_LONG)
							     .show();
						} else {
							// Something went wrong. Look at the ParseException to see what's up.
							dialog.dismiss();
							e.printStackTrace();
							
							Toast.makeText(LoginActivity.this, "Se ha producido un error, vuelva a intentarlo más tarde.",
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		
		alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});
		
		alert.show();
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Keeps the keyboard closed when the screen opens until a field is tapped.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		
		nombreApp = (TextView) findViewById(R.id.textView177);
		nombreApp.setText(getString(R.string.app_name));
		logo = (ImageView) findViewById(R.id.imageView145);
		logo.setImageResource(R.drawable.ic_launcher);
		
		mostrarContrasena = (CheckBox) findViewById(R.id.checkBox15);
		// The listener reads contrasena, which is assigned further down; this works because it
		// only runs on a tap after onCreate returns.
		mostrarContrasena.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Switching between the visible and masked password variations shows or hides the
				// typed characters.
				if (isChecked)
					contrasena.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				else
					contrasena.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				
			}
		});
		
		usuario = (EditText) findViewById(R.id.editText1);
		contrasena = (EditText) findViewById(R.id.editText2);
		
	}
	
	/**
	 * Returns true without inflating anything, so the options menu has no items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	/**
	 * For each store index n, counts the admin flags set on the user and the clients whose email
	 * equals the user's. For example, with numeroTiendas 3 and admin, admin1 and admin2 all true,
	 * nAdmins is 3 and superadmin is set. With numeroTiendas 0 the loop is skipped, both counts
	 * equal 0, and superadmin is also set.
	 */
	public void userLoggedIn(ParseUser user) {
		int nAdmins = 0;
		int nEmails = 0;
		for (int n = 0; n < Singleton.getInstance().numeroTiendas; n++) {
			String str = "admin";
			// Store 0 uses the key admin and store n uses admin plus n, e.g. admin2 for n = 2.
			if (n > 0) str = "admin" + n;
			Log.v("Superadmin", "strKey: " + str);
			if (ParseUser.getCurrentUser().getBoolean(str)) {
				nAdmins++;
				if (Singleton.getInstance().getCliente().getInt("orden") == n)
					Singleton.getInstance().localAdmin = true;
			}
			
			ParseObject cliente;
			// With no clientes list, the single cliente is compared on every pass, so one matching
			// email counts once per store.
			if (Singleton.getInstance().clientes == null)
				cliente = Singleton.getInstance().cliente;
			else
				cliente = Singleton.getInstance().clientes.get(n);
			
			
			Boolean val = cliente != null && cliente.getString("email") != null && user != null && user
					.getEmail() !=
					null && cliente.getString("email")
			                .equals(user.getEmail());
			if (val) {
				nEmails++;
				if (Singleton.getInstance().getCliente().getInt("orden") == cliente.getInt("orden"))
					Singleton.getInstance().localAdmin = true;
			}
		}
		
		Log.v("Superadmin", "nAdmins: " + nAdmins + " NumeroTiendas: " + Singleton.getInstance().numeroTiendas);
		if ((nAdmins == Singleton.getInstance().numeroTiendas) || nEmails == Singleton.getInstance().numeroTiendas)
			Singleton.getInstance().superadmin = true;
		
		
		// Distributors subscribe this device's installation to the channel named by their canal
		// field.
		if (user.getBoolean("distribuidor"))
			ParseInstallation.getCurrentInstallation()
			                 .add("channels", user.getString("canal"));
		
		if (Singleton.getInstance().userId != null)
			user.put("playerid", Singleton.getInstance().userId);
		
		
		// saveEventually queues the save, so it is kept and retried if the device is offline.
		user.saveEventually();
		// A client token is fetched only when the current client has pagoOnline set.
		if (Singleton.getInstance().cliente != null)
			if (Singleton.getInstance().cliente.getBoolean("pagoOnline"))
				AppDelegate.fetchClientToken();
		
		
		ParseInstallation.getCurrentInstallation().saveInBackground();
		LoginActivity.this.finish();
		
	}
	
	public void entrar(View view) {
		
		
		// This dialog stays up while the request runs; the failure paths cancel it through
		// mostrarError.
		final Dialog dia = new AlertDialog.Builder(this)
				.setTitle(R.string.SEND_DATA)
				.setMessage(R.string.SEND_DATA_MESSAGE)
				.show();
		
		// Spaces are removed from the username but not from the password, which is sent exactly as
		// typed.
		ParseUser.logInInBackground(usuario.getText().toString().replace(" ", ""),
				contrasena.getText().toString(), new LogInCallback() {
					
					@Override
					public void done(ParseUser user, ParseException e) {
						if (user != null) {
							userLoggedIn(user);
							
						} else {
							Log.v("login", "e.getCode: " + e.getCode());
							// On OBJECT_NOT_FOUND the typed text is tried as an email: the first
							// user with that email is looked up and logged in by their stored
							// username with the same password.
							if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
								
								// Retry by looking the user up through the entered email
								ParseQuery<ParseUser> query = ParseUser.getQuery();
								query.whereEqualTo("email", usuario.getText().toString().replace(" ", ""));
								query.findInBackground(new FindCallback<ParseUser>() {
									public void done(List<ParseUser> objects, ParseException e) {
										// Only the first matching user is tried; a null or empty
										// result goes straight to the error dialog.
										if (objects != null && objects.size() > 0) {
											ParseUser.logInInBackground(objects.get(0).getUsername().replace(" ", ""),
													contrasena.getText().toString(), new LogInCallback
															() {
														
														@Override
														public void done(ParseUser user, ParseException e) {
															if (user != null) {
																userLoggedIn(user);
															} else mostrarError(dia);
															
														}
													});
											
										} else mostrarError(dia);
									}
								});
								
							} else {
								Log.v("tg", e.toString());
								mostrarError(dia);
							}
						}
					}
				});
	}
	
	/**
	 * Cancels the progress dialog and shows a message that can't be dismissed by back or an
	 * outside tap. Its empty button listener is enough because an AlertDialog button closes the
	 * dialog by itself.
	 */
	void mostrarError(Dialog dia) {
		dia.cancel();
		new AlertDialog.Builder(LoginActivity.this).setMessage(R.string.ERROR_MESSAGE9)
		                                           .setCancelable(false)
		                                           .setNegativeButton(R.string.ACEPTAR,
				                                           new DialogInterface.OnClickListener() {
					                                           @Override
					                                           public void onClick(
							                                           DialogInterface dialog,
							                                           int which) {
					                                           }
				                                           })
		                                           .show();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.animation4, R.anim.animation3);
	}
	
}
