package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.StrucListSearch;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.ui.adapter.ProveedorAdapter;
import com.galverio.tut.app.ui.adapter.TareaAdapter;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * En este Modelo se inicializa toda la vista de Buscador de tareas o buscador de proveedor,
 *  esta vista esta compuesta por una lista de botones(provincia, ciudad, profession), lista de resultado, paginador y el boton de buscar.
 *  Para mostrar la lista de elementos de un botton se interactura con DialogSearchFragment
 */
public class ViewSearchFragment extends Fragment implements DialogSearchFragment.EditNameDialogListener {

    private static final String TAG = ViewSearchFragment.class.getName();
    private static final int DISTINCT = 1;
    private Button provincia_search;
    private Button ciudad_search;
    private Button profesion_search;
    private ListView listView;//Componente que viweSearch Tarea o Proveedor
    private ArrayList<StrucListSearch> listProvincia; //Lista de Provincia
    private ArrayList<StrucListSearch> listCiudad; //Lista de ciudad
    private ArrayList<StrucListSearch> listProfesion; //Lista de todas las profesion
    private ArrayList<Tarea> listTarea; //Resultado de la busqueda de tareas
    private ArrayList<Usuario> listProveedor; //Resultado de la busqueda de proveedores
    private StrucListSearch provincia; //Objeto tipo StrucListSearch que es el Objeto seleccionado por el usuario para Provincia
    private StrucListSearch profesion; //Objeto tipo StrucListSearch que es el Objeto seleccionado por el usuario para Profession
    private StrucListSearch ciudad; //Objeto tipo StrucListSearch que es el Objeto seleccionado por el usuario para ciudad
    /**
     * Set when a list is fetched because its button was pressed before the list had loaded. It
     * tells the success callback to open the dialog.
     */
    private boolean banderaDialog = false; //Bandera dialog

    private Button btnBuscar;
    public Tarea tarea;
    /**
     * -1 means no search has returned yet. showResult only treats 0 as "no results", so -1 draws
     * no count.
     */
    private int cantResult = -1; //Cantidad de resultados totales de un criterio de busqueda

    //Componentes paginar
    private Button siguiente;
    private Button anterior;
    private FrameLayout content_paginate;
    private int cantPage; //Cantidad de pagina de un resultado de una busqueda
    /**
     * Starts at 1 and is sent as the "page" query on every search.
     */
    private int page = 1; //variable que indica la pagina actual de la busqueda realizada por el usuario

    private LinearLayout linearProgressBar;//layout progressBar
    private TextView contentCantResult; //mensaje con la cantidad de resultados obtenidos

    private TareaAdapter adapterTarea;
    private ProveedorAdapter adapterProveedor;
    private View empty; //mensaje de texto cuando no hay datos para mostrar

