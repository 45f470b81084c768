package com.galverio.tut.app.classes;

import java.io.Serializable;

/**
 * Datos de una RespuestaServicio, del tipo T que indica la respuesta.
 */
public class Data<T> implements Serializable {
}
