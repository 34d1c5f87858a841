package com.jaltatia.asm.ppm.mega.model.restresp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One resource instance in a CCS GET response, holding the model object.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CCSResourceInstance<T> implements Serializable {

    private static final long serialVersionUID = 3319425520853870146L;

    private T data = null;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
