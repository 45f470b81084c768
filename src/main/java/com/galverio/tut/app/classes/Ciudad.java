/*
 * Holds a user's city as its id, name and postal code, all as strings. It is filled either through
 * the empty constructor or directly with all three values, and afterwards only the postal code can
 * be changed.
 */
package com.galverio.tut.app.classes;

import java.io.Serializable;

/**
 * Ciudad de un usuario. Gson la rellena desde el objeto "ciudad" de /usuarios/get.
 */
public class Ciudad implements Serializable {
    private String id;
    private String nombre;
    private String codigoPostal;

    public Ciudad() {
    }

    public Ciudad(String id, String nombre, String codigoPostal) {
        this.id = id;
        this.nombre = nombre;
        this.codigoPostal = codigoPostal;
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

    public void setCodigoPostal(String codigoPostal) {
        this.codigoPostal = codigoPostal;
    }
}
