package com.galverio.tut.app.classes;

import java.io.Serializable;

/**
 * Elemento de las listas de busqueda (provincias, ciudades, profesiones). Gson lo rellena desde
 * los objetos {id, nombre} del servidor; las ciudades por codigo postal traen tambien
 * codigoPostal. check es el estado de seleccion en la lista.
 */
public class StrucListSearch implements Serializable {
    private String id;
    private String nombre;
    private String codigoPostal;
    private boolean check;

    public StrucListSearch() {
    }

    public StrucListSearch(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getCodigoPostal() {
        return codigoPostal;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
