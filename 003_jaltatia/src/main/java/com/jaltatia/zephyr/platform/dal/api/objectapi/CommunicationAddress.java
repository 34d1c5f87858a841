package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * Holder of one communication address (handle) of a user, with the ids of the handle, user and
 * domain.
 */
public final class CommunicationAddress {

    /** The handleId. */
    private Long handleId;

    /** The handle name. */
    private String handleName;

    /** The userId. */
    private Long userId;

    /** The domainId. */
    private Long domainId;

    public CommunicationAddress(final Long handleId, final String handleName, final Long userId,
            final Long domainId) {
        super();
        this.handleId = handleId;
        this.handleName = handleName;
        this.userId = userId;
        this.domainId = domainId;
    }

    public Long getHandleId() {
        return handleId;
    }

    public String getHandleName() {
        return handleName;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getDomainId() {
        return domainId;
    }

}
