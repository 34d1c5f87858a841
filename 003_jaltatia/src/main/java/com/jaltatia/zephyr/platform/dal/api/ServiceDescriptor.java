package com.jaltatia.zephyr.platform.dal.api;

/**
 * Name and version of a service, as its service.properties gives them.
 */
public class ServiceDescriptor {

    private final String name;
    private final String version;

    public ServiceDescriptor(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
