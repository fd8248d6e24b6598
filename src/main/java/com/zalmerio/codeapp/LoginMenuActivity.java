/*
 * Shows the sign-in menu and runs Facebook login through Parse. entrarConFacebook starts the
 * login, and its callback either completes a new account or handles a returning user. For a
 * returning user it recomputes superadmin and localAdmin on Singleton the same way LoginActivity
 * does, then saves and finishes. getFaceBookGraphObject fills in the email from the Graph API,
 * repeats that computation and, once the user is saved, selects the first item in the main
 * activity. crear and entrar open the sign-up and login screens with request code 33, and
 * onActivityResult closes this menu when either leaves a current user.
 */
package com.zalmerio.codeapp;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMenuActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_menu);
		
		TextView bienvenidos = (TextView) findViewById(R.id.textView121);
		TextView necesitas = (TextView) findViewById(R.id.textView123);
		TextView accede = (TextView) findViewById(R.id.textView122);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
		
		bienvenidos.setTypeface(font);
		
		Typeface fontCondensed = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf");
		Button crear = (Button) findViewById(R.id.button23);
		Button entrar = (Button) findViewById(R.id.button24);
		
		crear.setTypeface(fontCondensed);
		entrar.setTypeface(fontCondensed);
		necesitas.setTypeface(fontCondensed);
		accede.setTypeface(font);
		
	}
	
	
	public void entrarConFacebook(View view) {
		
		
		// Logs the base64 SHA digest of each signing certificate of the named package, the key
		// hash format Facebook login setup uses. A missing package or algorithm is silently
		// ignored and login goes ahead.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.zalmerio.codeappengine",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		}
		
		Log.v("gurupegu", "tranculusca");
		
		// The permission requests
		List<String> permissions = Arrays.asList("public_profile", "email");
		ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				
				Log.v("trannc", "PULASCATA");
				// A null user means the login was cancelled or failed; only a log line is written,
				// with err's message when present.
				if (user == null) {
					if (err != null)
						Log.d("MyApp", "Uh oh. The user cancelled the Facebook login. = " + err.getMessage());
					else
						Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");
				} else if (user.isNew()) {
					
					Log.v("TAG", "USER EMAIL: " + user.getEmail());
					// The Graph request is asynchronous, so its email is not yet on the user when
					// the next line checks it. The username is replaced only if Parse already had
					// an email.
					getFaceBookGraphObject();
					if (ParseUser.getCurrentUser().getEmail() != null)
						user.setUsername(user.getEmail());
					
					if (Singleton.getInstance().userId != null)
						user.put("playerid", Singleton.getInstance().userId);
					user.saveEventually();
					
					
					// Points the installation's user field at this user before the installation is
					// saved.
					ParseInstallation.getCurrentInstallation().put("user", user);
					ParseInstallation.getCurrentInstallation().saveInBackground();
					LoginMenuActivity.this.finish();
					Log.d("MyApp", "User signed up and logged in through Facebook!");
				} else {
					Log.v("TAG", "HOLA ADMIN");
					
					// Returning users fetch the Graph profile only when Parse has no email for
					// them.
					if (ParseUser.getCurrentUser().getEmail() == null) {
						
						getFaceBookGraphObject();
					}
					
					// Same per-store count as LoginActivity.userLoggedIn, using the admin, admin1,
					// and so on flags plus client email matches. superadmin is set when either
					// count equals numeroTiendas, e.g. 2 of 2 stores.
					int nAdmins = 0;
					int nEmails = 0;
					for (int n = 0; n < Singleton.getInstance().numeroTiendas; n++) {
						String str = "admin";
						if (n > 0) str = "admin" + n;
						Log.v("Superadmin", "strKey: " + str);
						if (ParseUser.getCurrentUser().getBoolean(str)) {
							nAdmins++;
							if (Singleton.getInstance().getCliente().getInt("orden") == n)
								Singleton.getInstance().localAdmin = true;
						}
						
						ParseObject cliente;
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
					
					if (user.getBoolean("distribuidor"))
						ParseInstallation.getCurrentInstallation()
						                 .add("channels", user.getString("canal"));
					
					if (Singleton.getInstance().userId != null)
						user.put("playerid", Singleton.getInstance().userId);
					// The username is replaced by the email whenever one is known at this point.
					if (user.getEmail() != null)
						user.setUsername(user.getEmail());
					user.saveEventually();
					
					ParseInstallation.getCurrentInstallation().saveInBackground();
					LoginMenuActivity.this.finish();
					Log.d("MyApp", "User logged in through Facebook!");
				}
			}
		});
		
		
	}
	
	
	/**
	 * Requests the Facebook profile's id, name and email and copies the email onto the current
	 * Parse user. The callback runs after this method returns, possibly after the activity has
	 * finished. With no email field, getString throws JSONException, the flag recount is skipped,
	 * and the user is still saved.
	 */
	public void getFaceBookGraphObject() {
		GraphRequest request = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						
						if (object != null) {
							
							try {
								Log.v("str", "EMAIL: " + object.getString("email"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							try {
								ParseUser.getCurrentUser().setEmail(object.getString("email"));
								int nAdmins = 0;
								int nEmails = 0;
								for (int n = 0; n < Singleton.getInstance().numeroTiendas; n++) {
									String str = "admin";
									if (n > 0) str = "admin" + n;
									Log.v("Superadmin", "strKey: " + str);
									if (ParseUser.getCurrentUser().getBoolean(str)) {
										nAdmins++;
										if (Singleton.getInstance().getCliente().getInt("orden") == n)
											Singleton.getInstance().localAdmin = true;
									}
									
									ParseObject cliente;
									if (Singleton.getInstance().clientes == null)
										cliente = Singleton.getInstance().cliente;
									else
										cliente = Singleton.getInstance().clientes.get(n);
									
									
									Boolean val = cliente != null && cliente.getString("email") != null && ParseUser
											.getCurrentUser() != null && ParseUser.getCurrentUser()
									                                      .getEmail() != null && cliente.getString("email")
									                                                                    .equals
											                                                                    (ParseUser.getCurrentUser()
											                                                                              .getEmail());
									if (val) {
										nEmails++;
										if (Singleton.getInstance().getCliente().getInt("orden") == cliente.getInt("orden"))
											Singleton.getInstance().localAdmin = true;
									}
								}
								
								Log.v("Superadmin", "nAdmins: " + nAdmins + " NumeroTiendas: " + Singleton.getInstance().numeroTiendas);
								if ((nAdmins == Singleton.getInstance().numeroTiendas) || nEmails == Singleton.getInstance()
								                                                                             .numeroTiendas)
									Singleton.getInstance().superadmin = true;
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// On completion, whether or not it failed, the main activity shows
							// item 0 and this screen closes.
							ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									
									Singleton.getInstance().mainActivity.SelectItem(0);
									LoginMenuActivity.this.finish();
								}
							});
							
						} else if (response.getError() != null) {
							Log.v("ERRRRR", "Error: " + response.getError());
						}
						
					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,email");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v("onResume", "lul");
		
	}
	
	/**
	 * Results for request code 347 go to ParseFacebookUtils to complete the Facebook login, and
	 * item 0 is selected only if the user has an email. Any other result, such as code 33 from
	 * crear or entrar, closes this menu once a user is logged in.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("asd", "ggugugugu000 + " + requestCode);
		
		if (requestCode == 347) {
			ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
			if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getEmail() != null)
				Singleton.getInstance().mainActivity.SelectItem(0);
		} else {
			if (ParseUser.getCurrentUser() != null) this.finish();
		}
	}
	
	/**
	 * Opens SignInActivity for a result with request code 33, using the custom enter animations.
	 */
	public void crear(View view) {
		
		startActivityForResult(new Intent(this, SignInActivity.class), 33, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation, R.anim
				.animation2).toBundle());
		
	}
	
	/**
	 * Like crear but opens LoginActivity; when it returns with a current user, onActivityResult
	 * closes this menu too.
	 */
	public void entrar(View view) {
		
		startActivityForResult(new Intent(this, LoginActivity.class), 33, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation, R
				.anim.animation2).toBundle());
	}

	
	
	
}
