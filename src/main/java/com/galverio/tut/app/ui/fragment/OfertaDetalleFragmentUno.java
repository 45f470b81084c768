/*
 * Shows one task (Tarea) and one of its offers (Oferta) and lets the user accept, reject or reply
 * to that offer. The task, offer, task id and role come from the arguments bundle; the screen is
 * filled straight from the bundled task or after loading the task from the server through
 * mCallBack and getTask. Filling runs as a chain: llenarFicha, then listaOferta, then
 * detalleOferta, then inicializarBotones, so the offer section is always set after the task
 * section. Accept and reject go through executeCall(int) and mCallback, and the host activity,
 * reached through FragmentInteraction, shows the loader and pops the screen. Attachments are
 * downloaded on click, and a receiver registered between onResume and onStop opens the file once
 * the download completes.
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
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.ui.adapter.PagerOfertaAdapter;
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

/**
 * Registers itself as the listener of the message dialog it opens from the reply button.
 */
public class OfertaDetalleFragmentUno extends Fragment implements DialogCrearMensajeFragment.DialogMensajeListener
{
    public OfertaFormFragment ofertaFormFragment;
    /**
     * Selectors passed to executeCall(int) to choose between the accept and reject endpoints.
     */
    private static final int ACCEPT = 1;
    private static final int REJECT = 2;
    private Tarea tarea;
    private Oferta oferta;
    /**
     * Used only when no task was bundled, as the id for the server lookup; stays 0 when the
     * "tarea_id" key is absent.
     */
    private int idTarea;
    /**
     * Compared with MainActivity.ROL_REALIZADOR to hide the offer action areas; stays 0 when the
     * "rol" key is absent.
     */
    private int rol;
    /**
     * Captured in onAttach and read in onCreateView, so the arguments must be set before the
     * fragment is attached.
     */
    private Bundle bundle;
    private FragmentManager fragmentManager;
    public PagerOfertaAdapter pagerOfertaAdapter;

    /**
     * Host activity callbacks for the loader, the auth token, navigation and popping the screen;
     * set to null in onDetach.
     */
    private FragmentInteraction listener;
    /*Controles*/
    private View view;
    private TextView referencia, actividad, lugar, descripcion, presupuesto, ofertas, precioOferta, nombreProveedor, comentarios;
    private Button adjunto;
    private TextView urgente;
    /**
     * Listens for download completion only while the fragment is between onResume and onStop.
     */
    private BroadcastReceiver receiver;
    /**
     * Name of the attachment the user last asked for; set by the click listeners and cleared by
     * the receiver once the file has been opened.
     */
    private String fileName;

    private static String TAG = OfertaDetalleFragmentUno.class.getName();

