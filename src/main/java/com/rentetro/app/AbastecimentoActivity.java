/*
 * Shows and saves a vehicle refuelling record for the signed-in user, with credentials read from
 * shared preferences. On start, three AsyncTasks fill the vehicle, cost-centre and fuel-type
 * spinners. Vehicles come from a JSON GET; the other two come from SOAP calls. Spinner listeners
 * copy the chosen labels and ids into activity fields, and the save button checks those fields in
 * a fixed order. It then builds an Abastecimento and sends it through a SOAP "GravaAbastecimento"
 * call. Date entry chains a date picker into a time picker, and the result goes into a text field
 * as "d/M/yyyy HH:mm:00".
 */
package com.rentetro.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.rentetro.bean.Abastecimento;
import com.rentetro.bean.CentroCusto;
import com.rentetro.bean.Combustivel;

import java.io.IOException;
import java.net.Proxy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements both picker listeners so the date and time dialogs it opens report back to this
 * activity. onDateSet then opens the time dialog.
 */
public class AbastecimentoActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener{

    /**
     * One dialog reference is reused for every validation message, so each new message replaces
     * the last one shown.
     */
    private AlertDialog aDialog;

    /**
     * Filled in onCreate from the "RenteTro" preferences and sent with every JSON and SOAP
     * request; either is null if it was never stored.
     */
    String username, password;
    Spinner spnTipoCombustivel;
    EditText txtDataHoraIni, txtKmVeiculo,txtHorimetro, txtPrecoLitro, txtLitroAbastecidos, txtLocalAbastecimento, txtNotaFiscal, txtMatricula, txtObs;
    Button btnDataHora, btnSalvar;
    /**
     * Display lists hold the "Selecione!" placeholder at index 0. Entry n > 0 matches entry n-1 of
     * the object list of the same kind.
     */
    ArrayList<String> veiculosList,centroCustoList,combustivelList;
    ArrayList<Vehicle> listVeiculos;
    ArrayList<Combustivel> listCombustivel;
    ArrayList<CentroCusto> listCentroCusto;
    /**
     * The selections hold the spinner label as shown, including "Selecione!". gravacao holds the
     * save result text or the "erro" marker.
     */
    String veiculoSel,centroCustoSel,tipocombustivelSel,gravacao;
    /**
     * The *Final fields are set in onDateSet and read in onTimeSet. id_tipo_insercao is the
     * insertion spinner position: 0 means none, 1 means km, 2 means hourmeter.
     */
    int year, month, day, hour,minute, yearFinal, monthFinal, dayFinal, id_tipo_combustivel, id_tipo_insercao, id_centro_custo;
    String id_veiculo;
    String[] stringArray;
    Spinner spnCentroCusto, spnTipoInsercao;
    /**
     * Built by the save button just before CallWebService runs; that task reads it from its
     * background thread.
     */
    Abastecimento ab;
    Intent intent;
    JSONParser jParser = new JSONParser();
    ActionBar actionBar=null;
    /**
     * ListarVeiculos reuses this field first for the whole response and then for each array
     * element.
     */
    JSONObject jsonobject;
    JSONArray jsonarray;
    ListViewAdapter adapter;
    MenuItem menuVoltar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abastecimento);

        // getString returns null when a key is absent, so a missing login leaves username and
        // password null.
        SharedPreferences sp=getSharedPreferences("RenteTro", MODE_PRIVATE);
        username = sp.getString("user", null);
        password = sp.getString("password", null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_abs);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Makes the toolbar show an up arrow, which arrives in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        //Carregar Veiculos
        ListarVeiculos listarVeiculos = new ListarVeiculos();
        // Started with execute(), so from API 11 on the three loaders run one after another on
        // AsyncTask's serial executor. Each fills its own list and spinner.
        listarVeiculos.execute();
        //Carregar Centro de Custo
        CentroDeCusto centrodecusto = new CentroDeCusto();
        centrodecusto.execute();
        //Carregar Tipo de Combustivel
        TipoCombustivel tipocombustivel = new TipoCombustivel();
        tipocombustivel.execute();
        //spinner tipo de inserção
        spinnerTipoInsercao();

        // Wires the save button now; its handler reads the fields that the loaders and the spinner
        // listeners fill later.
        addListenerOnButton();

        //EditTexts
        txtPrecoLitro = (EditText) findViewById(R.id.txtPrecoLitro);
        // These fields are looked up again in the save handler; the insertion-type listener writes
        // to them when it fires.
        txtKmVeiculo = (EditText) findViewById(R.id.txtKmVeiculo);
        txtHorimetro = (EditText) findViewById(R.id.txtHorimetro);
        txtDataHoraIni = (EditText) findViewById(R.id.txtDataHoraInicail);

        btnDataHora = (Button)findViewById(R.id.btnDataHora);
        // Only the date is picked here; onDateSet opens the time picker, and onTimeSet writes the
        // combined text.
        btnDataHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //primeiro pega a data; a hora vem depois em onDateSet
                final Calendar c2 = Calendar.getInstance();
                // Seeds the picker with today's date.
                year = c2.get(Calendar.YEAR);
                month = c2.get(Calendar.MONTH);
                day = c2.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(AbastecimentoActivity.this,
                        AbastecimentoActivity.this, year, month, day);
                datePickerDialog.show();

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes to MenuActivity and finishes this screen, instead of popping the task stack.
        intent = new Intent(this, MenuActivity.class); startActivity(intent);  finish();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        yearFinal = year;
        // The picker's month is zero-based, so March arrives as 2 and is stored as 3.
        monthFinal = monthOfYear + 1;
        dayFinal = dayOfMonth;

        final Calendar c = Calendar.getInstance();
        // The time picker opens at the current time and uses a 24-hour clock when the device is
        // set to one.
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                this, hour, minute,
                DateFormat.is24HourFormat(this));

        timePickerDialog.show();
    }
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Display Selected time in textbox
        String horaFim, minutoFim, dataFinal;
        horaFim = Integer.toString(hourOfDay);
        minutoFim = Integer.toString(minute);

        while (horaFim.length() < 2) horaFim = "0" + horaFim;
        while (minutoFim.length() < 2) minutoFim = "0" + minutoFim;

        // Day and month stay unpadded. Day 5, month 3 give "5/3/<year> 09:07:00", which
        // formataData's dd/MM pattern still parses.
        dataFinal = dayFinal + "/" + monthFinal  + "/" + yearFinal + " " + horaFim + ":" + minutoFim + ":00";

        txtDataHoraIni.setText(dataFinal);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Adds the menu_main items to the toolbar.
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is handled; it goes to MenuActivity like onBackPressed. Every item
        // returns true, so each selection counts as consumed.
        switch (item.getItemId()){
            case android.R.id.home:
                intent = new Intent(this, MenuActivity.class); startActivity(intent);  finish();
                break;
        }
        return true;
    }

    /**
     * Writes the Date's clock time as UTC, then reads that text back as São Paulo wall time. The
     * instant moves by São Paulo's offset from UTC. For example, an instant whose UTC clock reads
     * 12:00:00 comes back as 12:00:00 in São Paulo. Used both for the registration timestamp and
     * as "now" in the future-date check.
     */
    private Date getDateTime(Date datarecebida) {

        SimpleDateFormat dateParser;
        SimpleDateFormat radicalFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        radicalFormatter.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));

        dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        try {
            // On a ParseException the Date passed in is returned unchanged.
            datarecebida = radicalFormatter.parse(dateParser.format(datarecebida));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return datarecebida;
    }

    /**
     * Parses the text written by onTimeSet in the device's default time zone, then applies the
     * same UTC-to-São-Paulo shift as getDateTime. That way the two results can be compared with
     * each other.
     */
    private Date formataData(String dataIni) {

        //Convertendo string para date
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date convertedDate = null;
        try {
            // you will get date object in "formatter" format here
            convertedDate = formatter.parse(dataIni);
        } catch (ParseException e) {
            e.printStackTrace();
            System.out.println(e);
        }

        SimpleDateFormat dateParser;

        SimpleDateFormat radicalFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        radicalFormatter.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));

        dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        try {
            // Same shift as getDateTime, so a user date equal to now compares equal to
            // getDateTime(new Date()).
            convertedDate = radicalFormatter.parse(dateParser.format(convertedDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;

    }

    /**
     * Formats in the device's default time zone. 'T' and 'Z' are quoted, so they are written as
     * plain letters and no real offset is computed.
     */
    private  String getSOAPDateString(Date itemValue) {

        SimpleDateFormat lDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        return lDateFormat.format(itemValue);

    }

    /**
     * Toggles the km and hourmeter fields by spinner position. Only the chosen measure stays
     * editable, and the other is fixed at "0".
     */
    public void spinnerTipoInsercao() {

        spnTipoInsercao=(Spinner)findViewById(R.id.spnTipoInsercao);

        spnTipoInsercao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The raw position is stored; the save handler relies on 0 = not chosen, 1 = km, 2
                // = hourmeter.
                id_tipo_insercao = position;
                if (id_tipo_insercao == 1){
                    // Km mode: hourmeter is set to "0" and locked, and km is cleared and focused
                    // for entry.
                    txtHorimetro.setText("0");
                    txtHorimetro.setEnabled(false);  txtKmVeiculo.setText(""); txtKmVeiculo.setEnabled(true); txtKmVeiculo.requestFocus();
                }else if (id_tipo_insercao == 2){
                    // Hourmeter mode: km is set to "0" and locked, and the hourmeter is cleared
                    // and focused.
                    txtKmVeiculo.setText("0");
                    txtKmVeiculo.setEnabled(false);  txtHorimetro.setText(""); txtHorimetro.setEnabled(true); txtHorimetro.requestFocus();
                }else if (id_tipo_insercao == 0){
                    // Nothing chosen: both fields are emptied and locked; save refuses this state.
                    txtKmVeiculo.setText("");txtHorimetro.setText("");
                    txtKmVeiculo.setEnabled(false); txtHorimetro.setEnabled(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Posts a raw SOAP XML string as UTF-8 with a SOAP 1.2 content type that carries the action
     * parameter. Returns the response body as text. Any transport error goes to the caller.
     */
    public static String doPost(String url, String soapXml, String action) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(soapXml, "UTF-8"));
        post.setHeader("Content-type", "application/soap+xml;charset=utf-8;action=" + action);

        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(post);
        return EntityUtils.toString(response.getEntity());
    }

    /**
     * Sets up the save handler, which validates the form and only then starts CallWebService.
     */
    public void addListenerOnButton() {

        btnSalvar = (Button)findViewById(R.id.btnSalvar);

        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Looks the views up again on each click so the handler reads the current widgets.
                txtKmVeiculo = (EditText) findViewById(R.id.txtKmVeiculo);
                txtHorimetro = (EditText) findViewById(R.id.txtHorimetro);
                txtLocalAbastecimento = (EditText) findViewById(R.id.txtLocalAbs);
                txtNotaFiscal = (EditText) findViewById(R.id.txtNotaFiscal);
                txtLitroAbastecidos = (EditText) findViewById(R.id.txtLitrosAbs);
                txtMatricula = (EditText) findViewById(R.id.txtMatricula);
                txtObs = (EditText) findViewById(R.id.txtAbsObs);

                // Validation ladder. The first failing check shows a dialog and stops. Order:
                // vehicle, date text, insertion type, the measure for that type, litres, price,
                // fuel type, then the date must not be in the future.
                if (veiculoSel == null || veiculoSel.equals("Selecione!")) {

                    aDialog = new AlertDialog.Builder(AbastecimentoActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setMessage("Selecione Veículo!")
                            .setPositiveButton("OK", null).create();
                    aDialog.show();
                }else {
                    String dataHoraIni = txtDataHoraIni.getText().toString();
                    if (dataHoraIni.equals("")) {
                        aDialog = new AlertDialog.Builder(AbastecimentoActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                .setMessage("Selecione Dia e Horário!")
                                .setPositiveButton("OK", null).create();
                        aDialog.show();
                    }else{

                        // Trimmed, so a field of only spaces counts as empty.
                        String kmVeiculo = txtKmVeiculo.getText().toString().trim();
                        String horimetro = txtHorimetro.getText().toString().trim();

                        // Only the measure for the chosen type is required. The other already
                        // holds "0" from the insertion-type listener.
                        if (id_tipo_insercao == 0){
                            aDialog = new AlertDialog.Builder(AbastecimentoActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setMessage("Selecione Tipo de Inserção!")
                                    .setPositiveButton("OK", null).create();
                            aDialog.show();
                        }else if (id_tipo_insercao == 2 && horimetro.equals("")){
                            aDialog = new AlertDialog.Builder(AbastecimentoActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setMessage("Obrigatório Horímetro maior que 0!")
                                    .setPositiveButton("OK", null).create();
                            aDialog.show();
                        } else if (id_tipo_insercao == 1 && kmVeiculo.equals("")) {
                            aDialog = new AlertDialog.Builder(AbastecimentoActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setMessage("Obrigatório Km Veículo maior que 0!")
                                    .setPositiveButton("OK", null).create();
                            aDialog.show();
                        }else {
                            // Commas become dots so decimal-comma input parses: "45,5" becomes
                            // "45.5".
                            String litros = txtLitroAbastecidos.getText().toString().trim().replaceAll(",", ".");

                            if (litros.equals("")) {
                                aDialog = new AlertDialog.Builder(AbastecimentoActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setMessage("Quantidade de Litros obrigatório.")
                                        .setPositiveButton("OK", null).create();
                                aDialog.show();
                                // Moves the cursor to the field that failed.
                                txtLitroAbastecidos.requestFocus();
                            } else {
                                String preco = txtPrecoLitro.getText().toString().trim().replaceAll(",", ".");
                                if (preco.equals("")) {
                                    aDialog = new AlertDialog.Builder(AbastecimentoActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                            .setIconAttribute(android.R.attr.alertDialogIcon)
                                            .setMessage("Preço por Litros obrigatório.")
                                            .setPositiveButton("OK", null).create();
                                    aDialog.show();
                                    txtPrecoLitro.requestFocus();
                                } else if (tipocombustivelSel == null || tipocombustivelSel.equals("Selecione!")){
                                    aDialog = new AlertDialog.Builder(AbastecimentoActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                            .setIconAttribute(android.R.attr.alertDialogIcon)
                                            .setMessage("Selecione Tipo de Combustivel!")
                                            .setPositiveButton("OK", null).create();
                                    aDialog.show();
                                } else {

                                    // Stays 0 when no cost centre is picked. The spinner listener
                                    // maps position 0 to index 0, so id_centro_custo may hold the
                                    // first centre's id even while the placeholder is selected.
                                    // This check keeps 0 in that case.
                                    int centro_custo = 0;

                                    if (centroCustoSel != null && !centroCustoSel.equals("Selecione!")) {
                                        centro_custo = id_centro_custo;
                                    }
                                    // Both sides get the same time-zone shift, so this effectively
                                    // compares the entered wall time with the current time.
                                    if (formataData(dataHoraIni).after(getDateTime(new Date()))) {
                                        aDialog = new AlertDialog.Builder(AbastecimentoActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                                .setMessage("Data deve ser menor ou igual a hoje!")
                                                .setPositiveButton("OK", null).create();
                                        aDialog.show();
                                    }else{
                                        // Registration time is the shifted current time, and the
                                        // refuel time is parsed from the text. Km and hourmeter go
                                        // in as strings; litres and price are parsed as doubles.
                                        ab = new Abastecimento(
                                                id_veiculo,
                                                getDateTime(new Date()),
                                                formataData(dataHoraIni),
                                                id_tipo_combustivel,
                                                kmVeiculo,
                                                horimetro,
                                                Double.parseDouble(litros),
                                                Double.parseDouble(preco),
                                                txtLocalAbastecimento.getText().toString().trim(),
                                                txtNotaFiscal.getText().toString().trim(),
                                                centro_custo,
                                                txtMatricula.getText().toString().trim(),
                                                txtObs.getText().toString().trim());

                                        //Verificando Campos Obrigatórios
                                        if (!litros.equals("") && !preco.equals("")) {
                                            // The task reads ab, username and password from the
                                            // activity fields.
                                            CallWebService cws = new CallWebService();
                                            cws.execute();
                                        }

                                    }

                                }

                            }
                        }
                    }
                }

            }

        });

    }

    /**
     * Sends ab to the "GravaAbastecimento" SOAP operation with a progress dialog shown. It reports
     * the outcome in a toast.
     */
    class CallWebService extends AsyncTask<Void, Void, Void> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute, so it covers the whole network
         * call.
         */
        private final ProgressDialog dialog = new ProgressDialog(AbastecimentoActivity.this);

        int timeout = 30000;

        @Override
        protected Void doInBackground(Void... unused) {
            // 30000 fits in a short, which goes up to 32767. It is the HttpTransportSE timeout in
            // milliseconds. This local hides the int field of the same name.
            short timeout = 30000; String METHOD_NAME = "GravaAbastecimento"; String NAMESPACE = "http://tempuri.org/";
            // URL do WS .asmx
            String URL = LoginActivity.soapURL + "?wsdl";
            // Caminho da Action e o nome do método
            String SOAP_ACTION = "http://tempuri.org/GravaAbastecimento";
            // Criando a requisicao SOAP
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            // Parametros do metodo do WS
            request.addProperty("userEmail", username);
            // Each property name must match a parameter of the remote operation.
            request.addProperty("userPassword", password);
            request.addProperty("id_veiculo", ab.getId_veiculo());
            // Both timestamps are sent as text through getSOAPDateString.
            request.addProperty("data_hora_cadastro", getSOAPDateString(ab.getData_hora_cadastro()));
            request.addProperty("data_hora", getSOAPDateString(ab.getData_hora()));
            request.addProperty("id_combustivel", ab.getId_combustivel());
            // Numbers go out as their String.valueOf text; litres 45.5 is sent as "45.5".
            request.addProperty("km_veiculo", String.valueOf(ab.getKm_veiculo()));
            request.addProperty("horimetro_veiculo", ab.getHorimetro_veiculo());
            request.addProperty("litros", String.valueOf(ab.getLitros()));
            request.addProperty("preco_litro", String.valueOf(ab.getPreco_litro()));
            request.addProperty("local", ab.getLocal());
            request.addProperty("nota_fiscal", ab.getNota_fiscal());
            // Sends 0 when no cost centre was chosen.
            request.addProperty("id_manutencao_centro_custos", ab.getId_manutencao_centro_custos());
            request.addProperty("matricula", ab.getMatricula());
            request.addProperty("observacao", ab.getObservacao());

            // Criando a envoltorio da mensagem SOAP
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Sets ksoap2's .NET mode, which changes how the request is serialized for an
            // ASMX-style service.
            envelope.dotNet = true;
            // Adicionando a requisicao ao envelope
            envelope.setOutputSoapObject(request);
            // Leaves xsi:type attributes off the serialized properties.
            envelope.implicitTypes = true;
            // Criando o objeto Transport, passando a URL do WS
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Proxy.NO_PROXY, URL, timeout);

            try {
                androidHttpTransport.debug = true;
                // Blocks this background thread until the reply arrives, an error occurs or the
                // timeout passes.
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // Obtendo a resposta
                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();

                // Obtenha o resultado da resposta
                gravacao = result.toString();

                // On success this leaves the screen: MenuActivity starts and this activity
                // finishes. onPostExecute still runs afterwards and shows its toast.
                intent = new Intent(AbastecimentoActivity.this, MenuActivity.class); startActivity(intent);  finish();

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Erro: " + e.fillInStackTrace());
                // Any failure, including a bad cast of the reply, sets the "erro" marker. A reply
                // whose text is literally "erro" is also treated as a failure.
                gravacao = "erro";
            }


            return null;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Gravando Abastecimento!");
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Anything other than the marker counts as saved.
            if (gravacao.equals("erro")){

                Toast.makeText(getBaseContext(), "Abastecimento não gravado! Tente novamente!", Toast.LENGTH_LONG).show();

            }else{
                Toast.makeText(getBaseContext(), "Abastecimento gravado com sucesso!", Toast.LENGTH_LONG).show();
            }
            // Checked first so a dialog that is not showing is left alone.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    // Classe para carregar os veiculos e preencher o Spinner de veiculos
    private class ListarVeiculos extends AsyncTask<Void, Void, Void> {

        /**
         * Fetches the user's vehicles as JSON and builds two lists: Vehicle objects and their
         * plates for the spinner.
         */
        @Override
        protected Void doInBackground(Void... unused) {

            // New lists each run, so nothing from an earlier load remains.
            listVeiculos = new ArrayList<Vehicle>();
            veiculosList = new ArrayList<String>();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Sends the platform API level, credentials and the "fetch_vehicles" request name as
            // request parameters.
            params.add(new BasicNameValuePair("version", "" + Build.VERSION.SDK_INT));
            params.add(new BasicNameValuePair("user", username));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("app_request", "fetch_vehicles"));

            // GET to the JSON endpoint held by LoginActivity; the parsed reply is kept in the
            // shared jsonobject field.
            jsonobject = jParser.makeHttpRequest(LoginActivity.jsonURL, "GET", params);


            try {
                // A reply without a "success" array throws here, which leaves both lists empty.
                jsonarray = jsonobject.getJSONArray("success");

                // Placeholder at index 0. It is added after the "success" lookup, so a failed load
                // leaves the spinner with no entries.
                veiculosList.add(0,"Selecione!");

                for (int i = 0; i < jsonarray.length(); i++) {
                    // Overwrites the shared field with the current element.
                    jsonobject = jsonarray.getJSONObject(i);
                    // getString throws when any of these keys is missing. That ends the loop, and
                    // only earlier vehicles stay in the lists.
                    Vehicle wp = new Vehicle(
                            jsonobject.getString("id"),
                            jsonobject.getString("license_plate"),
                            jsonobject.getString("time_stamp"),
                            jsonobject.getString("ignition"),
                            jsonobject.getString("speed"),
                            jsonobject.getString("latitude"),
                            jsonobject.getString("longitude"),
                            jsonobject.getString("address"),
                            jsonobject.getString("addon"),
                            jsonobject.getString("telemetria")
                    );
                    listVeiculos.add(wp);
                    // Keeps plate strings in step with listVeiculos, offset by the placeholder.
                    veiculosList.add(jsonobject.optString("license_plate"));

                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(final Void unused) {
            // Builds a ListViewAdapter over the loaded vehicles and keeps it in the adapter field.
            adapter = new ListViewAdapter(AbastecimentoActivity.this, listVeiculos);

            // Verificando e preenchendo Spinner
            Spinner mySpinner = (Spinner) findViewById(R.id.spnListVeiculos);
            // The spinner shows veiculosList, placeholder first.
            mySpinner.setAdapter(new ArrayAdapter<String>(AbastecimentoActivity.this,
                    android.R.layout.simple_spinner_dropdown_item,
                    veiculosList));
            mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    // Position 3 maps to listVeiculos index 2. Position 0, the placeholder, also
                    // maps to index 0, but veiculoSel stays "Selecione!", so save still refuses
                    // it.
                    veiculoSel = veiculosList.get(position);
                    int i = position;
                    if (position > 0){
                        i = position - 1;
                    }
                    // With an empty list no id is set, so id_veiculo keeps its earlier value, null
                    // at first.
                    if (!listVeiculos.isEmpty()) id_veiculo = listVeiculos.get(i).getId();

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        }
    }

    /**
     * Loads cost centres through the "ListaCentrodeCusto" SOAP call into a spinner. It follows the
     * same placeholder-and-offset layout as the vehicle list.
     */
    class CentroDeCusto extends AsyncTask<Void, Void, Void> {

        /**
         * Shown while loading, then dismissed before the spinner is bound.
         */
        private final ProgressDialog dialog = new ProgressDialog(AbastecimentoActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading data");
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {

            // Create request
            listCentroCusto = new ArrayList<CentroCusto>();
            // The display list is rebuilt each run and gets the placeholder once the reply is
            // read.
            centroCustoList = new ArrayList<String>();

            String METHOD_NAME = "ListaCentrodeCusto";
            String NAMESPACE = "http://tempuri.org/";
            String URL = LoginActivity.soapURL;
            // The SOAP action is the namespace followed by the method name.
            String SOAP_ACTION = NAMESPACE + METHOD_NAME;
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("userEmail", username);
            request.addProperty("userPassword", password);


            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            // Create HTTP call object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.debug = true;


            try {
                // Blocks this background thread until the service replies or fails.
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // Get the response
                SoapObject response = (SoapObject) envelope.getResponse();

                // Each item is read by property position in the loop below, not through this
                // registered mapping.
                envelope.addMapping(NAMESPACE, METHOD_NAME, CentroCusto.class);
                                /* Create an array of CentroCusto
                                    * with the size of soap response
                                    */
                CentroCusto[] centrosCusto = new CentroCusto[response.getPropertyCount()];

                                /* Fill in all the soap response
                                    * to array of CentroCusto */
                centroCustoList.add(0, "Selecione!");
                // Each child of the reply is expected to hold the id at property 0 and the
                // description at property 1.
                for (int j = 0; j < centrosCusto.length; j++) {
                    SoapObject item = (SoapObject) response.getProperty(j);
                    CentroCusto ccobject = new CentroCusto();
                    ccobject.setId(item.getProperty(0).toString());
                    ccobject.setDescricao(item.getProperty(1).toString());

                    centrosCusto[j] = ccobject;
                    listCentroCusto.add(ccobject);
                    // The description text is the spinner label; its index is one more than the
                    // object's index in listCentroCusto.
                    centroCustoList.add( item.getProperty(1).toString() );
                    System.out.println("person1: " + ccobject.getDescricao());

                }

                //Now fill in your array of String with the CentroCusto array
                stringArray = new String[centrosCusto.length];
                // Wrapping one description in a list and stripping the brackets gives the text
                // back: "Frota" becomes "[Frota]" and then "Frota". Brackets inside a description
                // are removed as well. stringArray is shared with TipoCombustivel, so the task
                // that runs last sets it.
                for (int i = 0; i < centrosCusto.length; i++) {
                    stringArray[i] = Arrays.asList(centrosCusto[i].getDescricao()).toString().replace("[", "").replace("]", "");
                    System.out.println("stringarray: " + stringArray);
                }

            } catch (IOException e) {
                // Each failure is only printed, so the spinner is bound to whatever was loaded
                // before the error.
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {

            // Dismissed first so the spinner appears without the loading overlay.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Binds centroCustoList, placeholder first, to the cost-centre spinner.
            spnCentroCusto = (Spinner) findViewById(R.id.spnCentroCusto);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(AbastecimentoActivity.this,
                    android.R.layout.simple_spinner_dropdown_item,
                    centroCustoList);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCentroCusto.setAdapter(adapter);

            spnCentroCusto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                    // Same offset mapping as the vehicle spinner; position 0 reads index 0.
                    centroCustoSel = centroCustoList.get(position);
                    int i = position;
                    if (position > 0){
                        i = position - 1;
                    }
                    // The id string is parsed to int; it becomes centro_custo in the save handler
                    // only when a real centre is selected.
                    if (!listCentroCusto.isEmpty()) id_centro_custo = Integer.parseInt(listCentroCusto.get(i).getId());

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Loads fuel types through the "TipoCombustivel" SOAP call and binds them to the fuel spinner.
     * Its structure matches CentroDeCusto.
     */
    class TipoCombustivel extends AsyncTask<Void, Void, Void> {

        /**
         * Covers the load and is dismissed in onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(AbastecimentoActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Carregando Dados!");
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {

            // Create request
            listCombustivel = new ArrayList<Combustivel>();
            // Rebuilt on each run; the placeholder is added once the reply is read.
            combustivelList = new ArrayList<String>();

            String METHOD_NAME = "TipoCombustivel";
            String NAMESPACE = "http://tempuri.org/";
            String URL = LoginActivity.soapURL;
            String SOAP_ACTION = NAMESPACE + METHOD_NAME;
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("userEmail", username);
            request.addProperty("userPassword", password);


            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            // Create HTTP call object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.debug = true;


            try {
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // Get the response
                SoapObject response = (SoapObject) envelope.getResponse();
                // Logs the whole reply object.
                Log.i("myApp", response.toString());
                System.out.println("response" + response);
                envelope.addMapping(NAMESPACE, METHOD_NAME, Combustivel.class);
                                /* Create an array of Combustivel
                                    * with the size of soap response
                                    */
                Combustivel[] combustiveis = new  Combustivel[response.getPropertyCount()];

                                /* Fill in all the soap response
                                    * to array of Combustivel */
                combustivelList.add( "Selecione!");
                // Reads id from property 0 and description from property 1 of each reply item.
                for (int j = 0; j < combustiveis.length; j++) {
                    SoapObject item = (SoapObject) response.getProperty(j);
                    Combustivel cObjeto = new Combustivel();
                    cObjeto.setId(item.getProperty(0).toString());
                    cObjeto.setDescricao(item.getProperty(1).toString());

                    combustiveis[j] = cObjeto;
                    listCombustivel.add(cObjeto);
                    // Labels sit one index after their Combustivel entries because of the
                    // placeholder.
                    combustivelList.add( item.getProperty(1).toString() );
                    System.out.println("person1: " + cObjeto.getDescricao());

                }

                //Now fill in your array of String with the Combustivel array
                stringArray = new String[combustiveis.length];
                // Overwrites the shared stringArray with fuel descriptions, stripping brackets as
                // in CentroDeCusto.
                for (int i = 0; i < combustiveis.length; i++) {
                    stringArray[i] = Arrays.asList(combustiveis[i].getDescricao()).toString().replace("[", "").replace("]", "");
                    System.out.println("stringarray: " + stringArray);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Failures are printed only, and loading continues with whatever lists were built.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {

            // Dismissed before the spinner is bound.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Binds combustivelList, placeholder first, to the fuel spinner.
            spnTipoCombustivel = (Spinner) findViewById(R.id.spnTipoComb);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(AbastecimentoActivity.this,
                    android.R.layout.simple_spinner_dropdown_item,
                    combustivelList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnTipoCombustivel.setAdapter(adapter);

            spnTipoCombustivel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                    // The placeholder keeps tipocombustivelSel at "Selecione!", which save rejects
                    // even though index 0 is still read below.
                    tipocombustivelSel = combustivelList.get(position);
                    int i = position;
                    if (position > 0){
                        i = position - 1;
                    }
                    // The parsed id becomes the Abastecimento's fuel id; with an empty list it
                    // stays at its last value, 0 at first.
                    if (!listCombustivel.isEmpty()) id_tipo_combustivel = Integer.parseInt(listCombustivel.get(i).getId());

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

}
