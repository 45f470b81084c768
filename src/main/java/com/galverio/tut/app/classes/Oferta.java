/*
 * Models an offer a provider makes on a task: publication and acceptance dates, price, state,
 * remarks, attachment URLs, the task and the provider. Its many constructors each fill a different
 * subset of fields. Whatever a constructor skips stays null, except tarea and proveedor, whose
 * field initializers give every new object fresh empty instances before the constructor body runs.
 * Price and dates are kept as raw strings with no parsing or checks.
 */
package com.galverio.tut.app.classes;

import java.io.Serializable;

public class Oferta implements Serializable {
    /**
     * Possible values for estado. Nothing in this class compares against them or restricts estado
     * to them, so matching is left to callers.
     */
    public static final String STATUS_ACEPTADO = "aceptada";
    public static final String STATUS_RECHAZADA = "rechazada";

    private String fechaPublicacion;
    private String precio;
    private String fechaAceptacion;
    private String estado;
    private String observacion;
    private String urlAdjunto;
    /**
     * Held separately from urlAdjunto and set only through its setter; no method here copies one
     * into the other.
     */
    private String newUrlAdjunto;
    private String id;
    /**
     * These initializers run before every constructor body, so an offer built without a task or
     * provider still returns non-null objects from getTarea and getProveedor. Constructors that
     * take them overwrite them, with null too if null is passed.
     */
    private Tarea tarea = new Tarea();
    private Usuario proveedor = new Usuario();

    public Oferta() {
    }

    public Oferta(Tarea tarea, String precio, String observacion) {
        this.tarea = tarea;
        this.precio = precio;
        this.observacion = observacion;
    }

    /**
     * Argument order differs among the short constructors: the first string is the publication
     * date here but the id in the three-argument form below.
     */
    public Oferta(String fechaPublicacion, String precio) {
        this.fechaPublicacion = fechaPublicacion;
        this.precio = precio;
    }

    //constructor con id
    public Oferta(String id, String fechaPublicacion, String precio) {
        this.id = id;
        this.fechaPublicacion = fechaPublicacion;
        this.precio = precio;
    }

 public Oferta(String fechaPublicacion, String fechaAceptacion, String estado, String id, Usuario proveedor) {
        this.fechaPublicacion = fechaPublicacion;
        this.fechaAceptacion = fechaAceptacion;

        this.estado = estado;
        this.id = id;
        this.proveedor = proveedor;
    }

    /**
     * Same as the five-argument form plus precio, which is taken last here but second in the
     * constructors that follow.
     */
    public Oferta(String fechaPublicacion, String fechaAceptacion, String estado, String id, Usuario proveedor, String precio) {
        this.fechaPublicacion = fechaPublicacion;
        this.fechaAceptacion = fechaAceptacion;
        this.estado = estado;
        this.id = id;
        this.proveedor = proveedor;
        this.precio = precio;
    }

    public Oferta(String fechaPublicacion, String precio, String fechaAceptacion, String estado, String observacion, String urlAdjunto) {
        this.fechaPublicacion = fechaPublicacion;
        this.precio = precio;
        this.fechaAceptacion = fechaAceptacion;
        this.estado = estado;
        this.observacion = observacion;
        this.urlAdjunto = urlAdjunto;
    }

    public Oferta(String fechaPublicacion, String precio, String fechaAceptacion, String estado, String observacion, String urlAdjunto, Tarea tarea) {
        this.fechaPublicacion = fechaPublicacion;
        this.precio = precio;
        this.fechaAceptacion = fechaAceptacion;
        this.estado = estado;
        this.observacion = observacion;
        this.urlAdjunto = urlAdjunto;
        this.tarea = tarea;
    }

   public Oferta(String fechaPublicacion, String precio, String fechaAceptacion, String estado, String observacion, String urlAdjunto, String id, Tarea tarea, Usuario proveedor) {
        this.fechaPublicacion = fechaPublicacion;
        this.precio = precio;
        this.fechaAceptacion = fechaAceptacion;
        this.estado = estado;
        this.observacion = observacion;
        this.urlAdjunto = urlAdjunto;
        this.id = id;
        this.tarea = tarea;
        this.proveedor = proveedor;
    }

    @Override
    public String toString() {
        // Reads the provider's name through getProveedor, so it throws NullPointerException if
        // proveedor was set to null. A null id or precio just prints as null.
        return "Datos de oferta: id:" + this.getId() + ", precio:" + this.getPrecio() + ",realizada por: " + this.getProveedor().getNombre();
    }

    public String getFechaPublicacion() {
        return fechaPublicacion;
    }

    public void setFechaPublicacion(String fechaPublicacion) {
        this.fechaPublicacion = fechaPublicacion;
    }

    public String getPrecio() {
        return precio;
    }

    public void setPrecio(String precio) {
        this.precio = precio;
    }

    public String getFechaAceptacion() {
        return fechaAceptacion;
    }

    public void setFechaAceptacion(String fechaAceptacion) {
        this.fechaAceptacion = fechaAceptacion;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getObservacion() {
        return observacion;
    }

    public void setObservacion(String observacion) {
        this.observacion = observacion;
    }

    public String getUrlAdjunto() {
        return urlAdjunto;
    }

    public void setUrlAdjunto(String urlAdjunto) {
        this.urlAdjunto = urlAdjunto;
    }


    public Tarea getTarea() {
        return tarea;
    }

    public void setTarea(Tarea tarea) {
        this.tarea = tarea;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Usuario getProveedor() {
        return proveedor;
    }

    public void setProveedor(Usuario proveedor) {
        this.proveedor = proveedor;
    }

    public String getNewUrlAdjunto() {
        return newUrlAdjunto;
    }

    public void setNewUrlAdjunto(String newUrlAdjunto) {
        this.newUrlAdjunto = newUrlAdjunto;
    }

}
