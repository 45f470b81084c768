/*
 * Shows one offer's details (supplier trade name, price with the euro sign, comment) and lets the
 * user open the supplier's profile, reply through a message dialog, download the attachment, or
 * accept or reject the offer. The offer comes from the fragment arguments, and the host activity,
 * cast in onAttach, supplies the auth token, the loader dialog and navigation. Clicking the
 * attachment records its file name and starts a download; the receiver registered in onResume
 * opens that file from the tut_files folder on external storage when a download completes. Accept
 * and reject go through the Retrofit Deal interface and share mCallback, which closes the loader
 * and then either hands the server's result to the host or shows it in a toast.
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
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.utils.helpers.FileHelpers;
import com.galverio.tut.app.utils.helpers.LogUtils;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Fragmento de detalle de una oferta
 */
public class OfertaDetalleFragment extends Fragment implements DialogCrearMensajeFragment.DialogMensajeListener{
    private static final String TAG = LogUtils.makeLogTag(OfertaDetalleFragment.class);
    private Oferta oferta;
    private FragmentInteraction listener;
    private BroadcastReceiver receiver;

    /**
     * Codes that executeCall switches on to choose the accept or the reject endpoint.
     */
    private static final int ACCEPT = 1;
    private static final int REJECT = 2;

    /**
     * Name of the attachment last requested, set on click and read later by the download-complete
     * receiver to build the path to open; it stays null until the attachment is clicked.
     */
    private String fileName;

    public OfertaDetalleFragment() {
    }


    /**
     * @param oferta la oferta a mostrar
     */
    public static OfertaDetalleFragment newInstance(Oferta oferta) {
        // The offer is kept in the arguments, so a fragment the system recreates has it too.
        // onViewCreated reads it without a null check, so it must be non-null.
        OfertaDetalleFragment fragment = new OfertaDetalleFragment();
        Bundle args = new Bundle();
        args.putSerializable("deal", oferta);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout parameters.
        return inflater.inflate(R.layout.fragment_oferta_proveedor_detalle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        oferta = (Oferta) getArguments().getSerializable("deal");
        // Only onResume registers a receiver (it replaces this one), so onStop unregisters it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intentAction)) {
                    // The path joins the external storage root, the tut_files folder and fileName,
                    // so a name of presupuesto.pdf resolves to <storage
                    // root>/tut_files/presupuesto.pdf.
                    File toOpen = new File(Environment.getExternalStorageDirectory() + "/tut_files/" + fileName);
                    try {
                        FileHelpers.openFile(getActivity(), toOpen);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // A null or empty attachment URL hides the icon; otherwise each click stores the file name
        // first and then starts the download, so the receiver knows what to open.
        if(oferta.getUrlAdjunto() != null && !oferta.getUrlAdjunto().equals("")) {
            view.findViewById(R.id.img_adjunto_oferta).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileName = FileHelpers.getFileName(oferta.getUrlAdjunto());
                    FileHelpers.donwloadFile(oferta.getUrlAdjunto(),getActivity());
                }
            });
        } else {
            view.findViewById(R.id.img_adjunto_oferta).setVisibility(View.GONE);
        }

        TextView precioOferta = (TextView) view.findViewById(R.id.txt_oferta_precio);
        TextView nombreProveedor = (TextView) view.findViewById(R.id.txt_oferta_nombre_proveedor);
        TextView comentarios = (TextView) view.findViewById(R.id.txt_oferta_comentario_proveedor);
        nombreProveedor.setText(oferta.getProveedor().getDatos_realizador().getNombreComercial());
        // The price is shown as getPrecio followed by the euro_symbol string, e.g. 120 then the
        // symbol.
        precioOferta.setText(oferta.getPrecio() + getResources().getString(R.string.euro_symbol));
        comentarios.setText(oferta.getObservacion());

