/*
 * A user data form that either registers a new account or edits the signed-in user's profile,
 * depending on whether the attached activity reports an authenticated session. Typing a
 * five-character postal code, or pressing the search button, starts a city lookup. The lookup
 * fills listaCiudad and preselects a city, which the user can change through a single-choice
 * search dialog. The save button, enabled only once the terms checkbox is ticked, runs dataForm to
 * validate. It then copies the fields into the shared usuario model with crearUsuario and sends
 * one of three form POSTs: update, add-role or create. Each request opens the activity's loader,
 * and its callback closes it, shows server messages as toasts and hands results back to the
 * activity through FragmentInteraction.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.StrucListSearch;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Implements EditNameDialogListener so that the city search dialog opened by showEditDialog
 * returns the user's choice through onFinishEditDialog.
 */
public class RegistroUsuarioFragment extends Fragment implements DialogSearchFragment.EditNameDialogListener{
    private static final String TAG = RegistroUsuarioFragment.class.getName();
    private EditText nombre;
    private EditText apellido;
    private TextView codigoPostal;
    private EditText email;
    private EditText usuarioEt;
    private EditText telefono;
    private EditText password;
    private EditText passwordRepita;
    /**
     * Bound only in the authenticated branch of onViewCreated; dataForm reads it only when update
     * is true.
     */
    private EditText passwordActual;
    private LinearLayout passwordCambio;
    private LinearLayout passwordRegistro;
    private CheckBox termino;
    /**
     * Currently chosen city. It stays null until a lookup succeeds or the dialog returns a choice,
     * and it is set back to null when a lookup finds nothing. dataForm refuses to send while it is
     * null, and crearUsuario reads its id.
     */
    private StrucListSearch ciudad;

    private FragmentInteraction listener;
    private Button selectedCiudad;
    /**
     * Shared model: replaced wholesale by getUsuario, filled from the form by crearUsuario, and
     * read again by the callbacks once the server answers.
     */
    private Usuario usuario = new Usuario();
    /**
     * Can become null after a lookup with no results; showEditDialog treats null and empty the
     * same way.
     */
    private ArrayList<StrucListSearch> listaCiudad = new ArrayList<StrucListSearch>();

    private ProgressBar progressBarCiudad;
    private Button btnBuscarCiudad;
    /**
     * -1 means no dialog is waiting. It holds CIUDAD_TYPE when the user asked for the city dialog
     * before any cities were loaded, so getCiudad opens it once results arrive.
     */
    private int dialogPending = -1;
    /**
     * Arguments captured in onAttach, read in onCreateView and cleared in onDetach.
     */
    private Bundle bundle;
    /**
     * Taken from the "user" argument; it only prefills name, surname and email in the
     * unauthenticated branch.
     */
    private Usuario usuarioAux;
    /**
     * Taken from the "task" argument. When present, a successful registration publishes it with
     * the new account's token.
     */
    private Tarea tarea;
    /**
     * Taken from the "update" argument and false when absent. It selects the profile-update branch
     * of dataForm.
     */
    private boolean update;
    private TextView terminoCondicion;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bundle = getArguments();

