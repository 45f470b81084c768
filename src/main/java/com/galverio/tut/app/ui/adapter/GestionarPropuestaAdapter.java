package com.galverio.tut.app.ui.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.GestionPropuestaHelpers;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonElement;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class GestionarPropuestaAdapter extends BaseAdapter {

    private Activity context;
    private ArrayList<Oferta> datos;
    private FragmentInteraction listener;
    private ArrayList<GestionPropuestaHelpers> gestionPropuestaHelper;
    private int eliminar = -1;
    private final String TAG = GestionarPropuestaAdapter.class.getName();

    public GestionarPropuestaAdapter(Activity context, ArrayList<Oferta> datos, FragmentInteraction listener) {
        this.context = context;
        this.datos = datos;
        this.listener = listener;
        gestionPropuestaHelper = new ArrayList<>();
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
     * @param position    The position of the item within the adapter's data set of the item whose view we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        while (gestionPropuestaHelper.size() <= position) gestionPropuestaHelper.add(null);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = context.getLayoutInflater().inflate(R.layout.list_item_gestionar, null);
            holder.descripcion = (TextView) convertView.findViewById(R.id.descripcion);
            holder.fechaAdmision = (TextView) convertView.findViewById(R.id.fecha_admision);
            holder.precio = (TextView) convertView.findViewById(R.id.precio);
            holder.titleListOferta = (TextView) convertView.findViewById(R.id.title_list_oferta);
            holder.progressBarOfertas = (ProgressBar) convertView.findViewById(R.id.progress_oferta);
            holder.ofertaPrecio = (TextView) convertView.findViewById(R.id.precio_oferta_gestion);
            holder.irAficha = (Button) convertView.findViewById(R.id.ir_ficha);
            holder.eliminar = (Button) convertView.findViewById(R.id.eliminar);
            holder.extra = (TextView) convertView.findViewById(R.id.extra);
            holder.aux = (TextView) convertView.findViewById(R.id.oferta_aux);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Oferta oferta = datos.get(position);

        holder.aux.setText("");


        holder.descripcion.setText(oferta.getTarea().getDescripcion());
        holder.ofertaPrecio.setText(context.getResources().getString(R.string.ultima_oferta) + ": " + oferta.getPrecio() + context.getString(R.string.euro_symbol));

        holder.eliminar.setVisibility(View.VISIBLE);


        if (oferta.getFechaAceptacion().equals("--") && oferta.getTarea().getFechaCaducidad().equals("--")) {
            holder.titleListOferta.setVisibility(View.VISIBLE);

            oferta.getTarea().setStatusTarea(2);
            holder.fechaAdmision.setVisibility(View.VISIBLE);
            holder.fechaAdmision.setText(context.getResources().getString(R.string.acepta_otra));
            holder.fechaAdmision.setTextColor(context.getResources().getColor(R.color.my_red_shadow));
            showOfertas(oferta, holder, position);
            holder.extra.setVisibility(View.GONE);

        } else if (oferta.getFechaAceptacion().equals("--")) {
            showOfertas(oferta, holder, position);
            oferta.getTarea().setStatusTarea(3);
            holder.fechaAdmision.setVisibility(View.VISIBLE);
            holder.fechaAdmision.setTextColor(context.getResources().getColor(R.color.my_gray_shadow));
            holder.fechaAdmision.setText(context.getResources().getString(R.string.admision_hasta) + ": " + oferta.getTarea().getFechaCaducidad());
            holder.titleListOferta.setVisibility(View.VISIBLE);
            if (oferta.getEstado().equals("rechazada")) {
                holder.extra.setVisibility(View.VISIBLE);
                holder.extra.setText("Esta oferta ha sido rechazada \nPuedes hacer una nueva desde: IR A PROPUESTA");
                holder.extra.setTextColor(context.getResources().getColor(R.color.my_red_shadow));
            } else {
                holder.extra.setVisibility(View.GONE);
            }
        } else if (oferta.getTarea().getFechaCaducidad().equals("--")) {
            oferta.getTarea().setStatusTarea(1);
            holder.fechaAdmision.setVisibility(View.GONE);
            holder.extra.setText(context.getResources().getString(R.string.aceptada_el) + " " + oferta.getFechaAceptacion());
            holder.extra.setTextColor(context.getResources().getColor(R.color.my_green_shadow));
            holder.extra.setVisibility(View.VISIBLE);
            holder.titleListOferta.setVisibility(View.GONE);
            holder.progressBarOfertas.setVisibility(View.GONE);
            holder.eliminar.setVisibility(View.GONE);

        }


        if (oferta.getTarea() != null && !oferta.getTarea().getPrecio().equals("")) {
            holder.precio.setText(context.getResources().getString(R.string.precio) + ": " + oferta.getTarea().getPrecio() + context.getString(R.string.euro_symbol));
        } else {
            holder.precio.setText(context.getResources().getString(R.string.precio) + ": " + context.getResources().getString(R.string.abierto));
        }

        holder.irAficha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAbrirOfertaDetalle(oferta.getTarea(), oferta, MainActivity.ROL_REALIZADOR);
            }
        });

        holder.eliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eliminar = position;
                deleteDeal(oferta);
            }
        });
        return convertView;
    }


    /**
     * Notifies the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Utilizado para mostrar todas las ofertas
     */
    private void showOfertas(Oferta oferta, ViewHolder holder, final int position) {
        holder.progressBarOfertas.setVisibility(View.VISIBLE);
        if (gestionPropuestaHelper.get(position) == null) {
            holder.titleListOferta.setText("");
            gestionPropuestaHelper.set(position, new GestionPropuestaHelpers(oferta.getTarea(), listener.getTokenAuth(), this));
            gestionPropuestaHelper.get(position).executeCall();

        } else {
            if (gestionPropuestaHelper.get(position).getDeal() == null) {
                holder.titleListOferta.setText("");
                gestionPropuestaHelper.get(position).executeCall();
            } else {
                if (gestionPropuestaHelper.get(position).getDeal().size() > 0) {
                    String ofertasString = "";
                    oferta.getTarea().setOferta(gestionPropuestaHelper.get(position).getDeal());
                    for (int j = 0; j < oferta.getTarea().getOferta().size(); j++) {
                        ofertasString += oferta.getTarea().getOferta().get(j).getFechaPublicacion() + "- OF" + (j + 1) + ".- " + oferta.getTarea().getOferta().get(j).getPrecio() + context.getResources().getString(R.string.euro_symbol) + "\n";
                    }

                    holder.aux.setText(ofertasString);
                    holder.titleListOferta.setText(context.getResources().getString(R.string.todas_ofertas));
                } else {
                    holder.titleListOferta.setText(context.getResources().getString(R.string.sin_ofertas));
                }


                holder.progressBarOfertas.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Actualizar el adapter con nuevos datos
     */
    public void setDatos(ArrayList<Oferta> datos) {
        this.datos = datos;
    }

    /**
     * Define el viewHolder
     */
    static class ViewHolder {
        TextView descripcion;
        TextView fechaAdmision;
        TextView precio;
        TextView titleListOferta;
        ProgressBar progressBarOfertas;
        TextView ofertaPrecio;
        Button irAficha;
        Button eliminar;
        TextView extra;
        TextView aux;

    }

    public void deleteDeal(Oferta oferta) {


        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(context.getString(R.string.url_base)).build();
        Request request = restAdapter.create(Request.class);

        request.deleteDeals(listener.getTokenAuth(), oferta.getId(), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                listener.onCloseDialogLoader();
                Toast.makeText(context, jsonElement.getAsJsonObject().get("result").getAsString(), Toast.LENGTH_SHORT).show();
                if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                    datos.remove(eliminar);
                    gestionPropuestaHelper.remove(eliminar);
                    eliminar = -1;
                    notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                listener.onCloseDialogLoader();
                Log.d(TAG, error.getUrl().split("\\?")[0]);
                Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });

    }

    private interface Request {
        @GET("/ofertas/delete")
        void deleteDeals(@Query("token") String token, @Query("id") String id, Callback<JsonElement> response);
    }
}
