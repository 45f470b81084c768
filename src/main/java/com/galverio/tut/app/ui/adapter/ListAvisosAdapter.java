package com.galverio.tut.app.ui.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;

import java.util.ArrayList;

public class ListAvisosAdapter extends ArrayAdapter {

    ViewHolder holder;
    Activity context;
    ArrayList<Tarea> datos;

    public ListAvisosAdapter(Activity context, ArrayList<Tarea> datos) {
        super(context, R.layout.fragment_oferta_detalle, datos);
        this.context = context;
        this.datos = datos;
    }

    /**
     * <p/>
     * Get a View that displays in the drop down popup the data at the specified position in the data set.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters using the value from the
     * attribute "android:layout_XXX" of the item in the XML.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.fragment_oferta_tarea_item, null);

            holder = new ViewHolder();
            holder.ofertaTarea = (LinearLayout) convertView.findViewById(R.id.content_oferta_tarea);
            holder.descripcion = (TextView) convertView.findViewById(R.id.descripcion_tarea_oferta);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ArrayList<Oferta> ofertas = new ArrayList<>();

        Log.d("PRUEBAAAA", String.valueOf(position));
        for(int i=0; i<5; i++){
            ofertas.add(new Oferta());
        }

        holder.descripcion.setText("Descripcion" + String.valueOf(position));
        holder.ofertaTarea.removeAllViewsInLayout();

        for (Oferta item : ofertas){
            View oferta = context.getLayoutInflater().inflate(R.layout.fragment_oferta_detalle, null);
            Button verPropuesta = (Button) oferta.findViewById(R.id.btn_ver_propuesta);
            Button verFicha = (Button) oferta.findViewById(R.id.btn_ver_ficha);
            final String id = item.getId();
            verPropuesta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, String.valueOf(id), Toast.LENGTH_SHORT).show();
                }
            });
            verFicha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, String.valueOf("id"), Toast.LENGTH_SHORT).show();
                }
            });
            holder.ofertaTarea.addView(oferta);
        }


        return convertView;    }

    static class ViewHolder {
        TextView descripcion;
        LinearLayout ofertaTarea;
    }
}
