/*
 * Main menu screen that reads the saved login fields, starts two background fetches of the vehicle
 * list and wires buttons that open other screens, most of them after writing login data back to
 * shared preferences. DBRequest refills the static vList and rebuilds the adapter from it.
 * ListarVeiculosAlert fills listVeiculos and the plate list veiculosList, then rebuilds the same
 * adapter and only then arms the period-positions button. Whichever task finishes last decides
 * what the map shortcut copies into vList. Back, toolbar home and logout all go through
 * confirmation dialogs.
 */
package com.rentetro.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rentetro.app.posicoes_periodo.ListPosicoesActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
	LinearLayout menu;
	DBRequest dbRequest;
	ListViewAdapter adapter;
	/**
	 * One parser instance is shared by both background tasks for their HTTP requests.
	 */
	JSONParser jParser = new JSONParser();
	Intent intent;
	/**
	 * Copied from shared preferences in onCreate, sent as request parameters by the tasks and
	 * written back to preferences before navigation; any of them is null if it was never stored.
	 */
	String username, password, groupID, userID, timezone;
	Button atalhoMapas, botaoDash, manutencao, listar, posicaoPeriodo;
	ListView list;
	/**
	 * Holds the generic error dialog built by DBRequest when the fetch fails.
	 */
	private AlertDialog aDialog = null;
	/**
	 * Raw vehicle array from the last DBRequest response whose codigo was 1.
	 */
	JSONArray vehicles;
	SwipeRefreshLayout mSwipeRefreshLayout;
	private long lastBackPressTime = 0;
	private Toast toast;
	Toolbar toolbar;
	ActionBar actionBar = null;

	//Lista
	JSONObject jsonobject;
	/**
	 * Working state of ListarVeiculosAlert; jsonobject first holds the whole response, then is
	 * overwritten by each array element in turn.
	 */
	JSONArray jsonarray;
	/**
	 * Spinner entries: index 0 is the placeholder "Veículos!", so spinner position p belongs to
	 * listVeiculos entry p-1.
	 */
	ArrayList<String> veiculosList;
	ArrayList<Vehicle> listVeiculos;
	private static final String TAG_SUCCESS = "success";
	private LinearLayout progressLayout;
	/**
	 * Static, so the spinner dialog shown by the map shortcut can be reached outside this activity
	 * instance.
	 */
	public static ProgressDialog pDialog;
	String id_veiculo, veiculoSel;
	/**
	 * Static list shared with other screens: DBRequest clears and refills it, and the map shortcut
	 * replaces it with the adapter's contents before opening the map.
	 */
	public static ArrayList<Vehicle> vList = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Slides this screen in from the bottom while the previous one holds still.
		overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.hold);
		setContentView(R.layout.activity_menu);

		toolbar = (Toolbar) findViewById(R.id.toolbar_novo);
		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		// Buscando informações de login das shared preferences
		SharedPreferences sp1 = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
		groupID = sp1.getString("group_id", null);
		username = sp1.getString("user", null);
		password = sp1.getString("password", null);
		userID = sp1.getString("user_id", null);
		timezone = sp1.getString("timezone", null);

		menu = (LinearLayout) findViewById(R.id.linearMenu);

		// Results reach the UI only in onPostExecute, which runs on the main thread after onCreate
		// has returned, so the views looked up below already exist by then.
		dbRequest = new DBRequest();
		dbRequest.execute();

		atalhoMapas = (Button) findViewById(R.id.btnAtalhoMapas);
		listar = (Button) findViewById(R.id.btnListaVeiculos);
		botaoDash = (Button) findViewById(R.id.btnDash);
		manutencao = (Button) findViewById(R.id.btnAbastecimento);
		posicaoPeriodo = (Button)findViewById(R.id.btListaPosicao);

		// Second fetch of the same request type, with fewer parameters; it builds the data for the
		// vehicle spinner.
		ListarVeiculosAlert listarVeiculos = new ListarVeiculosAlert();
		listarVeiculos.execute();

		// Saves user and password, opens the refuel screen and finishes the menu so Back from
		// there does not return here.
		manutencao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MenuActivity.this, AbastecimentoActivity.class);
				// Salvando informações de login nas shared preferences
				SharedPreferences sp = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
				SharedPreferences.Editor Ed = sp.edit();
				Ed.putString("user", username);
				Ed.putString("password", password);
				Ed.commit();
				// Logs the session values that the listar handler below writes back but this one
				// leaves untouched.
				Log.i("Preferencias", groupID + "," + timezone + "," + userID);
				startActivity(intent);
				MenuActivity.this.finish();
			}
		});

		botaoDash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MenuActivity.this, DashActivity.class);
				// Salvando informações de login nas shared preferences
				SharedPreferences sp = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
				SharedPreferences.Editor Ed = sp.edit();
				Ed.putString("user", username);
				Ed.putString("password", password);
				Ed.commit();
				Log.i("Preferencias", groupID + "," + timezone + "," + userID);
				startActivity(intent);
				MenuActivity.this.finish();
			}
		});

		// Also writes group, timezone, user id and identificaMenu "listVehicles", so the list
		// screen can tell it was opened from this menu.
		listar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MenuActivity.this, ListVehicles.class);
				// Salvando informações de login nas shared preferences
				SharedPreferences sp = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
				SharedPreferences.Editor Ed = sp.edit();
				Ed.putString("group_id", groupID);
				Ed.putString("timezone", timezone);
				Ed.putString("user_id", userID);
				Ed.putString("user", username);
				Ed.putString("password", password);
				Ed.putString("identificaMenu", "listVehicles");
				Ed.commit();
				Log.i("Preferencias", groupID + "," + timezone + "," + userID);
				startActivity(intent);
				MenuActivity.this.finish();
			}
		});

		// Unlike the other buttons, this one keeps the menu alive and first blocks input with a
		// non-cancelable spinner.
		atalhoMapas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pDialog = new ProgressDialog(MenuActivity.this);
				pDialog.setIndeterminate(false);
				pDialog.setMessage("Processando...");
				pDialog.setCancelable(false);
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.show();

				// The adapter is the one built by whichever background task finished last.
				int count = adapter.getCount();
				vList = new ArrayList<Vehicle>(count);
				for (int i = 0; i < count; i++)
				{

					// Copies every adapter row into the static list, since the map screen reads
					// vehicles from vList.
					vList.add(adapter.getItem(i));
				}

				Intent intent = new Intent(MenuActivity.this,
						MapsActivity.class);

				// Salvando o menu de origem nas shared preferences
				SharedPreferences sp = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
				SharedPreferences.Editor Ed = sp.edit();
				Ed.putString("identificaMenu", "menuActivity");
				Ed.commit();

				Log.i("Finished!", intent.toString());
				// NO_ANIMATION suppresses the system transition, and the overridePendingTransition
				// call below replaces it with this screen's own hold and pull-in pair.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(R.anim.hold, R.anim.pull_in_from_left);

			}
		});

	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.link_home_2);
		builder.setTitle("Sair?");
		builder.setMessage("Deseja realmente sair?");


		builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {

			@Override

			public void onClick(DialogInterface dialog, int which) {

				// Envia o usuário para a tela inicial do dispositivo

				Intent intent = new Intent(Intent.ACTION_MAIN);

				intent.addCategory(Intent.CATEGORY_HOME);
				// NEW_TASK is set on the intent that starts the launcher's HOME activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}

		});

		builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {

			@Override

			public void onClick(DialogInterface dialog, int which) {

			}

		});
		builder.show();
	}
	/**
	 * Inflates the options menu into the toolbar itself rather than into the Menu argument;
	 * returning true makes it shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		toolbar.inflateMenu(R.menu.menu_principal);

		toolbar.getMenu();
		return true;
	}

	/**
	 * The home arrow reuses the exit confirmation, "about" fills a dialog from the stored group
	 * contact fields with fixed fallbacks, and logout removes the saved credentials. Returns true
	 * for every item, handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_about:
				SharedPreferences sp1 = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
				View franchiseData = getLayoutInflater().inflate(R.layout.about, null);
				TextView phone = (TextView) franchiseData.findViewById(R.id.myFranchisePhone);
				TextView mail = (TextView) franchiseData.findViewById(R.id.myFranchiseMail);
				TextView name = (TextView) franchiseData.findViewById(R.id.myFranchiseName);
				phone.setText(sp1.getString("group_phone", "(00) 0000-0000"));
				mail.setText(sp1.getString("group_mail", "support@company.example"));
				name.setText(sp1.getString("group_name", "T.I. - Example Company"));
				new AlertDialog.Builder(this).setView(franchiseData).setNeutralButton("Fechar", null).show();
				break;
			case R.id.action_logout:
				new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle("Finalizar sessão?").setMessage("Você terá que entrar as informações de login novamente.").setPositiveButton("Sim", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sp = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
						SharedPreferences.Editor Ed = sp.edit();
						// Removing user, password and quicklogin means the next start has to ask
						// for login again.
						Ed.remove("user");
						Ed.remove("password");
						Ed.remove("quicklogin");
						Ed.commit();
						MenuActivity.this.finish();
						// Goes to the parent activity declared for this one in the manifest.
						NavUtils.navigateUpFromSameTask(MenuActivity.this);
					}
				}).setNegativeButton("Não", null).show();
				break;
		}
		return true;
	}

	@Override
	public void onRefresh() {
		// Starts a fetch only when none is running and the list already shows rows, so refreshes
		// never overlap. A finished AsyncTask cannot run again, so a new instance is created.
		if(dbRequest.getStatus() != AsyncTask.Status.RUNNING && list.getChildCount() > 0) {
			mSwipeRefreshLayout.setRefreshing(true);
			Log.i("DID IT!", String.valueOf(mSwipeRefreshLayout.isRefreshing()));
			Log.i("DID IT!", String.valueOf(dbRequest.getStatus()));
			dbRequest = new DBRequest();
			dbRequest.execute();
		}
	}


	/**
	 * Fetches the full vehicle list with every session field. codigo 1 fills vList, codigo 2
	 * clears the session and opens login, and any other result, or no response, shows
	 * errorMessage.
	 */
	class DBRequest extends AsyncTask<String, Boolean, Boolean>
	{
		/**
		 * Stays 0 when no JSON arrives, which sends onPostExecute to the generic error branch.
		 */
		Integer resultCode = 0;
		/**
		 * Shown when there is no response or parsing fails; it is replaced by the server's
		 * "message" when codigo is not 1.
		 */
		String errorMessage = "Erro ao tentar acessar o servidor, verifique sua conexão e tente novamente.";

		boolean success = false;
		/**
		 * Kept across loop iterations, so each vehicle gets either its own non-empty address or
		 * the placeholder text.
		 */
		String address = "";

		// Progress dialog exibido durante o carregamento
		private final ProgressDialog dialog = new ProgressDialog(MenuActivity.this);

		protected void onPreExecute() {
			this.dialog.setMessage("Carregando Dados!");
			this.dialog.show();
		}

		protected void onPostExecute(final Boolean result) {
			// Encerra o progress dialog ao terminar o carregamento
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result)
			{
				// Wraps the static vList, so later changes to that list show up through this
				// adapter.
				adapter = new ListViewAdapter(MenuActivity.this, vList);
			}
			else if (resultCode == 2)
			{
				// codigo 2 ends the session: OK wipes the stored credentials and opens the login
				// screen.
				new AlertDialog.Builder(MenuActivity.this).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Apagando a sessão do usuário
						SharedPreferences sp = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
						SharedPreferences.Editor Ed = sp.edit();
						Ed.remove("user");
						Ed.remove("password");
						Ed.remove("quicklogin");
						Ed.commit();

						// Iniciando a Activity Login
						Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
						Log.i("Finished!", intent.toString());
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
					}
				}).show();
			}
			else
			{
				aDialog = new AlertDialog.Builder(MenuActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setMessage(errorMessage)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .create();
				aDialog.show();
			}
		}

		protected Boolean doInBackground(String... args) {

			Log.i("RETURN ", String.valueOf(resultCode));
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("user_id", userID));
			// Sends the device's SDK level as a decimal string, e.g. "23".
			params.add(new BasicNameValuePair("version", ""+android.os.Build.VERSION.SDK_INT));
			params.add(new BasicNameValuePair("user", username));
			params.add(new BasicNameValuePair("timezone", timezone));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("app_request", "fetch_vehicles"));
			params.add(new BasicNameValuePair("group_id", groupID));


			// A null result means the request failed; success stays false and the default network
			// message is shown.
			JSONObject json = jParser.makeHttpRequest(LoginActivity.jsonURL, "GET", params);
			if (json != null) {
				Log.d("All vehicles: ", json.toString());

				try {
					Log.i("Vlist: ", vList.toString());
					// Cleared before codigo is read, so any parsed response empties the shared
					// list. For example, codigo 3 leaves vList empty, stores the server's message
					// and returns false.
					vList.clear();
					resultCode = json.getInt("codigo");
					Log.i("RETURN ", String.valueOf(resultCode));
					if (resultCode == 1)
					{
						vehicles = json.getJSONArray("success");
						// Set before the loop; if a later element lacks a key, the catch turns it
						// back to false, but the vehicles added so far stay in vList.
						success = true;

						// Pegando o JSON de informações e substitui-los nas variavéis
						for (int i = 0; i < vehicles.length(); i++) {

							JSONObject c = vehicles.getJSONObject(i);
							// Parsing each node

							// Pegando o endereço do veículo
							if (c.getString("address") != null)
							{
								// getString gives the text "null" for a JSON null, so both "" and
								// "null" become the placeholder.
								if ((!(c.getString("address").equals(""))) && (!(c.getString("address").equals("null"))))
								{
									address = c.getString("address");
								}
								else
								{
									address = "Endereço não encontrado.";
								}
							}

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
									c.getString("telemetria"));

							// Adiciona o veículo à lista
							vList.add(wp);

						}
					}
					else
						errorMessage = json.getString("message");
				}
				catch (JSONException e) {
					e.printStackTrace();
					success = false;
				}
			}
			else {
				success = false;
			}
			return success;
		}
	}
	/**
	 * Loads vehicles for the period-positions spinner, sending only version, user, password and
	 * the request type.
	 */
	private class ListarVeiculosAlert extends AsyncTask<Void,Void,Void>
	{
		private final ProgressDialog dialog = new ProgressDialog(MenuActivity.this);

		protected Void doInBackground(Void... args)
		{
			// Fresh lists on each run, so a failed fetch leaves them empty instead of keeping
			// stale entries.
			listVeiculos= new ArrayList<>();
			veiculosList = new ArrayList<>();

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("version", ""+android.os.Build.VERSION.SDK_INT));
			params.add(new BasicNameValuePair("user", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("app_request", "fetch_vehicles"));

			// getting JSON string from URL
			jsonobject = jParser.makeHttpRequest(LoginActivity.jsonURL, "GET", params);
			try {
				// Locate the array name in JSON
				jsonarray = jsonobject.getJSONArray("success");
				// The placeholder at index 0 shifts every plate one position after its vehicle in
				// listVeiculos.
				veiculosList.add(0,"Veículos!");

				for (int i = 0; i < jsonarray.length(); i++) {
					jsonobject = jsonarray.getJSONObject(i);
					// Retrieve JSON Objects
					Vehicle wp = new Vehicle(jsonobject.getString("id"),
							jsonobject.getString("license_plate"),
							jsonobject.getString("time_stamp"),
							jsonobject.getString("ignition"),
							jsonobject.getString("speed"),
							jsonobject.getString("latitude"),
							jsonobject.getString("longitude"),
							jsonobject.getString("address"),
							jsonobject.getString("addon"),
							jsonobject.getString("telemetria"));
					listVeiculos.add(wp);
					veiculosList.add(jsonobject.optString("license_plate"));
				}
			} catch(Exception ex) {
				// Any failure while parsing ends the loop; entries added before it stay in both
				// lists.
				Log.e("Error",ex.getMessage());
				ex.printStackTrace();
			}

			return null;
		}

		protected void onPreExecute()
		{
			this.dialog.setMessage("Carregando Veículos!");
			this.dialog.show();
		}

		protected void onPostExecute(final Void args)
		{
			// Encerra o progress dialog ao terminar o carregamento
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Replaces any adapter DBRequest built, so the map shortcut then copies listVeiculos.
			adapter = new ListViewAdapter(MenuActivity.this, listVeiculos);
			// The listener is attached only here, so the button does nothing until this task has
			// finished.
			posicaoPeriodo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
					View alertView = getLayoutInflater().inflate(R.layout.list_vehicle_spnner, null);

					builder.setIcon(R.drawable.link_home_2);
					builder.setTitle("Selecione um Veículo!");

					final Spinner spinner = (Spinner) alertView.findViewById(R.id.spinnerVehicle);
					ArrayAdapter<String> adapterAlert =
							new ArrayAdapter<String>(
									MenuActivity.this,
									android.R.layout.simple_spinner_item,
									veiculosList);

					// Especificando layout que será usado para lista de opções do spinner
					adapterAlert.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Aplicando o adapter ao spinner
					spinner.setAdapter(adapterAlert);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							// With the placeholder selected or nothing selected, OK does nothing
							// beyond the dialog's own automatic dismissal.
							if (spinner.getSelectedItem() != null && !(spinner.getSelectedItem().toString().equals("Veículos!"))){
								// An ArrayAdapter's item id equals its position, so choosing
								// position 3 reads listVeiculos entry 2, the third vehicle.
								id_veiculo = listVeiculos.get((int) spinner.getSelectedItemId()-1).getId();
								Intent intent = new Intent(MenuActivity.this, ListPosicoesActivity.class);

								// Salvando informações de login nas shared preferences
								SharedPreferences sp = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
								SharedPreferences.Editor Ed = sp.edit();
								Ed.putString("group_id", groupID);
								Ed.putString("timezone", timezone);
								Ed.putString("user_id", userID);
								Ed.putString("user", username);
								Ed.putString("password", password);
								Ed.putString("identificaMenu", "menuActivity");
								// The chosen vehicle id reaches ListPosicoesActivity through
								// preferences, together with the session fields.
								Ed.putString("idVeiculo", id_veiculo);
								Ed.commit();
								startActivity(intent);
								MenuActivity.this.finish();

								// Reset only after the id has been committed.
								id_veiculo = "";
								dialogInterface.dismiss();
							}
						}
					});
					builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					builder.setView(alertView);
					builder.show();
				}
			});
		}
	}
}
