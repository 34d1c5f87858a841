package com.jaltatia.collaboration.platformlistener;

/**
 * Used to indicate that the platform's security configuration was updated
 *
 */
public final class SecurityConfigUpdatedEvent extends PlatformStateChangeEvent {

    /**
     * @param info more information on the update
     * @param updateTime when the event was sent.
     */
    public SecurityConfigUpdatedEvent(String info, long updateTime) {
        super(info, updateTime);
    }
}
