package com.galverio.tut.app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;

import java.util.ArrayList;

/**
 * Para mostrar la lista de anuncios
 *
 */
public class ListAnunciosAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<Tarea> datos;
    private String estado;
    private FragmentInteraction listener;

    public ListAnunciosAdapter(Activity context, ArrayList<Tarea> datos, String estado, FragmentInteraction listener) {
        this.context = context;
        this.datos = datos;
        this.estado = estado;
        this.listener = listener;
    }

    /**
     * <p/>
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
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        return datos.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        return datos.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        return position;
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

        return getCustomView(position, convertView, parent);
    }


    /**
     * Utilizado para mostrar los datos en el customRow.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        final Tarea tarea = datos.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.list_item_anuncio_publicado, null);
            holder = new ViewHolder();
            holder.fechaPublicacion = (TextView) convertView.findViewById(R.id.txt_fecha_publicacion_tarea);
            holder.fechaPublicacion.setText(context.getResources().getString(R.string.publicado) + ": " + tarea.getFechaPublicacion());
            holder.descripcion = (TextView) convertView.findViewById(R.id.txt_descripcion_tarea);
            holder.descripcion.setText(tarea.getDescripcion());
            holder.cantidadOferta = (TextView) convertView.findViewById(R.id.txt_cant_ofertas);
            holder.cantidadOferta.setText(context.getResources().getString(R.string.ofertas_recibidas_mayus_punto) + " " + String.valueOf(tarea.getOferta().size()));
            holder.fechaCaducidad = (TextView) convertView.findViewById(R.id.txt_caducidad_tarea);
            holder.fechaCaducidad.setText(context.getResources().getString(R.string.caducidad) + " " + tarea.getFechaCaducidad());
            holder.verOferta = (Button) convertView.findViewById(R.id.btn_ver_ofertas);
            holder.editarTarea = (ImageButton) convertView.findViewById(R.id.btn_editar_anuncio);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        //verificar si tiene fecha de caducidad
        if (tarea.getFechaCaducidad().equals("--")) {
            holder.fechaCaducidad.setText(context.getResources().getString(R.string.aceptada));
            holder.fechaCaducidad.setTextColor(context.getResources().getColor(R.color.my_green_shadow));
        } else {
            holder.fechaCaducidad.setText(context.getResources().getString(R.string.caducidad) + ": " + tarea.getFechaCaducidad());
            holder.fechaCaducidad.setTextColor(context.getResources().getColor(R.color.my_gray_double_shadow));

        }

        holder.fechaPublicacion.setText(context.getResources().getString(R.string.publicada) + ": " + tarea.getFechaPublicacion());
        holder.descripcion.setText(tarea.getDescripcion());
        holder.cantidadOferta.setText(context.getResources().getString(R.string.ofertas_recibidas_mayus_punto) + " " + String.valueOf(tarea.getOferta().size()));


        holder.editarTarea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onEditarTarea(tarea);
            }
        });

        if (tarea.getOferta().size() == 0) {
            holder.verOferta.setVisibility(View.GONE);
        } else {
            holder.verOferta.setVisibility(View.VISIBLE);
            holder.verOferta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAbrirOfertasRecibidas(tarea);
                }
            });
        }

        return convertView;
    }

    /**
     * Define el viewHolder
     */
    static class ViewHolder {
        TextView fechaPublicacion;
        TextView descripcion;
        TextView cantidadOferta;
        TextView fechaCaducidad;
        Button verOferta;
        ImageButton editarTarea;


    }
}
