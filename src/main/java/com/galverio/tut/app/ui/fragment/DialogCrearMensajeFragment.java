/*
 * Dialog for writing a message. It either replies to an existing Mensaje, or writes about an
 * Oferta or to a Usuario, depending on which one newInstance stored in the arguments. The calling
 * fragment becomes the target and gets onFinishEditDialogMensaje when the dialog is dismissed. The
 * hosting activity, cast to FragmentInteraction, supplies the auth token and the loading dialog.
 * The send button checks the subject and body, then executeCall chooses the request by which of
 * the three objects is set and closes the dialog only when the server reports success.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Mensaje;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class DialogCrearMensajeFragment extends DialogFragment {

    private static final String TAG = DialogCrearMensajeFragment.class.getName() ;

    /**
     * Target fragment, read back in onCreate; it receives the result when the dialog is dismissed.
     */
    private DialogMensajeListener parent;

    private FragmentInteraction listener;
    /**
     * Message being replied to; when set, its subject is reused and shown read-only.
     */
    private Mensaje mensaje;
    private Usuario usuario;
    private Oferta oferta;
    private EditText cuerpo;
    private EditText etAsunto;
    private TextView tvAsunto;

    /**
     * Sent to parent on dismiss; nothing in this class changes it from false.
     */
    private boolean bandera = false;

    /**
     * Each factory stores only its own key, so onCreate leaves the other two fields null. parent
     * must be a Fragment, or the cast throws ClassCastException.
     */
    public static DialogCrearMensajeFragment newInstance(DialogMensajeListener parent, Mensaje mensaje) {
        DialogCrearMensajeFragment fragment = new DialogCrearMensajeFragment();
        Bundle args = new Bundle();
        args.putSerializable("mensaje", mensaje);
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) parent, 0);
        return fragment;
    }

    public static DialogCrearMensajeFragment newInstance(DialogMensajeListener parent, Usuario usuario) {
        DialogCrearMensajeFragment fragment = new DialogCrearMensajeFragment();
        Bundle args = new Bundle();
        args.putSerializable("usuario", usuario);
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) parent, 0);
        return fragment;
    }

    public static DialogCrearMensajeFragment newInstance(DialogMensajeListener parent, Oferta oferta) {
        DialogCrearMensajeFragment fragment = new DialogCrearMensajeFragment();
        Bundle args = new Bundle();
        args.putSerializable("oferta", oferta);
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) parent, 0);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //Establece listener para interactuar con actividad padre
        try {
            listener = (FragmentInteraction)activity;
        }catch(ClassCastException ex){
            throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments and the target, which the system keeps when it recreates the
        // dialog (rotation), unlike plain fields.
        parent = (DialogMensajeListener) getTargetFragment();
        // getSerializable returns null for the keys the chosen factory did not store.
        mensaje = (Mensaje) getArguments().getSerializable("mensaje");
        usuario = (Usuario) getArguments().getSerializable("usuario");
        oferta = (Oferta) getArguments().getSerializable("oferta");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /** Instanciamos nuestra vista para el DialogFragment */
        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_responde_mensaje, null);

        // The positive button gets no listener here. onShow installs one directly on the button,
        // so a failed check does not close the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                        .setPositiveButton(R.string.enviar_mayus, null)
                        .setTitle(getResources().getString(R.string.responder_mensaje))
                .create();

        etAsunto = (EditText) layout.findViewById(R.id.et_asunto_mensaje);
        tvAsunto = (TextView) layout.findViewById(R.id.txt_asunto_mensaje);
        cuerpo = (EditText) layout.findViewById(R.id.txt_cuerpo_mensaje);

        // A reply shows the original subject as plain text; a new message shows the editable
        // subject field.
        if(mensaje != null){
            tvAsunto.setText(mensaje.getAsunto());
            tvAsunto.setVisibility(View.VISIBLE);
        }else{
            etAsunto.setVisibility(View.VISIBLE);
        }

        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The button exists only once the dialog is shown, which is why it is wired here.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //validador
                        String asunto = "";
                        String validacion = "";
                        // Subject is required only for a new message; a reply takes it from the
                        // read-only text.
                        if(mensaje == null) {
                            if(etAsunto.getText().toString().matches("")){
                                validacion += "El asunto es obligatorio\n";
                            }else{
                                asunto = etAsunto.getText().toString();
                            }
                        }else{
                            asunto = tvAsunto.getText().toString();
                        }
                        // matches("") is true only for empty text. An empty subject and an empty
                        // body on a new message therefore produce both lines in one toast.
                        if(cuerpo.getText().toString().matches("")){
                            validacion += "El cuerpo del mensaje es obligatorio";
                        }

                        if(!validacion.matches(""))
                        {
                            Toast.makeText(getActivity(), validacion, Toast.LENGTH_SHORT).show();
                        }else{
                            // This local Mensaje shadows the field and holds only the new subject
                            // and body.
                            Mensaje mensaje = new Mensaje(asunto, cuerpo.getText().toString());
                            executeCall(mensaje);
                        }
                    }
                });
            }
        });
        return alertDialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(getResources().getString(R.string.responder_mensaje));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, whether by back or after a successful send, so the parent is
        // told each time.
        parent.onFinishEditDialogMensaje(bandera);
        super.onDismiss(dialog);
    }

    public void executeCall(Mensaje mensaje) {
        final Callback<JsonElement> mCallBack = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement result, Response response) {
                // Stops when the fragment is no longer added, because listener is null after
                // onDetach.
                if (!isAdded()) return;
                listener.onCloseDialogLoader();
                // An "error" of 0 means success: the server's "result" text is shown and dismiss
                // leads to onDismiss. Any other value keeps the dialog open for another try.
                if(result.getAsJsonObject().get("error").getAsInt() == 0){
                    Toast.makeText(getActivity(), result.getAsJsonObject().get("result").getAsString(), Toast.LENGTH_SHORT).show();
                    dismiss();
                }else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, result.toString());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!isAdded()) return;
                Log.d(TAG, getResources().getString(R.string.error));
                listener.onCloseDialogLoader();
                Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        };
        listener.onOpenDialogLoader();
        // The base URL comes from the string resources.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getResources().getString(R.string.url_base))
                .build();

        // this.mensaje is the message being replied to, while mensaje is the one just written. A
        // reply takes priority over an offer, and an offer over a user; if none is set, no request
        // is made.
        if(this.mensaje != null){
            Log.d(TAG,"mensaje");
            Message mensajeRespuesta = restAdapter.create(Message.class);
            mensajeRespuesta.createFromMensaje(listener.getTokenAuth(), this.mensaje.getId(), mensaje.getAsunto(), mensaje.getCuerpo(), mCallBack);
        }else if(oferta != null){
            Message ofertaRespuesta = restAdapter.create(Message.class);
            ofertaRespuesta.createFromOferta(listener.getTokenAuth(), this.oferta.getId(), mensaje.getAsunto(), mensaje.getCuerpo(), mCallBack);
        }else if(usuario != null){
            Message usuarioRespuesta = restAdapter.create(Message.class);
            usuarioRespuesta.createFromUsuario(listener.getTokenAuth(), this.usuario.getId(), mensaje.getAsunto(), mensaje.getCuerpo(), mCallBack);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

    }

    public interface DialogMensajeListener {
        void onFinishEditDialogMensaje(boolean inputText);
    }

    /**
     * Three GET requests to the same path, differing only in which parameter carries respondeId:
     * mid for a message, oid for an offer, uid for a user. Token, subject and body are sent as
     * query parameters.
     */
    interface Message{
        @GET("/mensajes/create")
        public void createFromMensaje(@Query("token") String token, @Query("mid") String respondeId,
                                 @Query("asunto") String asunto, @Query("cuerpo") String cuerpo, Callback<JsonElement> result);
        @GET("/mensajes/create")
        public void createFromOferta(@Query("token") String token, @Query("oid") String respondeId,
                                 @Query("asunto") String asunto, @Query("cuerpo") String cuerpo, Callback<JsonElement> result);
        @GET("/mensajes/create")
        public void createFromUsuario(@Query("token") String token, @Query("uid") String respondeId,
                                 @Query("asunto") String asunto, @Query("cuerpo") String cuerpo, Callback<JsonElement> result);
    }
}
