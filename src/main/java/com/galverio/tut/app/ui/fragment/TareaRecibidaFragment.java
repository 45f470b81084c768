/*
 * Shows the tasks a provider has received, from one of three sources: a task passed in the
 * arguments, a task fetched by its reference, or a paged list fetched from the REST service.
 * onResume picks the source. The Retrofit callbacks parse the JSON into Tarea objects and bind
 * them to the ListView through a ListTareaRecibidaAdapter. For the paged list,
 * EndlessScrollListener calls executeCallGetTasks again as the user nears the end, and it shares
 * page, pageLimit, tasks and adapter with the callbacks. The adapter reports attachment taps
 * through downloadAdjunto, and a broadcast receiver opens the file once a download completes.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.adapter.ListTareaRecibidaAdapter;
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
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Fragment for task on the list received content
 */
public class TareaRecibidaFragment extends Fragment implements ListTareaRecibidaAdapter.TareaRecibidaInteraction {

    private static final String TAG = LogUtils.makeLogTag(OfertaRecibidaFragment.class);
    /**
     * Sent as items_x_page on every list request; the page arithmetic in onResume counts on ten
     * rows per page.
     */
    private static final String PAGE_SIZE = "10";
    private static final String STATUS = "en_proceso";

    /**
     * Host activity, set in onAttach and cleared in onDetach; it supplies the auth token and shows
     * or hides the loading dialog.
     */
    private FragmentInteraction listener;
    private ListView taskContent;
    private ListTareaRecibidaAdapter adapter;
    private View empty;
    private BroadcastReceiver receiver;

    /**
     * page is the next page to request. It starts at 1. When the view is recreated, onResume sets it
     * from the rows kept in tasks.
     */
    private int page = 1;
    private ArrayList<Tarea> tasks;
    /**
     * Name of the last attachment requested through downloadAdjunto, read by the receiver to find
     * the file under tut_files.
     */
    private String fileName;
    /**
     * Starts at 1 and is overwritten from num_total_pages by each list response that has rows; the
     * scroll listener stops requesting once page passes it.
     */
    private int pageLimit=page;

    /**
     * Arguments captured at attach time; onResume looks in them for the task or tarea_ref key.
     */
    private Bundle bundle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bundle = getArguments();
        // The host must implement FragmentInteraction; any other activity fails here with a
        // ClassCastException naming it.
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
        // A new view starts over from page 1, and dropping the adapter bound to the old ListView
        // lets the first list response build a fresh one on the new view.
        page = 1;
        adapter = null;

        return inflater.inflate(R.layout.fragment_tarea_recibida_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        empty = view.findViewById(R.id.text_empty_list_view);
        taskContent = (ListView) view.findViewById(R.id.list_tarea_recibida);
    }

    @Override
    public void onResume() {
        super.onResume();

        // tasks is null only on the first resume of this instance; afterwards the rows already
        // loaded are rebound and no request is made.
        if (tasks == null) {
            tasks = new ArrayList<>();

            // With no arguments, or with arguments carrying neither key, the paged list of the
            // provider's tasks is loaded.
            if (bundle == null || bundle.isEmpty() || !(bundle.containsKey("task") || bundle.containsKey("tarea_ref"))) {
                LogUtils.LOGD(TAG, "El bundle es nulo, talvez este  esta vacio o no contiene la tarea");
                listener.onOpenDialogLoader();
                executeCallGetTasks();
            } else {
                // When both keys are present, tarea_ref wins and the task is fetched from the
                // server.
                if (bundle.containsKey("tarea_ref")) {
                    listener.onOpenDialogLoader();
                    executeCallGetTask();
                } else if (bundle.containsKey("task")) {
                    LogUtils.LOGD(TAG, "El bundle contiene la tarea");
                    // A task passed in directly is shown alone, with no request and no scroll
                    // listener, so no further pages load.
                    tasks.add((Tarea) bundle.getSerializable("task"));

                    adapter = new ListTareaRecibidaAdapter(getActivity(), tasks, listener, this);

                    taskContent.setAdapter(adapter);
                }
            }
        } else {
            // tasks holds whole pages of 10 rows. The new scroll listener moves page once past them.
            page = (tasks.size() + 9) / 10;
            adapter = new ListTareaRecibidaAdapter(getActivity(), tasks, listener, this);
            taskContent.setOnScrollListener(new EndlessScrollListener());
            taskContent.setAdapter(adapter);
        }

        // A receiver is created and registered on the first resume after a stop, tied to the
        // activity. A resume without a stop keeps the registered one.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // Open the downloaded attachment, if one was requested
                    if (fileName == null || fileName.isEmpty()) {
                    } else {
                        // Every completed download triggers this, without checking which one, and
                        // opens the file named by the most recent downloadAdjunto call from the
                        // tut_files folder on external storage.
                        File file = new File(Environment.getExternalStorageDirectory() + "/tut_files/" + fileName);
                        try {
                            FileHelpers.openFile(getActivity(), file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

        };

        getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onStop() {
        // Nulling the field after unregistering lets the next onResume register a fresh receiver.
        getActivity().unregisterReceiver(receiver);
        receiver = null;

        super.onStop();
    }

    /**
     * Requests the page held in page at call time, with the listener's token, through a
     * RestAdapter built from the url_base resource; the reply goes to mCallBackTasks.
     */
    private void executeCallGetTasks() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getResources().getString(R.string.url_base))
                .build();

        Deals deals = restAdapter.create(Deals.class);

        deals.deals(listener.getTokenAuth(),
                Integer.toString(page), PAGE_SIZE, mCallBackTasks);
    }

    /**
     * Fetches one task by the tarea_ref argument; the reply goes to mCallBackTask, which replaces
     * tasks with that single task.
     */
    private void executeCallGetTask() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getResources().getString(R.string.url_base))
                .build();