    /**
     * A value of 2 changes the title. When authenticated, 3 searches tasks and any other value
     * searches providers.
     */
    private int rol; //Tipo de rol del usuario
    private Bundle bundle;//Argumento recibido en el new de esta clase
    private FragmentInteraction listener;//Variable por donde se interactura con el activity, por esto el activity debe implementar "FragmentInteraction" sinó se genera un error

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The arguments are kept here because onCreateView reads "rol" from them.
        bundle=getArguments();
        // Verificamos que la actividad que contiene el fragmento implemente la interfaz
        // FragmentInteraction y así podremos comunicarnos con ella
        try {
            listener = (FragmentInteraction) activity;

        } catch (ClassCastException e){
            // En caso de que la actividad no implemente la interfaz, lanzamos la excepción
            throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
        }
    }

    /**
     * Abre el loader y comienza a cargar las listas de provincias y profesiones.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach has already run at this point, so listener is set. The province and profession
        // lists are requested in parallel behind one loader, and onCloseCargando closes it when
        // the second response arrives.
        super.onCreate(savedInstanceState);
        listener.onOpenDialogLoader();
        buscarProvincias();
        buscarProfesion();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflamos el layout para este fragmento
        Log.d(TAG, "onCreateView");
        // Without a "rol" argument, rol stays 0. That shows the task title and, when
        // authenticated, searches providers, since only 3 selects tasks.
        if(bundle != null && !bundle.isEmpty() && bundle.containsKey("rol")){
            rol=bundle.getInt("rol");
        }

        return inflater.inflate(R.layout.fragment_view_search, container, false);
    }
    /**
     * Inicializa los componentes de la vista, los listeners de busqueda y paginado,
     * y muestra el resultado actual.
     *
     * @param view               vista inflada del fragmento
     * @param savedInstanceState estado guardado
     */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view can be rebuilt while the fragment instance survives. Nulling the adapters makes
        // llenarListaTarea and llenarListaProveedor create new ones and attach them to the new
        // ListView instead of refilling adapters bound to the old one.
        adapterTarea = null;
        adapterProveedor = null;
        //Titulo, dependiendo del rol cambia el titulo, puede ser buscador de tarea o de proveedor
        if(rol==MainActivity.ROL_OFERTANTE){
            ((TextView) view.findViewById(R.id.header_title)).setText(R.string.title_buscador_proveedor);
        }else{
            ((TextView) view.findViewById(R.id.header_title)).setText(R.string.title_buscador_tarea);
        }
        tarea = new Tarea();
        //---Componentes---//
        btnBuscar = (Button) view.findViewById(R.id.btnBuscar);
        empty = view.findViewById(R.id.text_empty_list_view);
        linearProgressBar = (LinearLayout) view.findViewById(R.id.content_pg_result);
        //Componentes paginar
        contentCantResult = (TextView) view.findViewById(R.id.txt_cant_resultados);
        siguiente = (Button) view.findViewById(R.id.btn_siguiente_search);
        anterior = (Button) view.findViewById(R.id.btn_anterior_search);
        listView = (ListView) view.findViewById(R.id.list_result_search);
        content_paginate = (FrameLayout) view.findViewById(R.id.content_paginate_search);
        //--Onclick btnBuscar--//
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled until success or failure of the search callback
                // re-enables it, so repeated taps do not start overlapping searches.
                btnBuscar.setEnabled(false);
                page = 1;
                executeCall();
            }
        });
        /**
         * Componentes de paginacion, siguiente y anterior
         */
        siguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is advanced before the request so that executeCall asks for the new
                // page. With cantPage 3, going from page 2 to 3 requests page 3 and hides Next.
                page += 1;
                if (cantPage >= (page)) {
                    executeCall();
                    if ((cantPage == page)) {
                        siguiente.setVisibility(View.GONE);
                    }
                }
            }
        });

        anterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern backwards: Previous is hidden once page 1 has been requested.
                page -= 1;
                if ((page) >= 1) {
                    executeCall();
                    if (page == 1) {
                        anterior.setVisibility(View.GONE);
                    }
                }
            }
        });
        //---fin listenner---//
        inicializaCampos(view);
        showResult();
        restablecerValores();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Restaura el texto de los botones con los valores ya seleccionados.
     */
    private void restablecerValores(){
        // Only non-null selections are written back. Buttons for unset filters keep the text from
        // the layout.
        if(provincia!=null){
            provincia_search.setText(provincia.getNombre());
        }
        if(ciudad!=null){
            ciudad_search.setText(ciudad.getNombre());
        }
        if(profesion!=null){
            profesion_search.setText(profesion.getNombre());
        }
    }
    /**
     * Esta función es la que se encarga de mostrar el Fragment "DialogSearchFragment", para esto se necesita cargar la lista de datos.
     * Si la lista aun no esta cargada, se pide a la api y el dialog se muestra al recibir los datos.
     * La seleccion se recibe en la funcion de "onFinishEditDialog".
     */
    private void showEditDialog(int tipo, ArrayList<StrucListSearch> list) {

        // A null list means it has not been loaded yet. It is requested, and its success callback
        // opens the dialog because banderaDialog is set. Type 1 is province, 2 is city and 3 is
        // profession. The city case opens no loader here because buscarCiudad opens it itself.
        if(list==null){
            switch (tipo){
                case DialogSearchFragment.PROVINCIA_TYPE:
                    listener.onOpenDialogLoader();
                    banderaDialog=true;
                    buscarProvincias();
                    break;
                case DialogSearchFragment.CIUDAD_NAME_TYPE:
                    if (provincia != null) {
                        banderaDialog=true;
                        buscarCiudad(provincia.getId());
                    }
                    break;
                case DialogSearchFragment.PROFESION_TYPE:
                    listener.onOpenDialogLoader();
                    banderaDialog = true;
                    buscarProfesion();
                    break;
            }
        }else {

            // The list is already loaded, so the dialog opens at once, and the selection comes
            // back through onFinishEditDialog with the same tipo.
            DialogSearchFragment editNameDialog = DialogSearchFragment.newInstance(tipo, DialogSearchFragment.TYPE_SINGLE,this, list);
            editNameDialog.show(getFragmentManager(), "fragment_edit_name");
        }
    }

    /**
     * En esta funcion se recibe la seleccion del dialog, una lista de "StrucListSearch" donde<br>
     * cada objeto corresponde a "nombre" y "id".<br>
     *     Lo que se hace es cargar el contenido del dialog en el text del button.<br>
     * @param data       lista con el elemento seleccionado
     * @param tipoDialog a que Button pertenece la seleccion
     */
    @Override
    public void onFinishEditDialog(ArrayList<StrucListSearch> data, int tipoDialog) {
        // An item of null in the selection means "no filter". Another province, or none, clears the
        // city of the old one with its list and resets the city button text. Choosing a province
        // preloads its cities without opening their dialog, because banderaDialog is false here.
        if (data != null){
            switch (tipoDialog){
                case DialogSearchFragment.PROVINCIA_TYPE:
                    if (provincia == null || data.get(0) == null || !provincia.getId().equals(data.get(0).getId())) {
                        ciudad = null;
                        listCiudad = null;
                        ciudad_search.setText(getResources().getString(R.string.seleccione));
                    }
                    provincia = data.get(0);
                    if (provincia != null) {
                        provincia_search.setText(provincia.getNombre());
                        buscarCiudad(provincia.getId());
                    }else {
                        provincia_search.setText(getResources().getString(R.string.todas));
                    }
                    break;
                case DialogSearchFragment.CIUDAD_NAME_TYPE:
                    ciudad = data.get(0);
                    if (ciudad != null) {
                        ciudad_search.setText(ciudad.getNombre());
                    }else {
                        ciudad_search.setText(getResources().getString(R.string.seleccione));
                    }
                    break;
                case DialogSearchFragment.PROFESION_TYPE:
                    profesion = data.get(0);
                    if (profesion != null) {
                        profesion_search.setText(profesion.getNombre());
                    }else {
                        profesion_search.setText(getResources().getString(R.string.seleccione));
                    }
                    break;
            }
      }
    }

    /**
     * Cierra el loader cuando ya estan cargadas las 2 listas principales de
     * "profesion" y "Provincia", o cuando se cargo una lista pedida desde un dialog.
     */
    private void onCloseCargando(){
        // On start-up the first list to arrive sees the other still null, so only the second
        // arrival closes the loader. A load started from a dialog closes it whatever the other
        // list holds. The flag is cleared every time so a later load does not reopen a dialog.
        if ((listProvincia != null && listProfesion != null && listener.isOpenDialogLoader()) || banderaDialog) {
            listener.onCloseDialogLoader();
        }
        banderaDialog=false;
    }

    /**
     * Esta función se encarga de inicializar todo los objetos de la vista.
     */
    public void inicializaCampos(View view) {

        ciudad_search = (Button) view.findViewById(R.id.ciudad_search);
        provincia_search = (Button) view.findViewById(R.id.provincia_search);
        profesion_search = (Button) view.findViewById(R.id.profesion_search);
        //On click button
        provincia_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(DialogSearchFragment.PROVINCIA_TYPE, listProvincia);
            }
        });

        ciudad_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cities depend on the chosen province, so the city dialog is blocked until one is
                // set.
                if(provincia !=null) {
                    showEditDialog(DialogSearchFragment.CIUDAD_NAME_TYPE, listCiudad);
                }else{
                    Toast.makeText(getActivity(),"Debe seleccionar una provincia..", Toast.LENGTH_SHORT).show();
                }
            }
        });

        profesion_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(DialogSearchFragment.PROFESION_TYPE, listProfesion);
            }
        });
        //Fin listenner
    }

    /**
     * Aqui se consume la api rest de "../provincias"
     */
    public void buscarProvincias(){

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://www.search-service.example/api/")
                .build();

        Request request = restAdapter.create(Request.class);
        request.provincia(callbackProvincia);
    }
    public void buscarCiudad(String idProvincia){
        // The loader is always opened here, and callbackCiudad closes it on both success and
        // failure.
        listener.onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://www.search-service.example/api/")
                .build();

        Request request = restAdapter.create(Request.class);
        request.ciudad(idProvincia, DISTINCT, callbackCiudad);
    }
    public void buscarProfesion(){
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://www.search-service.example/api/")
                .build();

        Request request = restAdapter.create(Request.class);
        request.profesion(callbackProfesion);
    }

    /**
     * Esta Funcion se encarga de consumir las Apis REST, tarea o Proveedor
     */
    public void executeCall(){
        contentCantResult.setText("");
        listView.setVisibility(View.GONE);
        linearProgressBar.setVisibility(View.VISIBLE);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://www.search-service.example/api/")
                .build();
        Request request = restAdapter.create(Request.class);

        // Anonymous users always search tasks without a token, whatever the role. Authenticated
        // users search tasks with the token when rol is 3, and providers for any other role.
        if ((!listener.isAutenticado())){
            // Branches go from most to least specific. The city is sent by name as "cname", while
            // province and profession are sent by id. A city is only sent together with a
            // province, so a city without a province falls through to the profession-only or all
            // branch.
            if ((provincia!=null) && (ciudad!=null) && (profesion!=null)) {
                request.tareas(provincia.getId(), ciudad.getNombre(), profesion.getId(), page, callback);
            }else if((provincia!=null) && (profesion!=null)){
                request.tareasSinCiudad(provincia.getId(), profesion.getId(), page, callback);
            }else if((provincia!=null) && (ciudad!=null)){
                Log.d(TAG, ciudad.getNombre());
                request.tareasSinProfesion(provincia.getId(), ciudad.getNombre(), page, callback);

            }else if(profesion!=null){
                request.tareasConProfesion(profesion.getId(), page, callback);
            }else if(provincia!=null){
                request.tareasConProvincia(String.valueOf(provincia.getId()), page, callback);
            }else{
                request.tareasTodas(page, callback);
            }
        }else{
            if (rol == MainActivity.ROL_REALIZADOR) {
                if ((provincia!=null) && (ciudad!=null) && (profesion!=null)) {
                    request.tareasToken(listener.getTokenAuth(), provincia.getId(), ciudad.getNombre(), profesion.getId(), page, callback);
                }else if((provincia!=null)&&(profesion!=null)){
                    request.tareasSinCiudadToken(listener.getTokenAuth(), provincia.getId(), profesion.getId(), page, callback);
                }else if((provincia!=null)&&(ciudad!=null)){
                    Log.d(TAG, ciudad.getNombre());
                    request.tareasSinProfesionToken(listener.getTokenAuth(), provincia.getId(), ciudad.getNombre(), page, callback);
                }else if(profesion!=null){
                    request.tareasConProfesionToken(listener.getTokenAuth(), profesion.getId(), page, callback);
                }else if(provincia!=null){
                    request.tareasConProvinciaToken(listener.getTokenAuth(), String.valueOf(provincia.getId()), page, callback);
                }else{
                    request.tareasTodasToken(listener.getTokenAuth(), page, callback);
                }
            } else {
                if((provincia!=null) && (ciudad!=null) && (profesion!=null)) {
                    request.proveedorToken(listener.getTokenAuth(), provincia.getId(), ciudad.getNombre(), profesion.getId(), page, callbackProveedor);
                }else if((provincia!=null) && (profesion!=null)){
                    request.proveedorSinCiudadToken(listener.getTokenAuth(), provincia.getId(), profesion.getId(), page, callbackProveedor);
                }else if((provincia!=null) && (ciudad!=null)){
                    Log.d(TAG, ciudad.getNombre());
                    request.proveedorSinProfesionToken(listener.getTokenAuth(), provincia.getId(), ciudad.getNombre(), page, callbackProveedor);
                }else if(profesion!=null){
                    request.proveedorConProfesionToken(listener.getTokenAuth(), profesion.getId(), page, callbackProveedor);
                }else if(provincia!=null){
                    request.proveedorConProvinciaToken(listener.getTokenAuth(), String.valueOf(provincia.getId()), page, callbackProveedor);
                }else{
                    request.proveedorTodasToken(listener.getTokenAuth(), page, callbackProveedor);
                }
            }
        }
    }

    /**
     *  Esta función se ejecuta cuando la Funcion callbackProvincia finaliza exitosamente
     *  en esta funcion se carga la variable "listProvincia" con la los datos del api
     */
    Callback<ResponseBasic> callbackProvincia= new Callback<ResponseBasic>() {

        @Override
        public void success(ResponseBasic arrayProvincia, Response response) {
            if (!isAdded()) return;
            // The list is stored before the dialog check. showEditDialog runs before
            // onCloseCargando because onCloseCargando closes the loader while banderaDialog is
            // still true and then clears it.
            listProvincia=arrayProvincia.data;
            if(banderaDialog){
                showEditDialog(DialogSearchFragment.PROVINCIA_TYPE, listProvincia);
            }
            onCloseCargando();
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isAdded()) return;
            // The loader is closed only if it is open, since province loads at start-up and from a
            // dialog share this callback.
            if(listener.isOpenDialogLoader()){
                listener.onCloseDialogLoader();
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            Log.d(TAG, "error");
        }
    };

    Callback<ResponseBasic> callbackCiudad= new Callback<ResponseBasic>() {

        @Override
        public void success(ResponseBasic ciudades, Response response) {
            if (!isAdded()) return;
            listCiudad = ciudades.data;
            // buscarCiudad always opened the loader, so it is closed without checking.
            // banderaDialog is cleared here because this path does not go through onCloseCargando.
            listener.onCloseDialogLoader();
            if (banderaDialog) {
                showEditDialog(DialogSearchFragment.CIUDAD_NAME_TYPE, listCiudad);
                banderaDialog=false;
            }

        }

        @Override
        public void failure(RetrofitError error) {
            if (!isAdded()) return;
            listener.onCloseDialogLoader();
            Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            Log.d(TAG, "error");
        }
    };

    Callback<ResponseBasic> callbackProfesion = new Callback<ResponseBasic>() {

        @Override
        public void success(ResponseBasic profesiones, Response response) {
            if (!isAdded()) return;
            listProfesion = profesiones.data;

            if(banderaDialog){
                showEditDialog(DialogSearchFragment.PROFESION_TYPE, listProfesion);
            }

            onCloseCargando();

        }

        @Override
        public void failure(RetrofitError error) {
            if (!isAdded()) return;
            if(listener.isOpenDialogLoader()){
                listener.onCloseDialogLoader();
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            Log.d(TAG, "error");
        }
    };
    /**
     * Esta funcion se ejecuta cuando la RestApi de Tarea finaliza existosamente
     * en esta funcion se carga los datos retornados en la variable "listTarea", utilizando la funcion de "getTarea"
     * en esta funcion se pasa los datos retornado por la api.
     *
     */
    Callback<ResponseTarea> callback = new Callback<ResponseTarea>() {
        @Override
        public void success(ResponseTarea tareas, Response response) {
            Log.d(TAG, ""+tareas.num_results);
            btnBuscar.setEnabled(true);
            // num_results feeds the count text and num_total_pages drives the paging buttons.
            // listTarea becomes null when the map is empty.
            cantResult = tareas.num_results;
            cantPage = tareas.num_total_pages;
            listTarea = getTarea(tareas.data);

            showResult();
        }

        @Override
        public void failure(RetrofitError error) {

            btnBuscar.setEnabled(true);
            linearProgressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setEmptyView(empty);
            Log.d(TAG, error.getUrl().split("\\?")[0]);
        }
    };

    Callback<ResponseProveedor> callbackProveedor = new Callback<ResponseProveedor>() {
        @Override
        public void success(ResponseProveedor proveedor, Response response) {
            Log.d(TAG, ""+proveedor.num_results);
            btnBuscar.setEnabled(true);
            cantResult = proveedor.num_results;
            cantPage = proveedor.num_total_pages;
            // Same flow as the task callback, for the provider list.
            listProveedor = getProveedor(proveedor.data);
            showResult();
        }

        @Override
        public void failure(RetrofitError error) {

            btnBuscar.setEnabled(true);
            linearProgressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setEmptyView(empty);
            Log.d(TAG, error.getUrl().split("\\?")[0]);
        }
    };

    /**
     * Esta funcion de encarga de cargar el "adaptadorTarea" con el arrayList de tareas
     * y de abrir la tarea seleccionada al hacer click en un elemento.
     * @param tarea Es el arrayList de las tareas
     */
    public void llenarListaTarea(final ArrayList<Tarea> tarea) {
        // One adapter is created per view and afterwards only refilled. The click listener is
        // rebound on every fill so that position indexes the list currently shown.
        if (adapterTarea == null) {
            adapterTarea = new TareaAdapter(getActivity(), tarea);
            listView.setAdapter(adapterTarea);
        } else {
            adapterTarea.setDatos(tarea);;
            adapterTarea.notifyDataSetChanged();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                listener.onAbrirOfertaForm(tarea.get(position));
            }
        });
    }

    public void llenarListaProveedor(final ArrayList<Usuario> proveedores) {
        if (adapterProveedor == null) {
            adapterProveedor = new ProveedorAdapter(getActivity(), proveedores);
            listView.setAdapter(adapterProveedor);
        } else {
            adapterProveedor.setDatos(proveedores);;
            adapterProveedor.notifyDataSetChanged();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                listener.onAbrirFichaProveedor(proveedores.get(position));
            }
        });
    }

    private void showCantResult(){
        contentCantResult.setText("Resultados: "+cantResult+" trabajos encontrados");
    }
    /**
     * Esta funcion se encarga de procesar los datos de tareas devueltos por la api.
     * StructTarea es unna clase interna que se usa solo para recuperar los datos usando otro formato, esto porque la data
     * viene con un formato distinto.<br>
     * @param data es la data del los obejtos.<br>
     * @return ArrayList de tarea, o null si no hay datos
     */
    public ArrayList<Tarea> getTarea (Map<String,StructTarea> data){
        // Returns null rather than an empty list when the map is empty. showResult then skips the
        // task branch and relies on cantResult being 0.
        ArrayList<Tarea> tarea;
        if (data.isEmpty()) {
            tarea = null;
        }else{
            Iterator<String> keys = data.keySet().iterator();
            tarea = new ArrayList<Tarea>();
            //while para recorrer el arreglo de tareas del api
            while(keys.hasNext()){
                Tarea tareaAux;
                String key= keys.next();
                StructTarea aux = data.get(key);
                //Para agregar el arreglo de "profession"
                StringBuilder auxProfesion = new StringBuilder();
                // Joins the professions with ", " and escapes apostrophes with a backslash. For
                // example "A" and "O'N" build " A, O\'N,", and removing the first and last
                // character leaves "A, O\'N". With an empty array the text stays "".
                if(aux.profesiones.length>0) {
                    for (String n : aux.profesiones){
                        auxProfesion.append(" ").append(n.replaceAll("'","\\\\'")).append(",");
                    }
                    auxProfesion.deleteCharAt(0);
                    auxProfesion.deleteCharAt(auxProfesion.length()-1);
                }
                tareaAux=new Tarea(aux.id, aux.referencia,aux.descripcion, aux.codigoPostal, aux.ciudad, aux.provincia, aux.fechaPublicacion, aux.fechaCaducidad, aux.adjunto, aux.precio, auxProfesion.toString(), aux.urgente);
                //Para agregar el arreglo de "ofertas"
                ArrayList<Oferta> ofertas =new ArrayList<Oferta>();
                // ofertas may be absent from the response. The task still receives an empty list,
                // never null.
                if(aux.ofertas != null){
                    for (OfertaResponse auxOferta:aux.ofertas){
                        Oferta oferta = new Oferta(auxOferta.of_fechaPublicacion, auxOferta.of_precio);
                        ofertas.add(oferta);
                    }
                }
                tareaAux.setOferta(ofertas);
                tarea.add(tareaAux);
            }
        }
        return tarea;
    }

    /**
     * Esta funcion es simular a la funcion getTarea
     * @param jsonElement
     * @return arrayList proveedor
     */
    public ArrayList<Usuario> getProveedor(JsonElement jsonElement){
        ArrayList<Usuario> list;
        // A JSON null data field gives a null list. Any other value is expected to be an array.
        if((jsonElement.isJsonNull())){
            list=null;
        }else{
            JsonArray jproveedor = jsonElement.getAsJsonArray();
            list =new ArrayList<Usuario>();
            for(int i=0;i<jproveedor.size();i++) {
                Usuario proveedor = new Usuario();
                JsonObject data=jproveedor.get(i).getAsJsonObject();
                // id, ciudad and provincia are read without a null check, so the server must send
                // them non-null. Every other field maps JSON null to "". Only the first entry of
                // profesiones is kept, and an empty profesiones array gives "".
                proveedor.setId(data.get("id").getAsString());
                proveedor.getDatos_realizador().setNombreComercial(data.get("nombreComercial").isJsonNull() ? "" : data.get("nombreComercial").getAsString());
                proveedor.setTelefono(data.get("telefono").isJsonNull() ? "" : data.get("telefono").getAsString());
                proveedor.setCodigoPostal(data.get("codigoPostal").isJsonNull() ? "" : data.get("codigoPostal").getAsString());
                proveedor.setCiudadText(data.get("ciudad").getAsString());
                proveedor.setProvinciaText(data.get("provincia").getAsString());
                proveedor.getDatos_realizador().setTextProfesiones(data.get("profesiones").isJsonNull() || data.get("profesiones").getAsJsonArray().size() == 0 ? "" : data.get("profesiones").getAsJsonArray().get(0).getAsString());
                proveedor.getDatos_realizador().setWeb(data.get("web").isJsonNull() ? "" : data.get("web").getAsString());
                proveedor.getDatos_realizador().setTwitterUrl(data.get("twitterUrl").isJsonNull() ? "" : data.get("twitterUrl").getAsString());
                proveedor.getDatos_realizador().setYoutubeUrl(data.get("youtubeUrl").isJsonNull() ? "" : data.get("youtubeUrl").getAsString());
                proveedor.getDatos_realizador().setFacebookUrl(data.get("facebookUrl").isJsonNull() ? "" : data.get("facebookUrl").getAsString());
                proveedor.getDatos_realizador().setLinkedinUrl(data.get("linkedinUrl").isJsonNull() ? "" : data.get("linkedinUrl").getAsString());
                proveedor.getDatos_realizador().setExperiencia(data.get("experiencia").isJsonNull() ? "" : data.get("experiencia").getAsString());
                proveedor.getDatos_realizador().setFotoFondo(data.get("fotoFondo").isJsonNull() ? "" : data.get("fotoFondo").getAsString());
                proveedor.getDatos_realizador().setFotoLogo(data.get("fotoLogo").isJsonNull() ? "" : data.get("fotoLogo").getAsString());
                list.add(proveedor);
            }
        }
        return list;
    }

    /**
     * Esta funcion se encarga de visualizar el resultado en el listView,<br>
     * contruye el contenido de cantidades obtenidas y la data de las tareas o proveedores.
     */
    private void showResult(){
        linearProgressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // Tasks are checked before providers. While cantResult is still -1 (no search yet) and
        // both lists are null, no list is drawn and only the paging is configured.
        if (listTarea != null) {
            showCantResult();
            llenarListaTarea(listTarea);
        } else if (listProveedor!=null) {
            showCantResult();
            llenarListaProveedor(listProveedor);
        } else if (cantResult==0) {
            showCantResult();
            if(adapterProveedor!=null){
                ArrayList<Usuario> list= new ArrayList<Usuario>();
                adapterProveedor.setDatos(list);
                adapterProveedor.notifyDataSetChanged();
            }else if(adapterTarea!=null){
                ArrayList<Tarea> list= new ArrayList<Tarea>();
                adapterTarea.setDatos(list);
                adapterTarea.notifyDataSetChanged();
            }
            listView.setEmptyView(empty);
        }
        configPaginate();
    }

    /**
     * Esta función se encarga de controlar los botones siguiente y anterior del paginado
     */
    private void configPaginate(){
        // Before any search cantPage is 0, so the panel stays hidden, as it does with a single
        // page. With cantPage 4 and page 1, Next shows and Previous hides. With page 4, Next hides
        // and Previous shows.
        if (cantPage <= 1) {
            content_paginate.setVisibility(View.GONE);
        } else {
            content_paginate.setVisibility(View.VISIBLE);
            if ((cantPage == page)) {
                siguiente.setVisibility(View.GONE);
            } else {
                if (cantPage > 1) {
                    siguiente.setVisibility(View.VISIBLE);
                }
                if (page == 1) {
                    anterior.setVisibility(View.GONE);
                }
            }
            if (page > 1) {
                anterior.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the activity reference on detach. onCreate and the callbacks read listener, so
        // they rely on being attached.
        listener = null;
        bundle=null;
    }

    /**
     *Interface, para las Apis con Retrofit
     */
    interface Request
    {

        @GET("/tareas")
        void tareasTodas(@Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareas(@Query("prov") String idProv, @Query("cname") String ciudad, @Query("prof") String profesion, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareasSinCiudad(@Query("prov") String idProv, @Query("prof") String profesion, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareasSinProfesion(@Query("prov") String idProv, @Query("cname") String ciudad, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareasConProfesion(@Query("prof") String idProfesion, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareasConProvincia(@Query("prov") String idProv, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareasTodasToken(@Query("token") String token, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareasToken(@Query("token") String token, @Query("prov") String idProv, @Query("cname") String ciudad, @Query("prof") String profesion, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareasSinCiudadToken(@Query("token") String token, @Query("prov") String idProv, @Query("prof") String profesion, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareasSinProfesionToken(@Query("token") String token, @Query("prov") String idProv, @Query("cname") String ciudad, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareasConProfesionToken(@Query("token") String token, @Query("prof") String idProfesion, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/tareas")
        void tareasConProvinciaToken(@Query("token") String token, @Query("prov") String idProv, @Query("page") int page, Callback<ResponseTarea> response);

        @GET("/usuarios")
        void proveedorTodasToken(@Query("token") String token, @Query("page") int page, Callback<ResponseProveedor> response);

        @GET("/usuarios")
        void proveedorToken(@Query("token") String token, @Query("prov") String idProv, @Query("cname") String ciudad, @Query("prof") String profesion, @Query("page") int page, Callback<ResponseProveedor> response);

        @GET("/usuarios")
        void proveedorSinCiudadToken(@Query("token") String token, @Query("prov") String idProv, @Query("prof") String profesion, @Query("page") int page, Callback<ResponseProveedor> response);

        @GET("/usuarios")
        void proveedorSinProfesionToken(@Query("token") String token, @Query("prov") String idProv, @Query("cname") String ciudad, @Query("page") int page, Callback<ResponseProveedor> response);

        @GET("/usuarios")
        void proveedorConProfesionToken(@Query("token") String token, @Query("prof") String idProfesion, @Query("page") int page, Callback<ResponseProveedor> response);

        @GET("/usuarios")
        void proveedorConProvinciaToken(@Query("token") String token, @Query("prov") String idProv, @Query("page") int page, Callback<ResponseProveedor> response);

        @GET("/profesiones")
        void profesion(Callback<ResponseBasic> response);

        @GET("/provincias")
        void provincia(Callback<ResponseBasic> response);

        @GET("/ciudades")
        void ciudad(@Query("pid") String idProv, @Query("distinct") int distinct, Callback<ResponseBasic> response);

    }

    /**
     * Gson fills these classes by field name, so the names must match the JSON keys.
     */
    static class ResponseBasic{
        int num_results;
        ArrayList<StrucListSearch> data;

    }
    static class ResponseTarea{
        private int items_x_page;
        private int page_actual;
        private int num_total_pages;
        private int num_results;
        /**
         * Tasks arrive as a JSON object keyed by string, not as an array. getTarea walks its keys.
         */
        public Map<String,StructTarea> data;
    }

    static class ResponseProveedor{
        private int items_x_page;
        private int page_actual;
        private int num_total_pages;
        private int num_results;
        /**
         * Kept raw and parsed by hand in getProveedor. It may be JSON null.
         */
        public JsonElement data;
    }
    static class StructTarea{
        private int id;
        private String referencia;
        private String descripcion;
        private String codigoPostal;
        private String ciudad;
        private String provincia;
        private String fechaPublicacion;
        private String fechaCaducidad;
        private String actividad;
        private String adjunto;
        private String precio;
        private int urgente;
        private String[] profesiones;
        /**
         * May be missing from the response. getTarea checks it for null.
         */
        private ArrayList<OfertaResponse> ofertas;
    }

    static class OfertaResponse{
        private String of_fechaPublicacion;
        private String of_precio;
    }

}
