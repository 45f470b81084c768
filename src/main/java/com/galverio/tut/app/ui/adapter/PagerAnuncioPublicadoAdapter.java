/*
 * Builds a three-tab pager of the client's published tasks, where each tab is a
 * StateAnuncioFragment given an estado filter (en_proceso, finalizadas, caducan) and a message for
 * an empty list. Each fragment takes its arguments and its FragmentInteraction host in onAttach,
 * reads them in onCreateView, and once its views exist asks the /tareas/get-by-cliente endpoint
 * for page 1 with the host's auth token. The shared callback turns the JSON reply into Tarea
 * objects with their Oferta lists and fills a ListAnunciosAdapter. An EndlessScrollListener then
 * requests the following pages as the user nears the end of the list, until the page count
 * reported by the server is reached.
 */
package com.galverio.tut.app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Profesion;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.ui.fragment.OfertaFormFragment;
import com.galverio.tut.app.ui.fragment.OfertaRecibidaFragment;
import com.galverio.tut.app.utils.helpers.LogUtils;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Adapter para gestionar los fragmentos del pager de anuncios publicados
 */
public class PagerAnuncioPublicadoAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = PagerAnuncioPublicadoAdapter.class.getName();
    private String[] title;
    private OfertaFormFragment ofertaFormFragment;
    private Context context;

    public PagerAnuncioPublicadoAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        // Tab count and titles both come from this string array, while getItem builds fragments
        // only for positions 0 to 2.
        this.title = context.getResources().getStringArray(R.array.title_pager_anuncio_publicado);
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("Posiciona: ", position + "");
        StateAnuncioFragment fragment;
        Bundle arguments;

        // Each case sets the estado value the fragment sends as the estado query parameter; the
        // caducan tab also gets its own empty-list message.
        switch (position) {
            case 0:
                fragment = new StateAnuncioFragment();
                arguments = new Bundle();
                arguments.putString("estado", "en_proceso");
                arguments.putString("empty_message", context.getString(R.string.sin_tareas_publicadas));
                fragment.setArguments(arguments);
                break;
            case 1:
                fragment = new StateAnuncioFragment();
                arguments = new Bundle();
                arguments.putString("estado", "finalizadas");
                arguments.putString("empty_message", context.getString(R.string.sin_tareas_publicadas));
                fragment.setArguments(arguments);
                break;
            case 2:
                //Tareas que caducan
                fragment = new StateAnuncioFragment();
                arguments = new Bundle();
                arguments.putString("estado", "caducan");
                arguments.putString("empty_message", context.getString(R.string.sin_tareas_caduca_publicadas));
                fragment.setArguments(arguments);
                break;
            default:
                fragment = null;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return title.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return title[position];
    }

    public OfertaFormFragment getOfertaFormFragment() {
        return ofertaFormFragment;
    }

    public void setOfertaFormFragment(OfertaFormFragment ofertaFormFragment) {
        this.ofertaFormFragment = ofertaFormFragment;
    }

    /**
     * Shows one filtered, paged list of published tasks; page, pageLimit, adapter and previousData
     * are shared by executeCall, the callback and the scroll listener. executeCall needs listener
     * set (onAttach) and estado read (onCreateView) before it runs.
     */
    public static class StateAnuncioFragment extends Fragment {
        private static final String TAG = LogUtils.makeLogTag(OfertaRecibidaFragment.class);
        /**
         * Empty until onCreateView copies the argument; an empty value is still sent as the estado
         * query parameter.
         */
        public String estado = "";
        private TextView empty;
        private String empty_message;
        private ListAnunciosAdapter adapter;
        private ArrayList<Tarea> tareas;
        private Tarea tarea;
        /**
         * 1-based number of the page to request; the scroll listener advances it only after the
         * previous page's rows have arrived.
         */
        private int page = 1;
        /**
         * Sent as items_x_page, so each request asks for up to ten tasks.
         */
        private static final String PAGE_SIZE = "10";
        /**
         * Starts equal to page so no extra page is requested before the first reply; each reply
         * with results overwrites it with num_total_pages.
         */
        private int pageLimit = page;
        private ListView taskContent;
        private ProgressBar contentProgressBar;
        /**
         * Task list built from the first reply and handed to the adapter; later pages are appended
         * to it.
         */
        private ArrayList<Tarea> previousData;
        private Bundle bundle;
        private EndlessScrollListener scrollListener;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Arguments are captured here and parsed in onCreateView.
            bundle = getArguments();
            try {
                // The host supplies the auth token for every request and is passed on to the list
                // adapter, so it must implement FragmentInteraction; otherwise attaching fails at
                // once with a clearer message.
                listener = (FragmentInteraction) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Resetting page and adapter makes a recreated view start again from page 1 and build
            // a fresh adapter on the first reply instead of appending to the old list.
            page = 1;
            adapter = null;

            if (bundle != null && !bundle.isEmpty()) {
                if (bundle.containsKey("estado")) {
                    estado = bundle.getString("estado");
                }
                if (bundle.containsKey("empty_message")) {
                    empty_message = bundle.getString("empty_message");
                } else {
                    // Falls back to the generic message when the argument is missing.
                    empty_message = getString(R.string.sin_tareas_publicadas);
                }
            } else {
                empty_message = getString(R.string.sin_tareas_publicadas);
            }

            LayoutInflater inflaterLayout = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflaterLayout.inflate(R.layout.fragment_list_anuncio_publicado, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            empty = (TextView) view.findViewById(R.id.text_empty_list_view);
            empty.setText(empty_message);
            taskContent = (ListView) view.findViewById(R.id.list_anuncio_publicado);
            contentProgressBar = (ProgressBar) view.findViewById(R.id.content_pg_anuncio);
            // The request starts only here because the callback shows or hides these views.
            executeCall();
        }

        /*obtenemos las ofertas de una tarea a partir del array json; null si no hay ninguna*/
        private ArrayList<Oferta> getDeals(JsonArray items) {
            ArrayList<Oferta> ofertas;
            // Returns null rather than an empty list for an empty array; getTasks only calls this
            // with a non-empty array.
            if (items.size() <= 0) {
                return null;
            }

            ofertas = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                final JsonObject itemJ = items.get(i).getAsJsonObject();

                // Every key read below must be present and hold a value: a missing key makes get
                // return null and the chained call throws, and the exception propagates through
                // getTasks into the callback.
                final JsonObject usuario = itemJ.get("usuario_realizador").getAsJsonObject();
                final Usuario usuario_realizador = new Usuario();
                usuario_realizador.setId(usuario.get("id").getAsString());
                usuario_realizador.getDatos_realizador().setNombreComercial(usuario.get("nombreComercial").getAsString());

                final Oferta oferta = new Oferta();
                oferta.setFechaPublicacion(itemJ.get("fechaPublicacion").getAsString());
                oferta.setFechaAceptacion(itemJ.get("fechaAceptacion").getAsString());
                oferta.setEstado(itemJ.get("estado").getAsString());
                oferta.setId(itemJ.get("id").getAsString());
                oferta.setPrecio(itemJ.get("precio").getAsString());
                oferta.setUrlAdjunto(itemJ.get("adjunto").getAsString());
                oferta.setObservacion(itemJ.get("observaciones").getAsString());
                oferta.setProveedor(usuario_realizador);

                ofertas.add(oferta);
            }
            return ofertas;
        }

        /**
         * obtenemos las tareas de los datos obtenidos de la consulta
         *
         * @param data JSONObject de los datos
         * @return Array de tipo Tarea
         */
        private ArrayList<Tarea> getTasks(JsonObject data) {
            // Each entry of data is one task object; keys are ignored and tasks are added in the
            // object's entry order.
            Set<Map.Entry<String, JsonElement>> entrySet = data.entrySet();
            ArrayList<Tarea> tareas = new ArrayList<>();

            for (Map.Entry<String, JsonElement> entry : entrySet) {
                Tarea tarea = new Tarea();
                final JsonObject dataJ = data.get(entry.getKey()).getAsJsonObject();
                Log.d(TAG, dataJ.toString());
                tarea.setId(dataJ.get("id").getAsInt());
                tarea.setUrgente(dataJ.get("urgente").getAsInt());
                tarea.setReferencia(dataJ.get("referencia").getAsString());
                tarea.setDescripcion(dataJ.get("descripcion").getAsString());
                tarea.setCodigoPostal(dataJ.get("codigoPostal").getAsString());
                tarea.setCiudad(dataJ.get("ciudad").getAsString());
                tarea.setProvincia(dataJ.get("provincia").getAsString());
                tarea.setUrlAdjunto(dataJ.get("adjunto").getAsString());
                tarea.setFechaPublicacion(dataJ.get("fechaPublicacion").getAsString());
                tarea.setFechaCaducidad(dataJ.get("fechaCaducidad").getAsString());
                tarea.setUrlAdjunto(dataJ.get("adjunto").getAsString());
                tarea.setPrecio(dataJ.get("precio").getAsString());

                // Builds the comma-separated profession text while adding one Profesion per entry;
                // for example ["Fontanero", "Pintor"] first gives " Fontanero, Pintor," and
                // trimming the first and last character leaves "Fontanero, Pintor".
                StringBuilder auxProfesion = new StringBuilder();
                if (dataJ.get("profesiones").getAsJsonArray().size() > 0) {
                    for (int i = 0; i < dataJ.get("profesiones").getAsJsonArray().size(); i++) {
                        Profesion pro = new Profesion(dataJ.get("profesiones").getAsJsonArray().get(i).getAsString());
                        tarea.getProfesion().add(pro);
                        // Apostrophes are escaped with a backslash only in this text, so l'art
                        // becomes l\'art, while the Profesion objects keep the raw value.
                        auxProfesion.append(" ").append(dataJ.get("profesiones").getAsJsonArray().get(i).getAsString().replaceAll("'", "\\\\'")).append(",");
                    }

                    //quitar el espacio inicial y la coma final
                    auxProfesion.deleteCharAt(0);
                    // Both deletions sit inside the size check because on an empty array the
                    // builder is empty and deleteCharAt would throw.
                    auxProfesion.deleteCharAt(auxProfesion.length() - 1);
                }

                // With no professions this stores an empty string.
                tarea.setProfesionComa(auxProfesion.toString());

                //las ofertas pues lo mismo
                if (dataJ.get("ofertas").getAsJsonArray().size() > 0) {
                    tarea.setOferta(getDeals(dataJ.get("ofertas").getAsJsonArray()));
                }

                tareas.add(tarea);
            }
            return tareas;
        }

        /**
         * Ejecuta el llamado a la API para realizar la consulta con los parametros para el tipo
         * de consulta
         */
        private void executeCall() {
            // A new RestAdapter and Tasks proxy are built on every call, from the url_base
            // resource.
            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(getResources().getString(R.string.url_base));

            RestAdapter restAdapter = builder.build();
            Tasks tasks = restAdapter.create(Tasks.class);

            // Asynchronous: the reply arrives later in mCallBack, and the page sent is the current
            // value of page, which the scroll listener has already advanced.
            tasks.tasks(listener.getTokenAuth(), estado, Integer.toString(page), PAGE_SIZE, mCallBack);
        }

        //definimos la llamada a la api y definimos los metodos con el objeto Tasks

        interface Tasks {

            @GET("/tareas/get-by-cliente")
            void tasks(
                    @Query("token") String token,
                    @Query("estado") String estado,
                    @Query("page") String page,
                    @Query("items_x_page") String itemsPagina,
                    Callback<JsonElement> cb
            );

        }

        /**
         * Define un AbsListView.OnScrollListener que se dispara al cumplir con las condiciones
         * de fin del scroll, para esos casos se dispara una nueva consulta actualizando la
         * información
         */
        private class EndlessScrollListener implements AbsListView.OnScrollListener {

            /**
             * Number of rows before the end at which the next page is requested.
             */
            private int forLoadMore = 6;

            // True if we are still waiting for the last set of data to load.
            private boolean loading = true;

            // The total number of items in the data set after the last load
            private int previousTotal = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }


            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // The first scroll event after new rows arrive (total grows past previousTotal)
                // ends the wait and advances page to the next one to fetch.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                        page++;
                    }
                }
                // Requests more when the rows not yet visible are within forLoadMore of the top
                // visible row; for example with 10 rows, 5 visible and the first at index 0, 10 -
                // 5 = 5 <= 0 + 6, so page 2 is requested if pageLimit is at least 2.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + forLoadMore)) {
                    // Once page passes pageLimit no more calls are made; with pageLimit 3, pages 2
                    // and 3 are fetched and page then becomes 4.
                    if (page <= pageLimit) {
                        executeCall();
                        // Setting loading blocks further requests until the list grows again or a
                        // failure clears it.
                        loading = true;
                    }
                }
            }
        }

        /*procesa la respuesta de la API y rellena la lista de tareas*/

        private final Callback<JsonElement> mCallBack = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                // Retrofit delivers the reply asynchronously, so the isAdded check skips the work
                // when the fragment is no longer attached.
                if (isAdded()) {
                    Log.d(TAG, jsonElement.toString());
                    if (jsonElement.getAsJsonObject().get("num_results").getAsInt() > 0) {
                        // num_total_pages is read as a string and parsed, so a non-numeric value
                        // throws NumberFormatException.
                        pageLimit = Integer.parseInt(jsonElement.getAsJsonObject().get("num_total_pages").getAsString());
                        //obtener los datos en formato json
                        JsonObject data = jsonElement.getAsJsonObject().get("data").getAsJsonObject();

                        // A null adapter marks the first page for this view: the list is revealed,
                        // and the scroll listener is created only now so it starts counting from
                        // the first rows.
                        if (adapter == null) {
                            contentProgressBar.setVisibility(View.GONE);
                            taskContent.setVisibility(View.VISIBLE);
                            previousData = getTasks(data);
                            adapter = new ListAnunciosAdapter(getActivity(), previousData, estado, listener);
                            taskContent.setOnScrollListener(scrollListener = new EndlessScrollListener());
                            taskContent.setAdapter(adapter);
                        } else {
                            // Later pages are appended to previousData and the adapter is told to
                            // redraw.
                            previousData.addAll(getTasks(data));
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A reply with no results shows the list with the empty view carrying
                        // empty_message.
                        taskContent.setVisibility(View.VISIBLE);
                        contentProgressBar.setVisibility(View.GONE);
                        taskContent.setEmptyView(empty);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAdded()) {
                    // la url lleva el token en la query; se registra sin ella
                    String url = error.getUrl();
                    // Splitting at the first question mark keeps only the path part; a null url is
                    // logged as null.
                    LogUtils.LOGE(TAG, url != null ? url.split("\\?")[0] : null);
                    LogUtils.LOGE(TAG, error.toString());
                    // Only a failure before any rows were shown switches to the empty view. Rows
                    // already loaded stay visible, and the failed page is asked again on the next
                    // scroll.
                    if (adapter == null) {
                        taskContent.setVisibility(View.VISIBLE);
                        contentProgressBar.setVisibility(View.GONE);
                        taskContent.setEmptyView(empty);
                    } else {
                        scrollListener.loading = false;
                    }
                }

            }
        };
        /**
         * Set in onAttach; the token for every request comes from it.
         */
        private FragmentInteraction listener;
    }
}
