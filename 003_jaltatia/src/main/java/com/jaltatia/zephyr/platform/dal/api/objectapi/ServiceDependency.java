/*
 * Serializable record of a typed dependency between two services, serviceId1 and serviceId2. id
 * and type have setters, but the two service ids can only be set through the constructor, so
 * changing the services means building a new instance.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

public class ServiceDependency implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String type;
    private Long serviceId1;
    private Long serviceId2;

    public ServiceDependency(final Long id, final String type, final Long serviceId1, final Long serviceId2) {
        this.id = id;
        this.type = type;
        this.serviceId1 = serviceId1;
        this.serviceId2 = serviceId2;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public Long getServiceId1() {
        return serviceId1;
    }

    public Long getServiceId2() {
        return serviceId2;
    }

    /**
     * Prints both service ids in constructor order, which keeps the pair's order visible in logs.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ServiceDependency [id=").append(id).append(", type=").append(type).append(", serviceId1=")
                .append(serviceId1).append(", serviceId2=").append(serviceId2).append("]");
        return builder.toString();
    }

}
