/*
 * Shows a form for creating or editing a service-provider profile, checks it, and sends it to a
 * REST API through Retrofit 1. Gson maps the responses. When the fragment is attached, it reads
 * its arguments and the host listener. When the view is created, it binds the fields. When not
 * authenticated, it can prefill them from a "user" argument. When authenticated, it hides the
 * basic and password sections and loads the profile from the server. Typing five postal-code
 * characters or tapping search loads the matching cities. Resuming loads the profession catalogue
 * if it is not loaded yet. Several fields are shared by the asynchronous callbacks: the catalogue
 * and city lists, the chosen city and professions, `dialogPending`, and `banderaUsuario`. Together
 * they let a selector dialog open once its list arrives, and let the user's saved choices be
 * preselected whichever response comes first. Saving sends the form as one of three multipart
 * requests, and all three share one response callback.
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
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Ciudad;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Profesion;
import com.galverio.tut.app.classes.StrucListSearch;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Implements the search dialog's listener, so the city and profession pickers report the chosen
 * items back through onFinishEditDialog.
 */
public class RegistroRealizadorFragment extends Fragment implements DialogSearchFragment.EditNameDialogListener {
    private static final String TAG = RegistroRealizadorFragment.class.getName();

    /**
     * Professions the user has currently picked. It starts empty, so validation can reject a form
     * with none. The dialog result replaces it, and matching against the user's saved professions
     * appends to it.
     */
    private ArrayList<StrucListSearch> profesion = new ArrayList<>();
    /**
     * Full profession catalogue from the server. It stays null until getProfesion succeeds, and
     * onResume and showEditDialog treat null as "not loaded yet".
     */
    private ArrayList<StrucListSearch> listaProfesion;
    /**
     * Cities found for the last postal code. It is set to null when a lookup returns nothing, so
     * the next tap on the city button triggers a new lookup instead of opening an empty dialog.
     */
    private ArrayList<StrucListSearch> listaCiudad = new ArrayList<>();

    private EditText nombre;
    private EditText usuarioEt;
    private EditText apellido;
    private EditText nombreComercial;
    private EditText password;
    private EditText passwordRepita;
    private EditText email;

    private EditText km;
    private EditText telefono;
    private EditText experiencia;

    private EditText web;
    private EditText facebook;
    private EditText twitter;
    private EditText linkedin;
    private EditText youtube;

    private Button btnSelectedProfesion;
    private Button btnBuscarCiudad;
    private Button btnSelectedCiudad;

    private EditText codigoPostal;
    private LinearLayout contentPassword, contentBasico;

    private CheckBox termino;
    /**
     * City currently chosen. It is null until a lookup or the dialog supplies one, and dataForm
     * refuses to save while it is null.
     */
    private StrucListSearch ciudad;
    /**
     * Offer passed in under the "deal" argument. After a successful anonymous registration it is
     * handed to the host together with the new auth token.
     */
    private Oferta oferta;

    private ProgressBar progressBarProfesion;
    private ProgressBar progressBarCiudad;

    private FragmentInteraction listener;

    /**
     * User passed in under the "user" argument. It is read only when not authenticated, to prefill
     * web, name, surname and email.
     */
    private Usuario usuarioAux;
    private Bundle bundle;
    /**
     * Collects the form values that are sent to the server. getUsuario also stores the saved city,
     * province and professions in it, and the shared callback stores the session data in it.
     */
    private Usuario usuario = new Usuario();
    /**
     * Receives the encrypted password inline while the create request is being built.
     */
    private String passwordEncryp;

    /**
     * onResume loads or reveals the profession list only when this is 0, and resets it to 0
     * afterwards.
     */
    private int statusFragment = 0;

    /**
     * Which selector (CIUDAD_TYPE or PROFESION_TYPE) should open as soon as its list finishes
     * loading. It is set to -1 once the dialog has been opened or the load has failed, so the
     * dialog does not reopen later.
     */
    private int dialogPending = 0;