        Log.d(TAG,oferta.toString());
        inicializarBotones(view);
    }
    @Override
    public void onResume(){
        super.onResume();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intentAction)) {
                    // A download-complete broadcast can arrive before any attachment click, with
                    // fileName still null, and then nothing is opened.
                    if(fileName!= null && !fileName.isEmpty()){
                        File toOpen = new File(Environment.getExternalStorageDirectory() + "/tut_files/" + fileName);
                        try {
                            FileHelpers.openFile(getActivity(), toOpen);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        };
        // Registered on the host activity, so it receives broadcasts only between resume and the
        // unregister in onStop; a download that finishes while stopped is not opened.
        getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onFinishEditDialogMensaje(boolean ok) {
    }


    @Override
    public void onStop(){
        getActivity().unregisterReceiver(receiver);
        super.onStop();
        Log.d(TAG, "onStop");
    }

    private void executeCall(int call){
        // A new adapter is built for each call from the url_base resource; the loader opens before
        // the request, and mCallback closes it on success and on failure alike.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getResources().getString(R.string.url_base)).build();
        listener.onOpenDialogLoader();
        Log.d("Id oferta",oferta.getId());
        Log.d("Estado oferta",oferta.getEstado());
        switch (call){
            case ACCEPT:
                // Token and offer id are sent as query parameters, giving GET
                // /ofertas/aceptar?token=...&id=....
                restAdapter.create(Deal.class).accept(listener.getTokenAuth(),oferta.getId(), mCallback);
                break;
            case REJECT:
                restAdapter.create(Deal.class).reject(listener.getTokenAuth(), oferta.getId(), mCallback);
                break;
        }
    }



    private void inicializarBotones(View v){
        v.findViewById(R.id.btn_ver_ficha_proveedor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAbrirFichaProveedor(oferta.getProveedor().getId());
            }
        });
        v.findViewById(R.id.btn_responder_oferta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any dialog already under the dialogMensaje tag is removed in the same
                // transaction, so one message dialog shows at a time, and the back-stack entry
                // lets Back dismiss it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialogMensaje");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogCrearMensajeFragment.newInstance(OfertaDetalleFragment.this, oferta).show(ft, "dialogMensaje");
            }
        });
        // Only an offer whose estado is exactly aceptada loses the accept and reject buttons;
        // every other state keeps both. getEstado must not be null here.
        if(oferta.getEstado().equals("aceptada")){
            v.findViewById(R.id.btn_aceptar_oferta).setVisibility(View.GONE);
            v.findViewById(R.id.btn_rechazar_oferta).setVisibility(View.GONE);
        }else{
            v.findViewById(R.id.btn_aceptar_oferta).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeCall(ACCEPT);
                }
            });
            v.findViewById(R.id.btn_rechazar_oferta).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeCall(REJECT);
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement FragmentInteraction; otherwise the cast fails and is
            // rethrown with a message naming the activity.
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInteraction");
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the isAdded checks in mCallback keep late responses from reaching it
        // afterwards.
        listener = null;
    }

    /**
     * Retrofit interface whose methods are asynchronous because each takes a Callback; the three
     * endpoints take the same token and id query parameters.
     */
    interface Deal{
        @GET("/ofertas/aceptar")
        public void accept(@Query("token") String token, @Query("id") String idOferta, Callback<JsonElement> cb);

        @GET("/ofertas/rechazar")
        public void reject(@Query("token") String token, @Query("id") String idOferta, Callback<JsonElement> cb);

        @GET("/ofertas/delete")
        public void delete(@Query("token") String token, @Query("id") String idOferta, Callback<JsonElement> cb);
    }

    private final Callback<JsonElement> mCallback = new Callback<JsonElement>() {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            // Responses that arrive after the fragment is removed are dropped before touching the
            // listener or activity.
            if (!isAdded()) return;
            listener.onCloseDialogLoader();
            // Splitting on the question mark logs the URL without its query, so
            // .../ofertas/aceptar?token=x&id=5 is logged as .../ofertas/aceptar.
            LogUtils.LOGD(TAG, response.getUrl().split("\\?")[0]);
            LogUtils.LOGD(TAG, jsonElement.getAsJsonObject().toString());

            // The body is read as an object with an integer error and a string result: error 0
            // passes result to onRemoveFirstStack, any other value shows result as a long toast.
            if(jsonElement.getAsJsonObject().get("error").getAsInt()==0){
                listener.onRemoveFirstStack(jsonElement.getAsJsonObject().get("result").getAsString());

            }
            else{
                Toast.makeText(getActivity(),jsonElement.getAsJsonObject().get("result").getAsString(),Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (!isAdded()) return;
            // A failed request only closes the loader; no message is shown to the user.
            listener.onCloseDialogLoader();
        }
    };
}
