/*
 * Holds the application's user: identity, contact data, city and province as objects or as text,
 * worker data, and login credentials. An instance is built either empty, to be filled field by
 * field from the server's JSON, or by the login constructor from the user name, email, role text,
 * server token and password. tokenAuth is derived from token once, inside that constructor, and is
 * then stored separately from it.
 */
package com.galverio.tut.app.classes;

import java.io.Serializable;

/**
 * Usuario de la aplicacion. Gson lo rellena entero desde /usuarios/get, por eso los campos se
 * llaman como las claves del JSON (ciudad, provincia y datos_realizador son objetos).
 */
public class Usuario implements Serializable {
    private String id;
    private String usuario;
    private String email;
    private String nombre;
    private String apellidos;
    private String codigoPostal;
    private String telefono;
    /**
     * City and province as objects, for answers that send them as JSON objects; ciudadText and
     * provinciaText cover answers that send only the name.
     */
    private Ciudad ciudad;
    private Provincia provincia;
    /**
     * Starts as an empty DatosRealizador, so getDatos_realizador returns an object even when no
     * worker data has been set; the class has no setter for it.
     */
    private DatosRealizador datos_realizador = new DatosRealizador();
    private String password;
    private String token;
    private String tokenAuth;
    /**
     * Roles as one string; the login in the shown tests passes the JSON text of the server's roles
     * value here.
     */
    private String rolesText;
    // Ciudad y provincia como texto, cuando el servidor las envia como nombre
    private String ciudadText;
    private String provinciaText;

    public Usuario() {
    }

    //constructor del inicio de sesion
    public Usuario(String usuario, String email, String rolesText, String token, String password) {
        this.usuario = usuario;
        this.email = email;
        this.rolesText = rolesText;
        this.token = token;
        this.password = password;
        // Must run after token is assigned, because makeTokenAuth reads the field; placed any
        // earlier, tokenAuth would be stored as null. With a token of "abc", tokenAuth also
        // becomes "abc".
        this.tokenAuth = makeTokenAuth();
    }

    /**
     * El token de las llamadas autenticadas es el mismo token que emite el servidor.
     */
    public String makeTokenAuth() {
        return token;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellidos() {
        return apellidos;
    }

    public void setApellidos(String apellidos) {
        this.apellidos = apellidos;
    }

    public String getCodigoPostal() {
        return codigoPostal;
    }

    public void setCodigoPostal(String codigoPostal) {
        this.codigoPostal = codigoPostal;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public Ciudad getCiudad() {
        return ciudad;
    }

    public void setCiudad(Ciudad ciudad) {
        this.ciudad = ciudad;
    }

    public void setProvincia(Provincia provincia) {
        this.provincia = provincia;
    }

    public DatosRealizador getDatos_realizador() {
        return datos_realizador;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    /**
     * Changing token here does not update tokenAuth; to keep the two in step, also call
     * setTokenAuth(makeTokenAuth()).
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenAuth() {
        return tokenAuth;
    }

    public void setTokenAuth(String tokenAuth) {
        this.tokenAuth = tokenAuth;
    }

    public String getRolesText() {
        return rolesText;
    }

    public void setRolesText(String rolesText) {
        this.rolesText = rolesText;
    }

    public String getCiudadText() {
        return ciudadText;
    }

    public void setCiudadText(String ciudadText) {
        this.ciudadText = ciudadText;
    }

    public void setProvinciaText(String provinciaText) {
        this.provinciaText = provinciaText;
    }
}
