/*
 * Shows the inbox as a list loaded ten messages per page. onViewCreated puts a progress row in the
 * list header and requests page 1. mCallBack parses each reply: on the first success it builds the
 * adapter, scroll listener and click handler, and afterwards it appends rows.
 * EndlessScrollListener asks for the next page near the end of the list until page passes
 * pageLimit, showing the same progress row as a footer meanwhile. executeCall needs the attached
 * listener for the token.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Mensaje;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.ui.adapter.ListBandejaEntradaAdapter;
import com.galverio.tut.app.utils.helpers.LogUtils;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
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

public class BandejaEntradaFragment extends Fragment {

    private ListBandejaEntradaAdapter adapter;
    private View progressListView;
    private TextView emptyListView;
    /**
     * The next page to request. It starts at 1 and is advanced only by the scroll listener.
     * pageLimit stays 1 until a reply supplies num_total_pages.
     */
    private int page = 1;
    private int pageLimit = page;
    private ListView mensajeContent;
    private static final String PAGE_SIZE = "10";
    private final static String TAG = BandejaEntradaFragment.class.getName();
    private FragmentInteraction listener;
    private ArrayList<Mensaje> previousData;

    // The callback methods will be fired when the network request finishes
    private final Callback<JsonElement> mCallBack = new Callback<JsonElement>() {

        @Override
        public void success(JsonElement jsonElement, Response response) {

            if (isAdded()) {
                // Splitting at the first ? logs the URL without its query, leaving out the token.
                LogUtils.LOGD(TAG, response.getUrl().split("\\?")[0]);
                // Rows are built only when num_results is positive and data is a JSON object. Any
                // other reply, such as zero results or data sent as an array, goes to the
                // empty-view branch.
                if (jsonElement.getAsJsonObject().get("num_results").getAsInt() > 0 &&
                        jsonElement.getAsJsonObject().get("data").isJsonObject()) {
                    // The value is read as a string and then parsed, so both 3 and "3" in the JSON
                    // give 3.
                    pageLimit = Integer.parseInt(jsonElement.getAsJsonObject().get("num_total_pages").getAsString());
                    JsonObject mensajes = jsonElement.getAsJsonObject().get("data").getAsJsonObject();

                    // A null adapter marks the first reply for this view, because onCreateView
                    // resets it.
                    if (adapter == null) {

                        previousData = getMensajes(mensajes);
                        adapter = new ListBandejaEntradaAdapter(getActivity(), previousData);

                        mensajeContent.setOnScrollListener(new EndlessScrollListener());
                        mensajeContent.setAdapter(adapter);
                        mensajeContent.setVisibility(View.VISIBLE);
                        mensajeContent.removeHeaderView(progressListView);

                        /** Abrir el mensaje pulsado */
                        mensajeContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                // The position indexes previousData directly. This holds because
                                // the header is removed before clicks are possible and the
                                // progress footer is added as not selectable.
                                listener.onAbrirMensaje(previousData.get(position));
                            }
                        });

                    } else {
                        // For a later page, this drops the footer the scroll listener added,
                        // appends to previousData (the list handed to the adapter) and refreshes.
                        mensajeContent.removeFooterView(progressListView);
                        previousData.addAll(getMensajes(mensajes));
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    mensajeContent.setVisibility(View.VISIBLE);
                    mensajeContent.removeHeaderView(progressListView);
                    mensajeContent.setEmptyView(emptyListView);
                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (isAdded()) {
                LogUtils.LOGE(TAG, retrofitError.getUrl().split("\\?")[0]);
                // Only a failed first load falls back to the empty view. A failure on a later page
                // leaves the list as it is and only drops the progress footer.
                if (adapter == null) {
                    /** setear la vista con texto vacío y esconder con progressback */
                    mensajeContent.setVisibility(View.VISIBLE);
                    mensajeContent.removeHeaderView(progressListView);
                    mensajeContent.setEmptyView(emptyListView);
                } else {
                    mensajeContent.removeFooterView(progressListView);
                }
            }
        }
    };

    public static BandejaEntradaFragment newInstance() {
        return new BandejaEntradaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        /** initializing the first page */
        page = 1;
        // Together with page = 1, this makes a recreated view start again at the first page with a
        // new adapter, rather than appending to an old one.
        adapter = null;
        return inflater.inflate(R.layout.fragment_bandeja_entrada, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyListView = (TextView) view.findViewById(R.id.text_empty_list_view);
        emptyListView.setText(R.string.sin_mensaje_bandeja_menu);
        // Inflated without a parent, so the one view can serve as header for the first load and as
        // footer for later ones.
        progressListView = getLayoutInflater(savedInstanceState).inflate(R.layout.progress_loading_list_view, null);
        mensajeContent = (ListView) view.findViewById(R.id.list_bandeja_entrada);
        // The header goes in before any adapter is set, which older ListView versions require.
        mensajeContent.addHeaderView(progressListView);

        // The first page is requested once per view. Later pages come from the scroll listener.
        executeCall();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Set up the service adapter to perform a network job
     */
    private void executeCall() {
        // A fresh RestAdapter is built per call. page is read at call time, so the scroll listener
        // advances it before calling.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getResources().getString(R.string.url_base))
                .build();

        Inbox servicio = restAdapter.create(Inbox.class);

        servicio.posts(listener.getTokenAuth(), Integer.toString(page), PAGE_SIZE, mCallBack);
    }

    /**
     * Retrofit service to perform the network resource
     */
    interface Inbox {
        @GET("/mensajes")
        void posts(@Query("token") String token, @Query("page") String page, @Query("items_x_page") String items_page, Callback<JsonElement> mensajesCallback);
    }

    /**
     * loading starts true, so the first growth in row count advances page to 2. The next request
     * waits until the list grows again. The progress footer is not a row, so adding it is no growth.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener {

        /**
         * How many rows from the end of the list trigger the next request.
         */
        private int forLoadMore = 10;
        private boolean loading = true;
        private int previousTotal = 0;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {



        }

        @Override
        public void onScroll(AbsListView listview, int firstVisible, int visibles, int total) {

            if (loading) {
                // Footers are subtracted so that adding the progress footer does not count as
                // growth. Example: a first page of 10 rows gives 10 > 0, so loading turns false,
                // previousTotal becomes 10 and page becomes 2.
                if (total - mensajeContent.getFooterViewsCount() > previousTotal) {
                    loading = false;
                    previousTotal = total - mensajeContent.getFooterViewsCount();
                    page++;
                }
            }

            if(!loading) {
                // Continuing the example with 6 rows visible from the top: 10 - 6 = 4 <= 0 + 10,
                // so with pageLimit 3, page 2 is requested at once. Once page reaches 4, no
                // further request is made.
                if((total - visibles) <= (firstVisible+forLoadMore) && page <= pageLimit) {
                    // Added as not selectable, so click positions still index previousData.
                    mensajeContent.addFooterView(progressListView, null, false);
                    executeCall();
                    loading = true;
                }
            }
        }
    }

    /**
     * Each value in data must be an object with asunto, cuerpo, fecha, leido, id and a nested
     * origen holding id and nombre. The keys serve only for lookup. A missing field makes get
     * return null, and the call on it throws.
     */
    private ArrayList<Mensaje> getMensajes(JsonObject response) {

        ArrayList<Mensaje> output = new ArrayList<>();

        for(Map.Entry<String,JsonElement> object : response.entrySet()) {
            String key = object.getKey();
            Mensaje mensaje = new Mensaje();

            Usuario usuario = new Usuario();
            JsonObject jsonObject = response.get(key).getAsJsonObject();
            mensaje.setAsunto(jsonObject.get("asunto").getAsString());
            mensaje.setCuerpo(jsonObject.get("cuerpo").getAsString());
            mensaje.setFecha(jsonObject.get("fecha").getAsString());
            mensaje.setLeido(jsonObject.get("leido").getAsString());
            mensaje.setId(jsonObject.get("id").getAsString());

            // From here jsonObject is the sender object, whose id and name fill the Usuario
            // attached to the message.
            jsonObject = jsonObject.getAsJsonObject("origen");
            usuario.setId(jsonObject.get("id").getAsString());
            usuario.setNombre(jsonObject.get("nombre").getAsString());
            mensaje.setUsuario(usuario);

            output.add(mensaje);
        }
        return output;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /* Metodo para asociar la interfaz al host que contiene este fragmento */
        try {
            // The listener supplies the token in executeCall and opens messages on click, so both
            // need the host attached.
            listener = (FragmentInteraction) activity;
        } catch (ClassCastException castException) {
            /* The hosting activity does not implement the required interface */
            throw new ClassCastException(activity.toString() +
                    " must implement FragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