    /**
     * Becomes true once the current user's profile has loaded. The city and profession callbacks
     * then preselect the user's saved values instead of the first city or no profession.
     */
    private boolean banderaUsuario = false;
    /**
     * Reads the arguments here so onCreateView can use them. It also requires the host activity to
     * implement FragmentInteraction, and rethrows the cast failure with a message naming the
     * activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bundle = getArguments();
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments may be missing or empty. Each key is read only if it is present, so
        // usuarioAux and oferta can stay null.
        if(bundle != null && !bundle.isEmpty()){
            if(bundle.containsKey("user")){
                usuarioAux = (Usuario) bundle.getSerializable("user");
            }
            if(bundle.containsKey("deal")){
                oferta = (Oferta) bundle.getSerializable("deal");
            }
        }
        return inflater.inflate(R.layout.fragment_registro_realizador, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment with the host before any views are bound or requests are
        // started.
        listener.onAddViewToContent(this);
        Log.d(TAG, "onViewCreated");
        view.setVisibility(View.VISIBLE);

        termino = (CheckBox) view.findViewById(R.id.check_acepto_termino);
        contentPassword = (LinearLayout) view.findViewById(R.id.content_password_realizador);
        contentBasico = (LinearLayout) view.findViewById(R.id.content_datos_basicos);

        codigoPostal = (EditText) view.findViewById(R.id.et_cp_registro_realizador);

        btnSelectedCiudad = (Button) view.findViewById(R.id.btn_ciudad_registro);
        progressBarCiudad =  (ProgressBar) view.findViewById(R.id.pb_buscar_ciudad_registro_realizador);
        progressBarProfesion =  (ProgressBar) view.findViewById(R.id.pb_profesion_registro);

        nombre =(EditText)view.findViewById(R.id.et_nombre_registro_realizador);
        apellido =(EditText)view.findViewById(R.id.et_apellido_registro_realizador);
        nombreComercial =(EditText)view.findViewById(R.id.et_nombre_comercial_registro_realizador);
        password =(EditText)view.findViewById(R.id.et_password_registro_realizador);
        passwordRepita =(EditText)view.findViewById(R.id.et_repita_registro_realizador);
        email =(EditText)view.findViewById(R.id.et_email_registro_realizador);
        usuarioEt=(EditText)view.findViewById(R.id.et_usuario_registro_realizador);

        km = (EditText)view.findViewById(R.id.et_km_registro_realizador);
        telefono = (EditText)view.findViewById(R.id.et_telefono_registro_realizador);

        web =(EditText)view.findViewById(R.id.et_web_registro_realizador);

        twitter = (EditText)view.findViewById(R.id.et_twitter_registro_realizador);
        youtube = (EditText)view.findViewById(R.id.et_youtube_registro_realizador);
        facebook = (EditText)view.findViewById(R.id.et_facebook_registro_realizador);
        linkedin = (EditText)view.findViewById(R.id.et_linkedin_registro_realizador);

        experiencia = (EditText)view.findViewById(R.id.et_experiencia_registro_realizador);

        btnSelectedProfesion = (Button) view.findViewById(R.id.btn_profesion_registro);

        btnBuscarCiudad= (Button) view.findViewById(R.id.btn_buscar_ciudad_registro_realizador);
        // Looks up cities for whatever postal code is typed. getCiudad itself rejects a blank code
        // with a toast.
        btnBuscarCiudad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCiudad(codigoPostal.getText().toString());
            }
        });

        // Only warns when the password field loses focus with fewer than 6 characters. The rule is
        // actually enforced in dataForm.
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus && password.getText().toString().length() < 6){
                    Toast.makeText(getActivity(),getResources().getString(R.string.mensaje_size_password),Toast.LENGTH_LONG).show();
                }
            }
        });

        // Starts a lookup automatically whenever an edit leaves exactly 5 characters. For example,
        // typing "2800" does nothing, and the fifth digit triggers the lookup. Replacing one digit
        // in a 5-character code triggers it again.
        codigoPostal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length()==5){
                    Log.d(TAG,"Tamaño 5");
                    getCiudad(editable.toString());
                };
            }
        });

        // Removes any earlier terms dialog with the same tag before showing a new one, so only one
        // is on screen. Adding the transaction to the back stack lets Back dismiss it.
        view.findViewById(R.id.text_termino_condicion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialogAvisoLegal");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                new DialogTerminoCondicionFragment().show(ft, "dialogAvisoLegal");
            }
        });

        // Single-choice city picker. If listaCiudad is null, showEditDialog loads the cities first
        // and opens the picker when they arrive.
        btnSelectedCiudad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(DialogSearchFragment.TYPE_SINGLE, DialogSearchFragment.CIUDAD_TYPE, listaCiudad);
            }
        });

        // Multiple-choice profession picker, backed by the catalogue. It is loaded first if still
        // null.
        btnSelectedProfesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(DialogSearchFragment.TYPE_MULTIPLE, DialogSearchFragment.PROFESION_TYPE, listaProfesion);
            }
        });

        // Authenticated users only fill in provider data. The personal and password sections are
        // hidden, and getUsuario fills the remaining fields from the server.
        if(listener.isAutenticado()){
            contentBasico.setVisibility(View.GONE);
            contentPassword.setVisibility(View.GONE);
            getUsuario();
            if(!listener.isRealizador()){
                view.findViewById(R.id.content_password_realizador).setVisibility(View.GONE);
            }
        }else{
            Log.d(TAG, "usuarioAux");
            // The anonymous prefill expects usuarioAux to carry a non-null getDatos_realizador().
            if(usuarioAux != null){
                Log.d(TAG, "usuarioAux !null");
                web.setText(usuarioAux.getDatos_realizador().getWeb());

                nombre.setText(usuarioAux.getNombre());
                apellido.setText(usuarioAux.getApellidos());
                email.setText(usuarioAux.getEmail());
            }
        }

        // The save button is wired last, after every field it reads has been bound.
        inicializarBotones(view);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Runs on every resume. It loads the catalogue only while it is still null. Otherwise it just
     * makes sure the spinner is replaced by the button, so returning from a dialog does not fetch
     * the list again.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        if(statusFragment == 0){
            if(listaProfesion == null){
                getProfesion();
            }else{
                progressBarProfesion.setVisibility(View.GONE);
                btnSelectedProfesion.setVisibility(View.VISIBLE);
            }
        }
        statusFragment = 0;
        super.onResume();
    }

    /**
     * Writes nothing of its own to the bundle. The lists, the chosen city and the chosen
     * professions are not carried across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle toSave){
        super.onSaveInstanceState(toSave);
        Log.i(TAG, "onSaveinstanceState");
    }

    /**
     * Callers build the label as "name, " repeated, so the last two characters are cut. For
     * example, "Painter, Plumber, " becomes "Painter, Plumber". Empty text shows the "select"
     * placeholder instead.
     */
    private void textSelectedProfesion(String text){
        if(text.length() > 0){
            btnSelectedProfesion.setText(text.substring(0, text.length() - 2));
        }else{
            btnSelectedProfesion.setText(getResources().getString(R.string.seleccione));
        }
    }

