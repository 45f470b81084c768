/*
 * Shows one message taken from the fragment arguments and offers reply, delete and a read/unread
 * toggle. Opening an unread message fires a status request automatically. A press on the status
 * button fires the same request with bandera set, and bandera tells statusCallBack which of the
 * two cases it is answering. Deleting fires a separate request, and its callback leaves the screen
 * on success. Both callbacks return early once the fragment is no longer added.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Mensaje;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class MensajeFragment extends Fragment implements DialogCrearMensajeFragment.DialogMensajeListener {

    private static final String TAG = MensajeFragment.class.getName();


    private FragmentInteraction listener;
    private Bundle bundle;
    /**
     * Taken from the "message" argument in onCreateView. onViewCreated reads it unchecked, so the
     * argument must be present. Its leido value, "0" or "1", is updated locally by statusCallBack.
     */
    private Mensaje mensaje;
    private Button status;
    /**
     * True while a status request started by a button press is pending, and false for the
     * automatic request made on opening.
     */
    private boolean bandera = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        bundle = this.getArguments();
        try {
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInteraction");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (bundle != null && !bundle.isEmpty()) {
            if (bundle.containsKey("message")) {
                mensaje = (Mensaje) bundle.getSerializable("message");
            }
        }



        return inflater.inflate(R.layout.fragment_mensaje, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        status = (Button) view.findViewById(R.id.btn_guardar_mensaje);

        // Only a message whose leido is "0" gets the automatic request, which is sent with bandera
        // false and without the loader dialog.
        if (mensaje.getLeido().equals("0")) {
            cambiarStatusMensaje(mensaje.getId());
        }
        mostrarMensaje(view);
    }

    private void mostrarMensaje(View view) {
        ((TextView) view.findViewById(R.id.txt_title_mensaje)).setText(mensaje.getAsunto());
        ((TextView) view.findViewById(R.id.txt_fecha_mensaje)).setText( getResources().getString(R.string.recibido_punto) + " " + mensaje.getFecha());
        ((TextView) view.findViewById(R.id.txt_comentario_mensaje)).setText(mensaje.getCuerpo());


        view.findViewById(R.id.btn_responder_mensaje).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes any dialog already shown under "dialogMensaje" before showing a new one.
                // Adding the transaction to the back stack lets back dismiss it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialogMensaje");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // This fragment is passed as the dialog's listener, so the dialog's result comes
                // back through onFinishEditDialogMensaje.
                DialogCrearMensajeFragment newFragment = DialogCrearMensajeFragment.newInstance(MensajeFragment.this, mensaje);
                newFragment.show(ft, "dialogMensaje");
            }
        });

        view.findViewById(R.id.btn_eliminar_mensaje).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eliminarMensaje(mensaje.getId());
            }
        });

        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the loader and marks the request as user-started, so the callback closes
                // the loader and flips leido.
                listener.onOpenDialogLoader();
                bandera = true;
                cambiarStatusMensaje(mensaje.getId());
            }
        });
    }

    @Override
    public void onFinishEditDialogMensaje(boolean response) {
        if (response) {
            listener.onRemoveFirstStack();
        }
    }

    /**
     * Disables the button and swaps its background while the request is pending. Both callbacks
     * restore it. The token and the message id are sent as query parameters.
     */
    public void cambiarStatusMensaje(String id) {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getResources().getString(R.string.url_base)).build();
        status.setEnabled(false);
        status.setBackgroundResource(R.drawable.blue_shadow_button);
        Message message = restAdapter.create(Message.class);
        message.cambiarStatus(listener.getTokenAuth(), id, statusCallBack);

    }

    public void eliminarMensaje(String id) {

        // The loader opened here is closed by either eliminarCallBack path, as long as the
        // fragment is still added.
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getResources().getString(R.string.url_base)).build();

        Message message = restAdapter.create(Message.class);
        message.eliminar(listener.getTokenAuth(), id, eliminarCallBack);

    }

    /**
     * An "error" value of 0 means success. After a press, leido "1" becomes "0" with the
     * leido_mayus label, and "0" becomes "1" with the no_leido_mayus label. On the automatic
     * request, success sets leido to "1" with no_leido_mayus, while any other error value only
     * sets the leido_mayus label.
     */
    private final Callback<JsonElement> statusCallBack = new Callback<JsonElement>() {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            // After detach, listener is null and getResources would throw, so late replies are
            // dropped.
            if (!isAdded()) return;

            status.setEnabled(true);
            status.setBackgroundResource(R.drawable.blue_button_selector);
            if(bandera){
                listener.onCloseDialogLoader();
                if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                   if(mensaje.getLeido().equals("1")){
                       mensaje.setLeido("0");
                       status.setText(getResources().getString(R.string.leido_mayus));
                   }else {
                       mensaje.setLeido("1");
                       status.setText(getResources().getString(R.string.no_leido_mayus));
                   }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                bandera = false;
            } else {
                if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                    mensaje.setLeido("1");
                    status.setText(getResources().getString(R.string.no_leido_mayus));
                } else {
                    status.setText(getResources().getString(R.string.leido_mayus));
                }
            }

            Log.d(TAG, jsonElement.toString());
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (!isAdded()) return;
            status.setEnabled(true);
            status.setBackgroundResource(R.drawable.blue_button_selector);
            // Clearing bandera lets the next press start a fresh toggle and closes the loader the
            // press opened. leido and the label are left as they were.
            if(bandera) {
                listener.onCloseDialogLoader();
                bandera = false;
            }
            Log.d(TAG, getResources().getString(R.string.error));
        }
    };

    /**
     * On "error" 0, the "result" string from the reply is passed to onRemoveFirstStack. Otherwise
     * a toast is shown. The loader is closed either way.
     */
    private final Callback<JsonElement> eliminarCallBack = new Callback<JsonElement>() {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            if (!isAdded()) return;
            listener.onCloseDialogLoader();
            if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                listener.onRemoveFirstStack(jsonElement.getAsJsonObject().get("result").getAsString());
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            Log.d(TAG, jsonElement.toString());
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (!isAdded()) return;
            listener.onCloseDialogLoader();
            Log.d(TAG, getResources().getString(R.string.error));
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        bundle = null;
    }

    /**
     * Retrofit 1 endpoints for the message status and delete actions. Each takes the auth token
     * and the message id as query parameters and answers with raw JSON.
     */
    interface Message {

        @GET("/mensajes/cambiar")
        void cambiarStatus(@Query("token") String token, @Query("id") String id, Callback<JsonElement> callback);

        @GET("/mensajes/delete")
        void eliminar(@Query("token") String token, @Query("id") String id, Callback<JsonElement> callback);


    }

}
