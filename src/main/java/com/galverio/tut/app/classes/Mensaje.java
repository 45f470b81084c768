/*
 * Holds one inbox message: id, subject, body, date, a read flag and the sender as a Usuario
 * object. Every field has a getter and a setter, so an instance can be built empty and filled one
 * field at a time, or started from a subject and body.
 */
package com.galverio.tut.app.classes;

import java.io.Serializable;

/**
 * Mensaje de la bandeja de entrada. leido es "0" o "1"; usuario es el remitente.
 */
public class Mensaje implements Serializable {
    private String id;
    private String asunto;
    private String cuerpo;
    private String fecha;
    private String leido;
    private Usuario usuario;

    public Mensaje() {
    }

    /**
     * Builds a message to send with only subject and body set; id, date, read flag and sender stay
     * null until their setters are called.
     */
    public Mensaje(String asunto, String cuerpo) {
        this.asunto = asunto;
        this.cuerpo = cuerpo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAsunto() {
        return asunto;
    }

    public void setAsunto(String asunto) {
        this.asunto = asunto;
    }

    public String getCuerpo() {
        return cuerpo;
    }

    public void setCuerpo(String cuerpo) {
        this.cuerpo = cuerpo;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getLeido() {
        return leido;
    }

    public void setLeido(String leido) {
        this.leido = leido;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
}
