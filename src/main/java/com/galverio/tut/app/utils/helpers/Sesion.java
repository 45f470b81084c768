/*
 * Keeps the signed-in user's session both in memory fields and in the private SharedPreferences
 * file "tutPreferences". The constructor fills the fields from the stored values, so a new
 * instance starts with whatever the last session saved. The login and update methods copy data
 * from a Usuario through the setters, each of which writes one key and commits at once. The role
 * flags are never assigned from outside; they are recomputed from the stored roles string after
 * each roles write. Getters without the Preferences suffix read the in-memory copy, while the
 * ...Preferences getters and getRol read the file on each call.
 */
package com.galverio.tut.app.utils.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sesion {

    private static final String TAG = Sesion.class.getName();
    /**
     * Shared instance handed out by newInstance, built lazily from the first caller's context.
     */
    private static Sesion mInstance = null;

    private boolean isRealizador;
    private boolean isOfertante;
    private boolean autenticado;

    private String usuario;
    private String idUsuario;
    private String tokenAuth;
    private String password;
    private String email;
    private String token;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private final String AUTH = "autenticado";
    private final String KEY_ID = "user_id";
    private final String KEY_TOKEN = "token";
    private final String KEY_TOKEN_AUTH = "user_token";
    private final String KEY_EMAIL = "user_email";
    private final String KEY_NOMBRE = "user_name";
    private final String KEY_ROLES = "user_roles";
    private final String KEY_PASSWORD = "user_password";

    /**
     * Returns the shared instance, creating it on the first call; any context passed on later
     * calls is ignored. The constructor is also public, so a separately built Sesion reads the
     * same file but keeps its own fields.
     */
    public static Sesion newInstance(Context context) {
        if(mInstance == null) {
            mInstance = new Sesion(context);
        }
        return mInstance;
    }

    public Sesion(Context context) {
        String KEY_PREFERENCE = "tutPreferences";
        preferences = context.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
        // One editor is kept for the object's life and reused by every setter, each of which
        // commits its own change.
        editor = preferences.edit();
        // Must run after preferences is assigned, since every loader it calls reads from it.
        actualizarAtributos();
    }

    // OBJECT INSTANCE
    public void iniciarSesion(Usuario user) {
        // setAutenticado(true) only stores the flag; the in-memory autenticado field is set at the
        // end of this method.
        setAutenticado(true);
        idUsuario = user.getId();
        setIdUsuario(idUsuario);
        usuario = user.getUsuario();
        setNombre(usuario);
        tokenAuth = user.getTokenAuth();
        setTokenAuth(tokenAuth);
        token = user.getToken();
        setToken(token);
        password = user.getPassword();
        setPassword(password);
        email = user.getEmail();
        setEmail(email);
        setRoles(user.getRolesText());
        autenticado = true;
    }

    /**
     * Refreshes name, auth token, email, password and roles, leaving the id, the token and the
     * authenticated flag as they were.
     */
    public void onUpdateSesion(Usuario user) {
        usuario = user.getUsuario();
        setNombre(usuario);
        tokenAuth = user.getTokenAuth();
        setTokenAuth(tokenAuth);
        email = user.getEmail();
        setEmail(email);
        password = user.getPassword();
        setPassword(password);
        setRoles(user.getRolesText());
    }

    public void onUpdateDataUsuarioSesion(Usuario user) {
        // The user's token is replaced with the session's before makeTokenAuth runs, so the user
        // object carries the stored token when the new auth token is made.
        user.setToken(getToken());
        usuario = user.getUsuario();
        setNombre(usuario);
        email = user.getEmail();
        setEmail(email);
        password = user.getPassword();
        setPassword(password);
        tokenAuth = user.makeTokenAuth();
        setTokenAuth(tokenAuth);
    }

    /**
     * Same steps as onUpdateDataUsuarioSesion, except that the stored password is left unchanged.
     */
    public void onUpdateDataToken(Usuario user) {
        user.setToken(getToken());
        usuario = user.getUsuario();
        setNombre(usuario);
        email = user.getEmail();
        setEmail(email);
        tokenAuth = user.makeTokenAuth();
        setTokenAuth(tokenAuth);
    }

    // PREFERENCES
    private void actualizarAtributos() {
        email = getEmailPreferences();
        tokenAuth = getTokenAuthPreferences();
        token = getTokenPreferences();
        usuario = getNombrePreferences();
        idUsuario = getIdUsuarioPreferences();
        autenticado = isAutenticadoPreferences();
        password = getPasswordPreferences();
        // Roles are read back through getRol, so a missing value arrives as "0" rather than null.
        actualizarRoles(getRol());
    }

    // Role keys: 3 = realizador, 2 = ofertante
    private void actualizarRoles(String roles) {
        // A plain substring test: any stored roles text that contains the key's digits sets the
        // flag, whatever separators surround them.
        isRealizador = roles.contains(String.valueOf(MainActivity.ROL_REALIZADOR));
        isOfertante = roles.contains(String.valueOf(MainActivity.ROL_OFERTANTE));
    }

    public boolean isAutenticadoPreferences() {
        return preferences.getBoolean(AUTH, false);
    }

    public String getPasswordPreferences() {
        return preferences.getString(KEY_PASSWORD, "");
    }

    public boolean isAutenticado() {
        return autenticado;
    }

    /**
     * Writing true only stores the flag. Writing false also clears the role flags, token and name
     * in memory and blanks the id, name, roles and token keys, while email, password and the auth
     * token stay stored.
     */
    public void setAutenticado(boolean autenticado) {
        editor.putBoolean(AUTH, autenticado);
        if(!autenticado) {
            this.autenticado = false;
            isOfertante = false;
            isRealizador = false;
            token = "";
            usuario = "";
            editor.putString(KEY_ID, "");
            editor.putString(KEY_NOMBRE, "");
            editor.putString(KEY_ROLES, "");
            editor.putString(KEY_TOKEN, "");
        }
        editor.commit();
    }

    public void setRoles(String roles) {
        editor.putString(KEY_ROLES, roles);
        editor.commit();
        // The flags are recomputed from the value just committed, not from the argument.
        actualizarRoles(getRol());
    }

    public void setRol(String rol) {
        // Appends one role to the stored list: with "a" stored and "b" added, the list is [a, b]
        // and its toString "[a, b]" is what gets written. Duplicates are not filtered.
        List<String> myList = new ArrayList<>(Arrays.asList(getRol().split(",")));
        myList.add(rol);
        editor.putString(KEY_ROLES, myList.toString());
        editor.commit();
        actualizarRoles(getRol());
    }

    public void setIdUsuario(String id_usuario) {
        // Only the preference is written; the idUsuario field is not updated here, so callers set
        // it themselves, as iniciarSesion does.
        editor.putString(KEY_ID, id_usuario);
        editor.commit();
    }

    public String getNombrePreferences() {
        // Defaults to "0" when no name is stored, as the email, id, token, auth token and roles
        // readers also do; the password reader defaults to an empty string instead.
        return preferences.getString(KEY_NOMBRE, "0");
    }

    public void setEmail(String email) {
        editor.putString(KEY_EMAIL, email);
        editor.commit();
        this.email = email;
    }

    public void setPassword(String pass) {
        editor.putString(KEY_PASSWORD, pass);
        editor.commit();
        password = pass;
    }

    public String getEmailPreferences() {
        return preferences.getString(KEY_EMAIL, "0");
    }

    public void setNombre(String nombre) {
        editor.putString(KEY_NOMBRE, nombre);
        editor.commit();
        usuario = nombre;
    }

    public String getIdUsuarioPreferences() {
        return preferences.getString(KEY_ID, "0");
    }

    public String getTokenAuthPreferences() {
        return preferences.getString(KEY_TOKEN_AUTH, "0");
    }

    public String getTokenPreferences() {
        return preferences.getString(KEY_TOKEN, "0");
    }

    public void setTokenAuth(String key) {
        editor.putString(KEY_TOKEN_AUTH, key);
        editor.commit();
        tokenAuth = key;
    }

    public void setToken(String tokenKey) {
        editor.putString(KEY_TOKEN, tokenKey);
        editor.commit();
        token = tokenKey;
    }

    /**
     * isAllRol, isOnlyOfertante and isOnlyRealizador combine the two cached flags, so they reflect
     * the last roles write, not a fresh read of the file.
     */
    public boolean isAllRol() {
        return (isOfertante() && isRealizador());
    }

    public boolean isOnlyOfertante() {
        return (isOfertante() && !isRealizador());
    }

    public boolean isOnlyRealizador() {
        return (!isOfertante() && isRealizador());
    }

    public String getRol() {
        return preferences.getString(KEY_ROLES, "0");
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getTokenAuth() {
        return tokenAuth;
    }

    public String getToken() {
        return token;
    }

    public String getUsuario() {
        return usuario;
    }

    public boolean isRealizador() {
        return isRealizador;
    }

    public boolean isOfertante() {
        return isOfertante;
    }
}
