/*
 * Supplies one-line rows for a list of Usuario providers, using the same view for normal and
 * drop-down display so it works in a Spinner as well as a list. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.galverio.tut.app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Usuario;

import java.util.ArrayList;

/**
 * Adapter personalizado donde se especifica que debe mostrarse en cada item de proveedor
 */
public class ProveedorAdapter extends BaseAdapter {


    private ArrayList<Usuario> datos;
    private Activity context;
    private View item;
    private ViewHolder holder;

    public ProveedorAdapter(Activity context, ArrayList<Usuario> datos) {
        this.context = context;
        this.datos = datos;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);    }

    @Override
    public int getCount() {
        return datos.size();
    }

    @Override
    public Usuario getItem(int position) {
        return datos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position,convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent){

        // A recycled row already carries its ViewHolder in the tag, so findViewById runs only when
        // a row is inflated.
        item = convertView;
        if (item == null)
        {
            item = context.getLayoutInflater().inflate(R.layout.linear_proveedor, null);
            holder = new ViewHolder();

            holder.textUp = (TextView)item.findViewById(R.id.search_text_proveedor);
            item.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)item.getTag();
        }

        Usuario dato = datos.get(position);
        // The leading test covers the whole expression: if the professions text is empty the row
        // is blank, otherwise the city and experience parts follow, each only when non-empty; for
        // example "Fontanero", "Madrid" and "" give "Fontanero | Madrid".
        holder.textUp.setText( dato.getDatos_realizador().getTextProfesiones().matches("") ? "" : dato.getDatos_realizador().getTextProfesiones()+ "" +
                ( dato.getCiudadText().matches("") ? "" : " | " + dato.getCiudadText()) + ( dato.getDatos_realizador().getExperiencia().matches("") ? "" : " | " + dato.getDatos_realizador().getExperiencia()));

        return(item);
    }

    /**
     * Replaces the list without notifying; callers must call notifyDataSetChanged to redraw.
     */
    public void setDatos(ArrayList<Usuario> datos) {
        this.datos = datos;
    }

    static class ViewHolder {

        TextView textUp;

    }

}
