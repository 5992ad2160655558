/*
 * Loads the position history of one vehicle from the server and shows it in a pull-to-refresh
 * list. onCreate reads the credentials, group, timezone, vehicle id and the originating menu from
 * the "RenteTro" preferences, then starts DBRequest_posicao. That task sends those values as GET
 * parameters, parses the JSON reply into Vehicle objects in the static vList_posicoes and, back on
 * the UI thread, either sets a new adapter on the list or shows an error dialog. A swipe starts a
 * fresh task only when none is running, and both the home button and back return to MenuActivity
 * or ListVehicles depending on identificaMenu.
 */
package com.rentetro.app.posicoes_periodo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rentetro.app.JSONParser;
import com.rentetro.app.ListVehicles;
import com.rentetro.app.LoginActivity;
import com.rentetro.app.MenuActivity;
import com.rentetro.app.R;
import com.rentetro.app.Vehicle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPosicoesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so it outlives this activity; each load assigns a new list object rather than
     * clearing this one.
     */
    public static ArrayList<Vehicle> vList_posicoes = new ArrayList<Vehicle>();
    private static final String TAG_SUCCESS = "success";
    JSONParser jParser = new JSONParser();
    /**
     * The current load; onRefresh and onDestroy both read it, so onCreate must assign it before
     * either can run.
     */
    DBRequest_posicao task;
    // ListView Adapter
    ListPosicaoAdapterActivity adapter;
    // Posicoes JSONArray
    JSONArray vehicles = null;
    private ActionBarDrawerToggle toggle;
    SwipeRefreshLayout mSwipeRefreshLayout;
    String group_id;
    String username;
    String password;
    String user_id;
    String timezone;
    String identificaMenu;
    String idVeiculo;
    RelativeLayout header;
    ActionBar actionBar;
    Intent intent;
    private Menu mMenu;
    private LinearLayout progressLayout;
    private AlertDialog aDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posicao_periodo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_novo);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Must be set before the task starts, since onPostExecute puts the adapter on it.
        list = (ListView) findViewById(R.id.listview_posicao);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout_posicao);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Any key missing from the preferences leaves its field null and that null goes into the
        // request parameters.
        SharedPreferences sp1 = this.getSharedPreferences("RenteTro", MODE_PRIVATE);
        group_id = sp1.getString("group_id", null);
        username = sp1.getString("user", null);
        password = sp1.getString("password", null);
        user_id = sp1.getString("user_id", null);
        timezone = sp1.getString("timezone", null);
        idVeiculo = sp1.getString("idVeiculo", null);
        identificaMenu = sp1.getString("identificaMenu", null);

        // First load; its onPreExecute shows the refresh spinner without a swipe.
        task = new DBRequest_posicao();
        task.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // "menuActivity" means the screen was opened from MenuActivity; any other value
                // returns to ListVehicles, and a missing value throws here.
                if (identificaMenu.equals("menuActivity")) {
                    intent = new Intent(ListPosicoesActivity.this, MenuActivity.class);
                } else {
                    intent = new Intent(ListPosicoesActivity.this, ListVehicles.class);
                }
                startActivity(intent);
                // Finishing removes this screen, so the chosen activity replaces it instead of
                // sitting on top of it.
                finish();
                return true;

            default:
                if (toggle.onOptionsItemSelected(item)) {
                    return true;
                }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // a load still running ends unseen: its dialogs would open on a screen that is gone
        task.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Same destination rule as the home button, so back never simply pops to the previous
        // screen.
        if (identificaMenu.equals("menuActivity")) {
            intent = new Intent(ListPosicoesActivity.this, MenuActivity.class);
        } else {
            intent = new Intent(ListPosicoesActivity.this, ListVehicles.class);
        }
        startActivity(intent);
        finish();

    }

    /*
	 *
	 * Classe que realiza a requisição das posições do veículo.
	 *
	 */
    class DBRequest_posicao extends
            AsyncTask<String, Boolean, Boolean> {

        /**
         * Holds the reply's "codigo": 1 means success, 2 leads to the logout dialog, any other
         * value to a plain error dialog; it stays 0 if no reply arrives or "codigo" cannot be
         * read.
         */
        Integer resultCode = 0;
        /**
         * Shown when there is no reply or the JSON cannot be parsed; a reply whose "codigo" is not
         * 1 replaces it with its own "message".
         */
        String errorMessage = "Erro ao tentar acessar o servidor, verifique sua conexão e tente novamente.";
        /**
         * Becomes true only for code 1 and falls back to false on any JSONException.
         */
        boolean success = false;
        /**
         * Holds the last parsed address and telemetry, each overwritten for every record.
         */
        String address = "";
        String telemetriaFinal = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Stopped for every outcome, success or failure.
            mSwipeRefreshLayout.setRefreshing(false);

            // A new adapter is needed because doInBackground assigned a new list object, and an
            // existing adapter would keep referring to the old one.
            if (result) {
                // updating listview
                adapter = new ListPosicaoAdapterActivity(ListPosicoesActivity.this,
                        vList_posicoes);

                list.setAdapter(adapter);

            } else {

                // On code 2 the dialog's OK removes the stored user, password and quicklogin,
                // commits that synchronously and then opens LoginActivity.
                if (resultCode == 2) {
                    new AlertDialog.Builder(ListPosicoesActivity.this)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setMessage(errorMessage)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            SharedPreferences sp = getSharedPreferences("RenteTro",
                                                    MODE_PRIVATE);
                                            SharedPreferences.Editor Ed = sp.edit();
                                            Ed.remove("user");
                                            Ed.remove("password");
                                            Ed.remove("quicklogin");
                                            Ed.commit();

                                            Intent intent = new Intent(ListPosicoesActivity.this, LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(intent);
                                        }
                                    }).show();
                } else {

                    // Every other failure shows the message in a light-themed dialog whose OK only
                    // closes it.
                    aDialog = new AlertDialog.Builder(ListPosicoesActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setMessage(errorMessage)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                        }
                                    }).create();

                    aDialog.show();
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // Adding the group_id variable
            params.add(new BasicNameValuePair("group_id", group_id));
            // Adding the user_id variable
            params.add(new BasicNameValuePair("user_id", user_id));
            // Adding the username variable
            params.add(new BasicNameValuePair("user", username));
            // Adding the timezone variable
            params.add(new BasicNameValuePair("timezone", timezone));
            // Adding the password variable
            params.add(new BasicNameValuePair("password", password));
            // Adding the app_request variable
            params.add(new BasicNameValuePair("app_request",
                    "track_positions"));
            // Add the version variable
            params.add(new BasicNameValuePair("version", Build.VERSION.SDK_INT
                    + ""));

            // Add the vehicle id variable
            params.add(new BasicNameValuePair("id", idVeiculo));

            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(LoginActivity.jsonURL,
                    "GET", params);

            // A null reply leaves success false, so the default connection message is shown.
            if (json != null) {
                try {
                    // a new list: the adapter keeps showing the old one until onPostExecute
                    vList_posicoes = new ArrayList<Vehicle>();

                    // If "codigo" is absent, getInt throws, resultCode stays 0 and the generic
                    // dialog appears.
                    resultCode = json.getInt("codigo");
                    if (resultCode == 1) { // success
                        // Getting JSON Array
                        vehicles = json
                                .getJSONArray(TAG_SUCCESS);
                        // Set before the loop; a malformed record later throws, resets it to false
                        // and leaves only the records read before it in vList_posicoes.
                        success = true;

                        for (int i = 0; i < vehicles.length(); i++) {
                            JSONObject c = vehicles.getJSONObject(i);

                            if (c.getString("address") != null) {
                                // An empty address or the literal text "null" becomes a not-found
                                // message, while empty or "null" telemetry becomes an empty
                                // string; for example address "null" is shown as "Endereço não
                                // encontrado.".
                                if (c.getString("address").equals("") || c.getString("address").equals("null")) {
                                    address = "Endereço não encontrado.";
                                } else {
                                    address = c.getString("address");
                                }
                            }

                            if (c.getString("telemetria") != null) {
                                if (c.getString("telemetria").equals("") || c.getString("telemetria").equals("null")) {
                                    telemetriaFinal = "";
                                } else {
                                    telemetriaFinal = c.getString("telemetria");
                                }
                            }
                            // Every listed field must exist in the record, since getString throws
                            // on a missing key and ends the whole parse.
                            Vehicle wp = new Vehicle(
                                    c.getString("id"),
                                    c.getString("license_plate"),
                                    c.getString("time_stamp"),
                                    c.getString("ignition"),
                                    c.getString("speed"),
                                    c.getString("latitude"),
                                    c.getString("longitude"),
                                    address,
                                    c.getString("addon"),
                                    telemetriaFinal);

                            // Records keep the order of the server's array.
                            vList_posicoes.add(wp);

                        }
                    } else {
                        // For example {"codigo":2,"message":"..."} puts the server's text in
                        // errorMessage and leaves success false, which brings up the logout
                        // dialog.
                        errorMessage = json
                                .getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else
                success = false;

            return success;
        }
    }

    ListView list;

    @Override
    public void onRefresh() {

        // Only one load at a time: while a task is RUNNING a swipe starts nothing new, whereas a
        // finished or pending one is replaced by a fresh task, since an AsyncTask runs only once.
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            mSwipeRefreshLayout.setRefreshing(true);
            task = new DBRequest_posicao();
            task.execute();
        }
    }

}
