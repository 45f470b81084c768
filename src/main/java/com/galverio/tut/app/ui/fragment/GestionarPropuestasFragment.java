/*
 * Shows a paged list of offers fetched from a REST service, or a single offer when the arguments
 * name one. onResume resets the paging state, opens the loader dialog and, depending on the
 * arguments bundle, sends either the single-offer request or the paged list request. Both
 * callbacks parse the JSON into Oferta objects and give them to a GestionarPropuestaAdapter. The
 * first successful page creates the adapter and attaches an EndlessScrollListener, whose onScroll
 * advances page and calls executeCall again as the user nears the end; later pages are added to
 * the same deals list. The host activity must implement FragmentInteraction, which supplies the
 * auth token and shows and hides the loader.
 */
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
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Profesion;
import com.galverio.tut.app.ui.adapter.GestionarPropuestaAdapter;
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

public class GestionarPropuestasFragment extends Fragment {

    public static final String STATUS_ENVIADA = "enviadas";
    /**
     * Sent as the items_x_page query value, kept as a String because the Retrofit interface takes
     * only strings.
     */
    private static final String PAGE_SIZE = "10";
    private final static String TAG = GestionarPropuestasFragment.class.getName();

    private View empty;
    private FragmentInteraction listener;
    private ListView dealContent;
    private Bundle bundle;
    /**
     * Sent as the estado query; it stays empty unless the arguments carry "status", so the default
     * list request sends an empty estado.
     */
    private String status = "";
    /**
     * One-based page to request next; reset to 1 on every onResume and incremented only by the
     * scroll listener once a page has arrived.
     */
    private int page = 1;
    /**
     * Last page number, taken from num_total_pages; scroll requests stop once page goes past it.
     */
    private int pageLimit = page;
    private ArrayList<Oferta> deals = new ArrayList<Oferta>();
    /**
     * Null means no page has been shown yet; the callbacks use this to tell the first response
     * (build adapter, close loader) from later pages (append).
     */
    private GestionarPropuestaAdapter adapter = null;
    private EndlessScrollListener scrollListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bundle = getArguments();
        try {
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_gestionar_propuestas, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView headerTitle = (TextView) view.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.title_gestion_propuesta));
        empty = view.findViewById(R.id.text_empty_list_view);
        dealContent = (ListView) view.findViewById(R.id.lista_gestionar_propuesta);
    }

    @Override
    public void onResume() {
        super.onResume();
        page = 1;
        // Clearing the adapter makes the next successful response build a fresh list instead of
        // appending to the one from before the pause.
        adapter = null;
        // Whichever callback handles the first response closes this loader.
        listener.onOpenDialogLoader();
        Log.d(TAG, "onResume");
        // "oferta_id" wins over "status"; with neither key, the list is fetched with status as it
        // stands.
        if (bundle != null && !bundle.isEmpty() &&
                (bundle.containsKey("oferta_id") || bundle.containsKey("status"))) {
            if (bundle.containsKey("oferta_id")) {
                executeCallGetDeal(bundle.getString("oferta_id"));
            } else if (bundle.containsKey("status")) {
                status = bundle.getString("status");
                executeCall();
            }
        } else {
            LogUtils.LOGD(TAG, "El bundle es nulo, talvez este  esta vacio o no contiene la oferta ni el status");
            executeCall();
        }
    }

    private final Callback<JsonElement> mCallBack = new Callback<JsonElement>() {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            // The response can arrive after the fragment is detached, when listener is null and
            // getActivity no longer gives an activity.
            if (isAdded()) {

                // Rows are shown only when num_results is positive and data is a JSON object of
                // items; any other reply falls to the empty view.
                if (jsonElement.getAsJsonObject().get("num_results").getAsInt() > 0 &&
                        jsonElement.getAsJsonObject().get("data").isJsonObject()) {

                    // num_total_pages is read as text and parsed, so a non-numeric value throws
                    // NumberFormatException here.
                    pageLimit = Integer.parseInt(jsonElement.getAsJsonObject().get("num_total_pages").getAsString());
                    JsonObject dealsJObj = jsonElement.getAsJsonObject().get("data").getAsJsonObject();
                    if (adapter == null) {
                        listener.onCloseDialogLoader();
                        deals = getDeals(dealsJObj);
                        adapter = new GestionarPropuestaAdapter(getActivity(), deals, listener);
                        // The scroll listener is created only with the first page, so each resume
                        // restarts its counters at their initial values.
                        dealContent.setOnScrollListener(scrollListener = new EndlessScrollListener());
                        dealContent.setAdapter(adapter);

                    } else {
                        // Later pages are added to deals and the adapter is told to redraw.
                        deals.addAll(getDeals(dealsJObj));
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // The loader is open only before the first page, so it is closed only while no
                    // adapter exists.
                    if (adapter == null) {
                        listener.onCloseDialogLoader();
                    }
                    // ListView shows the empty view only while the adapter is missing or has no
                    // rows, so an empty later page leaves earlier rows visible.
                    dealContent.setEmptyView(empty);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {

            if (isAdded()) {
                if (adapter == null) {
                    listener.onCloseDialogLoader();
                } else {
                    // A later page failed: the next scroll asks for the same page again.
                    scrollListener.loading = false;
                }
                Log.d(TAG, urlWithoutQuery(error.getUrl()));
                dealContent.setEmptyView(empty);
            }
        }
    };

    /**
     * Handles the single-offer request: "error" equal to 0 means "result" holds one offer. The
     * list is replaced by a one-item list and no scroll listener is set, so no paging follows.
     */
    private final Callback<JsonElement> mCallBackDeal = new Callback<JsonElement>() {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            if (!isAdded()) return;
            if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                JsonObject dealJObj = jsonElement.getAsJsonObject().get("result").getAsJsonObject();
                listener.onCloseDialogLoader();
                deals = new ArrayList<Oferta>();
                deals.add(getDeal(dealJObj));
                adapter = new GestionarPropuestaAdapter(getActivity(), deals, listener);
                dealContent.setAdapter(adapter);

            } else {
                if (adapter == null) {
                    listener.onCloseDialogLoader();
                }
                dealContent.setEmptyView(empty);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isAdded()) return;
            LogUtils.LOGE(TAG, urlWithoutQuery(error.getUrl()));
            dealContent.setEmptyView(empty);
            listener.onCloseDialogLoader();
        }
    };

    // The query string carries the auth token, so it is left out of the logs.
    private static String urlWithoutQuery(String url) {
        // A null URL is passed through as null.
        if (url == null) {
            return null;
        }
        // Example: "/ofertas?token=t&page=2" gives "/ofertas"; a URL without '?' is returned
        // unchanged.
        int queryStart = url.indexOf('?');
        return queryStart >= 0 ? url.substring(0, queryStart) : url;
    }

    /**
     * Requests the next page when the user nears the end of the list. "loading" stays true until
     * the row count rises above previousTotal (only then is page advanced) or the request fails.
     * Example: a first page of 10 rows gives 10 > 7, so page becomes 2. With 6 rows visible at
     * position 0, 10 - 6 = 4 <= 0 + 10, so page 2 is requested if pageLimit is at least 2. A first
     * page of 7 rows or fewer never advances page.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener {

        /**
         * Rows left below the visible ones at which the next page is requested.
         */
        private int forLoadMore = 10;

        /**
         * Starts true, so nothing is requested until the first page's rows have been counted.
         */
        private boolean loading = true;

        /**
         * Row count that must be exceeded before page advances; it then tracks the largest count
         * seen.
         */
        private int previousTotal = 7;

        public void onScrollStateChanged(final AbsListView view, final int scrollState) {

        }

        public void onScroll(final AbsListView view,
                             final int firstVisibleItem, final int visibleItemCount,
                             final int totalItemCount) {

            // Advancing page only after the row count grows means a request still in flight is not
            // sent a second time.
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
                page++;
            }
            // The page <= pageLimit test stops paging: with pageLimit 3, page becomes 4 after the
            // third page loads and no further call is made.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + forLoadMore) && page <= pageLimit) {

                executeCall();
                loading = true;
            }
        }
    }

    /**
     * Reads each value of the data object as one offer and ignores the keys; rows follow the
     * object's entry order. Every field is read with getAsString, so a missing field throws
     * NullPointerException and the whole page fails to parse.
     */
    private ArrayList<Oferta> getDeals(JsonObject deals) {
        ArrayList<Oferta> contenido = new ArrayList<Oferta>();
        for (Map.Entry<String, JsonElement> entry : deals.entrySet()) {
            JsonObject dealJObj = deals.get(entry.getKey()).getAsJsonObject();
            Oferta oferta = new Oferta();
            oferta.setId(dealJObj.get("id").getAsString());
            oferta.setFechaPublicacion(dealJObj.get("fechaPublicacion").getAsString());
            oferta.setFechaAceptacion(dealJObj.get("fechaAceptacion").getAsString());
            oferta.setUrlAdjunto(dealJObj.get("adjunto").getAsString());
            oferta.setEstado(dealJObj.get("estado").getAsString());
            oferta.setPrecio(dealJObj.get("precio").getAsString());
            oferta.setObservacion(dealJObj.get("observaciones").getAsString());
            JsonObject task = dealJObj.get("tarea").getAsJsonObject();
            oferta.getTarea().setDescripcion(task.get("descripcion").getAsString());
            JsonArray profesionesJSon = task.get("profesiones").getAsJsonArray();
            for (int i = 0; i < profesionesJSon.size(); i++) {
                // Each profession string is wrapped in a Profesion and added to the task's list.
                oferta.getTarea().getProfesion().add(new Profesion(profesionesJSon.get(i).getAsString()));
            }
            oferta.getTarea().setFechaPublicacion(task.get("fechaPublicacion").getAsString());
            oferta.getTarea().setFechaPublicacion(task.get("fechaPublicacion").getAsString());
            oferta.getTarea().setFechaCaducidad(task.get("fechaCaducidad").getAsString());
            oferta.getTarea().setPrecio(task.get("precio").getAsString());
            oferta.getTarea().setCiudad(task.get("ciudad").getAsString());
            oferta.getTarea().setProvincia(task.get("provincia").getAsString());
            oferta.getTarea().setCodigoPostal(task.get("codigoPostal").getAsString());
            oferta.getTarea().setReferencia(task.get("referencia").getAsString());
            oferta.getProveedor().setNombre("");
            contenido.add(oferta);
        }
        return contenido;
    }

    /**
     * Same field mapping as getDeals, applied to the single object under "result".
     */
    private Oferta getDeal(JsonObject dealJObj) {

        Oferta oferta = new Oferta();
        oferta.setId(dealJObj.get("id").getAsString());
        oferta.setFechaPublicacion(dealJObj.get("fechaPublicacion").getAsString());
        oferta.setFechaAceptacion(dealJObj.get("fechaAceptacion").getAsString());
        oferta.setUrlAdjunto(dealJObj.get("adjunto").getAsString());
        oferta.setEstado(dealJObj.get("estado").getAsString());
        oferta.setPrecio(dealJObj.get("precio").getAsString());
        oferta.setObservacion(dealJObj.get("observaciones").getAsString());
        JsonObject task = dealJObj.get("tarea").getAsJsonObject();
        oferta.getTarea().setDescripcion(task.get("descripcion").getAsString());
        JsonArray profesionesJSon = task.get("profesiones").getAsJsonArray();
        for (int i = 0; i < profesionesJSon.size(); i++) {
            oferta.getTarea().getProfesion().add(new Profesion(profesionesJSon.get(i).getAsString()));
        }
        oferta.getTarea().setFechaPublicacion(task.get("fechaPublicacion").getAsString());
        oferta.getTarea().setFechaPublicacion(task.get("fechaPublicacion").getAsString());
        oferta.getTarea().setFechaCaducidad(task.get("fechaCaducidad").getAsString());
        oferta.getTarea().setPrecio(task.get("precio").getAsString());
        oferta.getTarea().setCiudad(task.get("ciudad").getAsString());
        oferta.getTarea().setProvincia(task.get("provincia").getAsString());
        oferta.getTarea().setCodigoPostal(task.get("codigoPostal").getAsString());
        oferta.getTarea().setReferencia(task.get("referencia").getAsString());
        oferta.getProveedor().setNombre("");

        return oferta;
    }

    /**
     * Builds a new RestAdapter from url_base on every call; the reply goes to mCallBack, which
     * reads page and pageLimit from the fragment's fields.
     */
    private void executeCall() {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getResources().getString(R.string.url_base)).build();
        // Sends the current page and status, asking for PAGE_SIZE (10) items per page.
        restAdapter.create(Deals.class).deals(listener.getTokenAuth(), status,
                Integer.toString(page), PAGE_SIZE, mCallBack);
    }

    /**
     * Fetches one offer by id; the reply goes to mCallBackDeal.
     */
    private void executeCallGetDeal(String id) {

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getResources().getString(R.string.url_base)).build();
        restAdapter.create(Deals.class).deal(listener.getTokenAuth(), id, mCallBackDeal);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once listener is null, the callbacks rely on isAdded to avoid using it.
        listener = null;
        bundle = null;
    }

    /**
     * Retrofit 1 interface: void methods with a Callback return at once and deliver the result to
     * the callback later.
     */
    interface Deals {
        @GET("/ofertas")
        void deals(@Query("token") String token,
                   @Query("estado") String status,
                   @Query("page") String page, @Query("items_x_page") String itemsXpage, Callback<JsonElement> cb);

        @GET("/ofertas/get")
        void deal(@Query("token") String token,
                  @Query("id") String id, Callback<JsonElement> cb);
    }
}
