/*
 * Hosts the app's screens as fragments swapped into one content frame beside a sliding drawer
 * menu, and acts as the FragmentInteraction callback through which those fragments navigate, read
 * session data and start network calls. Drawer groups and children are built from string arrays
 * according to login state and the roles held, and selectItemMenu maps a click to a screen after
 * getRealGroup and auxiliarSubItem align positions. Each navigation through onAddStack pushes the
 * previous drawer selection onto two parallel lists, which back presses pop to re-check the
 * matching row. Retrofit calls show a blocking loader dialog until their callback arrives.
 */
package com.galverio.tut.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Application;
import com.galverio.tut.app.classes.Ciudad;
import com.galverio.tut.app.classes.Mensaje;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Provincia;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.ui.adapter.ExpandableMenuAdapter;
import com.galverio.tut.app.ui.fragment.AltaServicioFragment;
import com.galverio.tut.app.ui.fragment.AnuncioPublicadoFragment;
import com.galverio.tut.app.ui.fragment.AvisoLegalFragment;
import com.galverio.tut.app.ui.fragment.BandejaEntradaFragment;
import com.galverio.tut.app.ui.fragment.ComoFuncionaFragment;
import com.galverio.tut.app.ui.fragment.DialogConfirmFragment;
import com.galverio.tut.app.ui.fragment.FichaProveedorFragment;
import com.galverio.tut.app.ui.fragment.GestionarPropuestasFragment;
import com.galverio.tut.app.ui.fragment.LoginUsuarioFragment;
import com.galverio.tut.app.ui.fragment.MainFragment;
import com.galverio.tut.app.ui.fragment.MensajeFragment;
import com.galverio.tut.app.ui.fragment.MenuRolFragment;
import com.galverio.tut.app.ui.fragment.OfertaDetalleFragmentUno;
import com.galverio.tut.app.ui.fragment.OfertaFragment;
import com.galverio.tut.app.ui.fragment.OfertaPagerFragment;
import com.galverio.tut.app.ui.fragment.OfertaRecibidaFragment;
import com.galverio.tut.app.ui.fragment.PublicarTareaFragment;
import com.galverio.tut.app.ui.fragment.RegistroRealizadorFragment;
import com.galverio.tut.app.ui.fragment.RegistroUsuarioFragment;
import com.galverio.tut.app.ui.fragment.TareaRecibidaFragment;
import com.galverio.tut.app.ui.fragment.VacioFragment;
import com.galverio.tut.app.ui.fragment.ViewSearchFragment;
import com.galverio.tut.app.utils.helpers.FileHelpers;
import com.galverio.tut.app.utils.helpers.GCMUtils;
import com.galverio.tut.app.utils.helpers.Sesion;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.galverio.tut.app.utils.uihelpers.CargandoDialogFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public class MainActivity extends ActionBarActivity implements FragmentInteraction, DialogConfirmFragment.DialogConfirmInteraction {

    /**
     * Endpoint handed to every RestAdapter built in this class; the Request paths are resolved
     * against it.
     */
    public static final String URL_BASE = "https://www.service-portal.example/api/";
    public static final String URL_VALIDATION = "http://www.panel-host.example/validacion/validacion.php";
    /**
     * Request codes for gallery picks started through onOpenGallery; onActivityResult forwards
     * results carrying these codes to the fragment registered with setCurrentFragment.
     */
    public static final int KEY_ADJUNTO_OFERTA_PAGER = 1;
    public static final int KEY_ADJUNTO_OFERTA = 2;
    public static final int KEY_ADJUNTO_OFERTA_UPDATE = 3;
    public static final int KEY_ADJUNTO_TAREA = 4;
    /**
     * 2097152 equals 2 × 1024 × 1024.
     */
    public static final Long LENTH_FILE = 2097152L;
    /**
     * Request code that onActivityResult routes to altaServicioFragment rather than to the current
     * fragment.
     */
    public static final int KEY_FACEBOOK = 64206;
    /**
     * Name given to every back stack entry that onAddStack commits, so onMostrarInicio can pop all
     * of them at once by popping this name inclusively.
     */
    public static final String STACK_NAME = "stack";
    /**
     * Role codes placed under the "rol" bundle key for search, registration, role menu and offer
     * detail screens; onAbrirOfertaDetalle compares against ROL_OFERTANTE.
     */
    public static final int ROL_OFERTANTE = 2;
    public static final int ROL_REALIZADOR = 3;
    public static String TAG = MainActivity.class.getName();
    public static String ESTADO_ANUNCIA_CADUCA = "estado";
    public static String ESTADO_ANUNCIA_PROCESO = "en_proceso";
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Drawer wrapper created in crearMenu; it hosts the content layout and the menu layout and is
     * opened, closed and toggled by the navigation methods.
     */
    private MenuDrawer mDrawer;
    private ExpandableMenuAdapter listAdapter;
    private ExpandableListView mDrawerList;
    private String[] menu;
    /**
     * Adapter child position of the last selected drawer row, or -1 when the last selection was a
     * group without children; pushed by onAddStack and restored by selectLastItem.
     */
    private int lastChildPosition = -1;
    /**
     * Adapter group position of the last selected drawer row; this is the displayed position, not
     * the one returned by getRealGroup.
     */
    private int lastGroupPosition = 0;
    /**
     * Group that onGroupExpand last opened; starts at 0 and is used to collapse the previous group
     * when another one expands.
     */
    private int lastExpandedGroupPosition;
    /**
     * Header titles and their child lists for the expandable menu; both are replaced with new
     * objects each time a prepareMenu method runs, and children are looked up by header text, so
     * headers need distinct titles.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    /**
     * Kept so onActivityResult can forward the KEY_FACEBOOK result to the instance most recently
     * created by onAltaServicio.
     */
    private AltaServicioFragment altaServicioFragment;
    private Sesion sesion;
    private RegistroRealizadorFragment registroRealizador;
    /**
     * Loader dialog shown during network calls; replaced on every open and must be non-null before
     * onCloseDialogLoader is called.
     */
    private CargandoDialogFragment cargandoDialog;
    /**
     * Fragment that receives attachment results in onActivityResult; set by the fragments
     * themselves through setCurrentFragment.
     */
    private Fragment fragment;
    /**
     * Offset added to a clicked child position before selectItemMenu: 0 for all-role menus, 1 for
     * single-role menus, whose submenus start one entry later in the selectItemMenu numbering.
     */
    private int auxiliarSubItem = 0;
    /**
     * Flat list position of the last row selected by a click.
     */
    private int index;
    /**
     * Parallel stacks of drawer group and child positions, newest at index 0; one pair is pushed
     * per onAddStack call and popped by selectLastItem on back, so both lists must always be
     * changed together.
     */
    private ArrayList<Integer> stackGroupItem = new ArrayList<>();
    private ArrayList<Integer> stackChildItem = new ArrayList<>();
    /**
     * Set by onGroupExpand just before it collapses the previously expanded group, so the collapse
     * listener can tell that programmatic collapse from one made by the user; the collapse
     * listener clears it.
     */
    private boolean menuBandera = false;
    /**
     * Trackers created lazily by getTracker, one per tracker id.
     */
    private HashMap<Application.TrackerName, Tracker> mTrackers = new HashMap<Application.TrackerName, Tracker>();
    private AdView adView;

    /**
     * Builds the drawer before adding the AdMob banner, because the drawer's setContentView
     * inflates activity_main again and the banner container is looked up only afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sesion = Sesion.newInstance(this);
        crearMenu();
        // Crear banner de Admob
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Cargar la solicitud de anuncio
        adView.loadAd(adRequest);
        LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
        layout.addView(adView);

        // Only a fresh start shows the home screen with the launch intent's extras; on recreation
        // the fragment manager restores the existing screens instead.
        if (savedInstanceState == null) {
            onMostrarInicio(getIntent());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // <editor-fold defaultstate="collapsed" desc="On Restart">
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "RESUME ACTIVITY");

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "STOP ACTIVITY");
        super.onStop();
    }

    /**
     * Dismisses a loader that is still up, so no blocking dialog remains once the activity leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "PAUSE ACTIVITY");
        Log.d(TAG, "" + isOpenDialogLoader());
        if (isOpenDialogLoader()) {
            onCloseDialogLoader();
        }
        super.onPause();
    }

    // </editor-fold>
    @Override
    public void onCustomRestart() {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Fills the header and child lists first, because the adapter built below reads them, then
     * attaches the drawer behind the window on the left and configures the action bar home button
     * as the drawer toggle.
     */
    private void crearMenu() {
        onCloseTeclado();
        Log.d(TAG, "ROLES: " + sesion.getRol());
        if (sesion.isAutenticado()) {
            Log.d(TAG, "Sesion: " + sesion.isAutenticado());
            prepareMenuWithLogin();
        } else {
            prepareMenu();
        }
        mDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
        mDrawer.setContentView(R.layout.activity_main);
        mDrawer.setMenuView(R.layout.menu_principal);
        mDrawer.setAllowIndicatorAnimation(true);
        mDrawer.setSlideDrawable(R.drawable.ic_drawer);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_action_bar);

        mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        mDrawer.setDrawerIndicatorEnabled(true);
        listAdapter = null;
        listAdapter = new ExpandableMenuAdapter(MainActivity.this, listDataHeader, listDataChild);
        // setting list adapter
        mDrawerList.setAdapter(listAdapter);
        // Listview on child click listener
        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                onCloseTeclado();
                int auxIndex = mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                if (parent.getCheckedItemPosition() != auxIndex) {
                    parent.setItemChecked(auxIndex, true);
                    selectItemMenu(getRealGroup(groupPosition), auxiliarSubItem + childPosition, v);
                } else {
                    mDrawer.closeMenu();
                }
                lastChildPosition = childPosition;
                lastGroupPosition = groupPosition;
                index = auxIndex;

                return false;
            }
        });
        // Listview Group click listener
        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                onCloseTeclado();
                int auxIndex = mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                // Si el elemento ya se encuentra seleccionado y no es el inicio
                if (parent.getCheckedItemPosition() == auxIndex && parent.getCheckedItemPosition() != 0) {
                    mDrawer.closeMenu();
                }// Si el elemento no se muestra expandible es porque no tiene hijos, sino es expandible
                else if (listAdapter.getRealChildrenCount(groupPosition) == 0) {
                    selectItemMenu(getRealGroup(groupPosition), -1, v);
                    lastGroupPosition = groupPosition;
                    parent.setItemChecked(auxIndex, true);
                    index = auxIndex;
                }
                return false;
            }
        });
        // Grupo colapsado
        mDrawerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                Log.d(TAG, "MenuBanderaCollapse: " + menuBandera);
                Log.d(TAG, "groupPosition: " + groupPosition);
                Log.d(TAG, "lastGroupPosition: " + lastGroupPosition);
                Log.d(TAG, "lastChildPosition: " + lastChildPosition);
                if (!menuBandera) {
                    // Si el grupo colapsado es expandible
                    if (listAdapter.getRealChildrenCount(groupPosition) != 0) {
                        // Si el hijo tiene algo seleccionado del grupo anterior
                        if (lastChildPosition != -1) {
                            Log.d(TAG, "Expande: 11");
                            mDrawerList.setItemChecked(mDrawerList.getCheckedItemPosition(), false);
                        } else {
                            Log.d(TAG, "Expande: 44");
                            mDrawerList.setItemChecked(mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(lastGroupPosition)), true);
                            menuBandera = false;
                        }
                    } else {
                        Log.d(TAG, "Expande: 55");
                        mDrawerList.setItemChecked(mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(lastGroupPosition)), true);
                    }
                } else {
                    // Si el ultimo grupo seleccionado es expandible
                    if (listAdapter.getRealChildrenCount(lastGroupPosition) != 0) {
                        Log.d(TAG, "Expande: 66");
                        if (lastExpandedGroupPosition != lastGroupPosition) {
                            Log.d(TAG, "Expande: 77");
                            if (mDrawerList.isGroupExpanded(lastGroupPosition)) {
                                if (lastChildPosition != -1) {
                                    mDrawerList.setItemChecked(mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(lastGroupPosition, lastChildPosition)), true);
                                }
                            }

                        } else {
                            mDrawerList.setItemChecked(mDrawerList.getCheckedItemPosition(), false);
                        }
                    } else {
                        Log.d(TAG, "Expande: 88");
                        mDrawerList.setItemChecked(mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(lastGroupPosition)), true);
                    }
                    menuBandera = false;
                }
                Log.d("Expande", "Collapse");
            }
        });
        // Grupo expandido
        mDrawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Si el grupo seleccionado es expandible
                if (listAdapter.getRealChildrenCount(groupPosition) != 0) {
                    // Si seleccionas un grupo expandible por primera vez
                    if (lastExpandedGroupPosition != groupPosition) {
                        Log.d(TAG, "Expande: 1");
                        menuBandera = true;
                        Log.d(TAG, "MenuBanderaExpandable: " + menuBandera);
                        // Cerramos el grupo seleccionado anteriormente
                        mDrawerList.collapseGroup(lastExpandedGroupPosition);
                        lastExpandedGroupPosition = groupPosition;
                        // Si vuelves al mismo grupo expandido
                    } else {
                        // Si el grupo es expandible
                        if (listAdapter.getRealChildrenCount(groupPosition) != 0) {
                            // Si el grupo selecciona tiene un elemento seleccionado
                            if (lastChildPosition != -1) {
                                // Si el grupo anterior es igual al actual
                                if (groupPosition == lastGroupPosition) {
                                    Log.d(TAG, "Expande: 2");
                                    mDrawerList.setItemChecked(mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(lastGroupPosition, lastChildPosition)), true);
                                }// Sino se activa el grupo sin elemento seleccionado
                                else {
                                    Log.d(TAG, "Expande: 3");
                                    mDrawerList.setItemChecked(mDrawerList.getCheckedItemPosition(), false);
                                }
                            } else {
                                Log.d(TAG, "Expande: 4");
                                mDrawerList.setItemChecked(mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(lastGroupPosition)), true);
                            }
                        }
                    }
                }
                Log.d(TAG, "lastExpandedGroupPosition: " + lastExpandedGroupPosition);
            }
        });
        // Metodo que expande la barra de menu
        expandeMenu();
    }

    // <editor-fold defaultstate="collapsed" desc="Metodos implementados del MENU con y sin loguin">
    private void expandeMenu() {
        if (isOnlyOfertante())
            mDrawerList.expandGroup(4);
        else if (isOnlyRealizador())
            mDrawerList.expandGroup(5);
    }

    @Override
    public void recargarMenu() {
        onCloseTeclado();
        if (sesion.isAutenticado()) {
            prepareMenuWithLogin();
        } else {
            prepareMenu();
        }

        listAdapter.set_listDataChild(listDataChild);
        listAdapter.set_listDataHeader(listDataHeader);

        listAdapter.notifyDataSetChanged();
        expandeMenu();
        onMostrarInicio();
    }

    /**
     * Converts a displayed group position into the numbering used by selectItemMenu. Single-role
     * menus have one fewer entry before the inbox, so positions above 2 shift by one: for a
     * logged-in offerer-only user, position 4 becomes 5, the offerer submenu case, while positions
     * 0 to 2 and all positions for all-role or logged-out sessions stay unchanged.
     */
    public int getRealGroup(int groupPosition) {
        return (sesion.isAutenticado() && !sesion.isAllRol() && groupPosition > 2) ? groupPosition + 1 : groupPosition;
    }
    // </editor-fold>

    @Override
    public void onBackPressed() {
        if (mDrawer.isMenuVisible()) {
            mDrawer.closeMenu();
        } else {
            selectLastItem();
            super.onBackPressed();
        }
    }

    /**
     * Pops the newest pair from the selection stacks, checks the matching row and restores
     * lastGroupPosition and lastChildPosition from it. A child entry expands its group first when
     * needed, because a child of a collapsed group has no flat position; a -1 child re-checks the
     * group row. With empty stacks nothing changes.
     */
    private void selectLastItem() {
        getSupportFragmentManager().beginTransaction();
        if (stackGroupItem.size() > 0) {
            // si el hijo tiene un sub elemento del session
            if (stackChildItem.get(0) != -1) {
                // si el grupo ya esta expandido se selecciona el hijo, sino se expande antes de seleccionarlo
                if (mDrawerList.isGroupExpanded(stackGroupItem.get(0))) {
                    Log.d(TAG, "Group expanded" + String.valueOf(stackGroupItem.get(0)));
                    mDrawerList.setItemChecked(mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(stackGroupItem.get(0), stackChildItem.get(0))), true);
                } else {
                    mDrawerList.expandGroup(stackGroupItem.get(0));
                    mDrawerList.setItemChecked(mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(stackGroupItem.get(0), stackChildItem.get(0))), true);
                }
            } else {
                Log.d(TAG, "selectLastItem: -1");
                mDrawerList.setItemChecked(mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(stackGroupItem.get(0))), true);
            }

            Log.d("Hijo Back", "" + String.valueOf(stackChildItem.get(0)));
            Log.d("Grupo Back", "" + String.valueOf(stackGroupItem.get(0)));
            lastChildPosition = stackChildItem.get(0);
            lastGroupPosition = stackGroupItem.get(0);
            stackGroupItem.remove(0);
            stackChildItem.remove(0);
        }
    }

    @Override
    public void onToast(String mensaje, int time) {
        Toast.makeText(getBaseContext(), mensaje, time).show();
    }

    @Override
    public void onRemoveFirstStack() {
        onBackPressed();
    }

    @Override
    public void onRemoveFirstStack(String msg) {
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
        onBackPressed();
    }

    @Override
    public void onAddViewToContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Builds the logged-in menu. With all roles, entries 5 and 6 get the offerer and doer submenus
     * when the role is held, or else take the plain menu entries 3 and 4 with no children.
     * Single-role sessions use role-specific arrays and the solo submenus at entries 4 and 5, with
     * auxiliarSubItem set to 1. Other entries become groups with empty child lists.
     */
    private void prepareMenuWithLogin() {
        // Add data for expandablelistview
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        if (sesion.isAllRol()){
            auxiliarSubItem = 0;
            menu = getResources().getStringArray(R.array.menu_with_login_all);
            for (int i = 0; i < menu.length; i++) {
                // Crear los submenu
                switch (i) {
                    case 5:
                        if (sesion.isOfertante()) {
                            listDataHeader.add(menu[i]);
                            // Adding child data
                            String[] stringArray = getResources().getStringArray(R.array.sub_menu_ofertante);
                            List<String> auxList = new ArrayList<String>();
                            Collections.addAll(auxList, stringArray);
                            listDataChild.put(menu[i], auxList);
                        } else {
                            listDataHeader.add(getResources().getStringArray(R.array.menu)[3]);
                            List<String> auxList = new ArrayList<String>();
                            listDataChild.put(getResources().getStringArray(R.array.menu)[3], auxList);
                        }
                        break;
                    case 6:
                        if (sesion.isRealizador()) {
                            listDataHeader.add(menu[i]);
                            // Adding child data
                            String[] stringArray = getResources().getStringArray(R.array.sub_menu_realizador);
                            List<String> auxList = new ArrayList<String>();
                            Collections.addAll(auxList, stringArray);
                            listDataChild.put(menu[i], auxList);
                        } else {
                            listDataHeader.add(getResources().getStringArray(R.array.menu)[4]);
                            List<String> auxList = new ArrayList<String>();
                            listDataChild.put(getResources().getStringArray(R.array.menu)[4], auxList);
                        }
                        break;
                    default:
                        listDataHeader.add(menu[i]);
                        // grupos sin hijos
                        List<String> auxList = new ArrayList<String>();
                        listDataChild.put(menu[i], auxList);
                }
            }
        }
        else{
            auxiliarSubItem = 1;
            if (sesion.isOfertante())
                menu = getResources().getStringArray(R.array.menu_with_login_ofertante);
            else
                menu = getResources().getStringArray(R.array.menu_with_login_realizador);

            for (int i = 0; i < menu.length; i++) {
                // Crear los submenu
                switch (i) {
                    case 4:
                        if (sesion.isOfertante()) {
                            listDataHeader.add(menu[i]);
                            // Adding child data
                            String[] stringArray = getResources().getStringArray(R.array.sub_menu_solo_ofertante);
                            List<String> auxList = new ArrayList<String>();
                            Collections.addAll(auxList, stringArray);
                            listDataChild.put(menu[i], auxList);
                        } else {
                            listDataHeader.add(getResources().getStringArray(R.array.menu)[3]);
                            List<String> auxList = new ArrayList<String>();
                            listDataChild.put(getResources().getStringArray(R.array.menu)[3], auxList);
                        }
                        break;
                    case 5:
                        if (sesion.isRealizador()) {
                            listDataHeader.add(menu[i]);
                            // Adding child data
                            String[] stringArray = getResources().getStringArray(R.array.sub_menu_solo_realizador);
                            List<String> auxList = new ArrayList<String>();
                            Collections.addAll(auxList, stringArray);
                            listDataChild.put(menu[i], auxList);
                        }else {
                            listDataHeader.add(getResources().getStringArray(R.array.menu)[4]);
                            List<String> auxList = new ArrayList<String>();
                            listDataChild.put(getResources().getStringArray(R.array.menu)[4], auxList);
                        }
                        break;
                    default:
                        listDataHeader.add(menu[i]);
                        // grupos sin hijos
                        List<String> auxList = new ArrayList<String>();
                        listDataChild.put(menu[i], auxList);
                }
            }
        }
    }

    /**
     * Builds the logged-out menu: one group per entry of the plain menu array, each with an empty
     * child list so the adapter treats it as a leaf.
     */
    private void prepareMenu() {
        menu = getResources().getStringArray(R.array.menu);
        // Add data for expandablelistview
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        for (String aMenu : menu) {
            // Adding child data
            listDataHeader.add(aMenu);
            listDataChild.put(aMenu, new ArrayList<String>()); // Header, Child data
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Item seleccionado en el menu">
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home button opens or closes the drawer instead of navigating up.
            case android.R.id.home:
                mDrawer.toggleMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // </editor-fold>
    private void selectItemMenu(int group, int children, View view) {
        if (sesion.isAutenticado()) {
            switch (group) {
                case 0:
                    sendAnalytics("Menu - Abrir inicio");
                    onMostrarInicio();
                    break;
                case 1:
                    sendAnalytics("Menu - Como funciona");
                    onOpenComoFunciona();
                    break;
                // Group 2 leads to the search screen; offerer-only sessions get ROL_OFERTANTE and
                // all others ROL_REALIZADOR.
                case 2:
                    // Si el usuario solo es ofertante
                    if (sesion.isOnlyOfertante()){
                        sendAnalytics("Menu - Buscador de realizadores");
                        onAbrirBuscadorMenu(ROL_OFERTANTE);
                    }else{
                        sendAnalytics("Menu - Buscador de tareas");
                        onAbrirBuscadorMenu(ROL_REALIZADOR);
                    }
                    break;
                case 3:
                    sendAnalytics("Menu - Buscador de realizadores");
                    onAbrirBuscadorMenu(ROL_OFERTANTE);
                    break;
                case 4:
                    sendAnalytics("Menu - Abrir bandeja de entrada");
                    onAbrirBandejaEntrada();
                    break;
                // Without the offerer role, this entry goes to onPublicarTarea, which asks for
                // confirmation to add that role instead of showing the form.
                case 5:
                    if (sesion.isOfertante()) {
                        switch (children) {
                            case 0:
                                // Abrir menu rol
                                sendAnalytics("Menú - Abrir home de ofertante");
                                onAbrirMenuRol(ROL_OFERTANTE);
                                break;
                            case 1:
                                // Publicar tarea
                                sendAnalytics("Menú - Abrir formulario para publicar tarea");
                                onPublicarTarea();
                                break;
                            case 2:
                                sendAnalytics("Menú - Abrir ofertas recibidas");
                                onAbrirOfertasRecibidas();
                                break;
                            case 3:
                                // Anuncios publicados
                                sendAnalytics("Menú - Abrir anuncios publicados");
                                onAbrirAnunciosPublicados();
                                break;
                        }
                    } else {
                        sendAnalytics("Menú - Abrir dialogo para darse de alta como ofertante");
                        onPublicarTarea();
                    }
                    break;
                // Without the doer role, this entry opens the doer registration form; with it,
                // child 3 opens the same form.
                case 6:
                    if (sesion.isRealizador()) {
                        switch (children) {
                            case 0:
                                // Abrir menu rol
                                sendAnalytics("Menú - Abrir home de realizador");
                                onAbrirMenuRol(ROL_REALIZADOR);
                                break;
                            case 1:
                                sendAnalytics("Menú - Ver tareas recibidas");
                                onTareaRecibida();
                                break;
                            case 2:
                                // Gestion de ofertas hechas
                                sendAnalytics("Menú - Abrir gestión de ofertas hechas");
                                onAbrirGestionPropuesta();
                                mDrawer.closeMenu();
                                break;
                            case 3:
                                // Abrir ficha web de proveedor
                                sendAnalytics("Menú - Ver mi ficha web");
                                onRegistroRealizador();
                                break;
                        }
                    } else {
                        sendAnalytics("Menú - Abrir formulario para darse de alta como realizador");
                        onRegistroRealizador();
                    }
                    break;
                case 7:
                    sendAnalytics("Menú - Abrir formulario para editar perfil del usuario");
                    onModificarUsuario();
                    break;
                // The negative button of this dialog calls selectLastItem to move the check away
                // from the logout row.
                case 8:
                    sendAnalytics("Menú - Cerrar sesión");
                    cerrarMenu();
                    openDialogConfirm(DialogConfirmFragment.LOGOUT_MENU, getResources().getString(R.string.logout_confirm));
                    return;
                case 9:
                    sendAnalytics("Menú - Abrir aviso legal");
                    onOpenAvisoLegal();
                    break;
                default:
                    break;
            }
        } else {
            switch (group) {
                case 0:
                    sendAnalytics("Menu - Abrir inicio");
                    onMostrarInicio();
                    break;
                case 1:
                    sendAnalytics("Menu - Como funciona");
                    onOpenComoFunciona();
                    break;
                case 2:
                    sendAnalytics("Menu - Abrir buscador de tareas");
                    onAbrirBuscador(ROL_REALIZADOR);
                    break;
                case 3:
                    sendAnalytics("Menu - Abrir formulario para registrarse como ofertante");
                    onAltaServicio(ROL_OFERTANTE);
                    break;
                case 4:
                    sendAnalytics("Menu - Abrir formulario para registrarse como realizador");
                    onAltaServicio(ROL_REALIZADOR);
                    break;
                case 5:
                    sendAnalytics("Menu - Abrir login");
                    onLoginUsuario();
                    break;
                case 6:
                    sendAnalytics("Menu - Abrir aviso legal");
                    onOpenAvisoLegal();
                    break;
                default:
                    break;
            }
            // Logged-out navigation always closes the drawer here, including for unmatched groups.
            mDrawer.closeMenu();
        }
        mDrawer.setActiveView(view, group);
    }

    /**
     * Shows an empty placeholder screen without a back stack entry.
     */
    private void fragmentVacio() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new VacioFragment()).commit();
    }

    @Override
    public void onAbrirGestionPropuesta() {
        onAddStack(getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, new GestionarPropuestasFragment()));
    }

    @Override
    public void onAbrirGestionPropuesta(Bundle extras) {
        GestionarPropuestasFragment gestionarPropuestasFragment = new GestionarPropuestasFragment();
        gestionarPropuestasFragment.setArguments(extras);
        onAddStack(getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, gestionarPropuestasFragment));
    }

    @Override
    public void onAbrirGestionPropuesta(String status) {
        GestionarPropuestasFragment gestionarPropuestasFragment = new GestionarPropuestasFragment();
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        gestionarPropuestasFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, gestionarPropuestasFragment));
    }

    private void cerrarMenu() {
        mDrawer.closeMenu();
    }

    // <editor-fold defaultstate="collapsed" desc="Métodos para abrir Fragment">
    public void onAbrirBuscadorMenu(int rol) {
        ViewSearchFragment viewSearchFragment = new ViewSearchFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("rol", rol);
        viewSearchFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, viewSearchFragment));
        cerrarMenu();
    }

    /**
     * Resets navigation to home: pops every STACK_NAME entry including the first, resets the
     * stacks to the single pair (0, -1) for the home group, and shows a MainFragment that receives
     * the given intent's extras. The intent must be non-null.
     */
    public void onMostrarInicio(Intent intent) {
        onCloseTeclado();
        getSupportFragmentManager().popBackStack(STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        stackGroupItem.clear();
        stackChildItem.clear();
        stackGroupItem.add(0);
        stackChildItem.add(-1);
        MainFragment mainFragment = new MainFragment();
        mainFragment.setArguments(intent.getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mainFragment).commit();
        cerrarMenu();
    }

    @Override
    public void onLogin(Usuario usuario, Tarea tarea) {
        onCloseTeclado();
        sesion.iniciarSesion(usuario);
        GCMUtils mGcmUtils = new GCMUtils(MainActivity.this, getBaseContext());
        mGcmUtils.registerDevice(getTokenAuth());
        onPublicarTarea(tarea, getTokenAuth());
        recargarMenu();
    }

    @Override
    public void onLogin(Usuario usuario, Oferta oferta) {
        onCloseTeclado();
        sesion.iniciarSesion(usuario);
        GCMUtils mGcmUtils = new GCMUtils(MainActivity.this, getBaseContext());
        mGcmUtils.registerDevice(getTokenAuth());
        onRealizarOferta(oferta, sesion.getTokenAuth());
        recargarMenu();
    }

    @Override
    public void onLogin(Usuario usuario) {
        onCloseTeclado();
        sesion.iniciarSesion(usuario);
        GCMUtils mGcmUtils = new GCMUtils(MainActivity.this, getBaseContext());
        mGcmUtils.registerDevice(getTokenAuth());
        recargarMenu();
    }

    @Override
    public void onUpdateSesion(Usuario usuario) {
        onCloseTeclado();
        sesion.onUpdateSesion(usuario);
        recargarMenu();
    }

    @Override
    public void onUpdateDataUsuarioSesion(Usuario usuario) {
        onCloseTeclado();
        sesion.onUpdateDataUsuarioSesion(usuario);
        recargarMenu();
    }

    @Override
    public void onUpdateDataToken(Usuario usuario) {
        onCloseTeclado();
        sesion.onUpdateDataToken(usuario);
        onMostrarInicio();
    }

    @Override
    public void onCheckedMenu(int item) {
        mDrawerList.setItemChecked(item, true);
    }

    @Override
    public void onOpenComoFunciona() {
        stackGroupItem.add(0, 1);
        stackChildItem.add(0, -1);
        mDrawerList.setItemChecked(1, true);
        // Introducir fragment en el content_frame
        onAddStack(getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, new ComoFuncionaFragment()));
        cerrarMenu();
    }

    @Override
    public FragmentTransaction onAddStack(FragmentTransaction fragmentTransaction) {
        // Insertar en lista
        stackGroupItem.add(0, lastGroupPosition);
        stackChildItem.add(0, lastChildPosition);
        Log.d("GRUPO", "" + lastGroupPosition);
        Log.d("HIJO", "" + lastChildPosition);
        fragmentTransaction.addToBackStack(STACK_NAME).commit();
        return fragmentTransaction;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Getter and Setter">
    @Override
    public String getPassword() {
        return sesion.getPassword();
    }

    @Override
    public boolean isAutenticado() {
        return sesion.isAutenticado();
    }

    @Override
    public boolean isRealizador() {
        return sesion.isRealizador();
    }

    @Override
    public boolean isAllRol() {
        return sesion.isAllRol();
    }

    @Override
    public boolean isOnlyOfertante() {
        return sesion.isOfertante() && !sesion.isRealizador();
    }

    @Override
    public boolean isOnlyRealizador() {
        return sesion.isRealizador() && !sesion.isOfertante();
    }

    @Override
    public boolean isOfertante() {
        return sesion.isOfertante();
    }

    @Override
    public String getNombre() {
        return sesion.getUsuario();
    }

    @Override
    public void setNombre(String nombre) {
        sesion.setNombre(nombre);
    }

    @Override
    public String getEmail() {
        return sesion.getEmail();
    }

    @Override
    public String getTokenAuth() {
        return sesion.getTokenAuth();
    }

    @Override
    public String getToken() {
        return sesion.getToken();
    }

    @Override
    public void setRol(String rol) {
        sesion.setRol(rol);
    }

    @Override
    public TypedFile getTypedFile(String url) {
        return (url != null && !url.isEmpty()) ? new TypedFile(FileHelpers.getMimeType(url), new File(url)) : null;
    }
    // </editor-fold>

    public void onOpenAvisoLegal() {
        onAddStack(getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, new AvisoLegalFragment()));
        cerrarMenu();
    }

    @Override
    public void onAbrirBuscador(int rol) {
        mDrawerList.setItemChecked(2, true);
        ViewSearchFragment viewSearchFragment = new ViewSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("rol", rol);
        viewSearchFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, viewSearchFragment));
        cerrarMenu();
    }

    @Override
    public void onAbrirOfertaForm(Tarea tarea) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("task", tarea);

        if (isAutenticado()) {
            OfertaPagerFragment ofertaPagerFragment = new OfertaPagerFragment();
            ofertaPagerFragment.setArguments(bundle);
            onAddStack(getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, ofertaPagerFragment));
        } else {
            OfertaFragment ofertaFragment = new OfertaFragment();
            ofertaFragment.setArguments(bundle);
            onAddStack(getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, ofertaFragment));
        }

        cerrarMenu();
    }

    @Override
    public void onAbrirOfertaForm(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("tarea_id", id);
        if (isAutenticado()) {
            OfertaPagerFragment ofertaPagerFragment = new OfertaPagerFragment();
            ofertaPagerFragment.setArguments(bundle);
            onAddStack(getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, ofertaPagerFragment));
        } else {
            OfertaFragment ofertaFragment = new OfertaFragment();
            ofertaFragment.setArguments(bundle);
            onAddStack(getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, ofertaFragment));
        }
        cerrarMenu();
    }

    @Override
    public void onAltaServicio(Tarea tarea) {
        altaServicioFragment = new AltaServicioFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("task", tarea);
        altaServicioFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, altaServicioFragment));
        cerrarMenu();
    }

    @Override
    public void onAltaServicio(Oferta oferta) {
        altaServicioFragment = new AltaServicioFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deal", oferta);
        altaServicioFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, altaServicioFragment));
        cerrarMenu();
    }

    @Override
    public void onAltaServicio(int rol) {
        altaServicioFragment = new AltaServicioFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("rol", rol);
        altaServicioFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, altaServicioFragment));
        cerrarMenu();
    }


    @Override
    public void onLoginUsuario() {
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new LoginUsuarioFragment()));
        cerrarMenu();
    }

    @Override
    public void onLoginUsuario(Oferta oferta) {
        LoginUsuarioFragment loginUsuarioFragment = new LoginUsuarioFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deal", oferta);
        loginUsuarioFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, loginUsuarioFragment));
        cerrarMenu();
    }

    @Override
    public void onLoginUsuario(Tarea tarea) {
        LoginUsuarioFragment loginUsuarioFragment = new LoginUsuarioFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("task", tarea);
        loginUsuarioFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, loginUsuarioFragment));
        cerrarMenu();
    }

    @Override
    public void onMostrarInicio() {
        onCloseTeclado();
        getSupportFragmentManager().popBackStack(STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        stackGroupItem.clear();
        stackChildItem.clear();
        stackGroupItem.add(0);
        stackChildItem.add(-1);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MainFragment()).commit();
        cerrarMenu();
    }

    @Override
    public void onRegistroUsuario() {
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new RegistroUsuarioFragment()));
        cerrarMenu();
    }

    @Override
    public void onRegistroUsuario(Tarea tarea) {
        RegistroUsuarioFragment registroUsuarioFragment = new RegistroUsuarioFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("task", tarea);
        registroUsuarioFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, registroUsuarioFragment));
        cerrarMenu();
    }

    @Override
    public void onRegistroUsuario(Tarea tarea, Usuario usuario) {
        RegistroUsuarioFragment registroUsuarioFragment = new RegistroUsuarioFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("task", tarea);
        bundle.putSerializable("user", usuario);
        registroUsuarioFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, registroUsuarioFragment));
        cerrarMenu();
    }

    @Override
    public void onRegistroUsuario(Usuario usuario) {
        RegistroUsuarioFragment registroUsuarioFragment = new RegistroUsuarioFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", usuario);
        registroUsuarioFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, registroUsuarioFragment));
        cerrarMenu();
    }

    @Override
    public void onModificarUsuario() {
        RegistroUsuarioFragment registroUsuarioFragment = new RegistroUsuarioFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("update", true);
        registroUsuarioFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, registroUsuarioFragment));
        cerrarMenu();
    }

    @Override
    public void onRegistroRealizador(Oferta oferta) {
        RegistroRealizadorFragment registroRealizadorFragment = new RegistroRealizadorFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deal", oferta);
        registroRealizadorFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, registroRealizadorFragment));
        cerrarMenu();
    }

    @Override
    public void onRegistroRealizador(Oferta oferta, Usuario usuario) {
        RegistroRealizadorFragment registroRealizadorFragment = new RegistroRealizadorFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("deal", oferta);
        bundle.putSerializable("user", usuario);
        registroRealizadorFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, registroRealizadorFragment));
        cerrarMenu();
    }

    @Override
    public void onAbrirOfertasRecibidas() {
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new OfertaRecibidaFragment()));
        cerrarMenu();
    }

    @Override
    public void onAbrirOfertasRecibidas(Bundle extras) {
        OfertaRecibidaFragment ofertaRecibidaFragment = new OfertaRecibidaFragment();
        ofertaRecibidaFragment.setArguments(extras);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ofertaRecibidaFragment));
        cerrarMenu();
    }

    @Override
    public void onAbrirOfertasRecibidas(Tarea tarea) {
        OfertaRecibidaFragment ofertaRecibidaFragment = new OfertaRecibidaFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("task", tarea);
        ofertaRecibidaFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ofertaRecibidaFragment));
        cerrarMenu();
    }

    @Override
    public void onAbrirOfertaDetalle(Tarea tarea, Oferta oferta, int rol) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("task", tarea);
        bundle.putSerializable("deal", oferta);
        bundle.putInt("rol", rol);
        if (rol == ROL_OFERTANTE) {
            OfertaDetalleFragmentUno ofertaDetalleFragment = new OfertaDetalleFragmentUno();
            ofertaDetalleFragment.setArguments(bundle);
            onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ofertaDetalleFragment));
        } else if (tarea.getStatusTarea() == 1) {
            OfertaDetalleFragmentUno ofertaDetalleFragment = new OfertaDetalleFragmentUno();
            ofertaDetalleFragment.setArguments(bundle);
            onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ofertaDetalleFragment));
        } else {
            OfertaFragment ofertaFragment = new OfertaFragment();
            ofertaFragment.setArguments(bundle);
            onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ofertaFragment));
        }

        cerrarMenu();
    }

    @Override
    public void onAbrirFichaProveedor(Usuario proveedor) {
        FichaProveedorFragment fichaProveedorFragment = new FichaProveedorFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", proveedor);
        fichaProveedorFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fichaProveedorFragment));
        cerrarMenu();
    }

    @Override
    public void onAbrirFichaProveedor(String idProveedor) {
        FichaProveedorFragment fichaProveedorFragment = new FichaProveedorFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id_user", idProveedor);
        fichaProveedorFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fichaProveedorFragment));
        cerrarMenu();
    }

    @Override
    public void onPublicarTarea() {
        if (isOfertante() || !isAutenticado()) {
            PublicarTareaFragment publicarTarea = new PublicarTareaFragment();
            onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, publicarTarea));
        } else
            openDialogConfirm(DialogConfirmFragment.ALTA_OFERTANTE, getResources().getString(R.string.alta_ofertante_confirm));
        cerrarMenu();
    }

    @Override
    public void onAbrirMenuRol(int rol) {
        MenuRolFragment menuRolFragment = new MenuRolFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("rol", rol);
        menuRolFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, menuRolFragment));
        cerrarMenu();
    }

    @Override
    public void onAbrirMenuRolSinPila(int rol) {
        MenuRolFragment menuRolFragment = new MenuRolFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("rol", rol);
        menuRolFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, menuRolFragment).commit();
        cerrarMenu();
    }

    @Override
    public void onAbrirBandejaEntrada() {
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new BandejaEntradaFragment()));
        cerrarMenu();
    }

    @Override
    public void onAbrirMensaje(Mensaje mensaje) {
        MensajeFragment mensajeFragment = new MensajeFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("message", mensaje);
        mensajeFragment.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mensajeFragment));
        cerrarMenu();
    }

    @Override
    public void onRegistroRealizador() {
        registroRealizador = new RegistroRealizadorFragment();
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, registroRealizador));
        cerrarMenu();
    }

    @Override
    public void onRegistroRealizador(Usuario usuario) {
        registroRealizador = new RegistroRealizadorFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("user", usuario);
        registroRealizador.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, registroRealizador));
        cerrarMenu();
    }

    @Override
    public void onTareaRecibida() {
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TareaRecibidaFragment()));
        cerrarMenu();
    }

    public void onTareaRecibida(Bundle extras) {
        TareaRecibidaFragment tareaRecibidaFragment = new TareaRecibidaFragment();
        tareaRecibidaFragment.setArguments(extras);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, tareaRecibidaFragment));
        cerrarMenu();
    }
    // </editor-fold>

    @Override
    public void setCurrentFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOpenDialogLoader() {
        cargandoDialog = CargandoDialogFragment.newInstance(getResources().getString(R.string.cargando_punto));
        cargandoDialog.setCancelable(false);
        cargandoDialog.show(getSupportFragmentManager(), "CARGANDO_DIALOG");
    }

    @Override
    public void onOpenDialogLoader(String mensaje) {
        cargandoDialog = CargandoDialogFragment.newInstance(mensaje);
        cargandoDialog.setCancelable(false);
        cargandoDialog.show(getSupportFragmentManager(), "CARGANDO_DIALOG");
    }

    @Override
    public void onCloseDialogLoader() {
        cargandoDialog.dismissAllowingStateLoss();
    }

    @Override
    public boolean isOpenDialogLoader() {
        return (cargandoDialog != null) && cargandoDialog.getShowsDialog();
    }

    @Override
    public void openDialogConfirm(int tipo, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("type", tipo);
        DialogConfirmFragment dialogConfirmFragment = new DialogConfirmFragment();
        dialogConfirmFragment.setArguments(bundle);
        dialogConfirmFragment.show(getSupportFragmentManager(), "CONFIRMACION_DIALOG");

    }

    @Override
    public void onLogout() {
        GCMUtils googleCloudMessaging = new GCMUtils(this, getBaseContext());
        googleCloudMessaging.deleteDevice(getTokenAuth());
        sesion.setAutenticado(false);
        onCustomRestart();
    }

    @Override
    public void onCloseTeclado() {
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onOpenGallery(int tipo) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, tipo);
    }

    @Override
    public void onAbrirAnunciosPublicados() {
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new AnuncioPublicadoFragment()));
        cerrarMenu();
    }

    // <editor-fold defaultstate="collapsed" desc="Hacer oferta, publicar tarea y editar tarea">
    @Override
    public void onRealizarOferta(Oferta oferta, String token) {
        onOpenDialogLoader();
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(URL_BASE)
                .build();
        Request serviceRequest = restAdapter.create(Request.class);
        serviceRequest.ofertar(token, oferta.getTarea().getReferencia(), oferta.getPrecio(), oferta.getObservacion(), getTypedFile(oferta.getNewUrlAdjunto()), new retrofit.Callback<Response>() {
            @Override
            public void success(Response responseBasic, retrofit.client.Response response) {
                onCloseDialogLoader();
                Log.d(TAG, responseBasic.result.toString());
                if (responseBasic.error == 0) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.mensaje_oferta_registrada), Toast.LENGTH_LONG).show();
                    getSupportFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getBaseContext(), responseBasic.result.toString(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, responseBasic.toString());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                onCloseDialogLoader();
                Log.d(TAG, "Error: " + retrofitError.getUrl());
                Toast.makeText(getBaseContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onPublicarTarea(Tarea tarea, String token) {
        onOpenDialogLoader(getResources().getString(R.string.mensaje_publicando_tarea));

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(URL_BASE)
                .build();

        Request serviceRequest = restAdapter.create(Request.class);
        // Ids de profesiones separados por comas
        String profesion = "";
        // Joins the profession ids with commas and no trailing comma: ids 3, 7 and 12 become
        // "3,7,12", and an empty list sends an empty string.
        for (int i = 0; i < tarea.getProfesion().size(); i++) {
            if (i == tarea.getProfesion().size() - 1)
                profesion += tarea.getProfesion().get(i).getId();
            else
                profesion += tarea.getProfesion().get(i).getId() + ",";
        }
        serviceRequest.publicarTarea(token, tarea.getDescripcion(), profesion, tarea.getCodigoPostal(), tarea.getIdCiudad(), tarea.getFechaPublicacion(), tarea.getFechaCaducidad(), tarea.getPrecio(), tarea.getUrgente(), getTypedFile(tarea.getNewUrlAdjunto()), new retrofit.Callback<Response>() {
            @Override
            public void success(Response responseBasic, retrofit.client.Response response) {
                onCloseDialogLoader();
                Log.d(TAG, responseBasic.result.toString());
                if (responseBasic.error == 0) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.mensaje_tarea_publicada), Toast.LENGTH_LONG).show();
                    onMostrarInicio();
                } else {
                    Toast.makeText(getBaseContext(), responseBasic.result.toString(), Toast.LENGTH_LONG).show();
                    Log.d(TAG, responseBasic.toString());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                onCloseDialogLoader();
                Log.d(TAG, "error");
                Toast.makeText(getBaseContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onEditarTarea(Tarea tarea) {
        PublicarTareaFragment publicarTarea = new PublicarTareaFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("task", tarea);
        publicarTarea.setArguments(bundle);
        onAddStack(getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, publicarTarea));
        cerrarMenu();
    }
    // </editor-fold>

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG + " for result", "" + requestCode);
        switch (requestCode) {
            case KEY_ADJUNTO_OFERTA_PAGER:
                fragment.onActivityResult(requestCode, resultCode, data);
                break;
            case KEY_ADJUNTO_OFERTA:
                fragment.onActivityResult(requestCode, resultCode, data);
                break;
            case KEY_ADJUNTO_OFERTA_UPDATE:
                fragment.onActivityResult(requestCode, resultCode, data);
                break;
            case KEY_ADJUNTO_TAREA:
                fragment.onActivityResult(requestCode, resultCode, data);
                break;
            case KEY_FACEBOOK:
                altaServicioFragment.mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
                break;
        }
    }

    /**
     * First step of adding the offerer role: fetches the current profile, copies its fields into a
     * Usuario with the stored password and the top-level postal code also set on the city, then
     * hands it to onAnnadirRol. The loader stays open on success because onAnnadirRol closes it;
     * each field read assumes the key exists in the response.
     */
    private void onAltaOfertante() {
        onOpenDialogLoader("Estamos dandote de alta como ofertante");
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(URL_BASE)
                .build();

        Request serviceRequest = restAdapter.create(Request.class);
        serviceRequest.getUsuario(getTokenAuth(), new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, retrofit.client.Response response) {
                Usuario usuario = new Usuario();
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                usuario.setUsuario(jsonObject.get("usuario").getAsString());
                usuario.setEmail(jsonObject.get("email").getAsString());

                usuario.setNombre(jsonObject.get("nombre").getAsString());
                usuario.setApellidos(jsonObject.get("apellidos").getAsString());
                usuario.setCodigoPostal(jsonObject.get("codigoPostal").getAsString());
                usuario.setTelefono(jsonObject.get("telefono").getAsString());
                Gson gson = new Gson();
                usuario.setCiudad(gson.fromJson(jsonObject.get("ciudad"), Ciudad.class));
                usuario.getCiudad().setCodigoPostal(jsonObject.get("codigoPostal").getAsString());
                usuario.setProvincia(gson.fromJson(jsonObject.get("provincia"), Provincia.class));
                usuario.setPassword(getPassword());
                onAnnadirRol(usuario);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                onCloseDialogLoader();
                Toast.makeText(getBaseContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the profile with the add-role request. An error value of 1 shows the server message;
     * otherwise the result object supplies the message, roles, token, email and user name. The
     * roles are concatenated without a separator, so ["a","b"] becomes "ab". The auth token is
     * rebuilt, the session updated, which rebuilds the menu and goes home, and pending
     * transactions are flushed so the home screen is in place before onPublicarTarea shows the
     * form when the refreshed session reports the offerer role.
     */
    public void onAnnadirRol(final Usuario usuario) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(URL_BASE)
                .build();

        Request serviceRequest = restAdapter.create(Request.class);
        serviceRequest.annadirRol(getTokenAuth(), usuario.getPassword(), usuario.getUsuario(), usuario.getEmail(), usuario.getNombre(), usuario.getApellidos(), usuario.getCiudad().getCodigoPostal(), usuario.getCiudad().getId(), usuario.getTelefono(), new retrofit.Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, retrofit.client.Response response) {
                onCloseDialogLoader();

                if (jsonElement.getAsJsonObject().get("error").getAsInt() == 1) {
                    Toast.makeText(getBaseContext(), jsonElement.getAsJsonObject().get("result").getAsString(), Toast.LENGTH_LONG).show();
                } else {
                    JsonObject jsonObject = jsonElement.getAsJsonObject().get("result").getAsJsonObject();
                    Toast.makeText(getBaseContext(), jsonObject.get("msg").getAsString(), Toast.LENGTH_LONG).show();
                    setNombre(usuario.getUsuario());
                    String rol = "";
                    for (JsonElement rolElement : jsonObject.get("roles").getAsJsonArray())
                        rol += rolElement.getAsString();
                    usuario.setRolesText(rol);
                    usuario.setToken(jsonObject.get("token").getAsString());
                    usuario.setEmail(jsonObject.get("email").getAsString());
                    usuario.setUsuario(jsonObject.get("usuario").getAsString());
                    usuario.setTokenAuth(usuario.makeTokenAuth());
                    onUpdateSesion(usuario);
                    getSupportFragmentManager().executePendingTransactions();
                    onPublicarTarea();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                onCloseDialogLoader();
                Log.d(TAG, retrofitError.getMessage());
                Toast.makeText(getBaseContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClickPositiveButton(int tipo) {
        switch (tipo) {
            case DialogConfirmFragment.ALTA_OFERTANTE:
                onAltaOfertante();
                break;
            case DialogConfirmFragment.LOGOUT:
                onLogout();
                break;
            case DialogConfirmFragment.LOGOUT_MENU:
                onLogout();
                break;
        }

    }

    @Override
    public void onClickNegativeButton(int tipo) {
        switch (tipo) {
            case DialogConfirmFragment.LOGOUT_MENU:
                selectLastItem();
                break;
        }
    }

    @Override
    public void sendAnalytics(String path) {
        Tracker t = getTracker(Application.TrackerName.APP_TRACKER, this);
        Log.d(TAG, "sendAnalytics " + path);
        // Seteando el nombre de la pantalla a registrar.
        t.setScreenName(path);
        // Enviando informacion de apertura del screen
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Creates a tracker on first request for an id and caches it, so later calls reuse it; the app
     * tracker takes its property id from a string resource, other ids are configured from the
     * global tracker XML. Synchronized so concurrent first calls create only one tracker per id.
     */
    public synchronized Tracker getTracker(Application.TrackerName trackerId, Context context) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker tracker = ((trackerId == Application.TrackerName.APP_TRACKER) ?
                    analytics.newTracker(context.getString(R.string.id_analytics)) : analytics.newTracker(R.xml.global_tracker));
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }

    // <editor-fold defaultstate="collapsed" desc="Estructuras para retrofit">

    static class Response {
        private Object result;
        private Integer error;

        @Override
        public String toString() {
            return "Response{" +
                    "error=" + error +
                    ", result=" + result +
                    '}';
        }
    }

    /**
     * Fields of a task result payload, printed by toString.
     */
    static class ResultTarea {
        String msg;
        String ref;
        String id;

        @Override
        public String toString() {
            return "ResultTarea{" +
                    "msg='" + msg + '\'' +
                    ", ref='" + ref + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    /**
     * Fields of an offer result payload, printed by toString.
     */
    static class ResultOferta {
        String msg;
        String id;

        @Override
        public String toString() {
            return "ResultOferta{" +
                    "msg='" + msg + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Retrofit">
    private interface Request {

        /**
         * Retrofit builds the implementation from these annotations; every method is asynchronous
         * and reports through its Callback. Multipart methods send each argument as a named part,
         * including the optional attachment, while annadirRol sends URL-encoded form fields.
         */
        @Multipart
        @POST("/tareas/create")
        void publicarTarea(@Part("token") String token, @Part("descripcion") String descripcion, @Part("profesiones") String profesiones, @Part("codigoPostal") String codPostal,
                           @Part("ciudad") String idCiudad, @Part("fechaPublicacion") String fechaPublicacion, @Part("fechaCaducidad") String fechaCaducidad, @Part("precio") String precio,
                           @Part("urgente") int urgente, @Part("adjunto") TypedFile adjunto, retrofit.Callback<Response> response);

        @GET("/usuarios/get")
        void getUsuario(@Query("token") String token, retrofit.Callback<JsonElement> response);


        @Multipart
        @POST("/ofertas/create")
        void ofertar(@Part("token") String token, @Part("referencia") String referencia, @Part("precio") String precio, @Part("observaciones") String observaciones
                , @Part("adjunto") TypedFile adjunto, retrofit.Callback<Response> response);

        /**
         * Updates an existing offer; borrar_adjunto is sent as an integer part next to the new
         * attachment.
         */
        @Multipart
        @POST("/ofertas/update")
        void modificarOferta(@Part("token") String token, @Part("id") String id, @Part("precio") String precio, @Part("observaciones") String observaciones
                , @Part("borrar_adjunto") int borrar_adjunto, @Part("adjunto") TypedFile adjunto, retrofit.Callback<Response> response);

        /**
         * Sends the current password as actual_password together with the profile fields; the
         * reply is read as raw JSON with error and result members by onAnnadirRol.
         */
        @FormUrlEncoded
        @POST("/usuarios/add-rol-cliente")
        void annadirRol(@Field("token") String token, @Field("actual_password") String password, @Field("usuario") String usuario, @Field("email") String email, @Field("nombre") String nombre, @Field("apellidos") String apellidos, @Field("codigoPostal") String codigoPostal, @Field("ciudad") String idCiudad, @Field("telefono") String telefono, retrofit.Callback<JsonElement> response);

    }
    // </editor-fold>
}