    @Override
    public void onFinishEditDialogMensaje(boolean response)
    {

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        bundle = getArguments();
        try {
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(bundle != null && !bundle.isEmpty()){
            if(bundle.containsKey("task"))
                tarea = (Tarea) bundle.getSerializable("task");
            if(bundle.containsKey("deal"))
                oferta = (Oferta) bundle.getSerializable("deal");
            if(bundle.containsKey("tarea_id"))
                idTarea = bundle.getInt("tarea_id");
            if(bundle.containsKey("rol"))
                rol = bundle.getInt("rol");
        }
        return view = inflater.inflate(R.layout.fragment_oferta_detalle_uno, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tells the host which fragment is on screen before any view is filled.
        listener.setCurrentFragment(this);
        referencia = (TextView) view.findViewById(R.id.referencia_tarea);
        actividad = (TextView) view.findViewById(R.id.actividad_tarea);
        lugar = (TextView) view.findViewById(R.id.lugar_tarea);
        descripcion = (TextView) view.findViewById(R.id.descripcion_tarea);
        presupuesto = (TextView) view.findViewById(R.id.presupuesto_tarea);
        ofertas = (TextView) view.findViewById(R.id.oferta_tarea);
        urgente = (TextView) view.findViewById(R.id.urgente_tarea);
        precioOferta = (TextView) view.findViewById(R.id.txt_oferta_precio);
        nombreProveedor = (TextView) view.findViewById(R.id.txt_oferta_nombre_proveedor);
        comentarios = (TextView) view.findViewById(R.id.txt_oferta_comentario_proveedor);
        adjunto = (Button) view.findViewById(R.id.btn_documento_tarea);

        // Providers do not get the accept, reject, reply or provider-card controls.
        if(rol == MainActivity.ROL_REALIZADOR)
        {
            view.findViewById(R.id.content_btn_detalle_oferta).setVisibility(View.GONE);
            view.findViewById(R.id.content_realizador_detalle_oferta).setVisibility(View.GONE);
            view.findViewById(R.id.btn_ver_ficha_proveedor).setVisibility(View.GONE);
        }

        // Tasks in status 3 or 4 are reloaded from the server
        if(tarea != null && (tarea.getStatusTarea() != 3 && tarea.getStatusTarea() != 4))
        {
            llenarFicha();
        }
        else
        {
            executeCall();
        }

    }
    /**
     * Metodo para registrar el receiver del adjunto
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // A new receiver is created on the first resume after a stop and removed in onStop.
        if (receiver != null) return;
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
                {
                    // DOWNLOAD_COMPLETE is sent for any finished download, so the file is opened
                    // only when this screen started a download and its name is still pending.
                    if(fileName != null && !fileName.isEmpty())
                    {
                        // Expects the file under a tut_files folder in external storage, named as
                        // FileHelpers.getFileName derived it from the URL.
                        File file = new File(Environment.getExternalStorageDirectory()+"/tut_files/"+fileName);
                        try
                        {
                            FileHelpers.openFile(getActivity(),file);
                            // Clearing the name stops a later, unrelated download completion from
                            // reopening the same file.
                            fileName = "";
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                    }
                }
            }
        };

        // Registered on the activity, so onStop must unregister it through getActivity() as well.
        getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Log.d("ARCHIVO", fileName + "" );

        Log.d(TAG, "onResume");
    }

    /**
     * Fills the offer panel from oferta and then wires the buttons. It is always reached through
     * listaOferta, so oferta is dereferenced here whatever the task status is.
     */
    private void detalleOferta(){
        if(oferta.getUrlAdjunto() != null && !oferta.getUrlAdjunto().equals(""))
        {
            view.findViewById(R.id.img_adjunto_oferta).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is stored before the download starts so the receiver can find the
                    // file when the completion broadcast arrives.
                    fileName = FileHelpers.getFileName(oferta.getUrlAdjunto());
                    FileHelpers.donwloadFile(oferta.getUrlAdjunto(), getActivity());
                }
            });
        }
        else
            view.findViewById(R.id.img_adjunto_oferta).setVisibility(View.GONE);

