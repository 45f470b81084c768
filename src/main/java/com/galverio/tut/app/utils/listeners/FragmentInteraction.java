/*
 * Declares the callbacks that fragments use to ask their host for navigation, loading dialogs,
 * toasts, gallery access and session data, so a fragment can act without knowing the host's class.
 * Many navigation calls are overloaded, so one screen can be opened plain or with the Oferta,
 * Tarea, Usuario, Bundle or role it needs. The session section reuses the names and argument types
 * of Sesion methods, such as onUpdateSesion, onUpdateDataToken, setRol and isAllRol, so an
 * implementation can forward those calls to a Sesion.
 */
package com.galverio.tut.app.utils.listeners;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.galverio.tut.app.classes.Mensaje;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.classes.Usuario;

import retrofit.mime.TypedFile;

public interface FragmentInteraction {
    void onRemoveFirstStack();
    /**
     * Receives a transaction and returns one, so a fragment can pass its transaction through the
     * host and keep working with the returned one.
     */
    FragmentTransaction onAddStack(FragmentTransaction ft);
    void onMostrarInicio();

    void onLogin(Usuario usuario);
    void onLogin(Usuario usuario, Oferta oferta);
    void onLogin(Usuario usuario, Tarea tarea);

    void onAbrirOfertasRecibidas();
    void onAbrirOfertasRecibidas(Tarea tarea);
    void onAbrirOfertasRecibidas(Bundle dataDefault);

    void onRegistroRealizador();
    void onRegistroRealizador(Oferta oferta);
    void onRegistroRealizador(Usuario usuario);
    void onRegistroRealizador(Oferta oferta, Usuario usuario);

    void onLoginUsuario();
    void onLoginUsuario(Oferta oferta);
    void onLoginUsuario(Tarea tarea);

    void onAltaServicio(Oferta oferta);
    void onAltaServicio(Tarea tarea);
    void onAltaServicio(int rol);

    void onRegistroUsuario();
    void onRegistroUsuario(Usuario usuario);
    void onRegistroUsuario(Tarea tarea, Usuario usuario);

    void onEditarTarea(Tarea tarea);
    void onLogout();
    void onCloseDialogLoader();

    void onOpenDialogLoader();
    void onOpenDialogLoader(String mensaje);

    void onAddViewToContent(Fragment f);

    void onAbrirBandejaEntrada();
    void onAbrirFichaProveedor(Usuario usuario);
    void onAbrirBuscador(int rol);
    void onAbrirMenuRol(int keyRol);
    void onAbrirMenuRolSinPila(int keyRol);
    void onModificarUsuario();

    void onAbrirMensaje(Mensaje mensaje);

    void onAbrirOfertaForm(int key);
    void onAbrirOfertaForm(Tarea tarea);
    void onCheckedMenu(int item);

    void openDialogConfirm(int tagDialog, String mensaje);

    void onRealizarOferta(Oferta oferta, String nota);
    void onAbrirOfertaDetalle(Tarea tarea, Oferta oferta, int rol);
    void onPublicarTarea();

    void onAbrirGestionPropuesta();
    void onAbrirGestionPropuesta(Bundle data);

    void onToast(String mensaje, int typeToast);

    void setCurrentFragment(Fragment f);
    void sendAnalytics(String mensaje);

    /**
     * Lets a fragment check the loader state before calling onOpenDialogLoader or
     * onCloseDialogLoader.
     */
    boolean isOpenDialogLoader();
    void onCloseTeclado();

    void onAbrirAnunciosPublicados();

    void onAbrirGestionPropuesta(String status);

    /**
     * Returns a Retrofit TypedFile, the Retrofit type for a file sent as a request body, for the
     * image at the given path.
     */
    TypedFile getTypedFile(String imagePath);

    void onRegistroUsuario(Tarea tarea);

    void onCustomRestart();

    void recargarMenu();

    void onAbrirFichaProveedor(String idUsuario);

    void setRol(String roles);

    void onRemoveFirstStack(String mensaje);

    void onOpenGallery(int tipo);

    void onUpdateDataUsuarioSesion(Usuario usuario);

    void onUpdateSesion(Usuario usuario);

    void onUpdateDataToken(Usuario usuario);

    void onPublicarTarea(Tarea tarea, String token);

    void onTareaRecibida();

    void onOpenComoFunciona();

    void setNombre(String nombre);

    /**
     * In Sesion, isAllRol, isOnlyRealizador and isOnlyOfertante are derived from the two role
     * flags, and the plain getters return in-memory values rather than reading preferences.
     */
    boolean isAutenticado();
    String getEmail();
    String getPassword();
    boolean isAllRol();
    boolean isRealizador();
    boolean isOfertante();
    boolean isOnlyRealizador();
    boolean isOnlyOfertante();
    String getToken();
    String getTokenAuth();
    String getNombre();

}
