/*
 * Binds a list of Vehicle position records to list rows, one row per record, filling plate, time,
 * address, telemetry, add-on text, coordinates, speed and an ignition icon. Rows are recycled: a
 * new row is inflated only when the list view offers none, and its child views are found once and
 * cached in a ViewHolder stored as the row's tag. Count and items are read straight from the list
 * passed to the constructor.
 */
package com.rentetro.app.posicoes_periodo;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentetro.app.R;
import com.rentetro.app.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class ListPosicaoAdapterActivity extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;

    /**
     * This is the caller's list object itself, so the adapter sees items added to it but not a new
     * list the caller assigns elsewhere.
     */
    private List<Vehicle> vehicleList = null;
    private ArrayList<Vehicle> arraylist;

    public ListPosicaoAdapterActivity(Context context, List<Vehicle> vehicleList) {
        mContext = context;
        this.vehicleList = vehicleList;
        inflater = LayoutInflater.from(mContext);
        // A separate list holding the same Vehicle references as the caller's list at construction
        // time.
        this.arraylist = new ArrayList<Vehicle>();
        this.arraylist.addAll(vehicleList);
    }

    /**
     * Caches one row's child views so findViewById runs only when a row is first inflated.
     */
    public class ViewHolder {
        TextView rotulo;
        TextView dataHora;
        TextView address;
        TextView telemetria;
        TextView complemento;
        TextView latitude;
        TextView longitude;
        TextView velocidade;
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
        // A row's id is simply its position.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means the list has no row to recycle, so a new one is inflated and its
        // holder attached as the tag; a recycled row already carries its holder.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.activity_list_posicoes, null);
            holder.rotulo = (TextView) view.findViewById(R.id.txtRotulo);
            holder.dataHora = (TextView) view.findViewById(R.id.txtDataHora);
            holder.address = (TextView) view.findViewById(R.id.txtAdress);
            holder.ignitionIcon = (ImageView) view.findViewById(R.id.txtIgnitionIcon);
            holder.latitude= (TextView) view.findViewById(R.id.txtLat);
            holder.longitude = (TextView) view.findViewById(R.id.txtLong);
            holder.telemetria = (TextView) view.findViewById(R.id.txtTelemetria);
            holder.velocidade = (TextView) view.findViewById(R.id.txtVelociadade);
            holder.complemento = (TextView) view.findViewById(R.id.txtComplemento);


            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A position past the end of the list leaves the recycled row's previous contents in
        // place.
        if (position < vehicleList.size()) {

            // The plate is trimmed and shown in bold through Html.fromHtml, followed by one space.
            Spanned sp = Html.fromHtml("<b>" +vehicleList.get(position).getPlate().trim()+ "</b> ");
            holder.rotulo.setText(sp);
            holder.dataHora.setText(vehicleList.get(position).getTimeStamp());
            holder.address.setText(vehicleList.get(position).getAddress());
            holder.telemetria.setText(vehicleList.get(position).getTelemetria());
            holder.complemento.setText(vehicleList.get(position).getAddon());
            holder.latitude.setText(vehicleList.get(position).getLatitude());
            holder.longitude.setText(vehicleList.get(position).getLongitude());
            holder.velocidade.setText(vehicleList.get(position).getSpeed());

            // Only the exact string "Desligado" selects the ignition-off icon; every other value,
            // including other letter case, shows the ignition-on icon, and a null ignition would
            // throw.
            if (vehicleList.get(position).getIgnition().equals("Desligado")) {
                holder.ignitionIcon.setImageResource(R.mipmap.icon_car_off);
            } else {
                holder.ignitionIcon.setImageResource(R.mipmap.icon_car_on);
            }

        }

        return view;
    }

}