        nombreProveedor.setText(oferta.getProveedor().getDatos_realizador().getNombreComercial());
        precioOferta.setText(oferta.getPrecio() + getResources().getString(R.string.euro_symbol));
        comentarios.setText(oferta.getObservacion());
        Log.d(TAG, oferta.toString());
        inicializarBotones(view);

    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d(TAG,"onStart");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.d(TAG, "onPause");
    }
    /**
     * Metodo ciclo de vida
     * Se desregistra el receiver del adjunto
     */
    @Override
    public void onStop()
    {
        // Unregistered and nulled together so that the next onResume builds and registers a fresh
        // receiver.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
        super.onStop();
        Log.d(TAG, "onStop");

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    /**
     * Writes the task fields into the views, handling empty fields, and then moves on to the offer
     * list. It needs a non-null tarea and is called either from onViewCreated or after the server
     * load in mCallBack.
     */
    public void llenarFicha(){
        if (tarea.getUrgente() == 1) {
            urgente.setVisibility(View.VISIBLE);
        }

        referencia.setText(getResources().getString(R.string.referencia_tarea) + " " + tarea.getReferencia());

        // A blank profession string leaves the activity line hidden, which it is by default in the
        // layout.
        if (! (tarea.getProfesionComa() == null || tarea.getProfesionComa().matches("")) ) {
            actividad.setText(getResources().getString(R.string.actividad_tarea) + " " + tarea.getProfesionComa());
            actividad.setVisibility(View.VISIBLE);
        }

        // For example, with city Madrid and province Toledo the line reads "<label> Madrid,
        // Toledo"; a null city drops the comma part.
        lugar.setText(getResources().getString(R.string.lugar_tarea) + " " +
                        (tarea.getCiudad() == null ? "" : tarea.getCiudad() + ", ") +
                        (tarea.getProvincia() == null  ? "" : tarea.getProvincia() )
        );
        // When both city and province are null only the label and a space remain, so the "not
        // available" text is appended.
        if (lugar.getText().toString().equals(getResources().getString(R.string.lugar_tarea) + " "))
            lugar.setText(lugar.getText() + getResources().getString(R.string.no_disponible));

        descripcion.setText(tarea.getFechaPublicacion() + ".- " + tarea.getDescripcion());

        // Check if a value was entered for open/closed-budget tasks
        if (! (tarea.getPrecio() == null || tarea.getPrecio().matches("")) ) {
            presupuesto.setText(getResources().getString(R.string.presupuesto_cerrado) + " " + tarea.getPrecio() + getResources().getString(R.string.euro_symbol));
        } else {
            presupuesto.setText(getResources().getString(R.string.presupuesto_abierto));
        }

        // The attachment button appears only when the task has an attachment URL; the download
        // then follows the same fileName and receiver path as the offer attachment.
        if (! (tarea.getUrlAdjunto() == null || tarea.getUrlAdjunto().matches("")) ) {
            adjunto.setVisibility(View.VISIBLE);
            adjunto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileName = FileHelpers.getFileName(tarea.getUrlAdjunto());
                    FileHelpers.donwloadFile(tarea.getUrlAdjunto(), getActivity());
                }
            });

        }

        // Continues the fill chain; the offer section is filled only after the task section.
        listaOferta();
    }

    /**
     * Status 0 with offers lists every received offer. Any other case shows a status message and
     * hides the received-offer section. Both paths end in detalleOferta.
     */
    public void listaOferta()
    {

        if (tarea.getStatusTarea() == 0 && tarea.getOferta().size()>0)
        {
            LinearLayout linearOferta = (LinearLayout)view.findViewById(R.id.linear_oferta_tarea);
            ofertas.setText(getResources().getString(R.string.ofertas_recibidas));

            LayoutInflater inflater = getActivity().getLayoutInflater();

            for (int i = 0; i< tarea.getOferta().size(); i++)
            {
                View subItem = inflater.inflate(R.layout.custom_simple_list_item, null);

                TextView textView = (TextView) subItem.findViewById(R.id.textView1);

                // Each row reads like "<date> OF0.- 120€", where the OF number is the zero-based
                // index of the offer in the list.
                textView.setText(tarea.getOferta().get(i).getFechaPublicacion() + " OF" + i + ".- " + tarea.getOferta().get(i).getPrecio() + "€");

                linearOferta.addView(subItem);
            }
        }
        else
        {
            // Status 1 appends the acceptance date of the bundled offer, status 2 shows the
            // "accepted another" text, and any other status shows the waiting message.
            if (tarea.getStatusTarea() == 1)
            {
                ((TextView) view.findViewById(R.id.txt_mensaje_estado_tarea)).setText(getResources().getString(R.string.oferta_aceptada) + " " + oferta.getFechaAceptacion());
            }
            else if (tarea.getStatusTarea() == 2)
            {
                ((TextView) view.findViewById(R.id.txt_mensaje_estado_tarea)).setText(getResources().getString(R.string.acepta_otra));
            }
            else
                ((TextView) view.findViewById(R.id.txt_mensaje_estado_tarea)).setText(getResources().getString(R.string.espera_ofertas));
            view.findViewById(R.id.linear_oferta_recibida).setVisibility(View.GONE);
        }
        detalleOferta();

    }

    /**
     * Retrofit declaration of the server endpoints. Each is an asynchronous GET whose JSON reply
     * arrives in the given callback, and task and taskFromRef share one path, differing only in
     * whether the id or the reference is sent.
     */
    interface Request {
        @GET("/ofertas/aceptar")
        void accept(@Query("token") String token, @Query("id") String idOferta, Callback<JsonElement> callback);

        @GET("/ofertas/delete")
        void delete(@Query("token") String token, @Query("id") String idOferta, Callback<JsonElement> callback);

        @GET("/ofertas/rechazar")
        void reject(@Query("token") String token, @Query("id") String idOferta, Callback<JsonElement> callback);

        @GET("/tareas/get")
        void task(@Query("id") int idTarea, @Query("token") String token, Callback<JsonElement> callback);

        @GET("/tareas/get")
        void taskFromRef(@Query("ref") String ref, @Query("token") String token, Callback<JsonElement> callback);
    }

    /**
     * Builds a fresh RestAdapter from the url_base resource on each call and opens the loader
     * before sending, so mCallback must close it. Both endpoints send the token and the offer id.
     */
    private void executeCall(int call)
    {
        final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getResources().getString(R.string.url_base))
                .build();
        listener.onOpenDialogLoader();
        Log.d("Id oferta",oferta.getId());
        Log.d("Estado oferta",oferta.getEstado());

        switch (call){
            case ACCEPT:
                restAdapter.create(Request.class).accept(listener.getTokenAuth(), oferta.getId(), mCallback);
                break;
            case REJECT:
                restAdapter.create(Request.class).reject(listener.getTokenAuth(), oferta.getId(), mCallback);
                break;
        }
    }

    /**
     * Wires the provider-card, reply, accept and reject buttons against the current oferta.
     */
    private void inicializarBotones(View view){
        view.findViewById(R.id.btn_ver_ficha_proveedor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAbrirFichaProveedor(oferta.getProveedor().getId());
            }
        });

        view.findViewById(R.id.btn_responder_oferta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Removes any dialog already shown under the same tag, so repeated taps leave only
                // one message dialog on screen.
                Fragment prev = getFragmentManager().findFragmentByTag("dialogMensaje");
                if (prev != null) ft.remove(prev);
                // Adding the transaction to the back stack lets Back close the dialog.
                ft.addToBackStack(null);

                DialogCrearMensajeFragment.newInstance(OfertaDetalleFragmentUno.this,oferta)
                        .show(ft, "dialogMensaje");

            }
        });
        // An offer already in the "aceptada" state gets no accept or reject buttons, so it cannot
        // be answered twice.
        if (oferta.getEstado().equals("aceptada")){
            view.findViewById(R.id.btn_aceptar_oferta).setVisibility(View.GONE);
            view.findViewById(R.id.btn_rechazar_oferta).setVisibility(View.GONE);
        }
        else {

            view.findViewById(R.id.btn_aceptar_oferta).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeCall(ACCEPT);
                }
            });

            view.findViewById(R.id.btn_rechazar_oferta).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeCall(REJECT);
                }
            });
        }
    }

    /**
     * Handles the reply to accept and reject. An error field of 0 means success and the screen is
     * popped with the server's result text; any other value shows that text in a toast.
     */
    private final Callback<JsonElement> mCallback = new Callback<JsonElement>()
    {
        @Override
        public void success(JsonElement jsonElement, Response response)
        {
            // The reply can arrive after the fragment is detached, when the listener is null and
            // getActivity() has no value, so it is dropped.
            if (!isAdded()) return;
            listener.onCloseDialogLoader();

            // Logs the URL without its query string, so the token parameter does not reach the
            // log.
            LogUtils.LOGD(TAG, response.getUrl().split("\\?")[0]);
            LogUtils.LOGD(TAG, jsonElement.getAsJsonObject().toString());

            if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0)
            {
                listener.onRemoveFirstStack(jsonElement.getAsJsonObject().get("result").getAsString());
            }
            else
            {
                Toast.makeText(getActivity(), jsonElement.getAsJsonObject().get("result").getAsString(), Toast.LENGTH_LONG).show();
            }

        }
        @Override
        public void failure(RetrofitError error)
        {
            // On a network or HTTP failure only the loader is closed; the user stays on the screen
            // with no message.
            if (!isAdded()) return;
            listener.onCloseDialogLoader();
        }
    };

    /**
     * Maps the "result" object of the task lookup to a Tarea. Each listed key is read with
     * get(...).getAsX(), and the offers list is set only when "ofertas" is a non-empty array.
     */
    private Tarea getTask(JsonObject jsonObject)
    {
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

        // Joins the professions with ", ": for ["a", "b"] the loop builds " a, b,", and the two
        // deletes trim it to "a, b". Each apostrophe becomes a backslash followed by an
        // apostrophe.
        StringBuilder auxProfesion = new StringBuilder();

        if (jsonObject.get("profesiones").getAsJsonArray().size() > 0)
        {
            for(int i=0; i<jsonObject.get("profesiones").getAsJsonArray().size(); i++)
            {  auxProfesion.append(" ");
                auxProfesion.append(jsonObject.get("profesiones").getAsJsonArray().get(i).
                    getAsString().replaceAll("'", "\\\\'"));
                auxProfesion.append(",");
            }
            // Only run when the array has elements, since deleting from an empty builder would
            // throw.
            auxProfesion.deleteCharAt(0);
            auxProfesion.deleteCharAt(auxProfesion.length() - 1);
        }

        task.setProfesionComa(auxProfesion.toString());
        task.setFechaPublicacion(jsonObject.get("fechaPublicacion").getAsString());
        task.setFechaCaducidad(jsonObject.get("fechaCaducidad").getAsString());
        task.setPrecio(jsonObject.get("precio").getAsString());
        if (jsonObject.get("ofertas").isJsonArray() && jsonObject.get("ofertas").getAsJsonArray().size() > 0)
        {
            ArrayList<Oferta> deals =  getDeals(jsonObject.get("ofertas").getAsJsonArray());
            task.setOferta(deals);
        }
        LogUtils.LOGD(TAG, task.toString());
        return task;
    }

    /**
     * Builds offers carrying only the publication date and price, which is all listaOferta prints.
     * Returns null for an empty array, though getTask calls it only with elements.
     */
    private ArrayList<Oferta> getDeals(JsonArray jsonArray){
        ArrayList<Oferta> deals = null;
        if (jsonArray.size() > 0)
        {
            Log.d("Deals",jsonArray.toString());
            deals = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++)
            {
                JsonObject dealJsonObject =  jsonArray.get(i).getAsJsonObject();
                deals.add(new Oferta(dealJsonObject.get("fechaPublicacion").getAsString(), dealJsonObject.get("precio").getAsString()));
            }
        }
        return deals;
    }

    /**
     * Handles the task lookup started by executeCall(). On error 0 it replaces tarea with the
     * parsed task and fills the screen; on a server error or a failure it closes the loader and
     * pops the screen with the generic error text.
     */
    private final Callback<JsonElement> mCallBack = new Callback<JsonElement>()
    {
        @Override
        public void success(JsonElement jsonElement, Response response)
        {
            if (!isAdded()) return;
            LogUtils.LOGD(TAG, response.getUrl().split("\\?")[0]);
            Log.d(TAG, jsonElement.toString());
            listener.onCloseDialogLoader();

            if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0)
            {
                // Rebuilds tarea from the server object, so any bundled task is replaced before
                // the fill chain runs.
                tarea = getTask(jsonElement.getAsJsonObject().get("result").getAsJsonObject());
                llenarFicha();
            }
            else
            {
                listener.onRemoveFirstStack(getResources().getString(R.string.error));
            }

        }
        @Override
        public void failure(RetrofitError error)
        {
            if (!isAdded()) return;
            LogUtils.LOGE(TAG, error.getUrl().split("\\?")[0]);
            LogUtils.LOGE(TAG,error.toString());
            listener.onCloseDialogLoader();
            listener.onRemoveFirstStack(getResources().getString(R.string.error));
        }
    };

    /**
     * Loads the task by id when none was bundled, and otherwise by the bundled task's reference.
     * The loader is opened first and mCallBack closes it.
     */
    private void executeCall(){
        listener.onOpenDialogLoader();
        final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(this.getResources().getString(R.string.url_base))
                .build();
        if(tarea == null)
            restAdapter.create(Request.class).task(idTarea,listener.getTokenAuth(), mCallBack);
        else
            restAdapter.create(Request.class).taskFromRef(tarea.getReferencia(), listener.getTokenAuth(), mCallBack);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the reference to the activity; both callbacks check isAdded before they use it.
        listener = null;
    }


}
