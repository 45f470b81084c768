/*
 * Feeds a list or drop-down with one row per Mensaje, showing the sender name, subject and date.
 * getView and getDropDownView both go through getCustomView. That method reuses a recycled row
 * through the ViewHolder kept in the row's tag, and restyles the row from the message's getLeido
 * value on every call.
 */
package com.galverio.tut.app.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Mensaje;

import java.util.ArrayList;

public class ListBandejaEntradaAdapter extends BaseAdapter {

    private ArrayList<Mensaje> datos;
    private Activity context;

    /**
     * The caller's list is kept by reference, so changes to it appear after notifyDataSetChanged.
     */
    public ListBandejaEntradaAdapter(Activity context, ArrayList<Mensaje> datos) {
        this.context = context;
        this.datos = datos;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return datos.size();
    }

    @Override
    public Object getItem(int position) {
        return datos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated and its three TextViews are looked up once. Later calls with a
        // recycled row take them from the tag instead of searching the view tree again.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_item_bandeja_entrada, null);

            holder.fecha = (TextView) convertView.findViewById(R.id.txt_fecha_list_mensaje);
            holder.nombre = (TextView) convertView.findViewById(R.id.txt_nombre_list_mensaje);
            holder.asunto = (TextView) convertView.findViewById(R.id.txt_asunto_list_mensaje);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Typeface tf;
        // Both branches set the background and the font, so a recycled row never keeps the style
        // of the message it showed before. A getLeido of "1" gives the gray selector and the
        // regular font; any other value gives white and bold. Only the name takes the font.
        if(datos.get(position).getLeido().equals("1")) {
            convertView.setBackgroundResource(R.drawable.gray_doble_light_gray_light_selector);
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
        }
        else {
            convertView.setBackgroundResource(R.drawable.white_selector);
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_bold.ttf");
        }
        holder.nombre.setTypeface(tf);

        holder.asunto.setText(datos.get(position).getAsunto());
        holder.fecha.setText(datos.get(position).getFecha());
        holder.nombre.setText(datos.get(position).getUsuario().getNombre());

        return convertView;
    }

    static class ViewHolder {
        TextView nombre;
        TextView fecha;
        TextView asunto;
    }
}
