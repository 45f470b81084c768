package com.galverio.tut.app.classes;

import java.io.Serializable;

/**
 * Provincia de un usuario. Gson la rellena desde el objeto "provincia" de /usuarios/get.
 */
public class Provincia implements Serializable {
    private String id;
    private String nombre;
}
