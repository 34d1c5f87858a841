/*
 * Serializable, mutable record of one messaging server connection: its id, the server address as a
 * String, and mmId. No value is validated, so anything, including null, passes through the
 * constructor and setters unchanged.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

/**
 * There is no equals or hashCode override. Two instances with identical fields are therefore
 * separate keys in sets and maps.
 */
public class MessagingServerConnection implements Serializable {

    private static final long serialVersionUID = 5301372516938144761L;
    private Long id;
    private String serverIP;
    private Long mmId;

    public MessagingServerConnection(final Long id, final String serverIP, final Long mmId) {
        this.id = id;
        this.serverIP = serverIP;
        this.mmId = mmId;
    }

    public final Long getId() {
        return id;
    }

    public final void setId(final Long id) {
        this.id = id;
    }

    public final String getServerIP() {
        return serverIP;
    }

    public final void setServerIP(final String serverIP) {
        this.serverIP = serverIP;
    }

    public final Long getMmId() {
        return mmId;
    }

    public final void setMmId(final Long mmId) {
        this.mmId = mmId;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MessagingServerConnection [id=").append(id).append(", serverIP=").append(serverIP)
                .append(", mmId=").append(mmId).append("]");
        return builder.toString();
    }

}
