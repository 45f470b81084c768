/*
 * Shows one row per Tarea with its reference and description, followed by a nested block for each
 * Oferta on it giving date, price, provider name and two buttons. getCustomView rebuilds those
 * nested blocks on every bind. The buttons hand the task and offer, or the provider id, to the
 * FragmentInteraction listener. setDatos only swaps the list; a redraw needs notifyDataSetChanged.
 */
package com.galverio.tut.app.ui.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;

import java.util.ArrayList;

public class ListOfertaTareaAdapter extends BaseAdapter {

    private Activity context;
    private ArrayList<Tarea> datos;

    private FragmentInteraction listener;

    /**
     * Holder of the row bound most recently; it is reassigned on every getCustomView call.
     */
    private ViewHolder holder;

    public ListOfertaTareaAdapter(Activity context, ArrayList<Tarea> datos, FragmentInteraction listener) {
        this.listener = listener;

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

    public View getCustomView(final int position, View convertView, ViewGroup parent) {

        Log.d("Tamaño", "" + datos.size());

        final Tarea dato = datos.get(position);

        if (convertView == null) {

            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.fragment_oferta_tarea_item, null);

            holder = new ViewHolder();

            holder.ofertaTarea = (LinearLayout) convertView.findViewById(R.id.content_oferta_tarea);
            holder.descripcion = (TextView) convertView.findViewById(R.id.descripcion_tarea_oferta);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        // A recycled row still holds the offer blocks of the task it last showed, so they are
        // cleared before new ones are added. Without this step, offers would pile up across binds.
        holder.ofertaTarea.removeAllViewsInLayout();

        holder.descripcion.setText("");
        holder.descripcion.setText(context.getResources().getString(R.string.referencia_abreviado) + " " + dato.getReferencia() + " / " + dato.getDescripcion());

        Log.d("Oferta adapter", "" + dato.getOferta().size());

        for (final Oferta oferta : dato.getOferta()) {

            // Each offer gets a freshly inflated block, so its fields start from the layout's
            // defaults rather than from another offer.
            View subItem = context.getLayoutInflater().inflate(R.layout.fragment_oferta_detalle, null);

            final TextView fecha = (TextView) subItem.findViewById(R.id.txt_fecha_oferta);
            final TextView monto = (TextView) subItem.findViewById(R.id.txt_monto_oferta);
            final TextView proveedor = (TextView) subItem.findViewById(R.id.txt_proveedor_oferta);
            final Button btnVerPropuesta = (Button) subItem.findViewById(R.id.btn_ver_propuesta);
            final Button btnVerFichaProveedor = (Button) subItem.findViewById(R.id.btn_ver_ficha);
            final TextView estado = (TextView) subItem.findViewById(R.id.txt_estado_oferta);

            // Status text is set only for the "aceptada" state. Because the block is new, there is
            // no older text to clear in the other case.
            if(oferta.getEstado().equals("aceptada")){
                estado.setText(context.getResources().getString(R.string.aceptada));
            }

            // The euro string resource is appended directly after the price, with no separator
            // added here.
            monto.setText(oferta.getPrecio() + context.getResources().getString(R.string.euro_symbol));
            fecha.setText(oferta.getFechaPublicacion());
            proveedor.setText(oferta.getProveedor().getDatos_realizador().getNombreComercial());

            btnVerPropuesta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task is read from datos at click time using the captured position, and
                    // passed with the offer and MainActivity.ROL_OFERTANTE as the role.
                    listener.onAbrirOfertaDetalle(datos.get(position), oferta, MainActivity.ROL_OFERTANTE);
                }
            });

            btnVerFichaProveedor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the provider id is passed; the listener decides what to open with it.
                    listener.onAbrirFichaProveedor(oferta.getProveedor().getId());
                }
            });

            holder.ofertaTarea.addView(subItem);

        }

        return convertView;
    }

    public void setDatos(ArrayList<Tarea> datos) {
        this.datos = datos;
    }

    // internal class for one time in the execution list;
    static class ViewHolder {
        TextView descripcion;
        LinearLayout ofertaTarea;

    }

}
