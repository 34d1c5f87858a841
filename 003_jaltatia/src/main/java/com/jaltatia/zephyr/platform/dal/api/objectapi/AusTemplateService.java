/*
 * Links a service to a template with an enabled flag and optional orig and term ordering numbers.
 * Every field is final: the six-argument constructor sets them all, the deprecated four-argument
 * one passes null orders, and the deprecated setters have empty bodies, so no call changes an
 * instance after construction. No equals or hashCode is defined, so instances compare by identity.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

public class AusTemplateService implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final Long templateId;
    private final Long serviceId;
    private final boolean enabled;
    private final Integer origOrder;
    private final Integer termOrder;

    @Deprecated
    public AusTemplateService(Long id, Long templateId, Long serviceId, boolean enabled) {
    	// Both order values become null, so getOrigOrder and getTermOrder return null for objects
    	// built this way.
    	this(id,templateId,serviceId,enabled,null,null);
    }

    public AusTemplateService(Long id, Long templateId, Long serviceId, boolean enabled,Integer origOrder,Integer termOrder) {
        this.id = id;
        this.templateId = templateId;
        this.serviceId = serviceId;
        this.enabled = enabled;
        this.origOrder = origOrder;
        this.termOrder = termOrder;
    }

    public Long getId() {
        return this.id;
    }

    @Deprecated
    public void setId(Long id) {
    }

    public Long getTemplateId() {
        return this.templateId;
    }

    @Deprecated
    public void setTemplateId(Long templateId) {}

    public Long getServiceId() {
        return this.serviceId;
    }

    @Deprecated
    public void setServiceId(Long serviceId) {
    }

    /**
     * Boxes the primitive flag, so the result is never null.
     */
    public Boolean getEnabled() {
        return this.enabled;
    }

    @Deprecated
    public void setEnabled(boolean enabled) {}

    public Integer getOrigOrder() {
        return this.origOrder;
    }

    public Integer getTermOrder() {
        return this.termOrder;
    }

    @Override
    public String toString() {
        return "AusTemplateService [id=" + id + ", templateId=" + templateId + ", serviceId=" + serviceId + ", enabled=" + enabled
                + ", origOrder=" + origOrder + ", termOrder=" + termOrder + "]";
    }
}
