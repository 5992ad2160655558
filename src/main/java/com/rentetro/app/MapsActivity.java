/*
 * Shows vehicles as clustered markers on a Google map and lets the user open one vehicle's track
 * or refresh all positions from the server. onCreate reads the session values and the origin
 * screen (identificaMenu) from the "RenteTro" preferences, and setUpMapIfNeeded then draws either
 * MenuActivity's or ListVehicles' vehicle list through setUpMap. Clicking a vehicle's info window
 * runs the Track task, whose result addTrack draws as point markers before a polyline is added.
 * The refresh action runs DBRequest, which redraws the markers through setUpMap. The fields ids
 * and id carry the shown vehicle ids from the drawing methods into later requests and into the
 * position-list screen, and the map type is saved in onPause and restored when the map is next
 * obtained.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.rentetro.app.posicoes_periodo.ListPosicoesActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity {
    Animation rotation;
    ImageView iv;
    /**
     * True while a Track request is running, so further info window clicks start no second
     * request.
     */
    Boolean loading= false;
    /**
     * Session values come from preferences in onCreate and go out with every request. latitude
     * through address are overwritten for each list entry while markers are built, and ids/id hold
     * the comma-joined vehicle ids of the last drawn list.
     */
    String group_id,user_id,username, password, timeStamp,address,license_plate,latitude,longitude,id,speed,ids,timezone,telemetria,identificaMenu;
    String ignition;
    JSONArray vehicles;
    private ProgressDialog pDialog;
    public static ArrayList<Vehicle> vList = new ArrayList<Vehicle>();
    JSONParser jParser = new JSONParser();
    /**
     * Holds the last item added to the cluster manager, or the item whose info window was last
     * clicked.
     */
    MyItem lastMarker;
    /**
     * Position of the last entry drawn, which the camera centres on when the list is short.
     */
    LatLng lastPosition;
    Polyline polyline;
    private GoogleMap mMap;
    Intent intent;
    private Menu mMenu;
    ActionBar actionBar = null;
    Integer iconID;

    /**
     * Recreated on every redraw, because each redraw clears the map and the old manager's items
     * would no longer match it.
     */
    private ClusterManager<MyItem> mClusterManager;
    /**
     * The last refresh task is kept so that onDestroy can cancel it.
     */
    DBRequest refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.abc_slide_in_bottom,
                R.anim.hold);
        // identificaMenu tells which screen opened this one, "menuActivity" or another value, and
        // so decides the menu, the list shown, the back target and the refresh request type.
        SharedPreferences sp1 = getSharedPreferences("RenteTro", MODE_PRIVATE);
        group_id = sp1.getString("group_id", null);
        username = sp1.getString("user", null );
        password = sp1.getString("password", null );
        user_id = sp1.getString("user_id", null );
        timezone = sp1.getString("timezone", null );
        identificaMenu = sp1.getString("identificaMenu",null);

        //DIALOG LOADING
        if(ListVehicles.pDialog != null)
            ListVehicles.pDialog.dismiss();

        overridePendingTransition(R.anim.abc_slide_in_bottom,
                R.anim.hold);
        setContentView(R.layout.activity_maps);

        //##################Top TABS AND TITLE CONFIG
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // The same animation object serves every refresh, and its running state is what marks a
        // refresh as in progress.
        rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);

        // Also called from onResume, but the null check inside makes later calls do nothing once
        // the map is held.
        setUpMapIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Opened from the menu screen, the map_menu layout is used, and from any other origin
        // menu_posicao is used.
        if(!identificaMenu.equals("menuActivity"))
            inflater.inflate(R.menu.menu_posicao, menu);
        else
            inflater.inflate(R.menu.map_menu, menu);
        // The menu can be created after the map already restored satellite mode, so the icon is
        // synced here. setUpMapIfNeeded covers the opposite order through mMenu.
        if(mMap != null && mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
            menu.findItem(R.id.action_map_satelite).setIcon(R.drawable.ic_action_maps_satellite_selected);
        // Kept so that DBRequest.onPostExecute can reach the refresh item and setUpMapIfNeeded can
        // update the satellite icon.
        mMenu = menu;
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back returns to the screen that opened this one. Only the field is cleared; the stored
        // preference stays as it was.
        if(identificaMenu.equals("menuActivity")) {
            intent = new Intent(this, MenuActivity.class);
            identificaMenu = "";
        }
        else {
            intent = new Intent(this, ListVehicles.class);
            identificaMenu = "";
        }
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Up clears the map and leaves for the same destination that onBackPressed chooses.
            case android.R.id.home:
                if(identificaMenu.equals("menuActivity")) {
                    if(mMap != null) mMap.clear();
                    intent = new Intent(this, MenuActivity.class);
                    identificaMenu = "";
                }
                else {
                    if(mMap != null) mMap.clear();
                    intent = new Intent(this, ListVehicles.class);
                    identificaMenu = "";
                }
                startActivity(intent);
                finish();
                break;
            case R.id.action_single_refresh:
                // While the spinner animation is still running, a refresh is under way and the tap
                // is ignored.
                if(rotation.hasStarted() && !rotation.hasEnded())
                    break;
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The spinning image replaces the item's icon until DBRequest.onPostExecute clears
                // its animation and removes the action view.
                iv = (ImageView) inflater.inflate(R.layout.iv_refresh,null);
                iv.startAnimation(rotation);
                item.setActionView(iv);
                item.getActionView().startAnimation(rotation);
                refresh = new DBRequest();
                refresh.execute();
                break;
            case R.id.action_map_satelite:
                // Toggles between the two types. Any type other than normal switches to normal.
                if(mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL){
                    item.setIcon(R.drawable.ic_action_maps_satellite_selected);
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }else{
                    item.setIcon(R.drawable.ic_satellite_white_18dp);
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case R.id.action_ppp:
                // Before opening the position list, the session values are written back with
                // identificaMenu set to "mapsActivity". idVeiculo is set to id, the comma-joined
                // ids from setUpMap. commit writes synchronously, so the next screen finds these
                // values.
                intent = new Intent(this,ListPosicoesActivity.class);
                SharedPreferences sp = getSharedPreferences("RenteTro", MODE_PRIVATE);
                SharedPreferences.Editor Ed = sp.edit();
                Ed.putString("group_id", group_id);
                Ed.putString("timezone", timezone);
                Ed.putString("user_id",user_id);
                Ed.putString("user",username);
                Ed.putString("password", password);
                Ed.putString("identificaMenu","mapsActivity");
                Ed.putString("idVeiculo", id );
                Ed.commit();
                Log.i("Preferencias",group_id+","+timezone+","+user_id);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, including ones no case handles.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // no map, no map type to keep
        if(mMap == null)
            return;
        // Saved as "isMapSat", which setUpMapIfNeeded reads when it next obtains a map.
        SharedPreferences sp = getSharedPreferences("RenteTro", MODE_PRIVATE);
        SharedPreferences.Editor Ed = sp.edit();
        if(mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
            Ed.putBoolean("isMapSat", true);
        else
            Ed.putBoolean("isMapSat",false);
        Ed.commit();
    }

    @Override
    protected void onDestroy() {
        // a refresh still running ends unseen: its dialogs would open on a screen that is gone
        if(refresh != null)
            refresh.cancel(true);
        super.onDestroy();
    }

    /**
     * Obtains the map from the fragment if it has not been obtained yet, restores the saved
     * map type and shows the vehicle list. Called from {@link #onCreate(Bundle)} and
     * {@link #onResume()}.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // The adapter is installed before any marker exists, so every info window uses it.
                SetupCustomInfoAdapter();
                SharedPreferences sp = this.getSharedPreferences("RenteTro", MODE_PRIVATE);
                // Defaults to false, so a first run shows the normal map.
                Boolean isMapSat = sp.getBoolean("isMapSat", false);
                if(isMapSat){
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    // mMenu is still null if the options menu has not been created yet. In that
                    // case onCreateOptionsMenu sets the icon itself.
                    if(mMenu != null )
                        mMenu.findItem(R.id.action_map_satelite).setIcon(R.drawable.ic_action_maps_satellite_selected);
                }
                mMap.setMyLocationEnabled(true);
                // The list comes from the screen named by identificaMenu.
                if(identificaMenu.equals("menuActivity"))
                    setUpMap(MenuActivity.vList);
                else setUpMap(ListVehicles.vList);
            }
        }
    }

    /**
     * Places a clustered marker for each vehicle, moves the camera to them and opens the
     * vehicle's track when a marker's info window is clicked.
     */
    private void setUpMap(ArrayList<Vehicle> list) {
        // Clearing removes earlier markers and any track polyline, so a refresh also hides an open
        // track.
        mMap.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        mClusterManager = new ClusterManager<MyItem>(this, mMap);
        //##################################################
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        //##################################################

        if( list != null && !list.isEmpty()) {

            int arraySize = list.size();
            // Each id is appended with a trailing comma, and the last comma is cut after the loop.
            // For example, ids 12 and 40 give "12,40," and then "12,40".
            ids = "";
            String tooltip;
            int sizelon,sizelat;
            for(int i = 0; i < arraySize; i++) {
                ids+=(list.get(i)).getId()+",";
                latitude = (list.get(i)).getLatitude();
                longitude = (list.get(i)).getLongitude();
                license_plate = (list.get(i)).getPlate();
                speed = (list.get(i)).getSpeed();
                timeStamp = (list.get(i)).getTimeStamp();
                ignition = (list.get(i)).getIgnition();
                address = (list.get(i)).getAddress();
                // Only the tooltip text is shortened to at most 8 characters, while the full
                // strings are parsed for the position. For example, "-23.5505199" shows as
                // "-23.5505".
                sizelat = latitude.length() > 8 ? 8 : latitude.length();
                sizelon = longitude.length() > 8 ? 8 : longitude.length();
                tooltip = ("Data Hora: "+timeStamp+"\nVel: "+speed+"km/h \nLogradouro: "+address+"\nLat: "+(latitude).substring(0, sizelat)+" "+"Lon: "+longitude.substring(0,sizelon));
                lastPosition = new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude));
                builder.include(lastPosition);

                // An ignition of "Desligado" gives icon 0 and any other value gives 1. These are
                // the two icon values for which the info window click opens a track.
                iconID = ignition.equals("Desligado") ? 0 : 1;
                // The plate is wrapped in bold HTML tags, and the item also gets the entry's id
                // for later track requests.
                lastMarker = new MyItem(lastPosition.latitude, lastPosition.longitude,tooltip,"<b>"+license_plate+"</b> "+(list.get(i)).getAddon(), iconID,(list.get(i)).getId());
                mClusterManager.addItem(lastMarker);
            }
            ids = ids.substring(0, ids.length() - 1);
            // The renderer is set after all items are added.
            mClusterManager.setRenderer(new VehicleIconRenderer<>(this, mMap, mClusterManager));
            // id takes the same joined list. It is sent as the vehicle id for "refresh_position"
            // and stored as idVeiculo.
            id = ids;
            // With fewer than 5 vehicles, the camera centres on the last one at zoom 15, and with
            // 6 to 10 vehicles at zoom 10. Any other count, exactly 5 included, fits all positions
            // within the screen size with a 5-pixel padding. For example, 3 vehicles give zoom 15
            // and 20 vehicles give the bounds view.
            if(list.size() < 5) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(lastPosition));
                mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
            } else if(list.size() < 11 && list.size() > 5) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(lastPosition));
                mMap.animateCamera(CameraUpdateFactory.zoomTo(10));
            } else {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                        getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 5);
                mMap.animateCamera(cameraUpdate);
            }

            // Set a listener for info window events.
            mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MyItem>() {
                @Override
                public void onClusterItemInfoWindowClick(MyItem item){
                    // Only vehicle markers, with icon 0 or 1, start a track request. Track points,
                    // with icons 2 to 6, do nothing here.
                    if(item.getIcon() == 0 || item.getIcon() == 1) {
                        if(!loading){
                            // Remembers the clicked item before its id is sent as the Track
                            // argument.
                            lastMarker = item;
                            new Track().execute(item.getCarID());
                        }
                    }
                }
            });
        }

    }

    /**
     * Replaces the map content with one vehicle's track points. Track's onPostExecute adds the
     * polyline only after this returns, because the clear here would remove it. No camera move or
     * click listener is set for these points.
     */
    private void addTrack(ArrayList<Vehicle> wpList){
        String tooltip;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        mMap.clear();
        mClusterManager = new ClusterManager<MyItem>(this, mMap);
        //##################################################
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);

        if( wpList != null && !wpList.isEmpty()) {
            int arraySize = wpList.size();
            int sizelat,sizelon;
            // the track's ids follow the ids already shown
            ids += ",";

            for(int i = 0; i < arraySize; i++) {
                ids+=(wpList.get(i)).getId()+",";
                latitude = (wpList.get(i)).getLatitude();
                longitude = (wpList.get(i)).getLongitude();
                license_plate = (wpList.get(i)).getPlate();
                speed = (wpList.get(i)).getSpeed();
                timeStamp = (wpList.get(i)).getTimeStamp();
                ignition = (wpList.get(i)).getIgnition();
                address = (wpList.get(i)).getAddress();
                sizelat = latitude.length() > 8 ? 8 : latitude.length();
                sizelon = longitude.length() > 8 ? 8 : longitude.length();
                tooltip = ("Data Hora: "+timeStamp+"\nVel: "+speed+"km/h \nLogradouro: "+address+"\nLat: "+(latitude).substring(0, sizelat)+" "+"Lon: "+longitude.substring(0,sizelon));
                lastPosition = new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude));
                builder.include(lastPosition);

                // first point, last point and intermediate points get different icons
                if(i == 0)
                    iconID = ignition.equals("Desligado") ? 6 : 5;
                else if (i == wpList.size()-1 ){
                    iconID = 4;
                } else
                    iconID = ignition.equals("Desligado") ? 2 : 3;

                lastMarker = new MyItem(lastPosition.latitude, lastPosition.longitude,tooltip,"<b>"+license_plate+"</b> "+(wpList.get(i)).getAddon(), iconID,(wpList.get(i)).getId());
                mClusterManager.addItem(lastMarker);

            }
            ids = ids.substring(0, ids.length() - 1);
            mClusterManager.setRenderer(new VehicleIconRenderer<>(this, mMap, mClusterManager));
        }

    }
    /**
     * getInfoWindow returns null, so the map keeps its default window frame and fills it with the
     * view from getInfoContents.
     */
    public void SetupCustomInfoAdapter(){
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter(){

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);
                TextView plate = (TextView) v.findViewById(R.id.marker_dialog_plate);
                TextView snippet = (TextView) v.findViewById(R.id.marker_dialog_message);
                RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.track_layout);
                // The track section in the layout is made visible for any marker whose rotation is
                // not 1.
                if(marker.getRotation() != 1){
                    layout.setVisibility(View.VISIBLE);
                }
                // Both title and snippet are needed. Otherwise the view is dropped and null is
                // returned, which makes the map fall back to its default contents.
                if(marker.getSnippet() != null && marker.getTitle() != null){
                    Spanned sp = Html.fromHtml(marker.getTitle());
                    plate.setText(sp);
                    snippet.setText(marker.getSnippet());
                }

                else {
                    v.setVisibility(View.GONE);
                    marker.hideInfoWindow();
                    v = null;
                }

                return v;
            }
        });
    }
    /**
     * Fetches one vehicle's track positions in the background. args[0] must hold the car id, and
     * onPostExecute draws the result on the UI thread.
     */
    class Track extends AsyncTask<String, Boolean, Boolean> {
        /**
         * Stays 0 unless the server answers with a "codigo". The value 2 leads to the logout
         * dialog.
         */
        Integer resultCode = 0;
        /**
         * Gets one point per returned position, in server order, and becomes the track line.
         */
        PolylineOptions polyOptions = new PolylineOptions();
        private ArrayList<Vehicle> arraylist = new ArrayList<Vehicle>();
        /**
         * Shown for network or parse failures. It is replaced by the server's "message" when
         * "codigo" is not 1.
         */
        String errorMessage = "Erro ao tentar acessar o servidor, verifique sua conexão e tente novamente.";
        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            // The flag is set before the dialog appears. The dialog cannot be cancelled, so the
            // user waits for the result.
            loading = true;
            pDialog = new ProgressDialog(MapsActivity.this);
            pDialog.setIndeterminate(false);
            pDialog.setMessage("Aguarde...");
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loading = false;
            pDialog.dismiss();
            // On success, addTrack must run before the polyline is added, because addTrack clears
            // the map.
            if (result) {
                addTrack(arraylist);
                polyline = mMap.addPolyline(polyOptions);

            }else if (resultCode == 2) {
                // Code 2: the OK button removes the stored user, password and quicklogin, then
                // opens the login screen.
                new AlertDialog.Builder(MapsActivity.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage(errorMessage)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        SharedPreferences sp = getSharedPreferences(
                                                "RenteTro", MODE_PRIVATE);
                                        SharedPreferences.Editor Ed = sp.edit();
                                        Ed.remove("user");
                                        Ed.remove("password");
                                        Ed.remove("quicklogin");
                                        Ed.commit();
                                        Intent intent = new Intent(MapsActivity.this,
                                                LoginActivity.class);
                                        Log.i("Finished!", intent.toString());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                    }
                                }).show();
            }
            else {
                // Any other failure shows a plain alert with errorMessage.
                pDialog.hide();
                new AlertDialog.Builder(MapsActivity.this).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(errorMessage).setNeutralButton("Ok", null).show();
            }

        }

        @Override
        protected Boolean doInBackground(String... args) {
            Boolean result = false;
                 /* Building Parameters */
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("group_id", group_id));
            params.add(new BasicNameValuePair("user_id", user_id));
            params.add(new BasicNameValuePair("user", username));
            params.add(new BasicNameValuePair("timezone", timezone));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("app_request", "track_positions"));
            params.add(new BasicNameValuePair("version", Build.VERSION.SDK_INT+""));
            // The car id from the clicked item selects which track the server returns.
            params.add(new BasicNameValuePair("id", args[0]));
            Log.i("MAXIMUM CAMSER", args[0]);

            JSONObject json = jParser.makeHttpRequest(LoginActivity.jsonURL, "GET",
                    params);
            // Emptied before parsing, so the drawn track holds only this response.
            arraylist.clear();
            if (json != null) {
                Log.d("All vehicles: ", json.toString());
                try {

                    resultCode = json.getInt( "codigo");
                    Log.i("RETURN ", String.valueOf(resultCode));
                    // "codigo" 1 means success, and each object in the "success" array is one
                    // track position.
                    if (resultCode == 1) {
                        result = true;

                        vehicles = json.getJSONArray("success");
                        Integer totalVehicles = vehicles.length();

                        Log.d("Success IF: ", vehicles.toString());
                        if (totalVehicles > 0) {
                        // looping through all positions
                            for (int i = 0; i < vehicles.length(); i++) {
                                JSONObject c = vehicles.getJSONObject(i);


                                // An empty or literal "null" address is replaced by placeholder
                                // text.
                                if (c.getString("address").equals("") || c.getString("address").equals("null"))
                                    address = "Endereço não encontrado.";
                                else
                                    address = c.getString("address");

                                Vehicle wp = new Vehicle(c.getString("id"),
                                        c.getString("license_plate"), c.getString("time_stamp"),
                                        c.getString("ignition"), c.getString("speed"),
                                        c.getString("latitude"), c.getString("longitude"),address,c.getString("addon"),telemetria);
                                // The polyline point is added in the same order as the list entry,
                                // so the line follows the markers.
                                polyOptions.add(new LatLng(Double.parseDouble(c.getString("latitude")),Double.parseDouble(c.getString("longitude"))));
                                arraylist.add(wp);
                            }
                        }
                    }
                    else {
                        // Keeps the server's own text for the failure alert.
                        errorMessage = json.getString("message");
                        result = false;
                    }
                } catch (JSONException e) {
                    // A missing key or bad value makes the whole request count as failed.
                    // resultCode keeps whatever value it had already been given.
                    e.printStackTrace();
                    result = false;
                }
            }
            else {
                result = false;
            }

            return result;
        }
    }

    /**
     * Re-requests the vehicles shown, started by the refresh action. It shows no progress dialog,
     * because the spinning menu icon stands in for one.
     */
    class DBRequest extends AsyncTask<String, Boolean, Boolean> {
        Integer returnCode = 0;
        String errorMessage = "Erro ao tentar acessar o servidor, verifique sua conexão e tente novamente.";
        private ArrayList<Vehicle> arraylist = new ArrayList<Vehicle>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Stops the spinner and removes its view, so the refresh icon returns and a new
            // refresh can start.
            MenuItem refreshItem = mMenu.findItem(R.id.action_single_refresh);
            if (refreshItem.getActionView() != null) {
                refreshItem.getActionView().clearAnimation();
                refreshItem.setActionView(null);
            }

            // Success redraws the vehicle markers from the fresh list, which also removes any
            // track on screen.
            if (result)
                setUpMap(arraylist);
            else if (returnCode == 2) {
                // Code 2 logs the user out in the same way as Track.
                new AlertDialog.Builder(MapsActivity.this)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage(errorMessage)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        SharedPreferences sp = getSharedPreferences(
                                                "RenteTro", MODE_PRIVATE);
                                        SharedPreferences.Editor Ed = sp.edit();
                                        Ed.remove("user");
                                        Ed.remove("password");
                                        Ed.remove("quicklogin");
                                        Ed.commit();
                                        Intent intent = new Intent(MapsActivity.this,
                                                LoginActivity.class);
                                        Log.i("Finished!", intent.toString());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                    }
                                }).show();
            }
            else {

                // Other failures show errorMessage, either the default text or the server's
                // message.
                new AlertDialog.Builder(MapsActivity.this).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(errorMessage).setNeutralButton("Ok", null).show();
            }


        }

        @Override
        protected Boolean doInBackground(String... args) {

            boolean result = false;
                 /* Building Parameters */
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("group_id", group_id));
            params.add(new BasicNameValuePair("user_id", user_id));
            params.add(new BasicNameValuePair("timezone", timezone));
            params.add(new BasicNameValuePair("version", Build.VERSION.SDK_INT+""));
            params.add(new BasicNameValuePair("user", username));
            params.add(new BasicNameValuePair("password", password));
            // From the menu screen, "fetch_vehicles" is sent with ids, which may include track ids
            // appended by addTrack. From any other origin, "refresh_position" is sent with id.
            if(identificaMenu.equals("menuActivity")) {
                params.add(new BasicNameValuePair("app_request", "fetch_vehicles"));
                params.add(new BasicNameValuePair("id", ids));
                Log.i("MAXIMUM CAMSER", ids);
            }
            else {
                params.add(new BasicNameValuePair("app_request", "refresh_position"));
                params.add(new BasicNameValuePair("id", id));
                Log.i("MAXIMUM CAMSER", id);
            }
            JSONObject json = jParser.makeHttpRequest(LoginActivity.jsonURL, "GET",
                    params);
            if (json != null) {
                Log.d("All vehicles: ", json.toString());
                try {

                    returnCode = json.getInt("codigo");
                    Log.i("RETURN ", String.valueOf(returnCode));
                    if (returnCode == 1) {
                        // The list is emptied only on a successful answer.
                        arraylist.clear();
                        result = true;
                        vehicles = json.getJSONArray("success");
                        Log.d("Success IF: ", vehicles.toString());
                        // looping through all vehicles
                        for (int i = 0; i < vehicles.length(); i++) {
                            JSONObject c = vehicles.getJSONObject(i);
                            if(c.getString("address") != null) {
                                // An empty or literal "null" address gets the placeholder text.
                                if (c.getString("address").equals("") || c.getString("address").equals("null"))
                                    address = "Endereço não encontrado.";
                                else
                                    address = c.getString("address");
                            }
                            Vehicle s = new Vehicle(c.getString("id"),
                                    c.getString("license_plate"), c.getString("time_stamp"),
                                    c.getString("ignition"), c.getString("speed"),
                                    c.getString("latitude"), c.getString("longitude"), address, c.getString("addon"),telemetria);
                            arraylist.add(s);
                        }

                    }
                    else {
                        errorMessage = json.getString("message");
                        result = false;
                    }
                } catch (JSONException e) {
                    // A JSON error makes the refresh count as failed, and the default or server
                    // message is shown.
                    e.printStackTrace();
                    result = false;
                }
            }
            else {
                result = false;
            }
            return result;
        }
    }
}