        try {
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
        }
    }

    /**
     * Each key is read only when present, so missing keys leave usuarioAux and tarea null and
     * update false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (bundle!=null) {
            if (!bundle.isEmpty()) {
                if (bundle.containsKey("user")) {
                    usuarioAux = (Usuario) bundle.getSerializable("user");
                }
                if (bundle.containsKey("task"))
                    tarea = (Tarea) bundle.getSerializable("task");

                if (bundle.containsKey("update"))
                    update = bundle.getBoolean("update");
            }
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_registro_usuario, container, false);
    }

    /**
     * listener is already set by onAttach at this point, and isAutenticado decides which of the
     * two password field groups is bound and made visible.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        termino=(CheckBox)view.findViewById(R.id.check_acepto_termino);
        nombre = (EditText) view.findViewById(R.id.et_nombre_registro_ofertante);
        apellido = (EditText) view.findViewById(R.id.et_apellido_registro_ofertante);
        email = (EditText) view.findViewById(R.id.et_email_registro_ofertante);
        usuarioEt = (EditText) view.findViewById(R.id.et_usuario_registro_ofertante);
        telefono= (EditText) view.findViewById(R.id.et_telefono_registro_ofertante);
        codigoPostal = (EditText) view.findViewById(R.id.et_cp_registro_ofertante);
        progressBarCiudad=(ProgressBar) view.findViewById(R.id.pb_buscar_ciudad_registro_ofertante);
        btnBuscarCiudad=(Button) view.findViewById(R.id.btn_buscar_ciudad_registro_ofertante);
        selectedCiudad = (Button) view.findViewById(R.id.btn_ciudad_registro_ofertante);
        terminoCondicion=(TextView) view.findViewById(R.id.text_termino_condicion);

        // Fires on every edit, so a lookup starts each time the text reaches exactly five
        // characters. For example, typing the fifth digit of a code triggers it, and deleting back
        // to four does not. setText in llenarFormulario also passes through here.
        codigoPostal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()==5){
                    Log.d(TAG, "Tamaño 5");
                    getCiudad(s.toString());
                }
            }
        });

        // Any earlier dialog with the same tag is removed in the same transaction before the new
        // one is shown, so only one terms dialog is on screen. The back stack entry lets the back
        // key dismiss it.
        terminoCondicion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialogAvisoLegal");
                if (prev != null)
                    ft.remove(prev);

                ft.addToBackStack(null);
                DialogTerminoCondicionFragment dialogTermino = new DialogTerminoCondicionFragment();
                dialogTermino.show(ft, "dialogAvisoLegal");
            }
        });

        // Looks up whatever is typed, whatever its length; empty text only produces the postal
        // code toast inside getCiudad.
        btnBuscarCiudad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCiudad(codigoPostal.getText().toString());
            }
        });
        // Authenticated: shows the change-password group and loads the current profile from the
        // server to fill the form.
        if (listener.isAutenticado()){
            password=(EditText) view.findViewById(R.id.et_password_nuevo_registro_ofertante);
            passwordRepita=(EditText) view.findViewById(R.id.et_password_nuevo_repita_registro_ofertante);
            passwordActual=(EditText) view.findViewById(R.id.et_password_actual_registro_ofertante);
            passwordCambio=(LinearLayout) view.findViewById(R.id.content_passaword_cambio_datos);
            passwordCambio.setVisibility(View.VISIBLE);

            password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Only a hint shown when focus leaves the field; it does not block saving, and
                    // dataForm checks the length again.
                    if ((!hasFocus) && password.getText().toString().length()<6)
                        Toast.makeText(getActivity(), getResources().getString(R.string.mensaje_size_password), Toast.LENGTH_LONG).show();
                }
            });

            // The request is asynchronous, so the fields stay empty until the success callback
            // runs llenarFormulario.
            getUsuario();
        }
        else {
            // Not authenticated: shows the new-account password group and copies any profile
            // passed in the arguments.
            password = (EditText) view.findViewById(R.id.et_password_registro_ofertante);
            passwordRepita = (EditText) view.findViewById(R.id.et_repita_registro_ofertante);
            passwordRegistro = (LinearLayout) view.findViewById(R.id.content_passaword_registro_datos);
            passwordRegistro.setVisibility(View.VISIBLE);


            if (usuarioAux!=null){
                nombre.setText(usuarioAux.getNombre());
                apellido.setText(usuarioAux.getApellidos());
                email.setText(usuarioAux.getEmail());
            }
        }


        // With no cities loaded yet, showEditDialog starts a lookup and defers the dialog instead
        // of opening it empty.
        selectedCiudad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(DialogSearchFragment.TYPE_SINGLE, DialogSearchFragment.CIUDAD_TYPE, listaCiudad);
            }
        });
        inicializarBotones(view);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shared by onRegistroOfertante and onAnnadirRol; the branch taken on success depends on
     * isAutenticado and tarea.
     */
    Callback<JsonElement> registroCallback = new Callback<JsonElement>() {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            // The answer can arrive after the fragment is detached, when listener is null and
            // getActivity has no activity, so nothing is done then.
            if (!isAdded()) return;
            listener.onCloseDialogLoader();
            Gson gson = new Gson();
            Log.d(TAG, jsonElement.toString());
            // result is kept as a JsonElement because the server may send either an object of
            // field errors or data, or a plain string.
            ResponseRegistro responseRegistro = gson.fromJson(jsonElement.toString(), ResponseRegistro.class);
            Log.d(TAG, responseRegistro.result.toString());
            if (responseRegistro.result.isJsonObject()){
                JsonObject result = responseRegistro.result.getAsJsonObject();
                String mensaje="";
                // With error 1, result maps field names to objects keyed by validation code. For
                // example, a taken user name and a taken email each add one line to the message.
                if (responseRegistro.error==1){
                    if (result.get("usuario")!=null){
                        if (result.get("usuario").getAsJsonObject().get("objectNotUnique")!=null){
                            mensaje+=result.get("usuario").getAsJsonObject().get("objectNotUnique").getAsString()+ "\n";
                        }
                        if (result.get("usuario").getAsJsonObject().get("stringLengthTooShort")!=null){
                            mensaje+=result.get("usuario").getAsJsonObject().get("stringLengthTooShort").getAsString()+ "\n";
                        }
                    }
                    if (result.get("email")!=null)
                        if (result.get("email").getAsJsonObject().get("objectNotUnique")!=null){
                            mensaje+=result.get("email").getAsJsonObject().get("objectNotUnique").getAsString();
                        }

                    if (!mensaje.equals(""))
                        Toast.makeText(getActivity(),mensaje , Toast.LENGTH_SHORT).show();
                } else {
                    // Success: msg is optional and shown only if sent.
                    if (result.get("msg") != null)
                        Toast.makeText(getActivity(), result.get("msg").getAsString(), Toast.LENGTH_LONG).show();

                    // Authenticated means the add-role request; the session is refreshed from the
                    // local usuario, not from the response.
                    if (listener.isAutenticado()){
                        listener.setNombre(usuario.getUsuario());
                        listener.onUpdateSesion(usuario);
                    } else{
                        // With a pending task, the new account's token, user name and email are
                        // read from result, the task is published with usuario.makeTokenAuth(),
                        // and the start screen is shown.
                        if (tarea!=null){
                            usuario.setToken(result.get("token").getAsString());
                            usuario.setUsuario(result.get("usuario").getAsString());
                            usuario.setEmail(result.get("email").getAsString());
                            listener.onPublicarTarea(tarea, usuario.makeTokenAuth());

                            listener.onMostrarInicio();
                        } else{
                            Log.d(TAG, "Formulario usuario: 6");
                            listener.onMostrarInicio();

                        }
                    }

                }
            }else{
                // A non-object result is shown as the message itself.
                Toast.makeText(getActivity(),responseRegistro.result.getAsString() , Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isAdded()) return;
            listener.onCloseDialogLoader();
            Log.d(TAG, error.getMessage());
            Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Used only by onActualizarDatos. On error 1 with an object result, the field errors are
     * shown; on any other error value, the local usuario is pushed into the session and result is
     * shown as text.
     */
    Callback<JsonElement> actualizarCallback = new Callback<JsonElement>() {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            if (!isAdded()) return;
            listener.onCloseDialogLoader();
            Gson gson = new Gson();
            Log.d(TAG, jsonElement.toString());
            ResponseRegistro responseRegistro = gson.fromJson(jsonElement.toString(), ResponseRegistro.class);
            Log.d(TAG, responseRegistro.result.toString());
            if (responseRegistro.error==1){
                if (responseRegistro.result.isJsonObject()){
                    showErrors(responseRegistro.result.getAsJsonObject());
                }
            }else{
                listener.onUpdateDataUsuarioSesion(usuario);
                Toast.makeText(getActivity(), responseRegistro.result.getAsString(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isAdded()) return;
            listener.onCloseDialogLoader();
            Log.d(TAG, error.getMessage());
            Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Loads the signed-in user with the session token and replaces usuario with the parsed JSON;
     * the loader opened here is closed in both callbacks.
     */
    private void getUsuario(){

        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.backend.example/api/").build();

        Request request = restAdapter.create(Request.class);

        request.getUsuario(listener.getTokenAuth(), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                // The response can arrive after the fragment is detached. The listener,
                // getActivity and getResources are only touched while it is still added.
                if(isAdded()) {
                    listener.onCloseDialogLoader();
                    Log.d(TAG, jsonElement.toString());
                    Gson gson = new Gson();
                    usuario = gson.fromJson(jsonElement.toString(), Usuario.class);

                    // getCiudad is asynchronous, so llenarFormulario runs before the cities
                    // arrive; seleccionarCiudad later marks the saved city. An empty postal code
                    // only shows the postal code toast.
                    getCiudad(usuario.getCodigoPostal());
                    llenarFormulario();
                }
            }

            @Override
            public void failure(RetrofitError error) {

                if(isAdded()) {
                    listener.onCloseDialogLoader();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    // Logs only the part before "?", which keeps the token query parameter out of
                    // the log.
                    Log.d(TAG, error.getUrl().split("\\?")[0]);
                    onStop();

                }
            }
        });
    }



    /**
     * For any type other than CIUDAD_TYPE, an empty list does nothing. dialogPending is consumed
     * by getCiudad's success callback and reset by its failure callback.
     */
    private void showEditDialog(boolean multiple, int tipo, ArrayList<StrucListSearch> list) {

        // CIUDAD_TYPE is the type used for the city list, both here and in onFinishEditDialog.
        if (list == null || list.size() == 0) {
            // No cities loaded yet: fetch them and open the dialog once they arrive
            if (DialogSearchFragment.CIUDAD_TYPE == tipo) {
                getCiudad(codigoPostal.getText().toString());
                dialogPending = tipo;
            }
        } else {
            // The dialog receives this fragment as its listener, so the selection returns through
            // onFinishEditDialog.
            DialogSearchFragment editNameDialog =
                    DialogSearchFragment.newInstance(tipo, multiple, this, list);
            editNameDialog.show(getFragmentManager(), "fragment_edit_name");
        }
    }

    /**
     * Copies the loaded profile into the text fields. Password fields are left empty, and the city
     * button is set later by the lookup.
     */
    private void llenarFormulario() {
        codigoPostal.setText(usuario.getCodigoPostal());
        nombre.setText(usuario.getNombre());
        apellido.setText(usuario.getApellidos());
        email.setText(usuario.getEmail());
        usuarioEt.setText(usuario.getUsuario());
        telefono.setText(usuario.getTelefono());
    }

    /**
     * Collects one line per failed rule into a single message and shows it as one toast; a request
     * is sent only when the message stays empty. Name and surname are checked trimmed: "  Ana "
     * trims to "Ana", length 3, which fails the four-character minimum.
     */
    private void dataForm()
    {
        String mensaje = "";
        if (nombre.getText().toString().trim().equals("")) {
            mensaje += getResources().getString(R.string.mensaje_form_nombre) + "\n";
        }else if (nombre.getText().toString().trim().length()<4)
            mensaje += getResources().getString(R.string.mensaje_form_nombre_size_min) + "\n";

        if (apellido.getText().toString().trim().equals("")) {
            mensaje += getResources().getString(R.string.mensaje_form_apellido) + "\n";
        }else if (apellido.getText().toString().trim().length()<4)
            mensaje += getResources().getString(R.string.mensaje_form_apellido_size_min) + "\n";

        if (email.getText().toString().trim().equals("")) {
            mensaje += getResources().getString(R.string.mensaje_form_email) + "\n";
        }

        if (telefono.getText().toString().trim().equals("")) {
            mensaje += getResources().getString(R.string.mensaje_form_telefono) + "\n";
        }

        // Not trimmed, so spaces count toward the 6 to 45 character range.
        if (usuarioEt.getText().toString().length()<6)
            mensaje += getResources().getString(R.string.mensaje_form_usuario_size_min) + "\n";
        else if(usuarioEt.getText().toString().length()>45)
            mensaje += getResources().getString(R.string.mensaje_form_usuario_size_max) + "\n";

        if (ciudad == null) {
            mensaje += getResources().getString(R.string.mensaje_form_ciudad_codigo_postal) + "\n";
        }

        // Update: the current password is always required. A new password is optional, but if
        // given it needs at least 6 characters, a repeat, and a matching repeat.
        if (update){
            if (passwordActual.getText().toString().trim().equals("")) {
                mensaje += getResources().getString(R.string.mensaje_form_password_actual) + "\n";
            }

            if(!password.getText().toString().isEmpty()){
                if (password.getText().toString().length()<6)
                    mensaje += getResources().getString(R.string.mensaje_size_password) + "\n";

                if (passwordRepita.getText().toString().trim().equals("")) {
                    mensaje += getResources().getString(R.string.mensaje_form_repita_password) + "\n";
                }

                if (!password.getText().toString().trim().equals("") && !passwordRepita.getText().toString().trim().equals("")) {
                    if (!password.getText().toString().equals(passwordRepita.getText().toString())) {
                        mensaje +=getResources().getString(R.string.mensaje_password_dif) + "\n";
                    }
                }
            }

            if (!mensaje.equals(""))
                Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
            else {
                // crearUsuario copies the possibly empty new-password field, which
                // onActualizarDatos then checks to choose which value to send.
                crearUsuario();
                onActualizarDatos();
            }
        } else{


            // Registration: the repeat is checked for blank only when the length is at least 6.
            // For example, "abc12" with a blank repeat yields only the size line.
            if (password.getText().toString().length()<6)
                mensaje += getResources().getString(R.string.mensaje_size_password) + "\n";
            else if (passwordRepita.getText().toString().trim().equals("")) {
                mensaje += getResources().getString(R.string.mensaje_form_repita_password) + "\n";
            }

            if (!password.getText().toString().trim().equals("") && !passwordRepita.getText().toString().trim().equals("")) {
                if (!password.getText().toString().equals(passwordRepita.getText().toString())) {
                    mensaje +=getResources().getString(R.string.mensaje_password_dif) + "\n";
                }
            }

            if (!mensaje.equals(""))
                Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
            else {
                crearUsuario();

                // Signed in but not updating adds a role to the existing account; otherwise a new
                // account is created.
                if (listener.isAutenticado()){
                    onAnnadirRol();
                } else{
                    onRegistroOfertante();
                }

            }
        }
    }

    /**
     * ciudad is non-null here because dataForm adds a message, and so calls nothing, while it is
     * null. The city id is what gets sent as the city.
     */
    private void crearUsuario() {
        usuario.setNombre(nombre.getText().toString());
        usuario.setApellidos(apellido.getText().toString());
        usuario.setEmail(email.getText().toString());
        usuario.setTelefono(telefono.getText().toString());
        usuario.setUsuario(usuarioEt.getText().toString());
        usuario.setCodigoPostal(codigoPostal.getText().toString());
        usuario.setCiudadText(ciudad.getId());
        usuario.setPassword(password.getText().toString());
    }
    /**
     * The password in usuario is replaced by Cryptor.encryp's result before sending, so usuario
     * keeps the transformed value afterwards.
     */
    public void onRegistroOfertante(){
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.backend.example/api/").build();

        usuario.setPassword(Cryptor.encryp(usuario.getPassword()));

        // Argument order follows Request.registroOfertante's parameters.
        restAdapter.create(Request.class).registroOfertante(usuario.getUsuario(),
                usuario.getPassword(),
                usuario.getEmail(),
                usuario.getNombre(),
                usuario.getApellidos(),
                usuario.getCodigoPostal(),
                usuario.getCiudadText(),
                usuario.getTelefono(),
                registroCallback);
    }

    /**
     * The form password goes to the actual_password field together with the session token.
     */
    public void onAnnadirRol(){
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.backend.example/api/").build();

        usuario.setPassword(Cryptor.encryp(usuario.getPassword()));

        restAdapter.create(Request.class).annadirRol(
                listener.getTokenAuth(),
                usuario.getPassword(),
                usuario.getUsuario(),
                usuario.getEmail(),
                usuario.getNombre(),
                usuario.getApellidos(),
                usuario.getCodigoPostal(),
                usuario.getCiudadText(),
                usuario.getTelefono(),
                registroCallback);
    }

    /**
     * actual_password is always the transformed current-password field. new_password is the
     * transformed new password, or, when the field was left empty, the same value as
     * actual_password.
     */
    public void onActualizarDatos(){
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.backend.example/api/").build();

        String passwordActualAux=Cryptor.encryp(passwordActual.getText().toString());
        // Without a new password, the current one is sent as the new one
        usuario.setPassword(usuario.getPassword().matches("")?passwordActualAux:Cryptor.encryp(usuario.getPassword()));
        restAdapter.create(Request.class).actualizarDatos(
                listener.getTokenAuth(),
                passwordActualAux,
                usuario.getUsuario(),
                usuario.getEmail(),
                usuario.getNombre(),
                usuario.getApellidos(),
                usuario.getCodigoPostal(),
                usuario.getCiudadText(),
                usuario.getTelefono(),
                usuario.getPassword(),
                actualizarCallback);
    }

    /**
     * Reads the same error shape as registroCallback's error branch. Only the user name codes
     * objectNotUnique and stringLengthTooShort, and the email code objectNotUnique, are shown;
     * other keys are ignored, and no toast appears if none match.
     */
    private void showErrors(JsonObject result) {

        String mensaje="";
        if (result.get("usuario")!=null){
            if (result.get("usuario").getAsJsonObject().get("objectNotUnique")!=null){
                mensaje+=result.get("usuario").getAsJsonObject().get("objectNotUnique").getAsString()+ "\n";
            }
            if (result.get("usuario").getAsJsonObject().get("stringLengthTooShort")!=null){
                mensaje+=result.get("usuario").getAsJsonObject().get("stringLengthTooShort").getAsString()+ "\n";
            }
        }
        if (result.get("email")!=null)
            if (result.get("email").getAsJsonObject().get("objectNotUnique")!=null){
                mensaje+=result.get("email").getAsJsonObject().get("objectNotUnique").getAsString();
            }

        if (!mensaje.equals(""))
            Toast.makeText(getActivity(),mensaje , Toast.LENGTH_SHORT).show();
    }

    /**
     * Single-choice: only the first returned item is used. Null data leaves the current city
     * unchanged, and other types are ignored.
     */
    @Override
    public void onFinishEditDialog(ArrayList<StrucListSearch> data, int type) {
        if (data != null) {
            switch (type) {
                case DialogSearchFragment.CIUDAD_TYPE:
                    ciudad = data.get(0);
                    if (ciudad != null) {
                        selectedCiudad.setText(ciudad.getNombre());
                    } else
                        selectedCiudad.setText(getResources().getString(R.string.seleccione));
                    break;
            }
        }
    }

    /**
     * Saving is gated on the terms checkbox; without it only a toast appears and dataForm is not
     * run.
     */
    private void inicializarBotones(View view) {
        Button guardar = (Button) view.findViewById(R.id.btn_guarda_registro_ofertante);
        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(termino.isChecked())
                    dataForm();
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.mensaje_acepta_termino), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void seleccionarCiudad() {
        // Only runs when usuario has a postal code and a saved city (a rejected sign-up leaves the
        // code without one). The match is on the city id from usuario.getCiudad().
        if (usuario.getCodigoPostal() != null && !usuario.getCodigoPostal().equals("") && usuario.getCiudad() != null) {
            // The matching item is checked and becomes ciudad, replacing the first-item default
            // set by getCiudad. With no match, that default stays.
            for (StrucListSearch item : listaCiudad){
                if (item.getId().equals(usuario.getCiudad().getId())){
                    item.setCheck(true);
                    ciudad=item;
                    selectedCiudad.setText(usuario.getCiudad().getNombre());
                    break;
                }
            }
        }
    }

    /**
     * cp must not be null. During the request, the search button is hidden and the progress bar
     * shown; both callbacks restore them, unless the fragment is no longer added.
     */
    public void getCiudad(String cp) {
        if (cp.equals("")){
            Toast.makeText(getActivity(), getResources().getString(R.string.mensaje_form_cp), Toast.LENGTH_LONG).show();

        }else {

            btnBuscarCiudad.setVisibility(View.GONE);
            progressBarCiudad.setVisibility(View.VISIBLE);

            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.backend.example/api/").build();

            Request request = restAdapter.create(Request.class);

            request.ciudad(cp, new Callback<ResponseCiudad>() {
                @Override
                public void success(ResponseCiudad responseCiudad, Response response) {
                    if (!isAdded()) return;

                    // Rebuilds the list with one entry per data item, taken from
                    // provincia.ciudades. The first entry is preselected, and the city button is
                    // enabled.
                    if (responseCiudad.num_results > 0) {
                        listaCiudad = new ArrayList<StrucListSearch>();
                        for (ResponseCiudad.SubResponse provincias : responseCiudad.data) {

                            listaCiudad.add(provincias.provincia.ciudades);
                            Log.d("TAG", provincias.provincia.ciudades.getId());
                        }
                        selectedCiudad.setText(listaCiudad.get(0).getNombre());
                        listaCiudad.get(0).setCheck(true);
                        ciudad = listaCiudad.get(0);
                        selectedCiudad.setEnabled(true);
                        // Opens the dialog the user asked for before the list existed, now with
                        // the fresh results.
                        if (dialogPending == DialogSearchFragment.CIUDAD_TYPE) {
                            dialogPending = -1;
                            showEditDialog(DialogSearchFragment.TYPE_SINGLE, DialogSearchFragment.CIUDAD_TYPE, listaCiudad);
                        }

                        // Runs after every successful lookup, including ones from typed codes, so
                        // the saved city wins whenever it appears in the new list.
                        seleccionarCiudad();
                    } else {
                        // No results: with ciudad null, dataForm blocks saving until another
                        // lookup succeeds.
                        selectedCiudad.setText(getResources().getString(R.string.seleccione));
                        listaCiudad = null;
                        ciudad = null;
                        Toast.makeText(getActivity(), getResources().getString(R.string.mensaje_sin_resultado), Toast.LENGTH_LONG).show();
                    }

                    btnBuscarCiudad.setVisibility(View.VISIBLE);
                    progressBarCiudad.setVisibility(View.GONE);
                }

                @Override
                public void failure(RetrofitError error) {
                    if (!isAdded()) return;
                    btnBuscarCiudad.setVisibility(View.VISIBLE);
                    progressBarCiudad.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    // Cleared so that a later successful lookup does not open a dialog the user no
                    // longer expects.
                    dialogPending = -1;
                }
            });
        }
    }

    /**
     * After this, listener is null; every network callback checks isAdded before touching it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
        bundle=null;
    }

    interface Request {
        @GET("/ciudades/get-by-cp")
        void ciudad(@Query("cp") String cp, Callback<ResponseCiudad> callback);

        @GET("/profesiones")
        void profesion(Callback<ResponseProfesion> callback);

        @FormUrlEncoded
        @POST("/usuarios/create")
        void registroOfertante(@Field("usuario") String usuario,
                               @Field("password") String password,
                               @Field("email") String email,
                               @Field("nombre") String nombre,
                               @Field("apellidos") String apellidos,
                               @Field("codigoPostal") String codigoPostal,
                               @Field("ciudad") String ciudad,
                               @Field("telefono") String telefono,
                               Callback<JsonElement> cb);


        @GET("/usuarios/get")
        void getUsuario(@Query("token") String token, Callback<JsonElement> cb);

        @FormUrlEncoded
        @POST("/usuarios/update")
        void actualizarDatos(@Field("token") String token,
                             @Field("actual_password") String actual_password,
                             @Field("usuario") String usuario,
                             @Field("email") String email,
                             @Field("nombre") String nombre,
                             @Field("apellidos") String apellidos,
                             @Field("codigoPostal") String codigoPostal,
                             @Field("ciudad") String ciudad,
                             @Field("telefono") String telefono,
                             @Field("new_password") String new_password,
                             Callback<JsonElement> cb);

        @FormUrlEncoded
        @POST("/usuarios/add-rol-cliente")
        void annadirRol(@Field("token") String token,
                        @Field("actual_password") String actual_password,
                        @Field("usuario") String usuario,
                        @Field("email") String email,
                        @Field("nombre") String nombre,
                        @Field("apellidos") String apellidos,
                        @Field("codigoPostal") String codigoPostal,
                        @Field("ciudad") String ciudad,
                        @Field("telefono") String telefono,
                        Callback<JsonElement> cb);
    }

    /**
     * Gson fills these by field name: num_results, and for each item in data, provincia.ciudades
     * as a StrucListSearch.
     */
    class ResponseCiudad {
        int num_results;
        ArrayList<SubResponse> data;

        class SubResponse {
            Provincia provincia;

            class Provincia {
                String id;
                String nombre;
                StrucListSearch ciudades;
            }
        }
    }

    /**
     * error equal to 1 marks field errors; result is either an object or a plain string, as read
     * by the callbacks.
     */
    class ResponseRegistro {
        JsonElement result;
        int error;
    }

    /**
     * Response shape declared for the profesion request.
     */
    class ResponseProfesion {
        int num_results;
        ArrayList<StrucListSearch> data;
    }
}
