package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Profesion;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.ui.adapter.ListOfertaTareaAdapter;
import com.galverio.tut.app.utils.helpers.LogUtils;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * {@link android.support.v4.app.Fragment} subclass that shows the incoming bids.
 */
public class OfertaRecibidaFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag(OfertaRecibidaFragment.class);
    private static final String PAGE_SIZE = "10";

    private FragmentInteraction listener;
    private View empty;
    private ListView dealContent;
    private ListOfertaTareaAdapter adapter;
    private Bundle bundle;

    private ArrayList<Tarea> tasks;
    private int page = 1;
    /**
     * pageLimit starts equal to page (1), so scrolling asks for nothing beyond page 1 until a
     * response sets num_total_pages.
     */
    private int pageLimit = page;
    private int forLoadMore = 0;

    /**
     * A public no-argument constructor lets the system recreate the fragment. Arguments must go
     * through setArguments.
     */
    public OfertaRecibidaFragment(){

    }

    /**
     *
     * @return an instance of this fragment.
     */
    public static OfertaRecibidaFragment newInstance(){
        return new OfertaRecibidaFragment();
    }

    /**
     *
     * @param activity the current activity where it is attached and must implement the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The arguments are read once on attach and kept until onDetach clears them.
        bundle  = getArguments();
        try {
            // The host activity must implement FragmentInteraction. Otherwise the cast fails with
            // a message naming the activity.
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement FragmentInteraction");
        }
    }

    /**
     *
     * @param savedInstanceState the fragment state when it is called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     *
     * @param inflater for creating the view.
     * @param container the container to place the view.
     * @param savedInstanceState the state of the fragment when it is called.
     * @return the root view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_oferta_recibida, container, false);
    }

    /**
     *
     * @param view the created view of the fragment.
     * @param savedInstanceState the state of the fragment when it is called.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        empty = view.findViewById(R.id.text_empty_list_view);
        dealContent = (ListView) view.findViewById(R.id.lista_oferta_recibida);
    }

    /**
     *
     * Resets the paging and loads the task from the arguments or requests the deals from the server.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Setting adapter to null marks the next list response as a first page, so the success
        // callback replaces the list and closes the loader instead of appending.
        page = 1;
        adapter = null;
        tasks = new ArrayList<>();

        // A serialized task takes precedence over oferta_id. With neither, the paged list is
        // requested.
        if (bundle != null && !bundle.isEmpty() && (bundle.containsKey("task") || bundle.containsKey("oferta_id"))){
            if (bundle.containsKey("task")) {
                LogUtils.LOGD(TAG, "El bundle contiene la tarea");
                // The task passed in the arguments is shown directly without a server call. No
                // scroll listener is attached, so nothing is paged.
                tasks.add((Tarea) bundle.getSerializable("task"));
                adapter = new ListOfertaTareaAdapter(getActivity(),
                    tasks, listener);

                dealContent.setAdapter(adapter);
            }else if (bundle.containsKey("oferta_id")) {
                executeCallGetTask(bundle.getString("oferta_id"));
            }
        }else {
            // The loader is opened here for the list request. executeCallGetTask opens its own.
            listener.onOpenDialogLoader();
            LogUtils.LOGD(TAG, "El bundle es nulo, talvez este  esta vacio o no contiene la tarea");
            executeCallGetDeals();
        }
    }

    /**
     *
     * @param id of the deal to request from the server.
     */
    private void executeCallGetTask(String id){
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(getResources().getString(R.string.url_base))
            .build();

        // Retrofit runs the request asynchronously and delivers the result to mCallBackTask.
        restAdapter.create(Deals.class)
            .deal(listener.getTokenAuth(), id, mCallBackTask);
    }

    /**
     * Requests the current page of the user's tasks in progress with their deals.
     */
    private void executeCallGetDeals(){
        RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(getResources().getString(R.string.url_base))
            .build();

        // PAGE_SIZE is sent as items_x_page, so each page asks for 10 tasks in state "en_proceso".
        // The page number goes as text.
        restAdapter.create(Deals.class)
            .deals(listener.getTokenAuth(), Integer.toString(page),
                "en_proceso", PAGE_SIZE, mCallBack);
    }

    /**
     *
     * @param jsonArray the json array with the deals returned by the server.
     * @return an array of deal with each of the element inside that json array.
     */
    private ArrayList<Oferta> getDeals(JsonArray jsonArray){
        ArrayList<Oferta> deals;
        // An empty array yields an empty list.
        if (jsonArray.size() <= 0){
            deals = new ArrayList<>();
        }else {
            deals = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++){
                JsonObject dealJsonObject = jsonArray.get(i).getAsJsonObject();
                // Every field read here must be present and non-null. A missing key or a JSON null
                // makes the get call or getAsString throw, and the whole page fails to parse.
                JsonObject userJsonObject = dealJsonObject.get("usuario_realizador").getAsJsonObject();

                Usuario user = new Usuario();
                    user.setId(userJsonObject.get("id").getAsString());
                    user.getDatos_realizador().setNombreComercial(userJsonObject.get("nombreComercial")
                        .getAsString());

                Oferta deal = new Oferta();
                    deal.setFechaPublicacion(dealJsonObject.get("fechaPublicacion")
                        .getAsString());
                    deal.setFechaAceptacion(dealJsonObject.get("fechaAceptacion")
                        .getAsString());
                    deal.setEstado(dealJsonObject.get("estado").getAsString());
                    deal.setId(dealJsonObject.get("id").getAsString());
                    deal.setProveedor(user);
                    deal.setPrecio(dealJsonObject.get("precio").getAsString());
                    deal.setUrlAdjunto(dealJsonObject.get("adjunto").getAsString());

                Log.d(TAG, deal.getUrlAdjunto());

                deal.setObservacion(dealJsonObject.get("observaciones").getAsString());

                deals.add(deal);
            }

        }

        return deals;
    }

    /**
     *
     * @param data with all the information of it and the valuable information to make an array
     *             of task extracted from it.
     * @return an array of task created from the data.
     */
    private ArrayList<Tarea> getTasks(JsonObject data){
        ArrayList<Tarea> tasks = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            Tarea task = new Tarea();
            JsonObject object = data.get(entry.getKey()).getAsJsonObject();

                task.setDescripcion(object.get("descripcion").getAsString());
                task.setReferencia(object.get("referencia").getAsString());
                task.setFechaPublicacion(object.get("fechaPublicacion").getAsString());
                task.setCiudad(object.get("ciudad").getAsString());
                task.setFechaCaducidad(object.get("fechaCaducidad").getAsString());
                task.setPrecio(object.get("precio").getAsString());
                task.setUrlAdjunto(object.get("adjunto").getAsString());

                StringBuilder auxProfesion = new StringBuilder();
                // This builds a comma-separated list of professions with single quotes escaped as
                // \'. Example: ["a","O'b"] becomes " a, O\'b," and, after trimming the first and
                // last character, "a, O\'b". The trimming only runs when the array is non-empty,
                // so an empty array leaves "".
                if(object.get("profesiones").getAsJsonArray().size() > 0){
                    for (int i = 0; i < object.get("profesiones").getAsJsonArray().size(); i++){
                        auxProfesion.append(" ").append(object.get("profesiones")
                            .getAsJsonArray().get(i)
                            .getAsString().replaceAll("'", "\\\\'"))
                            .append(",");
                    }
                    auxProfesion.deleteCharAt(0);
                    auxProfesion.deleteCharAt(auxProfesion.length() - 1);
                }

                task.setProfesionComa(auxProfesion.toString());

                // A task is kept only when it has at least one parsed offer. Others are skipped,
                // but their offer count is still logged below.
                if (object.get("ofertas").getAsJsonArray().size() > 0) {
                    ArrayList<Oferta> deals = getDeals(object.get("ofertas").getAsJsonArray());

                    if (deals.size() > 0) {
                        task.setOferta(deals);
                        tasks.add(task);
                    }

                }

            LogUtils.LOGD(TAG, "Deal size: "+ task.getOferta().size());
        }

        LogUtils.LOGD(TAG, "Task size: "+ Integer.toString(tasks.size()));

        return tasks;
    }

    /**
     * Builds a task holding the single deal returned by the server.
     *
     * @param object the json object returned by the server.
     * @return the task with its deal, or null if the deal was rejected.
     */
    private Tarea getTaskDeal(JsonObject object){
        Tarea tarea;

        // A rejected offer yields null, and the caller falls back to loading the full list.
        if (object.get("estado").getAsString().equals("rechazada")){
            tarea = null;
        }else {
            tarea = new Tarea();
            Oferta deal = new Oferta();
            Usuario usuario = new Usuario();
            JsonObject taskObject = object.get("tarea").getAsJsonObject();

                tarea.setDescripcion(taskObject.get("descripcion").getAsString());

                StringBuilder auxProfesion = new StringBuilder();
                if (taskObject.get("profesiones").getAsJsonArray().size() > 0) {

                    for (int i = 0; i < taskObject.get("profesiones").getAsJsonArray().size(); i++) {
                        tarea.getProfesion().add(new Profesion(taskObject.get("profesiones").getAsJsonArray()
                            .get(i).getAsString()));

                        auxProfesion.append(" ").append(taskObject.get("profesiones").getAsJsonArray()
                            .get(i).getAsString().replaceAll("'", "\\\\'"))
                            .append(",");

                    }
                    auxProfesion.deleteCharAt(0);
                    auxProfesion.deleteCharAt(auxProfesion.length() - 1);
                }

                tarea.setProfesionComa(auxProfesion.toString());
                tarea.setFechaPublicacion(taskObject.get("fechaPublicacion").getAsString());
                tarea.setFechaPublicacion(taskObject.get("fechaPublicacion").getAsString());
                tarea.setFechaCaducidad(taskObject.get("fechaCaducidad").getAsString());
                tarea.setPrecio(taskObject.get("precio").getAsString());
                tarea.setCiudad(taskObject.get("ciudad").getAsString());
                tarea.setProvincia(taskObject.get("provincia").getAsString());
                tarea.setCodigoPostal(taskObject.get("codigoPostal").getAsString());
                tarea.setReferencia(taskObject.get("referencia").getAsString());


                deal.getProveedor().setNombre("");
                deal.setId(object.get("id").getAsString());
                deal.setFechaPublicacion(object.get("fechaPublicacion").getAsString());
                deal.setFechaAceptacion(object.get("fechaAceptacion").getAsString());
                deal.setEstado(object.get("estado").getAsString());
                deal.setPrecio(object.get("precio").getAsString());
                deal.setObservacion(object.get("observaciones").getAsString());
                deal.setUrlAdjunto(object.get("adjunto").getAsString());

            Log.d(TAG, deal.getUrlAdjunto());


                // Only the provider id tolerates a JSON null (it becomes ""). nombreComercial must
                // be a string.
                usuario.setId(object.get("usuario_realizador").getAsJsonObject().get("id").isJsonNull() ? "" : object.get("usuario_realizador")
                    .getAsJsonObject().get("id").getAsString());
                usuario.getDatos_realizador().setNombreComercial(object.get("usuario_realizador").getAsJsonObject().get("nombreComercial").getAsString());

                deal.setProveedor(usuario);

            tarea.getOferta().add(deal);
        }

        return tarea;
    }

    /**
     * When the fragment is detached this releases the listener and the arguments.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener and arguments are gone, so later callbacks cannot reach the
        // activity through them.
        listener = null;
        bundle = null;
    }

    /**
     * Tracks the scroll of the list and requests the next page from the server when the end is
     * reached.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int previousTotal = 0;
        private boolean loading = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView listview, int firstVisible, int visibles, int itemCount) {
            // loading starts true, so the first scroll callback after the first page is shown
            // clears it and advances page. From then on, page holds the next page to request.
            // Example: with 10 rows loaded, page goes 1 to 2 and previousTotal becomes 10. After
            // page 2 arrives with 20 rows, page becomes 3. Only a grown count counts as loaded, so
            // callbacks while a page is still on its way ask for nothing more.
            if (loading) {
                if (itemCount > previousTotal) {
                    loading = false;
                    previousTotal = itemCount;
                    page++;
                }
            }
            // This is true only once the last row is on screen, because forLoadMore is 0. Example:
            // 10 rows, 4 visible, first visible 6 gives 10 - 4 <= 6 + 0.
            if (!loading && ((itemCount - visibles) <= (firstVisible + forLoadMore))) {

                // pageLimit comes from num_total_pages of the last response. Past it, no request
                // is made and only the first-load loader is closed.
                if (page <= pageLimit) {
                    executeCallGetDeals();
                    loading = true;
                }else {
                    if (adapter == null){
                        listener.onCloseDialogLoader();
                    }
                }

            }
        }
    }

    /**
     * The inner interface to connect with the server and the response.
     */
    interface Deals {

        /**
         * All query values are sent as strings. The callback receives the raw JSON so it can be
         * parsed by hand.
         */
        @GET("/tareas/get-by-cliente")
        void deals(@Query("token") String token,
                   @Query("page") String page,
                   @Query("estado") String estado,
                   @Query("items_x_page") String items_x_page,
                   Callback<JsonElement> calback);

        @GET("/ofertas/get")
        void deal(@Query("token") String token,
                  @Query("id") String id,
                  Callback<JsonElement> callback);
    }

    /**
     *
     * NOTE: The method success this callback is only when the connection is perfect with the server.
     * There are two cases more:
     * 1 - the array of data comes with an element.
     * 2 - the array of data comes empty.
     */
    private final Callback<JsonElement> mCallBack = new Callback<JsonElement>() {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            // The response can arrive after the fragment is detached. The views are only touched
            // while it is added.
            if (isAdded()) {
                LogUtils.LOGD(TAG, response.getUrl().split("\\?")[0]);

                // Rows are built only when num_results is positive and data is a JSON object keyed
                // per task. Any other shape shows the empty view.
                if (jsonElement.getAsJsonObject().get("num_results").getAsInt() > 0 &&
                    jsonElement.getAsJsonObject().get("data").isJsonObject()) {

                    // num_total_pages is read as text and parsed, so a non-integer value throws
                    // NumberFormatException.
                    pageLimit = Integer.parseInt(jsonElement.getAsJsonObject().get("num_total_pages").getAsString());
                    JsonObject data = jsonElement.getAsJsonObject().get("data").getAsJsonObject();

                    // A null adapter means this is the first page: close the loader and build the
                    // list. Otherwise, append to the tasks already shown.
                    if (adapter == null) {
                        listener.onCloseDialogLoader();
                        tasks = getTasks(data);

                        // getTasks drops tasks without offers, so a page with results can still
                        // produce no rows and show the empty view.
                        if (tasks.size() != 0) {
                            adapter = new ListOfertaTareaAdapter(getActivity(),
                                tasks, listener);

                            // The endless scroll listener is only attached when the first page has
                            // rows, so an empty first page never pages further.
                            dealContent.setOnScrollListener(new EndlessScrollListener());
                            dealContent.setAdapter(adapter);
                        } else {
                            dealContent.setEmptyView(empty);
                        }
                    } else {
                        tasks.addAll(getTasks(data));
                        adapter.setDatos(tasks);
                        adapter.notifyDataSetChanged();
                    }

                } else
                /**
                 *
                 * This call if the user had not been started any bided yet.
                 */
                {
                    // The loader is only closed when no page has been shown yet.
                    if (adapter == null)
                        listener.onCloseDialogLoader();
                    dealContent.setEmptyView(empty);
                }
            }

        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (isAdded()) {
                LogUtils.LOGE(TAG, retrofitError.getUrl().split("\\?")[0]);
                LogUtils.LOGE(TAG, retrofitError.toString());
                dealContent.setEmptyView(empty);
                if (adapter == null){
                    listener.onCloseDialogLoader();
                }
            }
        }
    };

    /**
     * Handles the single-offer request made when the fragment is opened with an oferta_id.
     */
    private final Callback<JsonElement> mCallBackTask = new Callback<JsonElement>() {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            if (!isAdded()) return;
            /**
             * if the server returned no error, the deal is shown.
             */
            if (jsonElement.getAsJsonObject().get("error").getAsInt()  == 0) {
                tasks = new ArrayList<>();
                Tarea task = getTaskDeal(jsonElement.getAsJsonObject().get("result").getAsJsonObject());
                /**
                 * this handle the case if this deal was rejected to the current user.
                 */
                if (task != null) {
                    tasks.add(task);
                    if (tasks.size() != 0) {
                        listener.onCloseDialogLoader();
                        tasks = new ArrayList<>();
                        tasks.add(getTaskDeal(jsonElement.getAsJsonObject().get("result").getAsJsonObject()));
                        adapter = new ListOfertaTareaAdapter(getActivity(),
                            tasks, listener);

                        dealContent.setAdapter(adapter);
                    } else {
                        dealContent.setEmptyView(empty);
                    }
                } else
                /**
                 * get the current bids.
                 */
                {
                    // The offer was rejected, so the in-progress list is requested instead. The
                    // loader opened by executeCallGetTask stays open until that list responds.
                    executeCallGetDeals();
                }
            }else {
                if (adapter == null){
                    listener.onCloseDialogLoader();
                }
                dealContent.setEmptyView(empty);
                listener.onRemoveFirstStack();
            }

        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (!isAdded()) return;
            LogUtils.LOGE(TAG, retrofitError.getUrl().split("\\?")[0]);
            LogUtils.LOGE(TAG, retrofitError.toString());
            dealContent.setEmptyView(empty);
            listener.onCloseDialogLoader();
        }
    };
}
