/*
 * Shows a home menu that depends on the user's role: the role number from the arguments picks the
 * title, the colours and which button group becomes visible, and each button sends an analytics
 * label and then asks the host activity, through the FragmentInteraction listener, to open the
 * matching screen. After the views are bound, one GET request sends the auth token and the role to
 * a notices endpoint. Its reply fills three notice texts with counts and click actions, then swaps
 * the progress container for the notices container. The listener is set in onAttach and cleared in
 * onDetach, and the role read in onCreateView must be set before onViewCreated starts the request.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Fragment que gestiona el menu de ofertante y realizador de tareas.
 * <p>
 * La comunicacion con la activity es a traves de FragmentInteraction.
 */

public class MenuRolFragment extends Fragment {

    /**
     * Tag for the debug logs of the lifecycle methods and of the request's URL path.
     */
    public static final String TAG = MenuRolFragment.class.getName();
    /**
     * Both titles end in a newline, so the title view shows an empty line under the text.
     */
    public static final String TITLE_OFERTANTE = "ESPACIO DE OFERTANTE DE TAREAS \n";
    public static final String TITLE_REALIZADOR = "ESPACIO DE REALIZADOR DE TAREAS \n";
    //Objeto para la comunicacion con la activity contenedora.
    private FragmentInteraction listener;
    /**
     * Arguments captured in onAttach, read in onCreateView and set to null in onDetach.
     */
    private Bundle bundle;
    /**
     * Compared with MainActivity.ROL_OFERTANTE and ROL_REALIZADOR and sent as the tipo query
     * parameter; it stays 0 on a new instance whose arguments carry no "rol" key.
     */
    private int rol;
    private TextView title;
    private TextView aviso1;
    private TextView aviso2;
    private TextView aviso3;
    /**
     * This notices container and the progress container below are only swapped once a successful
     * reply has been handled.
     */
    private LinearLayout avisoContent;
    private LinearLayout progressBarContent;