    /**
     * Saving proceeds only when the terms box is checked; otherwise only a toast is shown.
     */
    private void inicializarBotones(View view){
        Button btn_registroRealizador = (Button) view.findViewById(R.id.btn_guarda_registro_realizador);
        btn_registroRealizador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(termino.isChecked()){
                    dataForm();
                }else{
                    Toast.makeText(getActivity(),getResources().getString(R.string.mensaje_acepta_termino),Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Gathers every validation error into one string, one line per error, and shows them together.
     * Name, surname and username are checked only when not authenticated, because those fields are
     * hidden otherwise. Username length is checked on the untrimmed text against 6 to 45
     * characters. For example, "abcde" gives the minimum message and a 46-character name gives the
     * maximum message.
     */
    private void dataForm(){

        String mensaje = "";

        if(!listener.isAutenticado()){
            if(nombre.getText().toString().trim().equals("")) {
                mensaje+=getResources().getString(R.string.mensaje_form_nombre)+"\n";
            }else if(nombre.getText().toString().trim().length()<4){
                mensaje+=getResources().getString(R.string.mensaje_form_nombre_size_min)+"\n";
            }

            if(apellido.getText().toString().trim().equals("")) {
                mensaje+=getResources().getString(R.string.mensaje_form_apellido)+"\n";
            }else if(apellido.getText().toString().trim().length()<4){
                mensaje+=getResources().getString(R.string.mensaje_form_apellido_size_min)+"\n";
            }

            if(usuarioEt.getText().toString().trim().equals("")) {
                mensaje+=getResources().getString(R.string.mensaje_form_usuario)+"\n";
            }else if(usuarioEt.getText().toString().length()<6) {
                mensaje+=getResources().getString(R.string.mensaje_form_usuario_size_min)+"\n";
            }else if(usuarioEt.getText().toString().length()>45){
                mensaje+=getResources().getString(R.string.mensaje_form_usuario_size_max)+"\n";
            }
        }

        if(nombreComercial.getText().toString().trim().equals("")) {
            mensaje+=getResources().getString(R.string.mensaje_form_nombre_comercial)+"\n";
        }else if(nombreComercial.getText().toString().trim().length()<6){
            mensaje+=getResources().getString(R.string.mensaje_form_nombre_comercial_size_min)+"\n";
        }

        // At least one profession must be picked, through the dialog or through matching the
        // user's saved ones.
        if(profesion.size() == 0) {
            mensaje+=getResources().getString(R.string.mensaje_form_profesion)+"\n";
        }


        // Both a postal code and a resolved city are needed. If the last lookup found nothing,
        // ciudad is null and this check fails.
        if(codigoPostal.getText().toString().trim().equals("") || ciudad == null) {
            mensaje+=getResources().getString(R.string.mensaje_form_ciudad_codigo_postal)+"\n";
        }

        if(km.getText().toString().trim().equals("")) {
            mensaje+=getResources().getString(R.string.mensaje_form_km)+"\n";
        }


        if(telefono.getText().toString().trim().equals("")) {
            mensaje+=getResources().getString(R.string.mensaje_form_telefono)+"\n";
        }

        if(email.getText().toString().trim().equals("")) {
            mensaje+=getResources().getString(R.string.mensaje_form_email)+"\n";
        }

        if(experiencia.getText().toString().trim().equals("")) {
            mensaje+=getResources().getString(R.string.mensaje_form_experiencia)+"\n";
        }

        // If anything failed, the toast lists every message and nothing is sent. Otherwise usuario
        // is filled and one of three requests is chosen.
        if(!mensaje.equals("")){
            Toast.makeText(getActivity(),mensaje, Toast.LENGTH_SHORT).show();
        }else{
            // Joins the chosen profession ids with ", " and keeps the trailing separator, so ids 3
            // and 7 are sent as "3, 7, ".
            String profesiones = "";
            for (StrucListSearch profesion1 : profesion) {
                profesiones+=profesion1.getId()+", ";
            }

            usuario.setNombre(nombre.getText().toString());
            usuario.setApellidos(apellido.getText().toString());
            usuario.setEmail(email.getText().toString());
            usuario.setUsuario(usuarioEt.getText().toString());
            // The city object combines the chosen list item's id and name with the postal code
            // typed in the form.
            usuario.setCiudad(new Ciudad(ciudad.getId(),ciudad.getNombre(),codigoPostal.getText().toString()));
            usuario.setTelefono(telefono.getText().toString());
            usuario.getDatos_realizador().setTextProfesiones(profesiones);
            usuario.getDatos_realizador().setRadioAccion(km.getText().toString());
            usuario.getDatos_realizador().setWeb(web.getText().toString());

            usuario.getDatos_realizador().setNombreComercial(nombreComercial.getText().toString());
            usuario.getDatos_realizador().setTwitterUrl(twitter.getText().toString());
            usuario.getDatos_realizador().setYoutubeUrl(youtube.getText().toString());
            usuario.getDatos_realizador().setFacebookUrl(facebook.getText().toString());
            usuario.getDatos_realizador().setLinkedinUrl(linkedin.getText().toString());
            usuario.getDatos_realizador().setExperiencia(experiencia.getText().toString());

            // There are three paths. An authenticated provider updates the profile. An
            // authenticated user without the provider role adds that role. An anonymous visitor
            // must also pass the password checks and then registers.
            if(listener.isAutenticado()){
                if(listener.isRealizador()){
                    updateRealizador();
                }else{
                    añadirRolRealizador();
                }
            }else{
                // The password is checked only for new registrations, and only after everything
                // else has passed. mensaje is empty here, so password errors are shown on their
                // own.
                if(password.getText().toString().length()<6){
                    mensaje+=getResources().getString(R.string.mensaje_size_password)+"\n";
                }else{
                    if(!passwordRepita.getText().toString().equals(password.getText().toString())){
                        mensaje+=getResources().getString(R.string.mensaje_password_dif)+"\n";
                    }
                }

                if(!mensaje.equals("")){
                    // Cuts the trailing newline left by the last message.
                    Toast.makeText(getActivity(),mensaje.substring(0,mensaje.length()-1),Toast.LENGTH_SHORT).show();
                }else{
                    // The plain password is stored in usuario and is encrypted only when the
                    // request is built in onRegistroRealizador.
                    usuario.setPassword(password.getText().toString());
                    onRegistroRealizador(usuario);
                }
            }
        }
    }

    /**
     * If the list has not loaded, starts loading it and records the type in dialogPending, so the
     * success callback opens the dialog. The request runs asynchronously, so the flag is set
     * before the callback checks it. If the postal code is blank, getCiudad only shows a toast and
     * the flag stays set until a later lookup finishes. When the list is present, the dialog is
     * opened with this fragment as its listener.
     */
    private void showEditDialog(boolean multi, final int tipo, ArrayList<StrucListSearch> lista){
        if(lista == null) {
            if (DialogSearchFragment.CIUDAD_TYPE == tipo) {
                getCiudad(this.codigoPostal.getText().toString());
                dialogPending = tipo;
            }
            if (DialogSearchFragment.PROFESION_TYPE == tipo) {
                getProfesion();
                dialogPending = tipo;
            }
        }else {
            DialogSearchFragment editNameDialog = DialogSearchFragment.newInstance(tipo, multi, this, lista);
            editNameDialog.show(getFragmentManager(), "fragment_edit_name");
        }
    }

    /**
     * Blank codes are rejected with a toast. Otherwise the search button is swapped for a spinner
     * until the GET request by postal code answers; each call builds a new RestAdapter.
     */
    public void getCiudad(String codigoPostal){
        if(codigoPostal.trim().equals("")){
            Toast.makeText(getActivity(),getResources().getString(R.string.mensaje_form_cp),Toast.LENGTH_LONG).show();
        }else{
            btnBuscarCiudad.setVisibility(View.GONE);
            progressBarCiudad.setVisibility(View.VISIBLE);

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint("https://www.service.example/api/")
                    .build();

            Request request = restAdapter.create(Request.class);
            request.ciudad(codigoPostal, new Callback<ResponseCiudad>() {
                @Override
                public void success(ResponseCiudad responseCiudad, Response response) {
                    // The response may arrive after the fragment is detached. Views and
                    // getResources() are touched only while it is still added.
                    if(!isAdded()) return;
                    // Flattens each result's provincia.ciudades into listaCiudad. The first city
                    // then becomes checked, chosen and shown on the button by default.
                    if(responseCiudad.num_results > 0) {
                        listaCiudad = new ArrayList<>();

                        for (ResponseCiudad.SubResponse ssData : responseCiudad.data) {
                            listaCiudad.add(ssData.provincia.ciudades);
                            Log.d("TAG", ssData.provincia.ciudades.getId());
                        }
                        btnSelectedCiudad.setText(listaCiudad.get(0).getNombre());
                        listaCiudad.get(0).setCheck(true);
                        ciudad = listaCiudad.get(0);

                        // Once the user's profile is loaded, the city whose id matches the saved
                        // one replaces the default. For example, with results [id 10, id 12] and
                        // saved city 12, the second city is chosen and the first is unchecked.
                        if(banderaUsuario){
                            for (StrucListSearch strucListSearch : listaCiudad) {
                                if (strucListSearch.getId().equals(usuario.getCiudad().getId())) {
                                    listaCiudad.get(0).setCheck(false);
                                    ciudad=strucListSearch;
                                    strucListSearch.setCheck(true);
                                    btnSelectedCiudad.setText(ciudad.getNombre());
                                    break;
                                }
                            }
                        }
                        btnSelectedCiudad.setEnabled(true);

                        // Resets the flag before reopening the dialog, so the dialog does not open
                        // again on a later lookup.
                        if(dialogPending == DialogSearchFragment.CIUDAD_TYPE) {
                            dialogPending = -1;
                            showEditDialog(DialogSearchFragment.TYPE_SINGLE, DialogSearchFragment.CIUDAD_TYPE, listaCiudad);
                        }
                    }else{
                        // No results clears the list and the choice. Saving then fails until a new
                        // lookup succeeds, and the city button fetches the cities again.
                        btnSelectedCiudad.setText(getResources().getString(R.string.seleccione));
                        listaCiudad=null;
                        ciudad=null;
                        Toast.makeText(getActivity(),getResources().getString(R.string.mensaje_sin_resultado),Toast.LENGTH_LONG).show();
                    }

                    // Both branches restore the search button and hide the spinner.
                    btnBuscarCiudad.setVisibility(View.VISIBLE);
                    progressBarCiudad.setVisibility(View.GONE);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.d("Holaa", "error");
                    // On failure the pending dialog is dropped and the search button is restored,
                    // with no toast.
                    dialogPending = -1;
                    btnBuscarCiudad.setVisibility(View.VISIBLE);
                    progressBarCiudad.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fetches the profession catalogue. It is called from onResume and from showEditDialog, and
     * both call it only while listaProfesion is null.
     */
    public void getProfesion() {
        Log.d("BUSCANDO PROFESION ", "BUSCANDO PROFESION ");

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://www.service.example/api/")
                .build();

        Request request = restAdapter.create(Request.class);

        request.profesion(new Callback<ResponseProfesion>() {
            @Override
            public void success(ResponseProfesion listaResponse, Response response) {
                if(!isAdded()) return;
                btnSelectedProfesion.setVisibility(View.VISIBLE);
                progressBarProfesion.setVisibility(View.GONE);
                // Replaces the catalogue, so any check marks on a previous copy are lost.
                listaProfesion = listaResponse.data;

                // Opens the profession picker here if it was requested while the catalogue was
                // still loading.
                if(dialogPending == DialogSearchFragment.PROFESION_TYPE){
                    dialogPending = -1;
                    showEditDialog(DialogSearchFragment.TYPE_MULTIPLE, DialogSearchFragment.PROFESION_TYPE, listaProfesion);
                }

                // When the user's profile arrived before the catalogue, the saved professions are
                // matched here by id. Each match is checked in the catalogue, a copy is added to
                // profesion, and its name is added to the label. getUsuario does the same when the
                // catalogue arrives first, so whichever response comes second does the matching.
                if(banderaUsuario && usuario.getDatos_realizador().getProfesiones() != null){
                    String text="";

                    for (StrucListSearch strucListSearch : listaProfesion) {
                        for(Profesion profesionUsuario : usuario.getDatos_realizador().getProfesiones()){
                            if(strucListSearch.getId().equals(profesionUsuario.getId())) {
                                strucListSearch.setCheck(true);
                                profesion.add(new StrucListSearch(strucListSearch.getId(),strucListSearch.getNombre()));
                                text+=strucListSearch.getNombre()+", ";
                            }
                        }
                    }

                    textSelectedProfesion(text);

                    Log.d("Tamaño2", usuario.getDatos_realizador().getProfesiones().size()+"");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if(!isAdded()) return;
                Log.d(TAG, "error");
                Toast.makeText(getActivity(),getResources().getString(R.string.error),Toast.LENGTH_LONG).show();
                dialogPending = -1;
            }
        });
    }


    /**
     * Shared by the create, update and add-role requests. The response holds "error" and "result".
     * When result is an object and error is 1, result maps field names to the broken rules. When
     * error has any other value the save succeeded: authenticated users get a refreshed session,
     * and new registrations go to the offer flow and the home screen. When result is not an
     * object, its text is shown and the host is given a refreshed token.
     */
    Callback<JsonElement> callback=new Callback<JsonElement>() {
        @Override
        public void success(JsonElement result, Response response) {
            if(!isAdded()) return;
            // The loader is closed before any branching, so it closes whatever the outcome.
            listener.onCloseDialogLoader();

            if(result.isJsonObject() && result.getAsJsonObject().get("result").isJsonObject()){
                JsonObject jsonObject = result.getAsJsonObject().get("result").getAsJsonObject();

                if(result.getAsJsonObject().get("error").getAsInt()==1){
                    String text="";

                    // A duplicate username uses a local message. A too-short username, a duplicate
                    // email and image-size errors show the server's own text.
                    if(jsonObject.get("usuario") != null){
                        if(jsonObject.get("usuario").getAsJsonObject().get("objectNotUnique") != null) {
                            text += getResources().getString(R.string.mensaje_form_usuario_repetido)+"\n";
                        }

                        if(jsonObject.get("usuario").getAsJsonObject().get("stringLengthTooShort") != null) {
                            text += jsonObject.get("usuario").getAsJsonObject().get("stringLengthTooShort").getAsString()+"\n";
                        }
                    }
                    if(jsonObject.get("email") != null && jsonObject.get("email").getAsJsonObject().get("objectNotUnique") != null){
                        text += jsonObject.get("email").getAsJsonObject().get("objectNotUnique").getAsString()+"\n";
                    }

                    if(jsonObject.get("fotoLogo") != null){
                        if(jsonObject.get("fotoLogo").getAsJsonObject().get("fileImageSizeWidthTooBig") != null){
                            text += jsonObject.get("fotoLogo").getAsJsonObject().get("fileImageSizeWidthTooBig").getAsString()+"\n";
                        }
                        if(jsonObject.get("fotoLogo").getAsJsonObject().get("fileImageSizeHeightTooBig") != null){
                            text += jsonObject.get("fotoLogo").getAsJsonObject().get("fileImageSizeHeightTooBig").getAsString()+"\n";
                        }
                    }

                    if(jsonObject.get("fotoFondo") != null){
                        if(jsonObject.get("fotoFondo").getAsJsonObject().get("fileImageSizeWidthTooBig") != null){
                            text += jsonObject.get("fotoFondo").getAsJsonObject().get("fileImageSizeWidthTooBig").getAsString()+"\n";
                        }
                        if(jsonObject.get("fotoFondo").getAsJsonObject().get("fileImageSizeHeightTooBig") != null){
                            text += jsonObject.get("fotoFondo").getAsJsonObject().get("fileImageSizeHeightTooBig").getAsString();
                        }
                    }

                    // Only the keys listed above become text. A response with other keys shows no
                    // toast.
                    if(!text.equals("")) Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
                }else{
                    if(jsonObject.get("msg")!=null){
                        Toast.makeText(getActivity(),jsonObject.get("msg").getAsString(),Toast.LENGTH_LONG).show();
                    }

                    if(listener.isAutenticado()){
                        String text="";
                        // Role names are joined with no separator, so ["a", "b"] becomes "ab".
                        for (JsonElement jsonElement : jsonObject.get("roles").getAsJsonArray()) {
                            text+= jsonElement.getAsString();
                        }

                        usuario.setRolesText(text);
                        usuario.setToken(jsonObject.get("token").getAsString());
                        usuario.setEmail(jsonObject.get("email").getAsString());
                        usuario.setUsuario(jsonObject.get("usuario").getAsString());

                        // The password is not in the response, so it is taken from the host
                        // session.
                        usuario.setPassword(listener.getPassword());

                        // The auth token is computed only after the token, email, username and
                        // password have been assigned.
                        usuario.setTokenAuth(usuario.makeTokenAuth());

                        listener.onUpdateSesion(usuario);
                    }else{
                        // After an anonymous registration that started from an offer, the new
                        // token and identity are used to continue the offer before the home screen
                        // is shown.
                        if(oferta != null){
                            usuario.setToken(jsonObject.get("token").getAsString());
                            usuario.setUsuario(jsonObject.get("usuario").getAsString());
                            usuario.setEmail(jsonObject.get("email").getAsString());

                            listener.onRealizarOferta(oferta, usuario.makeTokenAuth());
                            listener.onMostrarInicio();
                        }else{
                            listener.onMostrarInicio();
                        }

                    }
                }
            }else{
                // A non-object result is treated as a plain message. The stored token is then
                // taken from the host and pushed back with a recomputed auth token.
                Toast.makeText(getActivity(),result.getAsJsonObject().get("result").getAsString(), Toast.LENGTH_LONG).show();

                usuario.getUsuario();

                usuario.setToken(listener.getToken());
                usuario.setTokenAuth(usuario.makeTokenAuth());

                listener.onUpdateDataToken(usuario);
            }
        }

        @Override
        public void failure(RetrofitError e) {
            // On failure the loader closes, the request URL is logged and a generic error toast is
            // shown.
            if(!isAdded()) return;
            listener.onCloseDialogLoader();
            Log.d(TAG, e.getUrl());
            Log.d("Holaa", "error");
            Toast.makeText(getActivity(),getResources().getString(R.string.error),Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Loads the signed-in user's profile with the host's auth token while the loader is shown. On
     * success it fills the fields, stores the city and province, starts a city lookup by the saved
     * postal code, and fills the provider fields and professions if present. The loader is closed
     * at the end of either callback.
     */
    private void getUsuario(){
        listener.onOpenDialogLoader();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://www.service.example/api/")
                .build();

        Request peticion= restAdapter.create(Request.class);
        peticion.getUsuario(listener.getTokenAuth(), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                if(isAdded()){
                    // Set first so the city lookup started below, and any later catalogue
                    // response, preselect the user's saved values.
                    banderaUsuario = true;
                    Log.d("USUARIO", jsonElement.toString());

                    JsonObject user = jsonElement.getAsJsonObject();
                    usuarioEt.setText(user.get("usuario").getAsString());
                    email.setText(user.get("email").getAsString());
                    nombre.setText(user.get("nombre").getAsString());
                    apellido.setText(user.get("apellidos").getAsString());
                    codigoPostal.setText(user.get("codigoPostal").getAsString());
                    telefono.setText(user.get("telefono").getAsString());

                    Gson gson = new Gson();

                    // Gson maps the "ciudad" object straight into Ciudad. The postal code comes
                    // from the top-level field instead.
                    usuario.setCiudad(gson.fromJson(user.get("ciudad"), Ciudad.class));
                    usuario.getCiudad().setCodigoPostal(user.get("codigoPostal").getAsString());

                    btnSelectedCiudad.setText(usuario.getCiudad().getNombre());
                    if(listaCiudad != null && listaCiudad.size()==0){
                        for (StrucListSearch strucListSearch : listaCiudad) {
                            if (strucListSearch.getId().equals(usuario.getCiudad().getId())) {
                                ciudad = strucListSearch;
                                strucListSearch.setCheck(true);
                                break;
                            }
                        }
                    }

                    usuario.setProvincia(gson.fromJson(user.get("provincia"), com.galverio.tut.app.classes.Provincia.class));
                    // The lookup's success handler finds the saved city by id in the results,
                    // because banderaUsuario is already true.
                    getCiudad(user.get("codigoPostal").getAsString());


                    // Provider data is read only when it is an object, so users without it keep
                    // empty provider fields.
                    if(user.get("datos_realizador") != null && user.get("datos_realizador").isJsonObject()){
                        JsonObject datos = user.get("datos_realizador").getAsJsonObject();
                        nombreComercial.setText(datos.get("nombreComercial").getAsString());
                        km.setText(datos.get("radioAccion").getAsString());
                        web.setText(datos.get("web").getAsString());
                        twitter.setText(datos.get("twitterUrl").getAsString());
                        youtube.setText(datos.get("youtubeUrl").getAsString());
                        facebook.setText(datos.get("facebookUrl").getAsString());
                        linkedin.setText(datos.get("linkedinUrl").getAsString());
                        experiencia.setText(datos.get("experiencia").getAsString());

                        JsonArray jsonArray = datos.get("profesiones").getAsJsonArray();

                        usuario.getDatos_realizador().setProfesiones(new ArrayList<Profesion>());

                        // Each array element is converted to Profesion by Gson, and the result
                        // replaces the empty list set just before.
                        ArrayList<Profesion> profesionArrayList = new ArrayList<>();
                        for(int i = 0; i < jsonArray.size();i++){
                            profesionArrayList.add(gson.fromJson(jsonArray.get(i).toString(),Profesion.class));
                        }
                        usuario.getDatos_realizador().setProfesiones(profesionArrayList);

                        // Matches the saved professions here only if the catalogue has already
                        // loaded. Otherwise getProfesion does the matching when the catalogue
                        // arrives.
                        if(listaProfesion != null){
                            String text="";

                            for (StrucListSearch strucListSearch : listaProfesion) {
                                for(Profesion profesion1 : usuario.getDatos_realizador().getProfesiones()){
                                    if(strucListSearch.getId().equals(profesion1.getId())) {
                                        strucListSearch.setCheck(true);
                                        profesion.add(new StrucListSearch(strucListSearch.getId(),strucListSearch.getNombre()));
                                        text+=strucListSearch.getNombre()+", ";
                                    }
                                }
                            }

                            textSelectedProfesion(text);
                        }
                    }

                    listener.onCloseDialogLoader();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if(isAdded()) {
                    listener.onCloseDialogLoader();
                    Log.d("Holaa", "error");
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    dialogPending = -1;
                }
            }
        });
    }

    /**
     * A null list leaves the current choice as it is. Professions replace the whole selection and
     * rebuild the label. For a city, the first element becomes the choice, and a null element
     * shows the placeholder.
     */
    @Override
    public void onFinishEditDialog(ArrayList<StrucListSearch> lista, int tipo){
        if(lista != null) {
            switch (tipo) {
                case DialogSearchFragment.PROFESION_TYPE:
                    profesion = lista;
                    String text="";
                    for (StrucListSearch strucListSearch : profesion) {
                        text+=strucListSearch.getNombre()+", ";
                    }

                    textSelectedProfesion(text);
                    break;
                case DialogSearchFragment.CIUDAD_TYPE:
                    ciudad = lista.get(0);
                    if(ciudad != null) {
                        btnSelectedCiudad.setText(ciudad.getNombre());
                    }else{
                        btnSelectedCiudad.setText(getResources().getString(R.string.seleccione));
                    }
                    break;
            }
        }
    }

    /**
     * Sends the edited provider data with the auth token. The city id and postal code come from
     * the Ciudad built in dataForm, and the profession ids are sent as one joined string.
     */
    private void updateRealizador(){
        listener.onOpenDialogLoader();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://www.service.example/api/")
                .build();

        Request peticion= restAdapter.create(Request.class);

        peticion.updateProveedor(listener.getTokenAuth(),
                usuario.getDatos_realizador().getNombreComercial(),
                usuario.getCiudad().getCodigoPostal(),
                usuario.getCiudad().getId(),
                usuario.getTelefono(),
                usuario.getDatos_realizador().getRadioAccion(),
                usuario.getDatos_realizador().getWeb(),
                usuario.getEmail(),
                usuario.getDatos_realizador().getTwitterUrl(),
                usuario.getDatos_realizador().getYoutubeUrl(),
                usuario.getDatos_realizador().getFacebookUrl(),
                usuario.getDatos_realizador().getLinkedinUrl(),
                usuario.getDatos_realizador().getExperiencia(),
                usuario.getDatos_realizador().getTextProfesiones(),
                callback);
    }

    /**
     * Two variants post to the same add-role endpoint. When the email is not blank it sends no
     * email part; otherwise it sends the email as well.
     */
    private void añadirRolRealizador(){
        listener.onOpenDialogLoader();

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.service.example/api/").build();
        if(!usuario.getEmail().trim().equals("")){
            restAdapter.create(Request.class).annadirRol(
                    listener.getTokenAuth(),
                    usuario.getDatos_realizador().getNombreComercial(),
                    usuario.getDatos_realizador().getRadioAccion(),
                    usuario.getDatos_realizador().getWeb(),
                    usuario.getDatos_realizador().getTwitterUrl(),
                    usuario.getDatos_realizador().getYoutubeUrl(),
                    usuario.getDatos_realizador().getFacebookUrl(),
                    usuario.getDatos_realizador().getLinkedinUrl(),
                    usuario.getDatos_realizador().getExperiencia(),
                    usuario.getDatos_realizador().getTextProfesiones(),
                    callback);
        }else{
            restAdapter.create(Request.class).annadirRolEmail(
                    listener.getTokenAuth(),
                    usuario.getDatos_realizador().getNombreComercial(),
                    usuario.getDatos_realizador().getRadioAccion(),
                    usuario.getDatos_realizador().getWeb(),
                    usuario.getEmail(),
                    usuario.getDatos_realizador().getTwitterUrl(),
                    usuario.getDatos_realizador().getYoutubeUrl(),
                    usuario.getDatos_realizador().getFacebookUrl(),
                    usuario.getDatos_realizador().getLinkedinUrl(),
                    usuario.getDatos_realizador().getExperiencia(),
                    usuario.getDatos_realizador().getTextProfesiones(),
                    callback);
        }

    }


    /**
     * The parameter shadows the field of the same name. The password is encrypted by Cryptor as
     * the request is built, and the result is kept in passwordEncryp. The logo and background
     * files go as file parts, and no token is sent because the account does not exist yet.
     */
    public void onRegistroRealizador(Usuario usuario){
        listener.onOpenDialogLoader();


        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://www.service.example/api/")
                .build();


        restAdapter.create(Request.class).crearProveedor(
                usuario.getUsuario(),
                passwordEncryp = Cryptor.encryp(usuario.getPassword()),
                usuario.getEmail(),
                usuario.getNombre(),
                usuario.getApellidos(),
                usuario.getDatos_realizador().getNombreComercial(),
                usuario.getCiudad().getCodigoPostal(),
                usuario.getCiudad().getId(),
                usuario.getTelefono(),
                usuario.getDatos_realizador().getRadioAccion(),
                usuario.getDatos_realizador().getWeb(),
                usuario.getDatos_realizador().getTwitterUrl(),
                usuario.getDatos_realizador().getYoutubeUrl(),
                usuario.getDatos_realizador().getFacebookUrl(),
                usuario.getDatos_realizador().getLinkedinUrl(),
                usuario.getDatos_realizador().getExperiencia(),
                usuario.getDatos_realizador().getFotoLogoFile(),
                usuario.getDatos_realizador().getFotoFondoFile(),
                usuario.getDatos_realizador().getTextProfesiones(),
                callback);
    }

    interface Request {
        @GET("/usuarios/get")
        void getUsuario(@Query("token") String token, Callback<JsonElement> callback);

        @GET("/profesiones")
        void profesion(Callback<ResponseProfesion> callback);

        @GET("/ciudades/get-by-cp")
        void ciudad(@Query("cp") String id, Callback<ResponseCiudad> callback);

        @Multipart
        @POST("/usuarios/create-proveedor")
        void crearProveedor(
                @Part("usuario") String usuario,
                @Part("password") String password,
                @Part("email") String email,
                @Part("nombre") String nombre,
                @Part("apellidos") String apellidos,
                @Part("nombreComercial") String nombreComercial,
                @Part("codigoPostal") String codigoPostal,
                @Part("ciudad") String ciudad,
                @Part("telefono") String telefono,
                @Part("radioAccion") String radioAccion,
                @Part("web") String web,
                @Part("twitterUrl") String twitterUrl,
                @Part("youtubeUrl") String youtubeUrl,
                @Part("facebookUrl") String facebookUrl,
                @Part("linkedinUrl") String linkedinUrl,
                @Part("experiencia") String experiencia,
                @Part("fotoLogo") TypedFile fotoLogo,
                @Part("fotoFondo") TypedFile fotoFondo,
                @Part("profesiones") String profesiones,
                Callback<JsonElement> userCallback);

        @Multipart
        @POST("/usuarios/add-rol-proveedor")
        void annadirRol(
                @Part("token") String token,
                @Part("nombreComercial") String nombreComercial,
                @Part("radioAccion") String radioAccion,
                @Part("web") String web,
                @Part("twitterUrl") String twitterUrl,
                @Part("youtubeUrl") String youtubeUrl,
                @Part("facebookUrl") String facebookUrl,
                @Part("linkedinUrl") String linkedinUrl,
                @Part("experiencia") String experiencia,
                @Part("profesiones") String profesiones,
                Callback<JsonElement> userCallback);

        @Multipart
        @POST("/usuarios/add-rol-proveedor")
        void annadirRolEmail(
                @Part("token") String token,
                @Part("nombreComercial") String nombreComercial,
                @Part("radioAccion") String radioAccion,
                @Part("web") String web,
                @Part("email") String email,
                @Part("twitterUrl") String twitterUrl,
                @Part("youtubeUrl") String youtubeUrl,
                @Part("facebookUrl") String facebookUrl,
                @Part("linkedinUrl") String linkedinUrl,
                @Part("experiencia") String experiencia,
                @Part("profesiones") String profesiones,
                Callback<JsonElement> userCallback);

        @Multipart
        @POST("/usuarios/update-ficha-web")
        void updateProveedor(
                @Part("token") String token,
                @Part("nombreComercial") String nombreComercial,
                @Part("codigoPostal") String codigoPostal,
                @Part("ciudad") String ciudad,
                @Part("telefono") String telefono,
                @Part("radioAccion") String radioAccion,
                @Part("web") String web,
                @Part("email") String email,
                @Part("twitterUrl") String twitterUrl,
                @Part("youtubeUrl") String youtubeUrl,
                @Part("facebookUrl") String facebookUrl,
                @Part("linkedinUrl") String linkedinUrl,
                @Part("experiencia") String experiencia,
                @Part("profesiones") String profesiones,
                Callback<JsonElement> userCallback);
    }

    /**
     * Gson target for the profession list, whose "data" entries map straight to StrucListSearch.
     */
    static class ResponseProfesion {
        ArrayList<StrucListSearch> data;
        int num_results;
    }

    /**
     * Gson target for a city lookup. Each "data" entry wraps a provincia object whose "ciudades"
     * field holds a single city, which getCiudad pulls out.
     */
    static class ResponseCiudad {
        ArrayList<SubResponse> data;
        int num_results;

        class SubResponse{
            Provincia provincia;

            class Provincia{
                String nombre, id;
                StrucListSearch ciudades;
            }
        }
    }

    /**
     * Drops the listener and arguments. The callbacks that use the listener check isAdded() first.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        bundle = null;
    }
}
