package com.galverio.tut.app.classes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Tarea publicada por un ofertante. Se rellena a mano desde el JSON, asi que los nombres de los
 * campos son libres.
 */
public class Tarea implements Serializable {
    private int id;
    private String referencia;
    private String descripcion;
    private String codigoPostal;
    // Nombres de ciudad y provincia, y el id de la ciudad que se envia al publicar
    private String ciudad;
    private String provincia;
    private String idCiudad;
    private String fechaPublicacion;
    // "--" indica que la tarea ya tiene una oferta aceptada
    private String fechaCaducidad;
    private String precio;
    // 1 = urgente
    private int urgente;
    // Estado para el realizador: 0 = abierta, 1 = su oferta aceptada, 2 = aceptada otra oferta,
    // 3 = su oferta pendiente, 4 = abierta desde una notificacion (solo trae la referencia)
    private int statusTarea;
    private String urlAdjunto;
    // Ruta local del adjunto que se va a subir
    private String newUrlAdjunto;
    private String profesionComa;
    // Las listas empiezan vacias: los llamadores hacen add() y size() directamente
    private ArrayList<Profesion> profesion = new ArrayList<Profesion>();
    private ArrayList<Oferta> oferta = new ArrayList<Oferta>();

    public Tarea() {
    }

    public Tarea(int id, String referencia, String descripcion, String codigoPostal, String ciudad, String provincia, String fechaPublicacion, String fechaCaducidad, String urlAdjunto, String precio, String profesionComa, int urgente) {
        this.id = id;
        this.referencia = referencia;
        this.descripcion = descripcion;
        this.codigoPostal = codigoPostal;
        this.ciudad = ciudad;
        this.provincia = provincia;
        this.fechaPublicacion = fechaPublicacion;
        this.fechaCaducidad = fechaCaducidad;
        this.urlAdjunto = urlAdjunto;
        this.precio = precio;
        this.profesionComa = profesionComa;
        this.urgente = urgente;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getCodigoPostal() {
        return codigoPostal;
    }

    public void setCodigoPostal(String codigoPostal) {
        this.codigoPostal = codigoPostal;
    }

    public String getCiudad() {
        return ciudad;
    }

    public void setCiudad(String ciudad) {
        this.ciudad = ciudad;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getIdCiudad() {
        return idCiudad;
    }

    public void setIdCiudad(String idCiudad) {
        this.idCiudad = idCiudad;
    }

    public String getFechaPublicacion() {
        return fechaPublicacion;
    }

    public void setFechaPublicacion(String fechaPublicacion) {
        this.fechaPublicacion = fechaPublicacion;
    }

    public String getFechaCaducidad() {
        return fechaCaducidad;
    }

    public void setFechaCaducidad(String fechaCaducidad) {
        this.fechaCaducidad = fechaCaducidad;
    }

    public String getPrecio() {
        return precio;
    }

    public void setPrecio(String precio) {
        this.precio = precio;
    }

    public int getUrgente() {
        return urgente;
    }

    public void setUrgente(int urgente) {
        this.urgente = urgente;
    }

    public int getStatusTarea() {
        return statusTarea;
    }

    public void setStatusTarea(int statusTarea) {
        this.statusTarea = statusTarea;
    }

    public String getUrlAdjunto() {
        return urlAdjunto;
    }

    public void setUrlAdjunto(String urlAdjunto) {
        this.urlAdjunto = urlAdjunto;
    }

    public String getNewUrlAdjunto() {
        return newUrlAdjunto;
    }

    public void setNewUrlAdjunto(String newUrlAdjunto) {
        this.newUrlAdjunto = newUrlAdjunto;
    }

    public String getProfesionComa() {
        return profesionComa;
    }

    public void setProfesionComa(String profesionComa) {
        this.profesionComa = profesionComa;
    }

    public ArrayList<Profesion> getProfesion() {
        return profesion;
    }

    public void setProfesion(ArrayList<Profesion> profesion) {
        this.profesion = profesion;
    }

    public ArrayList<Oferta> getOferta() {
        return oferta;
    }

    public void setOferta(ArrayList<Oferta> oferta) {
        this.oferta = oferta;
    }
}
