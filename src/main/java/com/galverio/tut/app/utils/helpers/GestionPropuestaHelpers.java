/*
 * Loads the offers for one task from the backend and hands them to a list adapter. executeCall
 * sends a Retrofit GET with the task reference and auth token, guarded by a flag so only one
 * request is in flight. The callback turns the ofertas field of the JSON reply into Oferta objects
 * and stores them where getDeal can read them. It then tells the adapter its data changed.
 */
package com.galverio.tut.app.utils.helpers;

import android.util.Log;
import android.widget.BaseAdapter;

import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.adapter.GestionarPropuestaAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class GestionPropuestaHelpers implements Serializable {

    private static String TAG = GestionPropuestaHelpers.class.getName();

    interface Request {
        @GET("/tareas/get")
        void taskFromRef(@Query("ref") String ref,
                         @Query("token") String token,
                         Callback<JsonElement> callback);
    }

    private ArrayList<Oferta> deals;
    private final Tarea tarea;
    /**
     * Set while a request is pending. Failure clears it, but success leaves it set, so after one
     * successful load later executeCall calls send nothing.
     */
    private boolean bandera;
    private String token;
    private BaseAdapter gestionarPropuestaAdapter;

    public GestionPropuestaHelpers(Tarea tarea, String token, GestionarPropuestaAdapter gestionarPropuestaAdapter) {
        this.bandera = false;
        this.tarea = tarea;
        this.token = token;
        this.gestionarPropuestaAdapter = gestionarPropuestaAdapter;
    }

    /**
     * Returns null until the first successful reply, then the list built from that reply.
     */
    public ArrayList<Oferta> getDeal() {
        return deals;
    }

    private final Callback<JsonElement> mCallBack = new Callback<JsonElement>() {


        @Override
        public void success(JsonElement jsonElement, Response response) {

            LogUtils.LOGD(TAG, response.getUrl().split("\\?")[0]);
            Log.d(TAG, jsonElement.toString());
            //Si todo salio bien la respuesta es afirmativa
            if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                //Se obtiene el objeto resultado
                JsonObject result = jsonElement.getAsJsonObject().get("result").getAsJsonObject();
                // ofertas may arrive as a non-empty array, as an object whose values are offers,
                // or as anything else such as an empty array, which yields an empty list rather
                // than null.
                if (result.get("ofertas").isJsonArray() && result.get("ofertas").getAsJsonArray().size() > 0) {

                    deals = getDealsForJsonArray(result.get("ofertas").getAsJsonArray());
                } else if (result.get("ofertas").isJsonObject()) {
                    deals = getDealsForJsonObject(result.get("ofertas").getAsJsonObject());
                } else {
                    deals = new ArrayList<Oferta>();
                }

                // Reached only after a reply with error 0; any other code leaves deals and the
                // adapter as they were.
                gestionarPropuestaAdapter.notifyDataSetChanged();

            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            LogUtils.LOGE(TAG, retrofitError.getUrl().split("\\?")[0]);
            LogUtils.LOGE(TAG, retrofitError.toString());
            bandera = false;
        }
    };

    /**
     * Each element needs fechaPublicacion and precio fields. An empty array yields null, though
     * the callback only calls this with a non-empty one.
     */
    private ArrayList<Oferta> getDealsForJsonArray(JsonArray deals) {
        ArrayList<Oferta> valorDeals = null;

        if (deals.size() <= 0) {
            valorDeals = null;
        } else {
            Log.d("Deals", deals.toString());
            valorDeals = new ArrayList<Oferta>();
            for (int i = 0; i < deals.size(); i++) {
                JsonObject deal = deals.get(i).getAsJsonObject();
                valorDeals.add(new Oferta(deal.get("fechaPublicacion").getAsString(), deal.get("precio").getAsString()));
            }
        }

        return valorDeals;
    }

    /**
     * Keys of the object are ignored; each value is read as an offer with the same two fields.
     */
    private ArrayList<Oferta> getDealsForJsonObject(JsonObject deals) {
        ArrayList<Oferta> valorDeals = new ArrayList<Oferta>();

        for (Map.Entry<String, JsonElement> entry : deals.entrySet()) {
            JsonObject deal = deals.get(entry.getKey()).getAsJsonObject();
            valorDeals.add(new Oferta(deal.get("fechaPublicacion").getAsString(), deal.get("precio").getAsString()));
        }

        return valorDeals;
    }



    /**
     * Does nothing while bandera is set; otherwise it sets the flag before sending, so a second
     * call cannot start a duplicate request.
     */
    public void executeCall() {

        if(bandera != true) {
            bandera = true;
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.service.example/api").build();
            Request service = restAdapter.create(Request.class);
            service.taskFromRef(tarea.getReferencia(), token, mCallBack);
        }
    }
}
