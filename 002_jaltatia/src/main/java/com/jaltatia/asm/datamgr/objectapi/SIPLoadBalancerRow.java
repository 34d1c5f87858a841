/*
 * Immutable, serializable load balancer row: id, the id of the cluster it belongs to, name and
 * module name.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * A SIP load balancer row.
 */
public class SIPLoadBalancerRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    /**
     * The cluster id is boxed, so it may be null, and toString then prints "iptCmclusterId=null".
     */
    private final Long iptCmclusterId;
    private final String name;
    private final String moduleName;

    public SIPLoadBalancerRow(Long id, Long iptCmclusterId, String name, String moduleName) {
        this.id = id;
        this.iptCmclusterId = iptCmclusterId;
        this.name = name;
        this.moduleName = moduleName;
    }

    public Long getId() {
        return id;
    }

    public Long getIptCmclusterId() {
        return iptCmclusterId;
    }

    public String getName() {
        return name;
    }

    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String toString() {
        // There is no equals or hashCode, so two rows with the same fields are distinct in sets
        // and as map keys.
        return "SIPLoadBalancerRow [" + "id=" + id + ", " + "iptCmclusterId=" + iptCmclusterId + ", " + "name=" + name + ", " + "moduleName=" + moduleName + "]";
    }
}
