package com.galverio.tut.app.classes;

/**
 * Valoracion de un realizador: la puntuacion (numero de estrellas, como texto) y su titulo.
 */
public class Valoracion {
    private String puntuacion;
    private String titulo;

    public Valoracion(String puntuacion, String titulo) {
        this.puntuacion = puntuacion;
        this.titulo = titulo;
    }

    public String getPuntuacion() {
        return puntuacion;
    }

    public String getTitulo() {
        return titulo;
    }
}
