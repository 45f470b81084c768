/*
 * Serves as the home screen. When the user is signed in, it only opens the menu for a role and, if
 * the arguments carry a notification id, routes to one of three handlers. Otherwise it wires the
 * guest buttons and loads a paged list of tasks. buscarTareas sends an asynchronous request for
 * the current page, and the shared callback turns the response map into Tarea objects and appends
 * them to the tarea list. On the first non-empty page the callback builds the adapter and the
 * EndlessScrollListener, which then advances page and calls buscarTareas again as the user nears
 * the end. The fields page, pageLimit, tarea and adapter are shared by the callback and the scroll
 * listener, and onAttach must run first because it sets listener and bundle.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.ui.adapter.TareaAdapter;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class MainFragment extends Fragment {

    private static final String TAG = MainActivity.class.getName();
    /**
     * The host activity, cast in onAttach and cleared in onDetach; every navigation and analytics
     * call goes through it.
     */
    private FragmentInteraction listener;

    private View empty;

    /**
     * Holds the rows of every page loaded so far, in arrival order. The adapter wraps this same
     * list, so a clicked position i indexes straight into it.
     */
    private ArrayList<Tarea> tarea;
    private ListView listTarea;
    private ProgressBar progressTarea;
    private TareaAdapter adapter;
    private TextView registroRealizador;
    private LinearLayout contentTarea;

    /**
     * The fragment arguments captured in onAttach and read only in onViewCreated to route a
     * notification.
     */
    private Bundle bundle;

    /**
     * The page number sent with the next request, starting at 1. Only EndlessScrollListener
     * advances it, when the list's item count grows.
     */
    private int page = 1;
    /**
     * Starts at 1 and is replaced by num_total_pages from the first non-empty response. The scroll
     * listener stops fetching once page exceeds it.
     */
    private int pageLimit = page;
    /**
     * Kept so the failure callback can reset its loading flag. It stays null until the first
     * non-empty page arrives.
     */
    private EndlessScrollListener scrollListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        bundle = this.getArguments();

        // A host that does not implement FragmentInteraction fails here, at attach time, with a
        // message naming the activity.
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

        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The signed-in branch never looks up the list views and sends no request from here, so
        // the list fields stay unset.
        listener.onCheckedMenu(0);
        if (listener.isAutenticado()) {
            if (listener.isOnlyOfertante()) {
                listener.onAbrirMenuRolSinPila(MainActivity.ROL_OFERTANTE);
            } else {
                listener.onAbrirMenuRolSinPila(MainActivity.ROL_REALIZADOR);
            }

            // Routing happens only when the arguments hold "notification_id". Any value other than
            // "1", "2" or "3" leads to no navigation.
            if (bundle != null && !bundle.isEmpty() && bundle.containsKey(
                    "notification_id")) {

                String notificationId = bundle.getString("notification_id");

                if (notificationId != null) {
                    Log.d(TAG, "NOTIFICATION ID: " + notificationId);
                    if (notificationId.equals("1")) {
                        // Builds a Tarea that carries only the reference from "tarea_ref" and
                        // status 4, and hands it to the offer form.
                        Tarea tarea = new Tarea();
                        tarea.setReferencia(bundle.getString("tarea_ref"));
                        tarea.setStatusTarea(4);
                        listener.onAbrirOfertaForm(tarea);
                    } else if (notificationId.equals("2")) {
                        listener.onAbrirGestionPropuesta(bundle);
                    } else if (notificationId.equals("3")) {
                        listener.onAbrirOfertasRecibidas(bundle);
                    }
                }
            }
        } else {
            // Guest branch: looks up the list views and creates an empty tarea list before the
            // first request, because the callback writes into both.
            progressTarea = (ProgressBar) view.findViewById(R.id.progress_tarea);
            contentTarea = (LinearLayout) view.findViewById(R.id.content_tarea_main);
            registroRealizador = (TextView) view.findViewById(R.id.registro_realizador);
            listTarea = (ListView) view.findViewById(R.id.lista_tarea_main);
            empty = view.findViewById(R.id.text_empty_list_view);
            tarea = new ArrayList<>();

            TextView ultimosAnuncio = (TextView) view.findViewById(R.id.ver_ultimos_anuncio);
            TextView buscador = (TextView) view.findViewById(R.id.abrir_buscador);

            // Both this image and publicar_anuncio lead to onPublicarTarea. The registro image and
            // the registroRealizador text both call onAltaServicio with ROL_REALIZADOR.
            view.findViewById(R.id.img_publica).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.sendAnalytics("Home - Click pregunta publicar tarea");
                    listener.onPublicarTarea();
                }
            });

            ImageView registroImg = (ImageView) view.findViewById(R.id.img_registro);
            registroImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.sendAnalytics("Home - Click pregunta registro realizador");
                    listener.onAltaServicio(MainActivity.ROL_REALIZADOR);
                }
            });
            // A null adapter tells the first non-empty response to build the list, its listeners
            // and pageLimit. Later pages only notify the adapter. A view made again on returning
            // from the back stack starts over at page 1.
            adapter = null;
            page = 1;
            buscarTareas();

            view.findViewById(R.id.acceso_usuario_registrado).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.sendAnalytics("Home - Click acceso usuario registrado");
                    listener.onLoginUsuario();
                }
            });

            // The sign-out entry is hidden for guests.
            view.findViewById(R.id.cerrar_sesion).setVisibility(View.GONE);

            buscador.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.sendAnalytics("Home - Click cerrar sesi\u00f3n");
                    listener.onAbrirBuscador(MainActivity.ROL_REALIZADOR);
                }
            });

            registroRealizador.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.sendAnalytics("Home - Click registro realizador");
                    listener.onAltaServicio(MainActivity.ROL_REALIZADOR);
                }
            });

            view.findViewById(R.id.publicar_anuncio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.sendAnalytics("Home - Click publicar anuncio");
                    listener.onPublicarTarea();
                }
            });

            ultimosAnuncio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the list container on each click. Analytics are sent only when the
                    // list is being shown.
                    if (contentTarea.getVisibility() == View.VISIBLE) {
                        contentTarea.setVisibility(View.GONE);
                    } else {
                        listener.sendAnalytics("Home - Click ver ultimos anuncios");
                        contentTarea.setVisibility(View.VISIBLE);
                    }
                }
            });

            view.findViewById(R.id.funcion_tut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.sendAnalytics("Home - Click abrir c\u00f3mo funciona");
                    listener.onOpenComoFunciona();
                }
            });
        }
    }

    /**
     * One callback serves every page request. Success does nothing unless the fragment is visible,
     * so a reply that arrives after leaving the screen leaves the views alone.
     */
    Callback<ResponseBasic> callback = new Callback<ResponseBasic>() {
        @Override
        public void success(ResponseBasic basic, retrofit.client.Response response) {

            // Logs the request URL without its query string.
            Log.d(TAG, response.getUrl().split("\\?")[0]);
            if (isVisible()) {
                // An empty data map only installs the empty view. No adapter is built, and
                // pageLimit keeps its current value.
                if (basic.data.isEmpty()) {
                    listTarea.setEmptyView(empty);
                } else {
                    // Appends the new page to the shared list before either building the adapter
                    // or notifying it.
                    tarea.addAll(getTarea(basic));

                    if (adapter == null) {


                        listTarea.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_MOVE){
                                    listTarea.scrollBy(0, 1);
                                }

                                return false;
                            }
                        });

                        // On press, this stops the enclosing parent from intercepting touches so
                        // the list can scroll inside it, and on release it hands interception
                        // back. The event is passed to the list directly and reported as consumed.
                        listTarea.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int action = event.getAction();

                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        // Disallow ScrollView to intercept touch events.
                                        v.getParent().requestDisallowInterceptTouchEvent(true);
                                        break;

                                    case MotionEvent.ACTION_UP:
                                        // Allow ScrollView to intercept touch events.
                                        v.getParent().requestDisallowInterceptTouchEvent(false);
                                        break;
                                }

                                // Handle ListView touch events.
                                v.onTouchEvent(event);
                                return true;
                            }
                        });


                        // Read only from the first non-empty response. Later pages do not change
                        // pageLimit.
                        pageLimit = basic.num_total_pages;
                        listTarea.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                listener.onAbrirOfertaForm(tarea.get(i));
                            }
                        });
                        progressTarea.setVisibility(View.GONE);
                        listTarea.setVisibility(View.VISIBLE);
                        // The adapter is built on the same tarea list, so later addAll calls
                        // followed by notifyDataSetChanged show the new rows.
                        adapter = new TareaAdapter(getActivity(), tarea);

                        // A new scroll listener is created here, so its previousTotal starts at 4
                        // and loading starts true until the first page's rows are counted.
                        listTarea.setOnScrollListener(scrollListener = new EndlessScrollListener());
                        listTarea.setAdapter(adapter);
                        listTarea.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                listener.onAbrirOfertaForm(tarea.get(i));
                            }

                        });
                    } else {
                        // The rows were already added to the shared list above. This only redraws
                        // the list.
                        adapter.notifyDataSetChanged();

                    }


                }

            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // The empty view shows only while the list has no items. Items from earlier pages stay
            // visible after a failure, and the next scroll asks for the failed page again.
            if (scrollListener != null) scrollListener.loading = false;
            listTarea.setEmptyView(empty);
            progressTarea.setVisibility(View.GONE);
            Log.d(TAG, "error");
        }
    };

    /**
     * Asks for page `page` with 10 items. When signed in, it uses the variant that adds the auth
     * token. A new RestAdapter is built on each call, and the result comes back asynchronously
     * through callback.
     */
    public void buscarTareas() {
        if (listener.isAutenticado()) {
            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.jobs-service.example/api/").build();
            Request request = restAdapter.create(Request.class);
            request.tareasToken(page, 10, listener.getTokenAuth(), callback);
        } else {

            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://www.jobs-service.example/api/").build();
            Request request = restAdapter.create(Request.class);
            request.tareas(page, 10, callback);

        }
    }

    /**
     * Converts each entry of the data map into a Tarea in the map's iteration order. Professions
     * are joined with ", " after each apostrophe is escaped as \'. For example, ["A", "B"] first
     * gives " A, B,", and deleting the last and then the first character yields "A, B". An empty
     * array gives "".
     */
    private ArrayList<Tarea> getTarea(ResponseBasic basic) {


        ArrayList<Tarea> tareaArrayList = new ArrayList<Tarea>();
        Tarea tareaAux;
        for (String key : basic.data.keySet()) {
            Response aux = basic.data.get(key);
            StringBuilder auxProfesion = new StringBuilder();
            ArrayList<Oferta> ofertas = new ArrayList<>();

            if (aux.profesiones.length > 0) {
                for (String profesion : aux.profesiones) {
                    // In the replacement string, "\\\\'" is a literal backslash followed by an
                    // apostrophe, so O'Neil becomes O\'Neil.
                    auxProfesion.append(" ").append(profesion.replaceAll("'", "\\\\'")).append(",");
                }

                auxProfesion.deleteCharAt(auxProfesion.length() - 1);
                auxProfesion.deleteCharAt(0);
            }
            tareaAux = new Tarea(aux.id, aux.referencia, aux.descripcion, aux.codigoPostal, aux.ciudad, aux.provincia, aux.fechaPublicacion, aux.fechaCaducidad, aux.adjunto, aux.precio, auxProfesion.toString(), aux.urgente);
            // A missing offers array still sets an empty list, so every Tarea gets a non-null
            // offer list.
            if (aux.ofertas != null) {
                for (OfertaResponse auxOferta : aux.ofertas) {
                    Oferta oferta = new Oferta(auxOferta.of_fechaPublicacion, auxOferta.of_precio);
                    ofertas.add(oferta);
                }
            }
            tareaAux.setOferta(ofertas);
            tareaArrayList.add(tareaAux);


        }

        return tareaArrayList;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the detached activity.
        listener = null;
        bundle = null;
    }

    /**
     * Retrofit 1 endpoints. A void method with a Callback runs asynchronously and delivers its
     * result through that callback. Both methods hit /tareas with page and items_x_page as query
     * parameters.
     */
    interface Request {
        @GET("/tareas")
        void tareas(@Query("page") int page, @Query("items_x_page") int items, Callback<ResponseBasic> callback);

        @GET("/tareas")
        void tareasToken(@Query("page") int page, @Query("items_x_page") int items, @Query("token") String token, Callback<ResponseBasic> callback);
    }

    /**
     * Gson fills these by field name. data maps string keys to tasks, and only data and
     * num_total_pages are read by this class.
     */
    static class ResponseBasic {
        public Map<String, Response> data;
        private int items_x_page;
        private int num_results;
        private int page_actual;
        private int num_total_pages;

    }

    static class Response {
        private int id;
        private String referencia;
        private String descripcion;
        private String codigoPostal;
        private String ciudad;
        private String provincia;
        private String fechaPublicacion;
        private String fechaCaducidad;
        private String adjunto;
        private String precio;
        private String actividad;
        private String[] profesiones;
        private int urgente;
        private ArrayList<OfertaResponse> ofertas;

    }

    /**
     * Offer fields, each copied into an Oferta as publication date and price.
     */
    static class OfertaResponse {
        private String of_fechaPublicacion;
        private String of_precio;

    }

    /**
     * loading stays true until the list's item count grows past previousTotal. That growth marks
     * the requested page as arrived and advances page. The next page is then requested once the
     * end is within forLoadMore items, while page <= pageLimit. Example: the first page gives 10
     * items, which is more than 4, so page becomes 2. With 5 visible from position 0, 10 - 5 = 5
     * <= 0 + 10, so page 2 is fetched at once. With pageLimit 3, fetching stops once page reaches
     * 4. A failed request sets loading back to false, so the next scroll asks for that page again.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener {

        // The minimum amount of items to have below your current scroll position before loading more.
        private int forLoadMore = 10;
        // True if we are still waiting for the last set of data to load.
        private boolean loading = true;
        // Total item count seen after the last load.
        private int previousTotal = 4;

        public EndlessScrollListener() {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

            // A grown item count means the pending page has arrived.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    page++;
                }
            }
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + forLoadMore) && page <= pageLimit) {
                Log.d(TAG, "loading: " + loading);
                buscarTareas();
                // Setting loading after the call is safe here, because Retrofit 1 on Android runs
                // callbacks on the main thread, which cannot happen until this scroll event
                // finishes.
                loading = true;
            }
        }
    }
}
