/*
 * A form fragment for creating, editing or deleting an offer on a task. onAttach captures the
 * arguments bundle, onCreateView reads the task and optional existing offer from it, and
 * onViewCreated fills the fields and wires the buttons according to the task status. New offers,
 * and offers from users who are not signed in, are handed to the host activity through
 * FragmentInteraction. Updates and deletes are posted straight to the REST API with Retrofit
 * multipart calls and parsed into Response. A picked attachment comes back through
 * onActivityResult; viewing an existing attachment starts a download, and a receiver registered in
 * onResume opens the file when a download completes.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.FileHelpers;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;

import java.io.File;
import java.io.IOException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public class OfertaFormFragment extends Fragment {

    private static final String TAG = OfertaFormFragment.class.getName();
    private FragmentInteraction listener;
    private EditText observacion;
    private EditText montoOferta;
    private CheckBox eliminarAdjunto;
    private TextView titleForm;
    private TextView titleFile;
    private Button enviar;
    private Button eliminar;
    private BroadcastReceiver receiver;
    /**
     * Name of the attachment the user asked to view; the download-complete receiver acts only
     * while this is non-empty and opens the file with this name.
     */
    private String fileName;
    /**
     * Arguments captured in onAttach and read in onCreateView; cleared again in onDetach.
     */
    private Bundle bundle;
    private Tarea tarea;
    private Oferta oferta;
    /**
     * True when an existing offer was passed in; it routes the send button to onModificarOferta
     * and enables deletion while the task status is 0.
     */
    private boolean update = false;

    /**
     * The host activity must implement FragmentInteraction; a failed cast is rethrown with a
     * message naming the activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            bundle = getArguments();
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These are reset before reading the bundle so a recreated view does not keep the task or
        // offer from an earlier one.
        update = false;
        oferta = null;
        tarea = null;

        // The offer is read only when a task is present. onViewCreated dereferences tarea, so the
        // arguments are expected to carry a "task" entry.
        if (bundle != null && !bundle.isEmpty() && bundle.containsKey("task")) {
            tarea = (Tarea) bundle.getSerializable("task");
            if (bundle.containsKey("deal")) {
                oferta = (Oferta) bundle.getSerializable("deal");
            }
        }
        return inflater.inflate(R.layout.fragment_oferta_proveedor_form, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        bundle = null;
    }

    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listener.setCurrentFragment(this);

        titleFile = (TextView) view.findViewById(R.id.txt_title_document_ofertar);
        enviar = (Button) view.findViewById(R.id.btn_enviar_propuesta);
        eliminar = (Button) view.findViewById(R.id.btn_eliminar_propuesta);
        montoOferta = (EditText) view.findViewById(R.id.input_monto_ofertar);
        observacion = (EditText) view.findViewById(R.id.input_observacion_ofertar);
        eliminarAdjunto = (CheckBox) view.findViewById(R.id.eliminar_adjunto);
        LinearLayout contentAdjunto = (LinearLayout) view.findViewById(R.id.content_adjunto_oferta);
        titleForm = (TextView) view.findViewById(R.id.txt_mensaje_oferta);


        // For an existing offer the form is prefilled, and the attachment row is shown only when
        // the stored attachment URL is non-blank.
        if (oferta != null) {
            if (oferta.getUrlAdjunto() != null && !oferta.getUrlAdjunto().trim().equals("")) {
                view.findViewById(R.id.content_ver_adjunto).setVisibility(View.VISIBLE);
                // Unchecking clears the picked file name and sets the new attachment URL to an
                // empty string. Checking does nothing here. The checked state is later sent as
                // borrar_adjunto, 1 when checked.
                eliminarAdjunto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            titleFile.setText("");
                            oferta.setNewUrlAdjunto("");
                        }
                    }
                });

                view.findViewById(R.id.btn_ver_adjunto).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is stored before the download starts so the completion receiver
                        // knows which file under tut_files to open.
                        fileName = FileHelpers.getFileName(oferta.getUrlAdjunto());
                        FileHelpers.donwloadFile(oferta.getUrlAdjunto(), getActivity());
                    }
                });
            }

            Log.d(TAG, "Estatus oferta: " + oferta.getEstado());

            // Only the state "rechazada" swaps in the new-offer title and shows the rejected
            // message; any other state keeps the layout defaults.
            if (oferta.getEstado() != null && oferta.getEstado().equals("rechazada")) {
                titleForm.setText(getResources().getString(R.string.message_form_oferta_nueva));
                ((TextView) view.findViewById(R.id.txt_mensaje_oferta_estatus)).setText(getResources().getString(R.string.message_oferta_rechazada));
                view.findViewById(R.id.txt_mensaje_oferta_estatus).setVisibility(View.VISIBLE);
            }


            montoOferta.setText(oferta.getPrecio());
            observacion.setText(oferta.getObservacion());
            enviar.setText(getResources().getString(R.string.modificar_mayus));
            update = true;
        } else {
            // With no offer passed in, the checkbox is hidden and an empty Oferta is created to
            // collect the form values and any picked attachment.
            eliminarAdjunto.setVisibility(View.GONE);
            oferta = new Oferta();
        }

        // Task status 0 allows editing and sending. Status 1 is read-only. Status 2 is read-only
        // but still deletable.
        switch (tarea.getStatusTarea()) {
            // The delete button is wired here only when editing an existing offer, since a new
            // offer has no id to delete.
            case 0:
                //eliminar
                if (update) {
                    eliminar.setVisibility(View.VISIBLE);
                    eliminar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onEliminarOferta(oferta);
                        }
                    });
                }

                //enviar
                enviar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCloseTeclado();

                        // Both fields must be non-blank after trimming. Messages are concatenated
                        // so a single toast lists every problem; with both fields empty it shows
                        // two lines.
                        String mensaje = "";
                        if (montoOferta.getText().toString().trim().equals("")) {
                            mensaje += "El monto es obligatorio. \n";
                        }
                        if (observacion.getText().toString().trim().equals("")) {
                            mensaje += "La observaci\u00f3n es obligatoria. \n";
                        }

                        if (!mensaje.equals("")) {
                            Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
                        } else {
                            // Each of the three paths copies the amount, task and observation into
                            // oferta before handing it on; they differ only in where the offer
                            // goes.
                            if (listener.isAutenticado()) {
                                // New offers go through the activity, on the placeholder
                                // that holds the picked attachment.
                                if (!update) {
                                    oferta.setPrecio(montoOferta.getText().toString());
                                    oferta.setTarea(tarea);
                                    oferta.setObservacion(observacion.getText().toString());
                                    listener.onRealizarOferta(oferta, listener.getTokenAuth());
                                } else {
                                    oferta.setPrecio(montoOferta.getText().toString());
                                    oferta.setTarea(tarea);
                                    oferta.setObservacion(observacion.getText().toString());
                                    // The checkbox state becomes the borrar_adjunto flag of the
                                    // update request.
                                    onModificarOferta(oferta, eliminarAdjunto.isChecked());
                                }
                            } else {
                                // A user who is not signed in gets the filled offer passed to
                                // onAltaServicio instead of any request being sent.
                                oferta.setPrecio(montoOferta.getText().toString());
                                oferta.setTarea(tarea);
                                oferta.setObservacion(observacion.getText().toString());
                                listener.onAltaServicio(oferta);
                            }
                        }
                    }
                });


                break;

            // Status 1 disables both inputs and hides the title, attachment area and send button;
            // the delete button's visibility is left as the layout sets it.
            case 1:
                observacion.setEnabled(false);
                montoOferta.setEnabled(false);
                titleForm.setVisibility(View.GONE);
                contentAdjunto.setVisibility(View.GONE);
                enviar.setVisibility(View.GONE);
                break;

            // Status 2 is read-only like status 1 but shows the delete button. A status outside 0
            // to 2 matches no case, so the send button gets no listener.
            case 2:
                observacion.setEnabled(false);
                montoOferta.setEnabled(false);
                titleForm.setVisibility(View.GONE);
                contentAdjunto.setVisibility(View.GONE);
                enviar.setVisibility(View.GONE);
                eliminar.setVisibility(View.VISIBLE);

                eliminar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEliminarOferta(oferta);
                    }
                });
                break;
        }


        // The host opens the gallery under this key; the picked file is expected back through
        // onActivityResult.
        view.findViewById(R.id.btn_adjuntar_ofertar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenGallery(MainActivity.KEY_ADJUNTO_OFERTA_PAGER);
            }
        });

    }

    /**
     * Only the presence of data is checked; requestCode and resultCode are ignored. The URI is
     * resolved to a path, and a file is accepted only when its MIME type is known and its length
     * is at most MainActivity.LENTH_FILE bytes. Every rejection clears the shown name and sets the
     * new attachment URL to null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Uri selectedImage = data.getData();
            String path = FileHelpers.getRealPathFromURI(selectedImage, getActivity());
            String mimetype = FileHelpers.getMimeType(path);

            if (mimetype != null) {
                File imageFile = new File(path);
                if (imageFile.length() <= MainActivity.LENTH_FILE) {
                    titleFile.setText(imageFile.getName());
                    oferta.setNewUrlAdjunto(path);
                    // Checking the box does not clear the choice, because its listener acts only
                    // on unchecking, and that listener exists only when the offer already had an
                    // attachment.
                    eliminarAdjunto.setChecked(true);
                } else {
                    titleFile.setText("");
                    oferta.setNewUrlAdjunto(null);
                    Toast.makeText(getActivity(), getResources().getString(R.string.imagen_pesada), Toast.LENGTH_SHORT).show();
                }
            } else {
                titleFile.setText("");
                oferta.setNewUrlAdjunto(null);
            }
        } else {
            titleFile.setText("");
            oferta.setNewUrlAdjunto(null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // This receiver fires for every completed download in the system, not only the one started
        // here. It acts only once a file name has been set by the view-attachment button. A resume
        // without a stop keeps the one registered.
        if (receiver != null) return;
        // The path is built from the external storage root plus "/tut_files/" plus fileName. A
        // failure to open the file is only logged.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && fileName != null && !fileName.isEmpty()) {
                    File file = new File(Environment.getExternalStorageDirectory() + "/tut_files/" + fileName);
                    try {
                        FileHelpers.openFile(getActivity(), file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Unregistering and nulling the receiver lets the next onResume register a fresh one past its
     * null guard.
     */
    @Override
    public void onStop() {
        getActivity().unregisterReceiver(receiver);
        receiver = null;
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /**
     * Shows the loader, then posts the update with the token, offer id, price, observation, delete
     * flag 1 or 0, and the file built by the host from the new attachment URL. A new RestAdapter
     * is built on each call.
     */
    public void onModificarOferta(final Oferta oferta, boolean eliminarAdjunto) {

        listener.onOpenDialogLoader();

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.offers-api.example/api/").build();
        restAdapter.create(Request.class).updateDeal(listener.getTokenAuth(),
                oferta.getId(),
                oferta.getPrecio(),
                oferta.getObservacion(),
                eliminarAdjunto ? 1 : 0,
                listener.getTypedFile(oferta.getNewUrlAdjunto()),
                new Callback<Response>() {
                    @Override
                    public void success(Response responseBasic, retrofit.client.Response response) {
                        // The callback can arrive after the fragment is detached, when onDetach
                        // has already nulled listener; returning early avoids touching it or the
                        // resources.
                        if (!isAdded()) return;
                        listener.onCloseDialogLoader();
                        // An error code of 0 counts as success and pops the form with a fixed
                        // message. Any other code shows the server's result text.
                        if (responseBasic.error == 0) {
                            listener.onRemoveFirstStack(getResources().getString(R.string.mensaje_oferta_actualizada));
                        } else {
                            Toast.makeText(getActivity(), responseBasic.result.toString(), Toast.LENGTH_LONG).show();
                            Log.d(TAG, responseBasic.toString());
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        if (!isAdded()) return;
                        listener.onCloseDialogLoader();
                        Log.d(TAG, retrofitError.getUrl());
                        Log.d(TAG, "error");
                        // Network or conversion failures close the loader and show only the
                        // generic error string.
                        Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();

                    }
                });
    }

    /**
     * Shows the loader and posts the delete with the token and offer id. The callbacks follow the
     * same guard and error-code rules as the update.
     */
    public void onEliminarOferta(final Oferta oferta) {

        listener.onOpenDialogLoader();

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.offers-api.example/api/").build();
        restAdapter.create(Request.class).deleteDeal(listener.getTokenAuth(),
                oferta.getId(),
                new Callback<Response>() {
                    @Override
                    public void success(Response responseBasic, retrofit.client.Response response) {
                        if (!isAdded()) return;
                        listener.onCloseDialogLoader();
                        if (responseBasic.error == 0) {
                            // On success the message shown after popping comes from the server's
                            // result, not from a local string.
                            listener.onRemoveFirstStack(responseBasic.result.toString());
                        } else {
                            Toast.makeText(getActivity(), responseBasic.result.toString(), Toast.LENGTH_LONG).show();
                            Log.d(TAG, responseBasic.toString());
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        if (!isAdded()) return;
                        listener.onCloseDialogLoader();
                        Log.d(TAG, retrofitError.getUrl());
                        Log.d(TAG, "error");
                        Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();

                    }
                });
    }

    /**
     * Retrofit multipart endpoints whose paths are relative to the endpoint set on the builder;
     * each part name is the field the server reads.
     */
    private interface Request {
        @Multipart
        @POST("/ofertas/update")
        public void updateDeal(
                @Part("token") String token,
                @Part("id") String idOferta,
                @Part("precio") String precio,
                @Part("observaciones") String observaciones,
                @Part("borrar_adjunto") int borrarAdjunto,
                @Part("adjunto") TypedFile adjunto,
                Callback<OfertaFormFragment.Response> callback);

        @Multipart
        @POST("/ofertas/delete")
        public void deleteDeal(
                @Part("token") String token,
                @Part("id") String idOffer,
                Callback<OfertaFormFragment.Response> callback);
    }

    /**
     * Body of both endpoints, filled by Retrofit's converter. The callers treat error 0 as success
     * and show result through its toString, for example as a message.
     */
    static class Response {
        private Integer error;
        private Object result;

        @Override
        public String toString() {
            return "Response{" +
                    "error=" + error +
                    ", result=" + result +
                    '}';
        }
    }

}
