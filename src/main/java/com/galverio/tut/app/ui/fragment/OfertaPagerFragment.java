/*
 * Shows one task's detail card and a tabbed pager for it. The task comes from the fragment
 * arguments; when it is absent or its status is 3 or 4, it is fetched from the server by id or by
 * reference instead. The JSON reply is parsed into a task, and the card is filled inside the
 * Retrofit callback. Filling the card also lists the received offers or a status message, then
 * builds the pager. A broadcast receiver, registered in onResume and removed in onStop, opens a
 * downloaded attachment once the download manager reports completion. The host activity must
 * implement FragmentInteraction, which supplies the auth token, the loader dialog and back-stack
 * removal.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.adapter.PagerOfertaAdapter;
import com.galverio.tut.app.ui.customviews.SlidingTabLayout;
import com.galverio.tut.app.utils.helpers.FileHelpers;
import com.galverio.tut.app.utils.helpers.LogUtils;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class OfertaPagerFragment extends Fragment {
    private static String TAG = OfertaPagerFragment.class.getName();
    private View view;
    private TextView ofertas;
    private Tarea tarea;
    private Bundle bundle;
    private Oferta oferta;
    private FragmentManager fragmentManager;
    private FragmentInteraction listener;
    private int idTarea;
    /**
     * Name of the attachment last requested for download. The receiver opens it when a download
     * completes, then sets it to "" so later completion broadcasts do not reopen it.
     */
    private String fileName;
    /**
     * Non-null only between onResume and onStop. onResume checks it so the receiver is never
     * registered twice.
     */
    private BroadcastReceiver receiver;

    private TextView referencia, actividad, lugar, descripcion, presupuesto, urgente;

    /**
     * Shared by both request methods, so a reply by id and a reply by reference are handled the
     * same way. The body must be an object with an int "error" and, when that is 0, a "result"
     * object holding the task.
     */
    private final Callback<JsonElement> mCallBack = new Callback<JsonElement>() {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            // After onDetach the listener is null, and getResources throws on a fragment that is
            // not attached. Replies arriving late are therefore dropped.
            if (!isAdded()) return;
            LogUtils.LOGD(TAG, redactToken(response.getUrl()));
            Log.d(TAG, jsonElement.toString());
            listener.onCloseDialogLoader();
            // For example, {"error":0,"result":{...}} builds the task and fills the card.
            // {"error":1} closes the loader and pops the first back-stack entry with the error
            // text.
            if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                tarea = getTask(jsonElement.getAsJsonObject().get("result").getAsJsonObject());
                llenarFicha();
            } else
                listener.onRemoveFirstStack(getResources().getString(R.string.error));
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // Same guard as in success. A failed request also closes the loader and removes the
            // first back-stack entry.
            if (!isAdded()) return;
            LogUtils.LOGE(TAG, redactToken(retrofitError.getUrl()));
            LogUtils.LOGE(TAG, retrofitError.toString());
            listener.onCloseDialogLoader();
            listener.onRemoveFirstStack(getResources().getString(R.string.error));
        }
    };

    // Hides the auth token carried in the request URL before it is logged
    private static String redactToken(String url) {
        // The pattern stops at the next '&', so "/tareas/get?id=5&token=abc&x=1" becomes
        // "/tareas/get?id=5&token=***&x=1". A null URL stays null.
        return url == null ? null : url.replaceAll("token=[^&]*", "token=***");
    }


    /**
     * The arguments are cached here and read in onCreateView. If the activity does not implement
     * the listener interface, the cast failure is rethrown with a clearer message.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        bundle = getArguments();
        try {
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInteraction");
        }
    }

    @Override public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each key is optional. Without "tarea_id", idTarea stays 0, and that is the id sent when
        // no task was passed.
        if (bundle != null && !bundle.isEmpty()) {
            if (bundle.containsKey("task")) {
                tarea = (Tarea) bundle.getSerializable("task");
            }
            if (bundle.containsKey("deal")) {
                oferta = (Oferta) bundle.getSerializable("deal");
            }
            if (bundle.containsKey("tarea_id")) {
                idTarea = bundle.getInt("tarea_id");
            }
        }
        view = inflater.inflate(R.layout.fragment_oferta_pager, container, false);
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be bound before llenarFicha runs, because it writes to every one of them.
        listener.setCurrentFragment(this);
        referencia = (TextView) view.findViewById(R.id.referencia_tarea);
        actividad = (TextView) view.findViewById(R.id.actividad_tarea);
        lugar = (TextView) view.findViewById(R.id.lugar_tarea);
        descripcion = (TextView) view.findViewById(R.id.descripcion_tarea);
        presupuesto = (TextView) view.findViewById(R.id.presupuesto_tarea);
        ofertas = (TextView) view.findViewById(R.id.oferta_tarea);
        urgente = (TextView) view.findViewById(R.id.urgente_tarea);

        // A passed task with status 0, 1 or 2 is shown at once with no request. Status 3 or 4
        // forces a refetch by its reference, and a missing task is fetched by id.
        if (tarea != null && tarea.getStatusTarea() != 3 && tarea.getStatusTarea() != 4) {
            llenarFicha();
        } else {
            executeCall();
        }
    }

    /**
     * Reads the current task, so it must run after tarea is set; llenarFicha calls it last. Pages
     * use the child fragment manager because they are nested inside this fragment.
     */
    private void showPager() {
        fragmentManager = getFragmentManager();
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager_oferta);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(
                R.id.sliding_tabs_oferta);

        PagerOfertaAdapter adapter = new PagerOfertaAdapter(getChildFragmentManager(), getActivity(),
                tarea);
        viewPager.setAdapter(adapter);

        slidingTabLayout.setViewPager(viewPager);
    }

    @Override public void onResume() {
        super.onResume();
        // A new receiver is built on the first resume after a stop and unregistered in onStop.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Any completed download triggers this, not only the attachment. An empty or null
                // fileName means nothing is pending.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && fileName != null &&
                        !fileName.isEmpty()) {
                    // The path expects the download to have been saved under tut_files in external
                    // storage, using the name taken from the URL.
                    File file = new File(
                            Environment.getExternalStorageDirectory() + "/tut_files/" + fileName);
                    try {
                        FileHelpers.openFile(getActivity(), file);
                        // Cleared only after the file opens. On IOException the name stays set, so
                        // a later completion broadcast tries again.
                        fileName = "";
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        getActivity().registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        Log.d("ARCHIVO", "" + fileName);
        Log.d(TAG, "onResume");
    }

    @Override public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override public void onStop() {
        // Undoes the registration from onResume. Setting the field to null lets the next onResume
        // build and register a fresh receiver.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    public void llenarFicha() {
        if (tarea.getUrgente() == 1) {
            urgente.setVisibility(View.VISIBLE);
        }
        referencia.setText(getResources().getString(R.string.referencia_tarea) + " " + tarea.getReferencia());
        if (tarea.getProfesionComa() != null && !tarea.getProfesionComa().matches("")) {
            actividad.setText(getResources().getString(R.string.actividad_tarea) + " " + tarea.getProfesionComa());
            actividad.setVisibility(View.VISIBLE);
        }
        // City "Sevilla" and province "Sevilla" give "<label> Sevilla, Sevilla". When both are
        // null only "<label> " remains, which the next check detects.
        lugar.setText(getResources().getString(R.string.lugar_tarea) + " " + (tarea.getCiudad() == null ? "" : tarea.getCiudad() + ", ") + (tarea.getProvincia() == null ? "" : tarea.getProvincia()));
        if (lugar.getText().toString().equals(getResources().getString(R.string.lugar_tarea) + " ")) {
            lugar.setText(lugar.getText() + getResources().getString(R.string.no_disponible));
        }
        // The publication date is put in front of the description, as in "<date>.- <description>".
        descripcion.setText(tarea.getFechaPublicacion() + ".- " + tarea.getDescripcion());

        // matches("") is true only for the empty string. A non-empty price shows the closed-budget
        // text with the euro symbol; otherwise the open-budget text is shown.
        if (tarea.getPrecio() != null && !tarea.getPrecio().matches(""))
            presupuesto.setText(
                    getResources().getString(R.string.presupuesto_cerrado) + " " + tarea.getPrecio() +
                            getResources().getString(R.string.euro_symbol));
        else presupuesto.setText(getResources().getString(R.string.presupuesto_abierto));

        Button adjunto = (Button) view.findViewById(R.id.btn_documento_tarea);
        // The button is shown only for a non-empty URL. On click, fileName is recorded before the
        // download starts so the receiver can recognise it.
        if (tarea.getUrlAdjunto() != null && !tarea.getUrlAdjunto().matches("")) {
            adjunto.setVisibility(View.VISIBLE);
            adjunto.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    fileName = FileHelpers.getFileName(tarea.getUrlAdjunto());
                    FileHelpers.donwloadFile(tarea.getUrlAdjunto(), getActivity());
                }
            });
        }

        listaOferta();
        showPager();
    }

    public void listaOferta() {
        // Only status 0 with at least one offer lists offers. The offers list must be set, since
        // getTask leaves it unset when the server sends none.
        if (tarea.getStatusTarea() == 0 && tarea.getOferta().size() > 0) {
            LinearLayout linearOferta = (LinearLayout) view.findViewById(R.id.linear_oferta_tarea);
            ofertas.setText(getResources().getString(R.string.ofertas_recibidas));
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View subItem;

            for (int i = 0; i < tarea.getOferta().size(); i++) {
                subItem = inflater.inflate(R.layout.custom_simple_list_item, null);
                TextView textView = (TextView) subItem.findViewById(R.id.textView1);
                // The index is zero-based. An offer at index 0 dated D with price 50 shows as "D
                // OF0.- 50€".
                textView.setText(tarea.getOferta().get(i).getFechaPublicacion() + " OF" +
                        i + ".- " + tarea.getOferta().get(i).getPrecio() + "€");
                linearOferta.addView(subItem);
            }
        } else {
            // Status 1 reads the acceptance date from the offer passed as "deal"; without that
            // argument the message has no date.
            if (tarea.getStatusTarea() == 1) {
                ((TextView) view.findViewById(R.id.txt_mensaje_estado_tarea)).setText(oferta == null
                        ? getResources().getString(R.string.aceptada)
                        : getResources().getString(R.string.oferta_aceptada) + " " +
                                oferta.getFechaAceptacion());
            } else if (tarea.getStatusTarea() == 2) {
                ((TextView) view.findViewById(R.id.txt_mensaje_estado_tarea)).setText(
                        getResources().getString(R.string.acepta_otra));
            } else {
                ((TextView) view.findViewById(R.id.txt_mensaje_estado_tarea)).setText(
                        getResources().getString(R.string.espera_ofertas));
            }

            // Any case without an offer list hides the received-offers section and shows only the
            // status message.
            view.findViewById(R.id.linear_oferta_recibida).setVisibility(View.GONE);
        }
    }

    /**
     * Returns null for an empty array rather than an empty list. Each element must be an object
     * with string "fechaPublicacion" and "precio".
     */
    private ArrayList<Oferta> getDeals(JsonArray values) {
        ArrayList<Oferta> result = null;

        if (values.size() > 0) {
            Log.d("Deals", values.toString());
            result = new ArrayList<>();
            JsonObject dealJson;

            for (int i = 0; i < values.size(); i++) {
                dealJson = values.get(i).getAsJsonObject();
                result.add(new Oferta(dealJson.get("fechaPublicacion").getAsString(),
                        dealJson.get("precio").getAsString()));
            }
        }

        return result;
    }

    /**
     * Every key read here must be present and non-null in the result. Gson cannot turn a missing
     * or null value into a string or int, and "ofertas" must be present for the check below.
     */
    private Tarea getTask(JsonObject jsonObject) {
        Tarea task = new Tarea();

        Log.d(TAG, jsonObject.toString());
        task.setId(jsonObject.get("id").getAsInt());
        task.setReferencia(jsonObject.get("referencia").getAsString());
        task.setDescripcion(jsonObject.get("descripcion").getAsString());
        task.setCodigoPostal(jsonObject.get("codigoPostal").getAsString());
        task.setCiudad(jsonObject.get("ciudad").getAsString());
        task.setProvincia(jsonObject.get("provincia").getAsString());
        task.setUrlAdjunto(jsonObject.get("adjunto").getAsString());
        task.setUrgente(jsonObject.get("urgente").getAsInt());
        Log.d("ARCHIVO", task.getUrlAdjunto());

        // For ["Pintor","Fontanero"] the builder holds " Pintor, Fontanero,". Deleting the first
        // and last characters gives "Pintor, Fontanero". Single quotes become \' and an empty
        // array leaves "", which llenarFicha treats as no activity.
        StringBuilder auxProfesion = new StringBuilder();
        if (jsonObject.get("profesiones").getAsJsonArray().size() > 0) {
            for (int i = 0; i < jsonObject.get("profesiones").getAsJsonArray().size(); i++) {
                auxProfesion.append(" ")
                        .append(jsonObject.get("profesiones").getAsJsonArray().get(i).getAsString()
                                        .replaceAll("'", "\\\\'"))
                        .append(",");
            }

            auxProfesion.deleteCharAt(0);
            auxProfesion.deleteCharAt(auxProfesion.length() - 1);
        }
        task.setProfesionComa(auxProfesion.toString());
        task.setFechaPublicacion(jsonObject.get("fechaPublicacion").getAsString());
        task.setFechaCaducidad(jsonObject.get("fechaCaducidad").getAsString());

        task.setPrecio(jsonObject.get("precio").getAsString());

        // Offers are set only for a non-empty array. Otherwise the task keeps whatever Tarea holds
        // by default.
        if (jsonObject.get("ofertas").isJsonArray() && jsonObject.get("ofertas").getAsJsonArray().size() > 0) {
            ArrayList<Oferta> deals = getDeals(jsonObject.get("ofertas").getAsJsonArray());
            task.setOferta(deals);
        }

        LogUtils.LOGD(TAG, task.toString());

        return task;
    }

    /**
     * The loader opened here is closed in every branch of the callback. The request is made by id
     * when no task was passed, and by reference when a passed task has status 3 or 4.
     */
    private void executeCall() {
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(
                getResources().getString(R.string.url_base)).build();

        if (tarea == null) {
            restAdapter.create(Request.class)
                    .task(idTarea, listener.getTokenAuth(), mCallBack);
        } else {
            restAdapter.create(Request.class)
                    .taskFromRef(tarea.getReferencia(), listener.getTokenAuth(), mCallBack);
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        // Clearing these is why both callback branches check isAdded before using the listener.
        listener = null;
        bundle = null;
    }


    /**
     * Both calls hit the same endpoint and differ only in the id or ref query key. The token also
     * travels as a query parameter, which is why logged URLs go through redactToken.
     */
    interface Request {

        @GET("/tareas/get")
        void task(@Query("id") int idTarea, @Query("token") String token,
                  Callback<JsonElement> callback);

        @GET("/tareas/get")
        void taskFromRef(@Query("ref") String ref, @Query("token") String token,
                         Callback<JsonElement> callback);
    }
}
