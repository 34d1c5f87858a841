package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One row of zr_template: a template's id, type and name.
 */
public class AusTemplate {

    private Long id;
    private String type;
    private String name;

    public AusTemplate(Long id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
