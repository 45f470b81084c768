/*
 * Wraps a service reply: a result count, a data payload, and optionally the Class of the items it
 * carries.
 */
package com.galverio.tut.app.classes;

import java.io.Serializable;

public class RespuestaServicio implements Serializable {

    private int num_results;
    /**
     * The three paging fields have no constructor parameter, getter or setter here, so they keep
     * their default of 0 within this class.
     */
    private int num_total_pages;
    private int page_actual;
    private int items_x_page;
    private Data<?> data;

    private Class tipo;

    public RespuestaServicio(int num_results, Data<?> data) {
        this.num_results = num_results;
        this.data = data;
    }

    /**
     * Only this constructor sets tipo; the two-argument form leaves it null.
     */
    public RespuestaServicio(int num_results, Data<?> data, Class tipo) {
        this.num_results = num_results;
        this.data = data;
        this.tipo = tipo;
    }

    public int getNum_results() {
        return num_results;
    }

    public void setNum_results(int num_results) {
        this.num_results = num_results;
    }

    public Data<?> getData() {
        return data;
    }

    public void setData(Data<?> data) {
        this.data = data;
    }

    public Class getTipo() {
        return tipo;
    }

    public void setTipo(Class tipo) {
        this.tipo = tipo;
    }
}
