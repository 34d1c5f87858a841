/*
 * Serializable holder of a messaging server's id, name, numeric type and address. The address is
 * the one field that can change after construction, through setServerIP.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

/**
 * One messaging server (ipt_mm) with its type and connection address.
 */
public class MessagingServer implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private Long serverType;
    private String serverIP;

    public MessagingServer(final Long id, final String name, final Long serverType, final String serverIP) {
        this.id = id;
        this.name = name;
        this.serverType = serverType;
        this.serverIP = serverIP;
    }

    public final Long getServerType() {
        return serverType;
    }

    public final String getServerIP() {
        return serverIP;
    }

    public final void setServerIP(final String serverIP) {
        this.serverIP = serverIP;
    }

}
