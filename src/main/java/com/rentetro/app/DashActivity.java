/*
 * Shows a dashboard of fleet figures in six TextViews. onCreate reads the stored credentials and
 * any cached figures from the "RenteTro" shared preferences, shows them, and starts one
 * RequisitaDados task. That task shows a progress dialog and calls getDash on a background thread.
 * getDash sends a SOAP "DashBoard" request and writes the reply into the activity's *_resp fields,
 * deriving the stopped-vehicle count as total minus moving. onPostExecute then copies those fields
 * into the views on the UI thread. Back and the toolbar's home item both open MenuActivity and
 * finish this screen.
 */
package com.rentetro.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DashActivity extends AppCompatActivity {
    String TAG = "Response";
    Intent intent;
    ActionBar actionBar = null;

    /**
     * The *_resp fields are written by getDash on the background thread and read only in
     * onPostExecute, after doInBackground has returned; each stays null until the parse reaches
     * it.
     */
    String username, password, totalVeiculos_resp,veiculosParados_resp, veiculosMov_resp, totalKm_resp, excessoVel_resp, velMaxAtingida_resp;
    TextView txtTotalVeiculos, txtVeiculosParados, txtVeiculosMov, txtTotalKM, txtExcessoVel, txtVelMaxAtingida;
    MenuItem  menuVoltar;


    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    RequisitaDados dados;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int h = metrics.heightPixels;
        int w = metrics.widthPixels;


        setContentView(R.layout.activity_dash);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_novo);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // With home-as-up enabled, the toolbar's home button arrives in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);


        //PEGAR AS INFORMAÇÕES NO APP <<<

        SharedPreferences sp1 = this.getSharedPreferences("RenteTro", MODE_PRIVATE);
        // A missing key yields null, and that null is passed as-is into the SOAP request.
        username = sp1.getString("user", null); //Input
        password = sp1.getString("password", null); //Input

        txtTotalVeiculos = (TextView) findViewById(R.id.txtTotalVeiculos);
        txtVeiculosParados = (TextView) findViewById(R.id.txtVeiculosParad);
        txtVeiculosMov = (TextView) findViewById(R.id.txtVeiculosMov);
        txtTotalKM = (TextView) findViewById(R.id.txtTotalKm);
        txtExcessoVel = (TextView) findViewById(R.id.txtExcessosVel);
        txtVelMaxAtingida = (TextView) findViewById(R.id.txtVelMaxAtingida);

        // Each view shows the stored value, or " 0 " when the key is absent, until the request
        // finishes and onPostExecute overwrites it.
        txtTotalVeiculos.setText(sp1.getString("totalVeiculos_resp", " 0 "));
        txtVeiculosParados.setText(sp1.getString("veiculosParados_resp", " 0 "));
        txtVeiculosMov.setText(sp1.getString("veiculosMOv_rep", " 0 "));
        txtTotalKM.setText(sp1.getString("totalKm_resp", " 0 "));
        txtExcessoVel.setText(sp1.getString( "excessoVel_resp", " 0 "));
        txtVelMaxAtingida.setText(sp1.getString("velMaxAtingida_resp" , " 0 "));

        dados = new RequisitaDados();
        // The task runs once per onCreate, and onPreExecute shows its dialog before the request
        // starts.
        dados.execute();
    }

    @Override
    protected void onDestroy() {
        // the load's dialog goes with the screen; the load ends unseen
        dados.cancel(true);
        // The dialog is a final field built when the task was constructed, so it exists here even
        // if the task never ran.
        dados.dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not pop to the previous screen: it starts MenuActivity and finishes this one,
        // so the dashboard leaves the back stack.
        intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        finish();
    }

    //ACTION BAR <<<
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * For handling presses on the action bar menu items
     *
     * @param item The Menu Item that was selected
     * @return always true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                intent = new Intent(this, MenuActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                if (toggle != null && toggle.onOptionsItemSelected(item)) {

                }
                break;
        }
        return true;
    }
    //FIM DA ACTION BAR<<<


    public void getDash() {

        // Define the SOAP service method
        String SOAP_ACTION = "http://tempuri.org/DashBoard";
        String METHOD_NAME = "DashBoard";

        // The SOAP request namespace. Also used for the SoapObject.
        String NAMESPACE = "http://tempuri.org/";

        // The SOAP access address
        String URL = LoginActivity.soapURL;

        // Finally, define the SOAP object for the request with the defined namespace and the selected method name.
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);


        /***** DADOS de ENTRADA *****/
        request.addProperty("userEmail", username);     //Input
        request.addProperty("userPassword", password); //Input


        // Define the SOAP envelope with version 1.1.
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // .NET specific property is set to true.
        soapEnvelope.dotNet = true;

        // The defined SOAP request is placed in the soapEnvelope object.
        soapEnvelope.setOutputSoapObject(request);

        // The HTTP transport class is defined with the URL to the SOAP access address.
        HttpTransportSE transport = new HttpTransportSE(URL);

        try {
            // The SOAP call is initiated.
            transport.call(SOAP_ACTION, soapEnvelope);

            /*****DADOS RESPOSTA*****/
            SoapObject result = (SoapObject) soapEnvelope.getResponse();
            // The figures sit inside a "Dashboard" child object; if it is absent, the exception is
            // caught below.
            result = (SoapObject)result.getProperty("Dashboard");
            Log.i("Reposta", result.toString());
            velMaxAtingida_resp = result.getPropertyAsString("MaximaVelocidade");
            totalKm_resp = result.getPropertyAsString("TotalKmHodometro");
            excessoVel_resp = result.getPropertyAsString("QtdExcessoVelocidade");
            totalVeiculos_resp=result.getPropertyAsString("Qtdveiculos");
            veiculosMov_resp=result.getPropertyAsString("QtdveiculosLigados");
            // parseInt throws on non-numeric text, so veiculosParados_resp is assigned last and
            // only when every step before it succeeded. Example: Qtdveiculos "10" and
            // QtdveiculosLigados "3" give "7".
            int veiculo_mov = Integer.parseInt(veiculosMov_resp);
            int total_vei = Integer.parseInt(totalVeiculos_resp);
            int veiculos_parados = total_vei - veiculo_mov;
            veiculosParados_resp = Integer.toString(veiculos_parados);


        } catch (Exception ex) {
            // Network, cast, missing-property and number-format failures all end here. The method
            // returns normally, and any fields already set keep their values.
            Log.e(TAG, "ERROR: " + ex.getMessage());
        }
    }

    private class RequisitaDados extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog dialog = new ProgressDialog(DashActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Carregando Dados!");
            this.dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground");
            // Runs on the background thread, so getDash only fills fields and never touches views.
            getDash();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");

            // Only set when the whole response was read
            if (veiculosParados_resp != null) {
                txtTotalVeiculos.setText(totalVeiculos_resp);
                txtVeiculosParados.setText(veiculosParados_resp);
                txtVeiculosMov.setText(veiculosMov_resp);
                txtTotalKM.setText(totalKm_resp);
                txtExcessoVel.setText(excessoVel_resp);
                txtVelMaxAtingida.setText(velMaxAtingida_resp);
            }

            // The dismiss call is guarded so that a dialog already closed is left alone.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
