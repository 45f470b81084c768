/*
 * Holds a provider's business profile for passing between screens or services: trade name, action
 * radius, web and social links, experience, logo and background images, and a list of professions.
 * Each picture is kept in two forms side by side, a String and a TypedFile. Nothing here keeps the
 * two forms in step, so callers set whichever one the next step reads. All members are plain
 * getters and setters with no checks, so any field may be null.
 */
package com.galverio.tut.app.classes;

import java.io.Serializable;
import java.util.ArrayList;

import retrofit.mime.TypedFile;

/**
 * Serialization covers every field, including the profession list, but the two TypedFile fields:
 * TypedFile is not serializable, so they are transient and come back null.
 */
public class DatosRealizador implements Serializable {
    private String nombreComercial;
    private String radioAccion;
    private String web;
    private String twitterUrl;
    private String facebookUrl;
    private String linkedinUrl;
    private String youtubeUrl;
    private String experiencia;
    private String fotoLogo;
    private String fotoFondo;
    /**
     * textProfesiones is independent of profesiones; no method here builds one from the other.
     */
    private String textProfesiones;
    private transient TypedFile fotoLogoFile;
    private transient TypedFile fotoFondoFile;

    /**
     * Stays null after the no-argument and nine-argument constructors; only the ten-argument
     * constructor or setProfesiones fills it.
     */
    private ArrayList<Profesion> profesiones;

    /**
     * Leaves every field null, for deserializers or for callers that fill the object through
     * setters.
     */
    public DatosRealizador() {
    }

    /**
     * youtubeUrl, textProfesiones and both TypedFile fields are not parameters here, so they must
     * be set afterwards through their setters.
     */
    public DatosRealizador(String nombreComercial, String radioAccion, String web, String twitterUrl, String facebookUrl, String linkedinUrl, String experiencia, String fotoLogo, String fotoFondo) {
        this.nombreComercial = nombreComercial;
        this.radioAccion = radioAccion;
        this.web = web;
        this.twitterUrl = twitterUrl;
        this.facebookUrl = facebookUrl;
        this.linkedinUrl = linkedinUrl;
        this.experiencia = experiencia;
        this.fotoLogo = fotoLogo;
        this.fotoFondo = fotoFondo;
    }

    /**
     * Same as the nine-argument form plus profesiones. The list reference is stored as given, so
     * later changes to the caller's list show up in this object.
     */
    public DatosRealizador(String nombreComercial, String radioAccion, String web, String twitterUrl, String facebookUrl, String linkedinUrl, String experiencia, String fotoLogo, String fotoFondo, ArrayList<Profesion> profesiones) {
        this.nombreComercial = nombreComercial;
        this.radioAccion = radioAccion;
        this.web = web;
        this.twitterUrl = twitterUrl;
        this.facebookUrl = facebookUrl;
        this.linkedinUrl = linkedinUrl;
        this.experiencia = experiencia;
        this.fotoLogo = fotoLogo;
        this.fotoFondo = fotoFondo;
        this.profesiones = profesiones;
    }

    public String getNombreComercial() {
        return nombreComercial;
    }

    public void setNombreComercial(String nombreComercial) {
        this.nombreComercial = nombreComercial;
    }

    public String getRadioAccion() {
        return radioAccion;
    }

    public void setRadioAccion(String radioAccion) {
        this.radioAccion = radioAccion;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public void setLinkedinUrl(String linkedinUrl) {
        this.linkedinUrl = linkedinUrl;
    }

    public String getExperiencia() {
        return experiencia;
    }

    public void setExperiencia(String experiencia) {
        this.experiencia = experiencia;
    }

    public String getFotoLogo() {
        return fotoLogo;
    }

    public void setFotoLogo(String fotoLogo) {
        this.fotoLogo = fotoLogo;
    }

    public String getFotoFondo() {
        return fotoFondo;
    }

    public void setFotoFondo(String fotoFondo) {
        this.fotoFondo = fotoFondo;
    }

    /**
     * Returns the stored list itself, so adding or removing through it changes this object's
     * professions.
     */
    public ArrayList<Profesion> getProfesiones() {
        return profesiones;
    }

    public void setProfesiones(ArrayList<Profesion> profesiones) {
        this.profesiones = profesiones;
    }

    /**
     * Unlike the other social links, youtubeUrl is in neither constructor; it is reached only
     * through this getter and its setter.
     */
    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public void setYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
    }

    public TypedFile getFotoLogoFile() {
        return fotoLogoFile;
    }

    public void setFotoLogoFile(TypedFile fotoLogoFile) {
        this.fotoLogoFile = fotoLogoFile;
    }

    public TypedFile getFotoFondoFile() {
        return fotoFondoFile;
    }

    public void setFotoFondoFile(TypedFile fotoFondoFile) {
        this.fotoFondoFile = fotoFondoFile;
    }

    public String getTextProfesiones() {
        return textProfesiones;
    }

    public void setTextProfesiones(String textProfesiones) {
        this.textProfesiones = textProfesiones;
    }

}
