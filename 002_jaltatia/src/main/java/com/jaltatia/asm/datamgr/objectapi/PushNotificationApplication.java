/*
 * Immutable, serializable row of a push-notification application: its id, name, identifier string
 * and the id of the provider it uses.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * A push-notification application and the provider it uses.
 */
public class PushNotificationApplication implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is boxed and may be null; toString then prints "id=null".
     */
    private final Long id;
    private final String name;
    private final String applicationIdentifier;
    /**
     * Refers to the provider only by id rather than holding a PushNotificationProvider, so callers
     * look the provider up themselves. The id is boxed and may be null.
     */
    private final Long asmPushNotificationProviderId;

    public PushNotificationApplication(Long id, String name, String applicationIdentifier, Long asmPushNotificationProviderId) {
        this.id = id;
        this.name = name;
        this.applicationIdentifier = applicationIdentifier;
        this.asmPushNotificationProviderId = asmPushNotificationProviderId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    public Long getAsmPushNotificationProviderId() {
        return asmPushNotificationProviderId;
    }

    @Override
    public String toString() {
        // There is no equals or hashCode, so applications compare by identity.
        return "PushNotificationApplication [" + "id=" + id + ", " + "name=" + name + ", " + "applicationIdentifier=" + applicationIdentifier + ", " + "asmPushNotificationProviderId=" + asmPushNotificationProviderId + "]";
    }
}
