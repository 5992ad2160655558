/*
 * Signs a user in against the server's JSON API and, on success, saves the session to shared
 * preferences and opens the menu. A click reads the trimmed user and the password into fields and
 * starts a Login task. The task's background step sends them through JSONParser with the SDK
 * version and app_request=login. Its UI-thread step then either shows an error alert or saves the
 * session, starts MenuActivity and finishes this screen. The URLs are public and static, so other
 * classes can read them.
 */
package com.rentetro.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	// Endereço do servidor; a propriedade de sistema rentetro.server aponta o app para outro
	public static final String SERVER = System.getProperty("rentetro.server", "http://203.0.113.10:81");
	/**
	 * SERVER is read once, when the class is first loaded, so the property must be set before
	 * then. jsonURL is not final: requests built after it is reassigned use the new value.
	 */
	public static String jsonURL = SERVER + "/webserverapp/api";
	public static final String soapURL = SERVER + "/webserverapp/ServiceApp.asmx";

	/**
	 * These keys are copied from the server's success object; optString stores an empty string for
	 * any key the object lacks.
	 */
	private static final String[] SESSION_KEYS = {"user_id", "group_id", "timezone", "group_name", "group_phone", "group_mail"};

	JSONParser jParser = new JSONParser();
	EditText txtUser, txtPassword;
	Button btnEntrar;
	String username, password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		txtUser = (EditText) findViewById(R.id.txtUser);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		btnEntrar = (Button) findViewById(R.id.btnEntrar);

		btnEntrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the user is trimmed; the password is sent exactly as typed.
				username = txtUser.getText().toString().trim();
				password = txtPassword.getText().toString();
				new Login().execute();
			}
		});
	}

	class Login extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The default message is kept when no JSON comes back, or when parsing fails before the
		 * server's message is read.
		 */
		String errorMessage = "Erro ao tentar acessar o servidor, verifique sua conexão e tente novamente.";
		JSONObject session;
		private final ProgressDialog dialog = new ProgressDialog(LoginActivity.this);

		protected void onPreExecute() {
			this.dialog.setMessage("Entrando...");
			this.dialog.show();
		}

		protected Boolean doInBackground(Void... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("version", "" + android.os.Build.VERSION.SDK_INT));
			params.add(new BasicNameValuePair("user", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("app_request", "login"));

			JSONObject json = jParser.makeHttpRequest(jsonURL, "GET", params);
			// Null means the request failed or the answer was not JSON.
			if (json == null) {
				return false;
			}
			try {
				// Code 1 means success. Any other code takes the server's message. If codigo or
				// message is missing, the JSONException leaves the default message in place.
				if (json.getInt("codigo") == 1) {
					session = json.getJSONObject("success");
					return true;
				}
				errorMessage = json.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		protected void onPostExecute(final Boolean result) {
			// The dialog is dismissed first so it does not stay over the alert or the next screen.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (!result) {
				new AlertDialog.Builder(LoginActivity.this).setIconAttribute(android.R.attr.alertDialogIcon)
						.setMessage(errorMessage).setPositiveButton("OK", null).show();
				return;
			}
			// Salvando a sessão nas shared preferences
			SharedPreferences sp = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
			SharedPreferences.Editor Ed = sp.edit();
			Ed.putString("user", username);
			Ed.putString("password", password);
			for (String key : SESSION_KEYS) {
				Ed.putString(key, session.optString(key));
			}
			// commit writes synchronously, so the session is stored before the menu starts.
			Ed.commit();
			startActivity(new Intent(LoginActivity.this, MenuActivity.class));
			// Finishing takes the login screen off the back stack, so Back from the menu does not
			// return to it.
			finish();
		}
	}
}
