package com.jaltatia.asm.ppm.mega.model.restresp;

import java.io.Serializable;

/**
 * The body of a CCS write request, holding the model object.
 */
public class CCSRestRequest<T> implements Serializable {

    private static final long serialVersionUID = -5310927733470985472L;

    private T data = null;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