    /**
     * Evento que se ejecuta cuando el fragmento se asocia a la activity.
     * Se inicializa la comunicacion con la activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Taken here so that onCreateView, which runs after attach, can read the role.
        bundle = getArguments();
        try {
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name so the host that lacks the interface is easy to
            // spot.
            throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Leemos el rol recibido en los argumentos
        if (bundle != null && (!bundle.isEmpty() && (bundle.containsKey("rol")))) {
            // Missing arguments or a missing key leave rol at its previous value.
            rol = bundle.getInt("rol");
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_menu_rol, container, false);
    }

    /*
    * Configuracion de los elementos graficos una vez creados.
    */
    @Override
    public void onViewCreated(View v, Bundle instance) {
        super.onViewCreated(v, instance);
        avisoContent = (LinearLayout) v.findViewById(R.id.aviso_content);
        progressBarContent = (LinearLayout) v.findViewById(R.id.progress_aviso);
        aviso1 = (TextView) v.findViewById(R.id.txt_menu_aviso1);
        aviso2 = (TextView) v.findViewById(R.id.txt_menu_aviso2);
        aviso3 = (TextView) v.findViewById(R.id.txt_menu_aviso3);
        title = (TextView) v.findViewById(R.id.title_menu_rol);

        // The five buttons of both roles get listeners, but only the group made visible below can
        // be seen; each click logs an analytics label before the navigation call.
        v.findViewById(R.id.btn_menu_anuncio_publicado).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.sendAnalytics("Home realizador - Abrir anuncios publicados");
                listener.onAbrirAnunciosPublicados();
            }
        });

        v.findViewById(R.id.btn_menu_buscar_trabajo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.sendAnalytics("Home realizador - Abrir buscador de trabajos");
                // Passes the realizador constant, not the rol field.
                listener.onAbrirBuscador(MainActivity.ROL_REALIZADOR);
            }
        });

        v.findViewById(R.id.btn_menu_gestion_propuesta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.sendAnalytics("Home realizador - Abrir gestión de ofertas hechas");
                listener.onAbrirGestionPropuesta();
            }
        });

        v.findViewById(R.id.btn_menu_propuesta_recibida).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.sendAnalytics("Home ofertante - Abrir ofertas recibidas");
                listener.onAbrirOfertasRecibidas();
            }
        });

        v.findViewById(R.id.btn_menu_publicar_tarea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.sendAnalytics("Home ofertante - Abrir formulario para publicar tarea");
                listener.onPublicarTarea();
            }
        });

        TextView bienvenida = (TextView)v.findViewById(R.id.txt_mensaje_menu_rol);
        // Runs after the notice views are bound, because the asynchronous reply writes into them,
        // and after onAttach has set the listener, which supplies the token.
        this.getAviso();
        // Greeting is hola, a space, the user's name, a newline and the menu question.
        bienvenida.setText(getResources().getString(R.string.hola)+" "+this.listener.getNombre()+" \n" + getResources().getString(R.string.menu_desea_hacer));

        //Interfaz para el rol ofertante
        if (rol == MainActivity.ROL_OFERTANTE) {
            title.setText(TITLE_OFERTANTE);
            title.setTextColor(getResources().getColor(R.color.my_white));
            bienvenida.setTextColor(getResources().getColor(R.color.my_black));
            // Only the ofertante layout changes the content_menu background; the realizador one
            // keeps the layout's own colour.
            v.findViewById(R.id.content_menu).setBackgroundColor(getResources().getColor(R.color.my_blue));
            v.findViewById(R.id.content_menu_ofertante).setVisibility(View.VISIBLE);
        } else {    //Interfaz para el rol realizador
            title.setText(TITLE_REALIZADOR);
            title.setTextColor(getResources().getColor(R.color.my_blue));
            bienvenida.setTextColor(getResources().getColor(R.color.my_blue));
            v.findViewById(R.id.content_menu_realizador).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onStop() {
        // Both lifecycle overrides only log and call super.
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    /**
     * Retrofit 1 service: token and tipo become query parameters, and the void return with a
     * Callback makes the call asynchronous.
     */
    interface Request {
        @GET("/usuarios/get-avisos")
        void getAvisos(@Query("token") String token,
                               @Query("tipo") Integer tipo,
                               Callback<ResponseAviso> callback);
    }

    private void getAviso(){

        // A new adapter and service are built on every call, which means on every onViewCreated.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("https://www.tareas-app.example/api/")
                .build();
        Request services = adapter.create(Request.class);

        // rol is autoboxed to the Integer that the tipo parameter expects.
        services.getAvisos(listener.getTokenAuth(), this.rol, new Callback<ResponseAviso>() {
            @Override
            public void success(ResponseAviso responseAviso, Response response) {
                // The reply can arrive after the fragment has left its activity, and getResources
                // and the listener both need it attached, so a detached fragment ignores the
                // reply.
                if(isAdded()) {
                    // Splitting at the first question mark logs only the path, so the token and
                    // tipo query values stay out of the log.
                    Log.d(TAG, response.getUrl().split("\\?")[0]);
                    // Only an error of 0 with an object result counts as accepted; any other reply
                    // falls to the else branch.
                    if ((responseAviso.error == 0) && (responseAviso.result.isJsonObject())) {

                        JsonObject result = responseAviso.result.getAsJsonObject();

                        if (rol == MainActivity.ROL_REALIZADOR) {

                            if((result.get("ofertas-zona") != null) && (result.get("ofertas-zona").isJsonObject())){
                                // The text is tienes, a space and the msg string with its last six
                                // characters removed; a 20-character msg keeps its first 14.
                                aviso1.setText(getResources().getString(R.string.tienes)+" "+
                                        result.get("ofertas-zona").getAsJsonObject().get("msg").getAsString().substring(0,(result.get("ofertas-zona").getAsJsonObject().get("msg").getAsString().length()-6)));
                                // The click action is set only when the key is present, so the
                                // fallback text is not clickable.
                                aviso1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        listener.sendAnalytics("Home realizador - Abrir tareas recibidas");
                                        listener.onTareaRecibida();
                                    }
                                });
                            }else{
                                aviso1.setText(getResources().getString(R.string.sin_tarea_recibida_menu));
                            }

                            if((result.get("tareas-con-pujas") != null) && (result.get("tareas-con-pujas").isJsonObject())){
                                // The count is the length of the avisos array, not a number sent
                                // by the server.
                                int cant = result.get("tareas-con-pujas").getAsJsonObject().get("avisos").getAsJsonArray().size();
                                // Only exactly 1 takes the singular string; 0 or 3 give, for
                                // example, tienes 3 followed by the plural string.
                                if (cant == 1) {
                                    aviso2.setText(getResources().getString(R.string.tienes) +" "+
                                            cant +" "+
                                            getResources().getString(R.string.aviso_tarea_puja_singular));
                                } else {
                                    aviso2.setText(getResources().getString(R.string.tienes)+" "+
                                            cant +" "+
                                            getResources().getString(R.string.aviso_tarea_puja_plural));
                                }
                                aviso2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        listener.sendAnalytics("Home realizador - Abrir gestión de ofertas");
                                        // Opens proposal management with the "enviadas" argument,
                                        // unlike the button's call with no argument.
                                        listener.onAbrirGestionPropuesta("enviadas");
                                    }
                                });
                            }else{
                                aviso2.setText(getResources().getString(R.string.sin_oferta_tarea));
                            }

                            if ((result.get("mensajes-no-leidos") != null) && (result.get("mensajes-no-leidos").isJsonObject())) {
                                // For unread messages the count comes from the num integer, not
                                // from an array length.
                                int cant = result.get("mensajes-no-leidos").getAsJsonObject().get("num").getAsInt();
                                if (cant == 1) {
                                    aviso3.setText(getResources().getString(R.string.tienes) +" "+
                                            cant + " " + getResources().getString(R.string.aviso_mensaje_singular));
                                } else{
                                    aviso3.setText(getResources().getString(R.string.tienes) + " "+
                                            cant + " "+
                                            getResources().getString(R.string.aviso_mensaje_plural));
                                }
                            }else {
                                aviso3.setText(getResources().getString(R.string.sin_mensaje_bandeja_menu));
                            }
                        }

                        // A separate if, not an else, so a rol matching neither constant fills
                        // none of the texts.
                        if (rol == MainActivity.ROL_OFERTANTE) {
                            if((result.get("ofertas-nuevas-recibidas") != null) && (result.get("ofertas-nuevas-recibidas").isJsonObject())){
                                // Same array-length count as for tareas-con-pujas, with singular
                                // only for exactly 1.
                                int cant = result.get("ofertas-nuevas-recibidas").getAsJsonObject().get("avisos").getAsJsonArray().size();

                                if (cant == 1) {
                                    aviso1.setText(getResources().getString(R.string.tienes) + " " +
                                            cant + " " +
                                            getResources().getString(R.string.aviso_nueva_oferta_singular));
                                }else {
                                    aviso1.setText(getResources().getString(R.string.tienes) + " " +
                                            cant + " " +
                                            getResources().getString(R.string.aviso_nueva_oferta_plural));
                                }
                                aviso1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        listener.sendAnalytics("Home ofertante - Ver nuevas ofertas recibidas");
                                        listener.onAbrirOfertasRecibidas();
                                    }
                                });
                            }else{
                                // Same none text as the realizador branch uses for its first
                                // notice.
                                aviso1.setText(getResources().getString(R.string.sin_tarea_recibida_menu));
                            }

                            if ((result.get("tareas-prox-caducan") != null) && (result.get("tareas-prox-caducan").isJsonObject())) {
                                // Count of the avisos array under tareas-prox-caducan, with the
                                // same singular and plural rule.
                                int cant = result.get("tareas-prox-caducan").getAsJsonObject().get("avisos").getAsJsonArray().size();

                                if (cant == 1) {
                                    aviso2.setText(getResources().getString(R.string.tienes) + " " +
                                            cant + " " +
                                            getResources().getString(R.string.aviso_tarea_caduca_singular));
                                } else {
                                    aviso2.setText(getResources().getString(R.string.tienes) + " " +
                                            cant + " " +
                                            getResources().getString(R.string.aviso_tarea_caduca_plural));
                                }
                                aviso2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        listener.sendAnalytics("Home ofertante - Ver anuncios publicados");
                                        listener.onAbrirAnunciosPublicados();
                                    }
                                });
                            }else {
                                aviso2.setText(getResources().getString(R.string.sin_tarea_caduca_menu));
                            }

                            if ((result.get("mensajes-no-leidos") != null) && (result.get("mensajes-no-leidos").isJsonObject())) {
                                int cant = result.get("mensajes-no-leidos").getAsJsonObject().get("num").getAsInt();
                                if (cant == 1) {
                                    aviso3.setText(getResources().getString(R.string.tienes) + " " +
                                            cant + " " +
                                            getResources().getString(R.string.aviso_mensaje_singular));
                                } else{
                                    aviso3.setText(getResources().getString(R.string.tienes)+" "+
                                            cant+" "+
                                            getResources().getString(R.string.aviso_mensaje_plural));
                                }
                            }else {
                                aviso3.setText(getResources().getString(R.string.sin_mensaje_bandeja_menu));
                            }
                        }

                        // The inbox action is attached on any accepted reply, even when the
                        // mensajes-no-leidos key is missing and the none text is shown.
                        aviso3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.sendAnalytics("Home - Abrir bandeja de entrada");
                                listener.onAbrirBandejaEntrada();
                            }
                        });

                    } else {
                        // On a rejected reply each role gets its "none" texts, and no notice gets
                        // a click listener.
                        aviso3.setText(getResources().getString(R.string.sin_mensaje_bandeja_menu));
                        if (rol == MainActivity.ROL_REALIZADOR) {
                            aviso1.setText(getResources().getString(R.string.sin_tarea_recibida_menu));
                            aviso2.setText(getResources().getString(R.string.sin_oferta_tarea));
                        }

                        if (rol == MainActivity.ROL_OFERTANTE) {
                            aviso1.setText(getResources().getString(R.string.sin_tarea_recibida_menu));
                            aviso2.setText(getResources().getString(R.string.sin_tarea_caduca_menu));
                        }
                    }

                    // Runs after both accepted and rejected replies, so the notices replace the
                    // progress view either way.
                    progressBarContent.setVisibility(View.GONE);
                    avisoContent.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The failure path only logs the request path, with the query cut off as on
                // success.
                Log.d(TAG, error.getUrl().split("\\?")[0]);
            }
        });

    }
    /**
     * Gson fills these fields by name from the JSON reply; result is kept as a JsonElement so its
     * type can be checked with isJsonObject before it is read as an object.
     */
    public class ResponseAviso{
        int error;
        JsonElement result;
    }

    /*
  * Limpieza de los recursos utilizados por el fragment.
  */
    @Override
    public void onDetach() {
        // After detaching, isAdded is false, so a late reply no longer reaches the nulled
        // listener.
        super.onDetach();
        listener = null;
        bundle = null;
    }

}
