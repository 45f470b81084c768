/*
 * Shows one task and the user's own offer on it, and lets the user send, change or delete that
 * offer. Arguments read in onCreateView supply the task and offer. onViewCreated either renders
 * the passed task at once or first fetches it with executeCall, whose mCallBack parses the JSON
 * through getTask and then calls llenarFicha. llenarFicha fills the task fields and then runs
 * listaOferta and detalleOferta, which wire the buttons according to the task status. A download
 * records its file name in fileName, and the receiver registered in onResume opens that file when
 * the download manager reports completion; a picked attachment arrives in onActivityResult and is
 * stored on oferta. All navigation, dialogs, authentication and gallery requests go through the
 * FragmentInteraction host.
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
import com.galverio.tut.app.utils.helpers.LogUtils;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public class OfertaFragment extends Fragment {


    /**
     * Host activity cast in onAttach and set to null in onDetach, which is why every network
     * callback checks isAdded before using it.
     */
    private FragmentInteraction listener;
    /**
     * Arguments captured in onAttach and read only in onCreateView; onDetach sets this to null.
     */
    private Bundle bundle;
    /**
     * Task on screen, taken from the "task" argument or replaced by the task parsed from the API
     * response in mCallBack.
     */
    private Tarea tarea;
    private TextView referencia, actividad, lugar, descripcion, presupuesto, ofertas, urgente;
    private View view;
    private int rol;
    private Button enviar, eliminar;
    private CheckBox eliminarAdjunto;
    /**
     * Existing offer from the "deal" argument; detalleOferta replaces null with an empty Oferta so
     * the submit handler and onActivityResult always have an object to write to.
     */
    private Oferta oferta;
    private TextView titleFile;
    private TextView titleForm;
    private EditText montoOferta, observacion;
    private BroadcastReceiver receiver;
    /**
     * Name of the last attachment whose download was requested; the receiver opens it and then
     * clears it, so only a completion after a request opens a file.
     */
    private String fileName;
    private static String TAG = OfertaFragment.class.getName();
    /**
     * True once an existing offer has filled the form; it routes submit to onModificarOferta,
     * shows the delete button and selects the update gallery key.
     */
    private boolean update = false;
    /**
     * Task id from the "tarea_id" argument, used by executeCall only when no Tarea was passed.
     */
    private int idTarea;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        bundle = getArguments();
        try {
            // A host that does not implement FragmentInteraction is rejected at once with the
            // activity name in the message, rather than failing later at the first callback.
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Resets the per-view state before reading the arguments, so a recreated view does not
        // keep an offer or update flag from an earlier one; rol and idTarea keep their previous
        // values when their keys are absent.
        update = false;
        oferta = null;
        tarea = null;
        if (bundle != null && !bundle.isEmpty()) {
            if (bundle.containsKey("task")) {
                tarea = (Tarea) bundle.getSerializable("task");
            }
            if (bundle.containsKey("deal")) {
                oferta = (Oferta) bundle.getSerializable("deal");
            }
            if (bundle.containsKey("rol")) {
                rol = bundle.getInt("rol");
            }

            if (bundle.containsKey("tarea_id")) {
                idTarea = bundle.getInt("tarea_id");
            }
        }

        view = inflater.inflate(R.layout.fragment_oferta_form_uno, container, false);
        return view;
    }

    //metodo que se ejecuta luego de haberze abierto el layout en el fragment
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listener.setCurrentFragment(this);
        referencia = (TextView) view.findViewById(R.id.referencia_tarea);
        actividad = (TextView) view.findViewById(R.id.actividad_tarea);
        lugar = (TextView) view.findViewById(R.id.lugar_tarea);
        descripcion = (TextView) view.findViewById(R.id.descripcion_tarea);
        presupuesto = (TextView) view.findViewById(R.id.presupuesto_tarea);
        ofertas = (TextView) view.findViewById(R.id.oferta_tarea);
        urgente = (TextView) view.findViewById(R.id.urgente_tarea);
        titleFile = (TextView) view.findViewById(R.id.txt_title_document_ofertar);
        enviar = (Button) view.findViewById(R.id.btn_enviar_propuesta);
        eliminar = (Button) view.findViewById(R.id.btn_eliminar_propuesta);
        montoOferta = (EditText) view.findViewById(R.id.input_monto_ofertar);
        observacion = (EditText) view.findViewById(R.id.input_observacion_ofertar);

        eliminarAdjunto = (CheckBox) view.findViewById(R.id.eliminar_adjunto);


        // With no task, or with status 3 or 4, the data is loaded from the API first and
        // llenarFicha runs from the callback; any other passed task is rendered directly with no
        // request.
        if (tarea == null || tarea.getStatusTarea() == 3 || tarea.getStatusTarea() == 4) {
            executeCall();
        } else {
            llenarFicha();
        }

    }

    // Método que se ejecuta cada vez que le fragment regrese de ser interrumpido
    @Override
    public void onResume() {
        // A new receiver is created on the first resume after a stop and unregistered in onStop.
        super.onResume();
        // Stops a second receiver from being registered if onResume runs again before onStop has
        // cleared this field.
        if (receiver != null) return;
        //  si el archivo esta en la tarea y se desea bajar
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // Download-complete broadcasts also arrive for downloads not started here; the
                    // non-empty check limits opening to one requested from this fragment.
                    if (fileName != null && !fileName.isEmpty()) {
                        // The file is looked for under the tut_files folder at the root of
                        // external storage, using the name taken from the attachment URL.
                        File file = new File(Environment.getExternalStorageDirectory() + "/tut_files/" + fileName);
                        try {
                            FileHelpers.openFile(getActivity(), file);
                            // Cleared only after a successful open, so a failed open leaves the
                            // name set and a later completion broadcast tries again.
                            fileName = "";
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        };

        getActivity().registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Log.d("ARCHIVO", "" + fileName);
        Log.d(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        // Unregisters and nulls the receiver so the next onResume registers a new one against the
        // current activity.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Requires tarea to be non-null and the view inflated; it is called from onViewCreated or from
     * mCallBack after a load, and finishes by building the offers list and the offer form.
     */
    public void llenarFicha() {
        if (tarea.getUrgente() == 1) {
            urgente.setVisibility(View.VISIBLE);
        }

        referencia.setText(getResources().getString(R.string.referencia_tarea) + " " + tarea.getReferencia());

        // matches("") is true only for the empty string, so this is an emptiness test; the
        // profession line stays hidden when there is nothing to show.
        if (tarea.getProfesionComa() != null && !tarea.getProfesionComa().matches("")) {
            actividad.setText(getResources().getString(R.string.actividad_tarea) + " " + tarea.getProfesionComa());
            actividad.setVisibility(View.VISIBLE);
        }
        // Builds the place line, for example ciudad "Sevilla" and provincia "Sevilla" gives "label
        // Sevilla, Sevilla", while a missing ciudad leaves just the province after the label.
        lugar.setText(getResources().getString(R.string.lugar_tarea) + " " +
                (tarea.getCiudad() == null ? "" : tarea.getCiudad() + ", ") +
                (tarea.getProvincia() == null ? "" : tarea.getProvincia())
        );
        // When both city and province are null the text equals the bare label plus a space, and
        // only then the not-available string is appended.
        if (lugar.getText().toString().equals(getResources().getString(R.string.lugar_tarea) + " "))
            lugar.setText(lugar.getText() + getResources().getString(R.string.no_disponible));

        descripcion.setText(tarea.getFechaPublicacion() + ".- " + tarea.getDescripcion());

        // A non-empty price is shown as a fixed budget followed by the euro sign; otherwise the
        // open-budget text is shown.
        if (tarea.getPrecio() != null && !tarea.getPrecio().matches("")) {
            presupuesto.setText(getResources().getString(R.string.presupuesto_cerrado) + " " + tarea.getPrecio() + getResources().getString(R.string.euro_symbol));
        } else {
            presupuesto.setText(getResources().getString(R.string.presupuesto_abierto));
        }

        // Para ver el documento para ofertar
        Button adjunto = (Button) view.findViewById(R.id.btn_documento_tarea);
        // The task attachment button is shown and wired only when the task has an attachment URL.
        if (tarea.getUrlAdjunto() != null && !tarea.getUrlAdjunto().matches("")) {
            adjunto.setVisibility(View.VISIBLE);
            adjunto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // fileName must be set before the download starts so the completion receiver
                    // knows which local file to open.
                    fileName = FileHelpers.getFileName(tarea.getUrlAdjunto());
                    FileHelpers.
                            donwloadFile(tarea.getUrlAdjunto(),
                                    getActivity());

                }
            });
        }
        listaOferta();
        detalleOferta();
    }

    /**
     * Fills the form from an existing offer or creates an empty one, then configures the controls
     * by task status: 0 allows sending and, for an existing offer, deleting; 1 locks the form; 2
     * locks it but allows deleting. Other status values keep the layout defaults, and the attach
     * button is wired whatever the status.
     */
    private void detalleOferta() {
        LinearLayout contentAdjunto = (LinearLayout) view.findViewById(R.id.content_adjunto_oferta);
        titleForm = (TextView) view.findViewById(R.id.txt_mensaje_oferta);
        if (oferta != null) {

            // The existing-attachment block appears only for a URL that is not blank after
            // trimming.
            if (oferta.getUrlAdjunto() != null && !oferta.getUrlAdjunto().trim().equals("")) {
                Log.d(TAG, "Tiene adjunto");
                view.findViewById(R.id.content_ver_adjunto).setVisibility(View.VISIBLE);
                eliminarAdjunto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking discards the newly picked file and its name; onActivityResult
                        // checks the box when a file is accepted, and the checked state is sent as
                        // the borrar_adjunto flag when the offer is modified.
                        if (!isChecked) {
                            titleFile.setText("");
                            oferta.setNewUrlAdjunto("");
                        }
                    }
                });
                view.findViewById(R.id.btn_ver_adjunto).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fileName = FileHelpers.getFileName(oferta.getUrlAdjunto());
                        FileHelpers.
                                donwloadFile(oferta.getUrlAdjunto(),
                                        getActivity());

                    }
                });

            }
            Log.d(TAG, "Estatus oferta: " + oferta.getEstado());
            // A rejected offer still prefills the form, but the title changes to the new-offer
            // message and the rejection notice is made visible.
            if (oferta.getEstado() != null && oferta.getEstado().equals("rechazada")) {
                titleForm.setText(getResources().getString(R.string.message_form_oferta_nueva));
                ((TextView) view.findViewById(R.id.txt_mensaje_oferta_estatus)).setText(getResources().getString(R.string.message_oferta_rechazada));
                view.findViewById(R.id.txt_mensaje_oferta_estatus).setVisibility(View.VISIBLE);
            }

            montoOferta.setText(oferta.getPrecio());
            observacion.setText(oferta.getObservacion());
            enviar.setText(getResources().getString(R.string.modificar_mayus));
            // Set only after the form is prefilled from an existing offer, so a new offer leaves
            // update false.
            update = true;


        } else {
            oferta = new Oferta();
        }

        switch (tarea.getStatusTarea()) {
            case 0:
                if (update) {
                    eliminar.setVisibility(View.VISIBLE);
                    eliminar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onEliminarOferta(oferta);
                        }
                    });
                }

                enviar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        listener.onCloseTeclado();
                        String mensaje = "";

                        // Both fields are required and the messages accumulate, so two empty
                        // fields give one toast with two lines.
                        if (montoOferta.getText().toString().trim().equals(""))
                            mensaje += "El monto es obligatorio. \n";
                        if (observacion.getText().toString().trim().equals(""))
                            mensaje += "La observación es obligatoria. \n";

                        if (!mensaje.equals("")) {
                            Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
                        } else {

                            // There are three paths. An authenticated user with a new offer goes
                            // to onRealizarOferta, and one with an existing offer goes to
                            // onModificarOferta. An unauthenticated user always goes to
                            // onAltaServicio with the offer that holds the picked attachment.
                            if (listener.isAutenticado()) {
                                if (!update) {

                                    // Each path copies the same three values into oferta before
                                    // handing it on, so the host or request receives the current
                                    // form contents and the task.
                                    oferta.setPrecio(montoOferta.getText().toString());
                                    oferta.setTarea(tarea);
                                    oferta.setObservacion(observacion.getText().toString());
                                    listener.onRealizarOferta(oferta, listener.getTokenAuth());
                                } else {
                                    oferta.setPrecio(montoOferta.getText().toString());
                                    oferta.setTarea(tarea);
                                    oferta.setObservacion(observacion.getText().toString());
                                    // The checkbox state is passed as the delete flag, and it is
                                    // true whenever a new file has just been accepted.
                                    onModificarOferta(oferta, eliminarAdjunto.isChecked());

                                }
                            } else {
                                oferta.setPrecio(montoOferta.getText().toString());
                                oferta.setTarea(tarea);
                                oferta.setObservacion(observacion.getText().toString());
                                listener.onAltaServicio(oferta);
                            }
                        }
                    }
                });
                break;
            case 1:
                // Status 1 leaves the form read-only and hides the submit button and attachment
                // area, without any delete action.
                observacion.setEnabled(false);
                montoOferta.setEnabled(false);
                titleForm.setVisibility(View.GONE);
                contentAdjunto.setVisibility(View.GONE);
                enviar.setVisibility(View.GONE);
                break;
            case 2:
                observacion.setEnabled(false);
                montoOferta.setEnabled(false);
                titleForm.setVisibility(View.GONE);
                contentAdjunto.setVisibility(View.GONE);
                enviar.setVisibility(View.GONE);
                // Status 2 locks the form like status 1 but offers delete, using oferta, which is
                // the empty Oferta created above when no offer was passed.
                eliminar.setVisibility(View.VISIBLE);
                eliminar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEliminarOferta(oferta);
                    }
                });
                break;
        }

        // Para adjuntar un documento a la oferta
        view.findViewById(R.id.btn_adjuntar_ofertar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Si es nueva oferta

                if (!update) {
                    if (!listener.isAutenticado()) {
                        // The gallery key depends on the update flag and, for a new offer, on
                        // authentication; the host receives the key, and the picked file comes
                        // back through onActivityResult.
                        listener.onOpenGallery(MainActivity.KEY_ADJUNTO_OFERTA);
                    } else {
                        listener.onOpenGallery(MainActivity.KEY_ADJUNTO_OFERTA_PAGER);
                    }
                } else {

                    listener.onOpenGallery(MainActivity.KEY_ADJUNTO_OFERTA_UPDATE);
                }


            }
        });
    }

    //`id`, `token`, `precio`, `observaciones`, `borrar_adjunto`, `adjunto`
    public void onModificarOferta(Oferta oferta, boolean deleteFile) {
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.service.example/api/").build();
        restAdapter.create(Request.class).updateDeal(listener.getTokenAuth(), oferta.getId(), oferta.getPrecio(), oferta.getObservacion(), deleteFile ? 1 : 0, listener.getTypedFile(oferta.getNewUrlAdjunto()), new Callback<Response>() {

            @Override
            public void success(Response responseBasic, retrofit.client.Response response) {
                // The response may arrive after the fragment is detached, when listener is null
                // and getResources is unavailable, so it is dropped.
                if (!isAdded()) return;
                listener.onCloseDialogLoader();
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
                Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }

    //`token`, `id`
    public void onEliminarOferta(Oferta oferta) {
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.service.example/api/").build();
        restAdapter.create(Request.class).deleteDeal(listener.getTokenAuth(), oferta.getId(), new Callback<Response>() {

            @Override
            public void success(Response responseBasic, retrofit.client.Response response) {
                if (!isAdded()) return;
                listener.onCloseDialogLoader();
                if (responseBasic.error == 0) {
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
     * For status 0 with at least one offer, each offer becomes a row such as "<fecha> OF0.- 120€",
     * with the index counted from 0. For any other case a status message is set and the
     * received-offers block is hidden.
     */
    public void listaOferta() {
        if (tarea.getStatusTarea() == 0 && tarea.getOferta().size() > 0) {
            LinearLayout linearOferta = (LinearLayout) view.findViewById(R.id.linear_oferta_tarea);
            ofertas.setText(getResources().getString(R.string.ofertas_recibidas));

            LayoutInflater inflater = getActivity().getLayoutInflater();
            for (int i = 0; i < tarea.getOferta().size(); i++) {
                // Rows are inflated without a parent and then added to the list, so layout
                // parameters come from addView and not from the row's root attributes.
                View subItem = inflater.inflate(R.layout.custom_simple_list_item, null);
                TextView textView = (TextView) subItem.findViewById(R.id.textView1);
                textView.setText(tarea.getOferta().get(i).getFechaPublicacion() + " OF" + i + ".- " + tarea.getOferta().get(i).getPrecio() + "\u20ac");
                linearOferta.addView(subItem);
            }
        } else {

            // For status 1 the acceptance date is read from the offer passed in; without one the
            // message has no date.
            if (tarea.getStatusTarea() == 1) {
                ((TextView) view.findViewById(R.id.txt_mensaje_estado_tarea)).setText(oferta == null ? getResources().getString(R.string.aceptada) : getResources().getString(R.string.oferta_aceptada) + " " + oferta.getFechaAceptacion());
            } else if (tarea.getStatusTarea() == 2) {
                ((TextView) view.findViewById(R.id.txt_mensaje_estado_tarea)).setText(getResources().getString(R.string.acepta_otra));
            } else {
                ((TextView) view.findViewById(R.id.txt_mensaje_estado_tarea)).setText(getResources().getString(R.string.espera_ofertas));
            }
            view.findViewById(R.id.linear_oferta_recibida).setVisibility(View.GONE);
        }
    }


    /**
     * requestCode and resultCode are not checked; only the returned data decides the outcome. A
     * file is accepted when its MIME type is known and its length is at most
     * MainActivity.LENTH_FILE; then its name is shown, its path stored and the delete box checked.
     * Every other case clears both the name and the stored path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Uri selectedImage = data.getData();
            String attachPath = FileHelpers.getRealPathFromURI(selectedImage, getActivity());
            File file = new File(attachPath);
            String mimeType = FileHelpers.getMimeType(attachPath);
            if (mimeType != null) {
                if (file.length() <= MainActivity.LENTH_FILE) {
                    titleFile.setText(file.getName());
                    oferta.setNewUrlAdjunto(attachPath);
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

    /**
     * Returns null for an empty array and a list otherwise; each element must carry
     * fechaPublicacion and precio, and only those two values are kept.
     */
    private ArrayList<Oferta> getDealsForJsonArray(JsonArray array) {
        ArrayList<Oferta> listDeal = null;

        if (array.size() > 0) {
            Log.d("Deals", array.toString());
            JsonObject dealJson;
            listDeal = new ArrayList<Oferta>();
            for (int i = 0; i < array.size(); i++) {
                dealJson = array.get(i).getAsJsonObject();
                listDeal.add(new Oferta(dealJson.get("fechaPublicacion").getAsString(), dealJson.get("precio").getAsString()));
            }
        }
        return listDeal;
    }

    /**
     * Offers sent as an object are read the same way, ignoring the keys and following the object's
     * entry order.
     */
    private ArrayList<Oferta> getDealsForJsonObject(JsonObject jsonObject) {
        ArrayList<Oferta> listDeal = new ArrayList<>();
        for (Map.Entry<String, JsonElement> elemento : jsonObject.entrySet()) {
            JsonObject dealJson = jsonObject.get(elemento.getKey()).getAsJsonObject();
            listDeal.add(new Oferta(dealJson.get("fechaPublicacion").getAsString(), dealJson.get("precio").getAsString()));
        }
        return listDeal;
    }


    /**
     * Maps the API task object onto a Tarea; every key read here must be present, because
     * getAsString and getAsInt throw on a missing member or a JSON null.
     */
    private Tarea getTask(JsonObject jsonObject) {

        Tarea task = new Tarea();

        Log.d(TAG, "" + jsonObject.toString());
        task.setId(jsonObject.get("id").getAsInt());
        task.setReferencia(jsonObject.get("referencia").getAsString());
        task.setDescripcion(jsonObject.get("descripcion").getAsString());
        task.setCodigoPostal(jsonObject.get("codigoPostal").getAsString());
        task.setCiudad(jsonObject.get("ciudad").getAsString());
        task.setProvincia(jsonObject.get("provincia").getAsString());
        task.setUrlAdjunto(jsonObject.get("adjunto").getAsString());
        task.setUrgente(jsonObject.get("urgente").getAsInt());


        Log.d(TAG, "Archivo: " + task.getUrlAdjunto());

        // Joins the professions, for example ["Pintor","O'Neil"] gives " Pintor, O\'Neil," and
        // removing the first and last characters leaves "Pintor, O\'Neil"; each apostrophe is
        // escaped with a backslash, and an empty array gives "".
        StringBuilder auxProfesion = new StringBuilder();
        //Profesiones lista as JsonArray;
        if (jsonObject.get("profesiones").getAsJsonArray().size() > 0) {
            for (int k = 0; k < jsonObject.get("profesiones").getAsJsonArray().size(); k++) {
                auxProfesion.append(" ").
                        append(jsonObject.get("profesiones").getAsJsonArray().get(k).getAsString().replaceAll("'", "\\\\'")).append(",");
            }
            auxProfesion.deleteCharAt(0);
            auxProfesion.deleteCharAt(auxProfesion.length() - 1);
        }

        task.setProfesionComa(auxProfesion.toString());

        task.setFechaPublicacion(jsonObject.get("fechaPublicacion").getAsString());
        task.setFechaCaducidad(jsonObject.get("fechaCaducidad").getAsString());
        task.setPrecio(jsonObject.get("precio").getAsString());
        //Ofertas puede llegar como json array o como json object.
        if (jsonObject.get("ofertas").isJsonArray()) {
            if (jsonObject.get("ofertas").getAsJsonArray().size() > 0) {
                //ofertas = json array
                ArrayList<Oferta> deals = getDealsForJsonArray(jsonObject.get("ofertas").getAsJsonArray());
                task.setOferta(deals);
            }
        } else {
            if (jsonObject.get("ofertas").isJsonObject()) {

                //ofertas = json object
                ArrayList<Oferta> deals = getDealsForJsonObject(jsonObject.get("ofertas").getAsJsonObject());
                task.setOferta(deals);
            }

        }

        LogUtils.LOGD(TAG, task.toString());


        return task;
    }

    /**
     * The call back for the web services
     */
    private final Callback<JsonElement> mCallBack = new Callback<JsonElement>() {

        @Override
        public void success(JsonElement jsonElement, retrofit.client.Response response) {
            if (!isAdded()) return;
            // Splitting at "?" drops the query string, which carries the token, from the logged
            // URL.
            LogUtils.LOGD(TAG, response.getUrl().split("\\?")[0]);
            Log.d(TAG, jsonElement.toString());
            listener.onCloseDialogLoader();// Close the dialog loading.
            //If the error is zero then execute the task.
            if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                //Getting the task from json
                tarea = getTask(jsonElement.getAsJsonObject().get("result").getAsJsonObject());
                //Reload the form with the new data
                llenarFicha();
            } else {
                listener.onRemoveFirstStack(getResources().getString(R.string.error));
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (!isAdded()) return;
            LogUtils.LOGE(TAG, retrofitError.getUrl().split("\\?")[0]);
            LogUtils.LOGE(TAG, retrofitError.toString());
            listener.onCloseDialogLoader();
            listener.onRemoveFirstStack(getResources().getString(R.string.error));
        }
    };


    /**
     * This method executes the call to the API to get the task details
     */
    private void executeCall() {
        //after finished the call, the mCallBack return the response.
        listener.onOpenDialogLoader(); //Loading dialog.

        // Unlike the offer update and delete requests, the task request takes its endpoint from
        // the url_base resource.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getResources().getString(R.string.url_base)).build();
        // A missing task is fetched by the id argument; a passed task with status 3 or 4 is
        // fetched again by its reference.
        if (tarea == null) {
            restAdapter.create(OfertaFragment.Request.class).task(idTarea, listener.getTokenAuth(), mCallBack);
        } else {
            restAdapter.create(OfertaFragment.Request.class).taskFromRef(tarea.getReferencia(), listener.getTokenAuth(), mCallBack);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Nulling the host here is what the isAdded checks in the asynchronous callbacks guard
        // against.
        listener = null;
        bundle = null;
    }

    /**
     * Retrofit 1 interface with callback-style methods, so each call runs asynchronously and its
     * Callback receives the result.
     */
    interface Request {

        @GET("/tareas/get")
        void task(@Query("id") int id, @Query("token") String token, Callback<JsonElement> response);

        @GET("/tareas/get")
        void taskFromRef(@Query("ref") String ref, @Query("token") String token, Callback<JsonElement> response);

        /**
         * The offer id is sent as a String part, and the delete flag as the integer 1 or 0.
         */
        @Multipart
        @POST("/ofertas/update")
        void updateDeal(@Part("token") String token,
                        @Part("id") String id,
                        @Part("precio") String price,
                        @Part("observaciones") String observation,
                        @Part("borrar_adjunto") int deleteFile,
                        @Part("adjunto") TypedFile urlAdjunto, Callback<Response> response);


        @Multipart
        @POST("/ofertas/delete")
        void deleteDeal(@Part("token") String token,
                        @Part("id") String id,
                        Callback<Response> response);
    }

    /**
     * Shape of the offer update and delete responses filled by Gson: error is 0 on success, and
     * result holds the server's message, which is shown to the user through toString.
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
