/*
 * Lists the user's vehicles, with pull-to-refresh, a refresh menu item, plate search, an about
 * dialog and logout. onCreate reads credentials and ids from the "RenteTro" preferences and starts
 * a DBRequest. DBRequest sends them as GET parameters through JSONParser, rebuilds the static
 * vList from the JSON reply, and in onPostExecute binds a new ListViewAdapter or shows an error
 * dialog. The swipe gesture and the refresh item each store a new DBRequest in the shared task
 * field, which onRefresh checks and onDestroy cancels. onPostExecute reads mMenu, so
 * onCreateOptionsMenu must have run before the first fetch finishes. The search box filters the
 * current adapter as the text changes.
 */
package com.rentetro.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListVehicles extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {


    // JSON parser class
    JSONParser jParser = new JSONParser();

    /**
     * Despite its name, this is the JSON key that holds the vehicle array, read only after
     * "codigo" equals 1.
     */
    private static final String TAG_SUCCESS = "success";
    ActionBar actionBar = null;


    // vehicles JSONArray
    JSONArray vehicles = null;
    Intent intent;

    String password, username;
    /**
     * vList is static, so it outlives this activity and is reachable as ListVehicles.vList. Each
     * fetch that gets a JSON reply replaces it with a new list.
     */
    public static ArrayList<Vehicle> vList = new ArrayList<Vehicle>();
    SwipeRefreshLayout mSwipeRefreshLayout;
    ListViewAdapter adapter;

    ListView list;
    ImageView iv;
    Animation rotation;
    private Menu mMenu;

    RelativeLayout header;

    // Progress Dialog
    public static ProgressDialog pDialog = null;
    MenuItem menuSearch, menuVoltar;
    String user_id, timezone, group_id;
    TextView countButtonAll;
    SearchView searchView;
    private AlertDialog aDialog;
    private LinearLayout progressLayout;
    /**
     * Holds the most recent DBRequest: onRefresh checks its status and onDestroy cancels it.
     */
    DBRequest task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same slide-in transition is also set in onStart, onRestart and onResume, so it
        // applies however the screen is reached.
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.hold);
        setContentView(R.layout.list_vehicles);

        /****** Rotation for the menu refresh button ********/
        rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_novo);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);


        // Called before the menu is inflated, so the overflow button is forced on by the time the
        // toolbar builds it.
        forceShowActionBarOverflowMenu();


        list = (ListView) findViewById(R.id.listview);
        header = (RelativeLayout) findViewById(R.id.listviewheader);

        /****** SwipeRefreshLayout com a lista de veiculos *****/
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colours.
        mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        //PEGAR AS INFORMAÇÕES NO APP <<<
        SharedPreferences sp1 = this.getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
         // Any absent key gives null, and that null is sent as a request parameter unchanged.
         group_id = sp1.getString("group_id", null);
         username = sp1.getString("user", null); //Input
         password = sp1.getString("password", null); //Input
         user_id = sp1.getString("user_id", null); //Input
         timezone = sp1.getString("timezone", null); //Input

        /********CHAMA O ASYNCRONO PARA PEGAR OS DADOS DO BANCO**********/
        task = new DBRequest();
        // The task starts before progressLayout is looked up. This works because onPostExecute is
        // posted to the UI thread and cannot run until onCreate has returned.
        task.execute();

        progressLayout = (LinearLayout) findViewById(R.id.listviewProgressLayout);
        // The progress layout stays visible until the first onPostExecute hides it, whether the
        // fetch succeeded or not.
        progressLayout.setVisibility(View.VISIBLE);

        // Implement scrollListener <
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The header is meant to appear only when the list sits exactly at its top. For
                // example, first position 0 with top 0 shows it, first position 2 hides it, and
                // first position 0 with top -20 leaves it as it was.
                boolean enable = false;
                if (list != null && list.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = list.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = list.getChildAt(0).getTop() == 0;
                    // showing the header only when the list is at its top
                    enable = firstItemVisible && topOfFirstItemVisible;
                }

                if (enable && (header.getVisibility() == View.GONE)) {
                    header.setVisibility(View.VISIBLE);
                } else if (list.getFirstVisiblePosition() != 0) {

                    header.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.hold);
        super.onResume();
    }

    @Override
    public void onRestart() {
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.hold);
        super.onRestart();
    }

    @Override
    public void onStart() {
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.hold);
        super.onStart();
    }

    //ACTION BAR <<<
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_vehicles_menu, menu);
        // Stored for DBRequest.onPostExecute, which looks up the refresh item to stop its
        // animation.
        mMenu = menu;

        // PEGAR ID E CRIAR AÇÕES
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The SearchView is taken from the activity layout by id, not from the inflated menu.
        searchView = (SearchView) findViewById(R.id.pesqPlaca);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint("Informe a placa do veículo");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView run its default submit, which uses the
                // searchable info set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The text is lower-cased with the default locale before filtering. The adapter is
                // null until the first successful fetch, so typing before then filters nothing.
                String text = newText.toLowerCase(Locale.getDefault());
                if (adapter!=null) {
                    // Filter the text placa 
                    adapter.filter(text);
                }

                return false;
            }
        });

        // The close button has no public id constant, so its framework id is resolved by name at
        // runtime.
        int searchCloseButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the query fires onQueryTextChange with an empty string, which goes to
                // adapter.filter; the view then collapses.
                searchView.setQuery("", false);
                searchView.onActionViewCollapsed();
            }
        });
        return true;
    }

    @Override
    public void onRefresh() {
        // initiate an asynchronous task <<
        // only if one isn't running
        //ENQUANTO A TASK ESTIVER GERANDO A BUSCA DE DADOS, O MENU DO REFRESH NAO PODERA SER REUSADO<<
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            mSwipeRefreshLayout.setRefreshing(true);
            Log.i("DID IT!", String.valueOf(mSwipeRefreshLayout.isRefreshing()));
            Log.i("DID IT!", String.valueOf(task.getStatus()));
            task = new DBRequest();
            task.execute();
        }
    }


    @Override
    protected void onDestroy() {
        // a load still running ends unseen: its dialogs would open on a screen that is gone
        task.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                intent = new Intent(this, MenuActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.action_single_refresh:
                LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                // The item's action view is swapped for a rotating image, and
                // DBRequest.onPostExecute clears it by setting the action view back to null.
                iv = (ImageView)inflater.inflate( R.layout.iv_refresh, null );
                // Do animation <<
                iv.startAnimation(rotation);
                // Set the View for the animation <<<
                item.setActionView(iv);
                // Set the animation on the View <<
                item.getActionView().startAnimation(rotation);
                // The new task replaces the field, so onRefresh and onDestroy then see this one.
                task = new DBRequest();
                task.execute();
                break;

            case R.id.action_about:
                SharedPreferences sp1 = this.getSharedPreferences("RenteTro", Context.MODE_PRIVATE);

                View franchiseData = getLayoutInflater().inflate(R.layout.about, null);
                TextView phone = (TextView)franchiseData.findViewById(R.id.myFranchisePhone);
                TextView mail = (TextView)franchiseData.findViewById(R.id.myFranchiseMail);
                TextView name = (TextView)franchiseData.findViewById(R.id.myFranchiseName);

                // Shows the group contact details saved in preferences, or these placeholder texts
                // when a key is absent.
                phone.setText(sp1.getString("group_phone", "(00) 0000-0000"));
                mail.setText(sp1.getString("group_mail", "suporte@empresa.example"));
                name.setText(sp1.getString("group_name", "T.I. - Suporte"));



                new AlertDialog.Builder(this)
                        .setView(franchiseData)
                        .setNeutralButton("Fechar", null)
                        .show();
                break;

            case R.id.action_logout:
                new AlertDialog.Builder(ListVehicles.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle("Finalizar sessão?")
                        .setMessage("Você terá que entrar as informações de login novamente.")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sp = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
                                SharedPreferences.Editor Ed = sp.edit();
                                Ed.remove("user");
                                Ed.remove("password");
                                Ed.remove("quicklogin");
                                // commit writes synchronously, so the credentials are removed
                                // before this screen finishes and the next one reads the
                                // preferences.
                                Ed.commit();
                                finish();
                                // navigateUpFromSameTask opens this activity's declared parent
                                // activity.
                                NavUtils.navigateUpFromSameTask(ListVehicles.this);
                            }
                        })
                        .setNegativeButton("Não", null)
                        .show();
                break;
            default:
                break;
        }
        return true;
    }
    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey field to false, so
     * the system behaves as if there were no hardware menu key and the toolbar shows its overflow
     * button. If the field is absent or inaccessible, the stack trace is printed and the default
     * behaviour stays.
     */
    private void forceShowActionBarOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    class DBRequest extends AsyncTask<String, Boolean, Boolean> {

        /**
         * resultCode is set from the reply's "codigo". It stays 0 when there is no reply or
         * "codigo" cannot be read, and any value other than 2 gets the generic dialog on failure.
         */
        Integer resultCode = 0; // 0 - no result received 1 - success, 2 - error
        String errorMessage = "Erro ao tentar acessar o servidor, verifique sua conexão e tente novamente.";
        boolean success = false;
        /**
         * address and telemetriaFinal are fields reused for each vehicle and rewritten before each
         * Vehicle is built.
         */
        String address = "";
        String telemetriaFinal = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
         //ROTAÇÃO DO LOADING NO TOPO <<<

            mSwipeRefreshLayout.setRefreshing(true);
        }


        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread: it hides the first-load progress and stops the swipe spinner
            // whatever the outcome.
            progressLayout.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            /*********CLEARS ANIMATION FOR THE MANUAL REFRESH BUTTON************/
            final MenuItem refreshItem = mMenu.findItem(R.id.action_single_refresh);
            if (refreshItem.getActionView() != null) {
                refreshItem.getActionView().clearAnimation();
                refreshItem.setActionView(null);
            }
            // This parameter hides the field of the same name, but it carries the value
            // doInBackground returned.
            if (success) {

                // A new adapter is built over the fresh vList on each success, so the earlier
                // adapter's filter text is not carried over.
                adapter = new ListViewAdapter(ListVehicles.this, vList);
                // The two SDK checks together cover every version, so the adapter is always set;
                // only the log text differs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    list.setAdapter(adapter);
                    Log.i("MAIOR QUE", " KITKAT");
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    list.setAdapter(adapter);
                    Log.i("MENOR QUE", " KITKAT");
                }


            } else {
                // Code 2 shows a dialog whose OK clears the stored login and opens LoginActivity
                // without animation; this activity is not finished there.
                if (resultCode == 2) {

                        new AlertDialog.Builder(ListVehicles.this)
                                .setMessage(errorMessage)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences sp = getSharedPreferences("RenteTro", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor Ed = sp.edit();
                                        Ed.remove("user");
                                        Ed.remove("password");
                                        Ed.remove("quicklogin");
                                        Ed.commit();
                                        Intent intent = new Intent(ListVehicles.this, LoginActivity.class);
                                        Log.i("Finished!", intent.toString());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                    }
                                })
                                .show();

                } else {
                    // All other failures land here: no reply, a parse error, or a "codigo" other
                    // than 1 and 2. errorMessage is the default connection text unless a server
                    // message was read.
                    aDialog = new AlertDialog.Builder(ListVehicles.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setMessage(errorMessage)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                }
                            }).create();

                    aDialog.show();
                }
            }
        }

        /**
         * getting All vehicles from url
         */
        @Override
        protected Boolean doInBackground(String... args) {
            // On a new task this logs 0, because resultCode is set only after the reply is parsed.
            Log.i("RETURN ", String.valueOf(resultCode));
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("user_id", user_id));
            // The device's SDK level is sent as a decimal string.
            params.add(new BasicNameValuePair("version", android.os.Build.VERSION.SDK_INT + ""));
            params.add(new BasicNameValuePair("user", username));
            params.add(new BasicNameValuePair("timezone", timezone));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("app_request", "fetch_vehicles"));
            params.add(new BasicNameValuePair("group_id", group_id));

            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(LoginActivity.jsonURL, "GET", params);

            if (json != null) {
                Log.d("All vehicles: ", json.toString());
                try {
                    Log.i("Vlist: " , vList.toString());
                    // a new list: the adapter keeps showing the old one until onPostExecute
                    vList = new ArrayList<Vehicle>();

                    // Checking for SUCCESS TAG
                    resultCode = json.getInt("codigo");
                    Log.i("RETURN ", String.valueOf(resultCode));
                    if (resultCode == 1) {
                        // Getting Array of vehicles
                        vehicles = json.getJSONArray(TAG_SUCCESS);
                        // success is set before the loop. If any item fails to parse, the catch
                        // resets it to false, and vList keeps the vehicles added before the
                        // failure.
                        success = true;
                        // looping through All vehicles
                        for (int i = 0; i < vehicles.length(); i++) {
                            JSONObject c = vehicles.getJSONObject(i);
                            // If there is no address, replace with text <
                            if (c.getString("address") != null) {
                                // An empty value or the text "null" is replaced. For example,
                                // address "" becomes "Endereço não encontrado." and telemetria
                                // "null" becomes "".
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


                            // Every other key is read with getString, so a vehicle missing any of
                            // them throws and ends the loop.
                            Vehicle wp = new Vehicle(c.getString("id"), c.getString("license_plate"),
                                    c.getString("time_stamp"), c.getString("ignition"),
                                    c.getString("speed"), c.getString("latitude"),
                                    c.getString("longitude"), address, c.getString("addon"), telemetriaFinal
                            );
                            vList.add(wp);
                        }
                    } else {
                        // The server's "message" replaces the default text and is shown by
                        // onPostExecute.
                        errorMessage = json.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                success = false;
            }
            // This value becomes onPostExecute's argument; it is false unless "codigo" was 1 and
            // every vehicle was parsed.
            return success;
        }
    }

}
