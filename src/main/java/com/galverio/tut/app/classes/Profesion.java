package com.galverio.tut.app.classes;

import java.io.Serializable;

/**
 * Profesion de una tarea o de un realizador. Gson la rellena desde los objetos {id, nombre} de
 * datos_realizador.profesiones.
 */
public class Profesion implements Serializable {
    private String id;
    private String nombre;

    public Profesion() {
    }

    //Las tareas solo traen el nombre de la profesion
    public Profesion(String nombre) {
        this.nombre = nombre;
    }

    public Profesion(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }
}
