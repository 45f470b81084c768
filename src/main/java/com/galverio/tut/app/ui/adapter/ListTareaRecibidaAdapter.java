/*
 * Lists received Tarea items. Each row shows place and postal code, description, deadline, budget,
 * reference, an urgent badge, and up to three buttons. Participar hands the task id to the
 * FragmentInteraction listener, the attachment button passes the URL to TareaRecibidaInteraction,
 * and Ignorar calls ignoreTask. ignoreTask sends a Retrofit request while the listener's loader is
 * shown. On a zero error code it asks the listener to drop the top screen and show received tasks
 * again.
 */
package com.galverio.tut.app.ui.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonElement;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class ListTareaRecibidaAdapter extends BaseAdapter {

    private static final String TAG = ListTareaRecibidaAdapter.class.getName();

    private ArrayList<Tarea> datos;
    private FragmentInteraction listener;

    /**
     * Receives only attachment URLs; every other action goes to listener.
     */
    private TareaRecibidaInteraction tareaRecibidaInteraction;

    private Activity context;

    public ListTareaRecibidaAdapter(Activity context,
            ArrayList<Tarea> datos,
            FragmentInteraction listener,
            TareaRecibidaInteraction tareaRecibidaInteraction) {
        this.listener = listener;
        this.context = context;
        this.datos = datos;
        this.tareaRecibidaInteraction = tareaRecibidaInteraction;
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

    /**
     * Every field is bound on each call, including visibility and click listeners, because a
     * recycled row would otherwise keep the previous task's state.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        final Tarea dato = datos.get(position);

        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.fragment_tarea_recibida, null);

            holder.urgente = (TextView) convertView.findViewById(R.id.urgente_tarea);
            holder.detalle = (TextView) convertView.findViewById(R.id.txt_detalle_tarea_recibida);
            holder.descripcion = (TextView) convertView.findViewById(R.id.txt_descripcion_tarea_recibida);
            holder.fecha = (TextView) convertView.findViewById(R.id.txt_fecha_tarea_recibida);
            holder.presupuesto = (TextView) convertView.findViewById(R.id.txt_presupuesto_tarea_recibida);
            holder.referencia = (TextView) convertView.findViewById(R.id.txt_referencia_tarea_recibida);

            holder.btnParticipar = (Button) convertView.findViewById(R.id.btn_participar_tarea_recibida);
            holder.btnIgnorar = (Button) convertView.findViewById(R.id.btn_ignorar_tarea_recibida);

            holder.btnAdjunto = (Button) convertView.findViewById(R.id.btn_documento_tarea_recibida);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only an urgente value of exactly 1 shows the badge; any other value hides it.
        if(dato.getUrgente() == 1)
        {
            holder.urgente.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.urgente.setVisibility(View.GONE);
        }
        holder.detalle.setText(context.getResources().getString(R.string.lugar_mayus) + ": " + dato.getCiudad() + " | " + context.getResources().getString(R.string.codigo_postal_abreviado) + dato.getCodigoPostal());
        holder.descripcion.setText(dato.getFechaPublicacion() + ".- " + dato.getDescripcion());
        // The deadline is read again from datos by position, which gives the same object as dato.
        holder.fecha.setText(context.getResources().getString(R.string.fecha_limite_propuesta) + " " + datos.get(position).getFechaCaducidad());

        // A null or empty price shows the open-budget text. Anything else is shown after the
        // closed-budget text with the euro string appended. matches("") is true only for the empty
        // string, so a value of spaces counts as a price.
        if(dato.getPrecio() == null || dato.getPrecio().matches(""))
        {
            holder.presupuesto.setText(context.getResources().getString(R.string.presupuesto_abierto));
        }
        else
        {
            holder.presupuesto.setText(context.getResources().getString(R.string.presupuesto_cerrado) + " " + dato.getPrecio() + context.getResources().getString(R.string.euro_symbol));
        }

        holder.referencia.setText(context.getResources().getString(R.string.referencia_tarea) + " " + dato.getReferencia());



        holder.btnParticipar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAbrirOfertaForm(dato.getId());
            }
        });

        holder.btnIgnorar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreTask(dato);
            }
        });

        // The click listener is set only when the button is visible. A GONE button gets no taps,
        // so an older listener left on it is never called.
        if(dato.getUrlAdjunto() != null && !dato.getUrlAdjunto().matches("")) {
            holder.btnAdjunto.setVisibility(View.VISIBLE);
            holder.btnAdjunto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tareaRecibidaInteraction.downloadAdjunto(dato.getUrlAdjunto());
                }
            });
        } else {
            holder.btnAdjunto.setVisibility(View.GONE);
        }


        return convertView;
    }

    public void setDatos(ArrayList<Tarea> datos) {
        this.datos = datos;
    }

    static class ViewHolder {
        TextView referencia;
        TextView descripcion;
        TextView fecha;
        TextView presupuesto;
        TextView detalle;
        TextView urgente;

        Button btnAdjunto;
        Button btnParticipar;
        Button btnIgnorar;
    }

    /**
     * Retrofit declaration for a GET to /tareas/ignore with token and id as query parameters,
     * answered asynchronously through the callback.
     */
    private interface Request{

        @GET("/tareas/ignore")
        void ignoreTask(@Query("token") String token, @Query("id") String id, Callback<JsonElement> callback);

    }

    public interface TareaRecibidaInteraction{
        void downloadAdjunto(String url);
    }

    /**
     * The loader opens first and both callbacks close it, so it stays up for the whole request
     * whatever the outcome.
     */
    public void ignoreTask(final Tarea tarea){
        listener.onOpenDialogLoader();

        // A new RestAdapter and service proxy are built on each call, with the endpoint taken from
        // the url_base string resource.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(context.getString(R.string.url_base)).build();

        Request request = restAdapter.create(Request.class);

        request.ignoreTask(listener.getTokenAuth(), String.valueOf(tarea.getId()), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                listener.onCloseDialogLoader();

                Log.d(TAG, jsonElement.toString());

                Toast.makeText(context, jsonElement.getAsJsonObject().get("result").getAsString(), Toast.LENGTH_SHORT).show();

                if(jsonElement.getAsJsonObject().get("error").getAsInt() == 0){
                    listener.onRemoveFirstStack();
                    listener.onTareaRecibida();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                listener.onCloseDialogLoader();

                // Logs the URL only up to the '?', so the query string and the token in it are
                // left out.
                Log.d(TAG, retrofitError.getUrl().split("\\?")[0]);
                Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }



}
