/*
 * Binds a list of vehicles to list rows showing plate, time, address, speed and an ignition icon,
 * and narrows that list by plate text. The constructor keeps the caller's list as the live list
 * that getCount, getItem and getView read. It also copies every entry into a second list, and
 * filter rebuilds the live list from that copy, so filtering changes the caller's list in place.
 * Clicking a row puts that vehicle alone into ListVehicles' static list, shows a progress dialog
 * held in ListVehicles' static field and starts MapsActivity.
 */
package com.rentetro.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListViewAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;

    /**
     * The live list is the caller's own list object, so filter clears and refills the list the
     * caller passed in.
     */
    private List<Vehicle> vehicleList = null;
    /**
     * Holds every vehicle given at construction; filter always searches this copy, so a shorter
     * text typed after a longer one still finds all its matches.
     */
    private ArrayList<Vehicle> arraylist;

    public ListViewAdapter(Context context, List<Vehicle> vehicleList) {
        mContext = context;
        this.vehicleList = vehicleList;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<Vehicle>();
        this.arraylist.addAll(vehicleList);
    }

    /**
     * Keeps a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public class ViewHolder {
        TextView plate;
        TextView timeStamp;
        TextView address;
        TextView speed;
        ImageView ignitionIcon;
    }

    @Override
    public int getCount() {
        return vehicleList.size();
    }

    @Override
    public Vehicle getItem(int position) {
        return vehicleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after filter the same vehicle can get a different id.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // Android passes null when it has no row to recycle; only then is a row inflated and its
        // holder attached.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.listview_item, null);
            holder.plate = (TextView) view.findViewById(R.id.plate);
            holder.timeStamp = (TextView) view.findViewById(R.id.timeStamp);
            holder.address = (TextView) view.findViewById(R.id.address);
            holder.speed = (TextView) view.findViewById(R.id.speed);
            holder.ignitionIcon = (ImageView) view.findViewById(R.id.ignitionIcon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The plate is trimmed and wrapped in bold tags, then parsed as HTML so the row shows it
        // in bold.
        Spanned sp = Html.fromHtml("<b>" + vehicleList.get(position).getPlate().trim() + "</b>");
        holder.plate.setText(sp);
        holder.timeStamp.setText(vehicleList.get(position).getTimeStamp());
        holder.address.setText(vehicleList.get(position).getAddress());
        holder.speed.setText(vehicleList.get(position).getSpeed() + " km/h");

        // Only the exact text "Desligado" gets the off icon; any other ignition value gets the on
        // icon.
        if (vehicleList.get(position).getIgnition().equals("Desligado")) {
            holder.ignitionIcon.setImageResource(R.mipmap.icon_car_off);
        } else {
            holder.ignitionIcon.setImageResource(R.mipmap.icon_car_on);
        }

        // Abre o veículo no mapa
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and the one-vehicle list go into ListVehicles' static fields; the
                // intent below carries no extras.
                ListVehicles.pDialog = new ProgressDialog(mContext);
                ListVehicles.pDialog.setMessage("Processando...");
                ListVehicles.pDialog.setCancelable(false);
                ListVehicles.pDialog.show();

                ListVehicles.vList = new ArrayList<Vehicle>();
                ListVehicles.vList.add(vehicleList.get(position));

                Intent intent = new Intent(mContext, MapsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mContext.startActivity(intent);
            }
        });

        return view;
    }

    // Filtra a lista pelos veículos cuja placa contém o texto
    public void filter(String charText) {
        // The text and each plate are both lower-cased with the default locale, so matching
        // ignores case: "fsp" matches "FSP-2048".
        charText = charText.toLowerCase(Locale.getDefault());
        vehicleList.clear();
        // Empty text puts every vehicle from the copy back.
        if (charText.length() == 0) {
            vehicleList.addAll(arraylist);
        } else {
            for (Vehicle wp : arraylist) {
                if (wp.getPlate().toLowerCase(Locale.getDefault()).contains(charText)) {
                    vehicleList.add(wp);
                }
            }
        }
        // Makes the list view redraw from the refilled list.
        notifyDataSetChanged();
    }
}