        Deals deals = restAdapter.create(Deals.class);

        deals.taskFromRef(bundle.getString("tarea_ref"),
                listener.getTokenAuth(), mCallBackTask);
    }

    /**
     * Called by the adapter, which received this fragment as its interaction callback. The file
     * name is stored before the download starts so that the completion broadcast can locate the
     * file.
     */
    @Override
    public void downloadAdjunto(String urlAdjunto) {
        fileName = FileHelpers.getFileName(urlAdjunto);
        FileHelpers.donwloadFile(urlAdjunto, getActivity());
    }

    /**
     * Builds one Oferta per element from its of_fechaPublicacion and of_precio strings. An empty
     * array returns null, not an empty list.
     */
    private ArrayList<Oferta> getDeals(JsonArray ofertas) {
        ArrayList<Oferta> deals = null;

        if (ofertas.size() <= 0) {
        } else {
            deals = new ArrayList<>();
            for (int i = 0; i < ofertas.size(); i++) {
                JsonObject jsonObject = ofertas.get(i).getAsJsonObject();
                Oferta deal = new Oferta(jsonObject.get("of_fechaPublicacion").getAsString(),
                        jsonObject.get("of_precio").getAsString());
                deals.add(deal);
            }
        }

        return deals;
    }

    /**
     * Each member of the data object is one task, and its key is used only for the lookup; tasks
     * come out in the object's member order. Every listed field must be present, since get returns
     * null for a missing member and the getAs call on it then throws.
     */
    private ArrayList<Tarea> getTasks(JsonObject jsonObject) {
        ArrayList<Tarea> tasks = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            Tarea tarea = new Tarea();
            JsonObject tareaJson = jsonObject.get(entry.getKey()).getAsJsonObject();

            tarea.setDescripcion(tareaJson.get("descripcion").getAsString());
            tarea.setId(tareaJson.get("id").getAsInt());
            tarea.setReferencia(tareaJson.get("referencia").getAsString());
            tarea.setCiudad(tareaJson.get("ciudad").getAsString());
            tarea.setCodigoPostal(tareaJson.get("codigoPostal").getAsString());
            tarea.setUrlAdjunto(tareaJson.get("adjunto").getAsString());
            tarea.setFechaPublicacion(tareaJson.get("fechaPublicacion").getAsString());
            tarea.setFechaCaducidad(tareaJson.get("fechaCaducidad").getAsString());
            tarea.setPrecio(tareaJson.get("precio").getAsString());
            tarea.setUrgente(tareaJson.get("urgente").getAsInt());

            LogUtils.LOGD(TAG, tarea.toString());

            tasks.add(tarea);
        }

        LogUtils.LOGD(TAG, "Task size: " + Integer.toString(tasks.size()));

        return tasks;
    }

    /**
     * Parses the single-task result, which carries more than a list entry: provincia, the
     * profesiones array and the ofertas array.
     */
    private Tarea getTask(JsonObject jsonObject) {
        ArrayList<Tarea> tasks = new ArrayList<>();
        Tarea tarea = new Tarea();

        Log.d(TAG, jsonObject.toString());

        tarea.setReferencia(jsonObject.get("referencia").getAsString());
        tarea.setDescripcion(jsonObject.get("descripcion").getAsString());
        tarea.setId(jsonObject.get("id").getAsInt());
        tarea.setCodigoPostal(jsonObject.get("codigoPostal").getAsString());
        tarea.setCiudad(jsonObject.get("ciudad").getAsString());
        tarea.setProvincia(jsonObject.get("provincia").getAsString());
        tarea.setUrlAdjunto(jsonObject.get("adjunto").getAsString());
        tarea.setUrgente(jsonObject.get("urgente").getAsInt());

        Log.d("ARCHIVO", tarea.getUrlAdjunto());

        // Professions are joined as comma-separated text, with a backslash before each apostrophe.
        // For ["A", "B'C"] the builder holds " A, B\'C,", and trimming the first and last
        // character leaves "A, B\'C".
        StringBuilder stringBuilder = new StringBuilder();
        // The size check keeps deleteCharAt from running on an empty builder, where it would
        // throw; a task with no professions gets an empty string.
        if (jsonObject.get("profesiones").getAsJsonArray().size() > 0) {
            for (int j = 0; j < jsonObject.get("profesiones").getAsJsonArray().size(); j++) {
                stringBuilder.append(" ")
                        .append(
                                jsonObject.get("profesiones").getAsJsonArray().get(j).getAsString().replaceAll("'", "\\\\'")
                        ).append(",");
            }

            stringBuilder.deleteCharAt(0);
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        tarea.setProfesionComa(stringBuilder.toString());

        tarea.setFechaPublicacion(jsonObject.get("fechaPublicacion").getAsString());
        tarea.setFechaCaducidad(jsonObject.get("fechaCaducidad").getAsString());
        tarea.setPrecio(jsonObject.get("precio").getAsString());

        // Offers are set only when the array is non-empty, so a task without offers keeps whatever
        // Tarea holds by default.
        if (jsonObject.get("ofertas").getAsJsonArray().size() > 0) {
            tarea.setOferta(getDeals(jsonObject.get("ofertas").getAsJsonArray()));

        }

        tasks.add(tarea);

        LogUtils.LOGD(TAG, tarea.toString());
        LogUtils.LOGD(TAG, "Task size: " + Integer.toString(tasks.size()));

        return tarea;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The callbacks check isAdded before touching listener, so a late reply never reaches the
        // cleared field.
        listener = null;

        bundle = null;
    }

    // Drops the query string, which carries the auth token, before logging a URL
    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        // For "/tareas/get?ref=r&token=t" this returns "/tareas/get"; a URL with no '?' is
        // returned unchanged.
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * Callbacks retrofit
     */
    //Callback tareas
    private final Callback<JsonElement> mCallBackTasks = new Callback<JsonElement>() {

        @Override
        public void success(JsonElement elements, Response response) {
            // A reply may arrive after the fragment has left its activity, so it is dropped unless
            // the fragment is still added.
            if (isAdded()) {
                listener.onCloseDialogLoader();
                LogUtils.LOGD(TAG, elements.toString());
                LogUtils.LOGD(TAG, withoutQuery(response.getUrl()));

                // Only a positive num_results with data as an object fills the list, and then
                // num_total_pages, which arrives as a string, becomes pageLimit. Any other reply
                // just shows the empty view.
                if (elements.getAsJsonObject().get("num_results").getAsInt() > 0) {
                    if (elements.getAsJsonObject().get("data").isJsonObject()) {
                        pageLimit = Integer.parseInt(elements.getAsJsonObject().get("num_total_pages").getAsString());
                        JsonObject object = elements.getAsJsonObject().get("data").getAsJsonObject();

                        // A null adapter marks the first page for this view. tasks is replaced,
                        // and the scroll listener is attached only now, so paging begins once rows
                        // exist.
                        if (adapter == null) {
                            listener.onCloseDialogLoader();

                            tasks = getTasks(object);

                            adapter = new ListTareaRecibidaAdapter(getActivity(), tasks, listener, TareaRecibidaFragment.this);
                            taskContent.setOnScrollListener(new EndlessScrollListener());
                            taskContent.setAdapter(adapter);
                        } else {
                            // Later pages are appended to the same list, which is handed to the
                            // adapter again before it is notified.
                            tasks.addAll(getTasks(object));

                            Log.d(TAG, "Array size: " + Integer.toString(tasks.size()));
                            adapter.setDatos(tasks);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        taskContent.setEmptyView(empty);
                    }
                } else {
                    taskContent.setEmptyView(empty);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isAdded()) {
                LogUtils.LOGE(TAG, withoutQuery(error.getUrl()));
                LogUtils.LOGE(TAG, error.toString());

                // No rows arrive here, so a scroll listener that started this request keeps
                // waiting and requests nothing more.
                taskContent.setEmptyView(empty);
                listener.onCloseDialogLoader();
            }
        }
    };


    //Callback de tarea
    private final Callback<JsonElement> mCallBackTask = new Callback<JsonElement>() {

        @Override
        public void success(JsonElement elements, Response response) {
            if (!isAdded()) return;
            LogUtils.LOGD(TAG, withoutQuery(response.getUrl()));
            Log.d(TAG, elements.toString());
            listener.onCloseDialogLoader();

            // An error of 0 means result holds the task, which replaces tasks entirely and is
            // shown without a scroll listener; any other value hands over to the listener's
            // onRemoveFirstStack.
            if (elements.getAsJsonObject().get("error").getAsInt() == 0) {
                tasks = new ArrayList<Tarea>();
                tasks.add(getTask(elements.getAsJsonObject().get("result").getAsJsonObject()));

                adapter = new ListTareaRecibidaAdapter(getActivity(), tasks, listener, TareaRecibidaFragment.this);
                taskContent.setAdapter(adapter);
            } else {
                listener.onRemoveFirstStack();
            }

            listener.onCloseDialogLoader();
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isAdded()) return;
            LogUtils.LOGE(TAG, withoutQuery(error.getUrl()));
            LogUtils.LOGE(TAG, error.toString());


            taskContent.setEmptyView(empty);

            listener.onCloseDialogLoader();
        }
    };

    /**
     * Turns growth in the row count into page requests. For example, with pageLimit 3: when the
     * first ten rows arrive, page moves from 1 to 2 and page 2 is requested. Its rows move page to
     * 3, and page 3 is requested. Its rows then move page to 4, which exceeds pageLimit, so
     * requests stop.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener {

        // number of remaining rows below the visible ones that triggers
        // loading the next page
        private int forLoadMore = 10;

        // item count seen when the last load finished
        private int previousTotal = 0;

        // whether a page is currently being loaded
        private boolean loading = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // visibleItemCount: the number of visible rows
        // firstVisibleItem: the index of the first visible row
        // totalItemCount: the number of items in list
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // if it’s still loading, we check to see if the dataset count has
            // changed, if so we conclude it has finished loading and update
            // current page number
            // and total item count.
            if (loading && totalItemCount > previousTotal) {
                // loading starts true and previousTotal starts at 0, so the first call that sees
                // rows counts the page already shown and moves page on to the next one.
                loading = false;
                previousTotal = totalItemCount;

                page++;
            }

            // if it isn’t currently loading, we check to see if we have reached
            // the forLoadMore threshold and need to request the next page
            if (!loading
                    && (totalItemCount - visibleItemCount) <= (firstVisibleItem + forLoadMore)) {

                // request the next page while there are pages left
                if (page <= pageLimit) {
                    // The threshold holds when at most forLoadMore rows lie below the visible
                    // ones. With ten rows, seven visible and the first at index 0, 10 - 7 = 3 is
                    // at most 0 + 10, so the next page is requested straight away.
                    executeCallGetTasks();
                    // loading stays true until totalItemCount grows, so a request that adds no
                    // rows ends further requests from this listener.
                    loading = true;
                } else if (adapter == null) {
                    listener.onCloseDialogLoader();
                }
            }
        }
    }

    //Retrofit interfaces
    interface Deals {
        @GET("/tareas/get-by-proveedor")
        void deals(@Query("token") String token,
                   @Query("page") String page,
                   @Query("items_x_page") String items_x_page,
                   Callback<JsonElement> response);

        /**
         * Looks up one task by its reference; the reply carries the error and result members that
         * mCallBackTask reads.
         */
        @GET("/tareas/get")
        void taskFromRef(@Query("ref") String Ref,
                         @Query("token") String token,
                         Callback<JsonElement> response);
    }
}
