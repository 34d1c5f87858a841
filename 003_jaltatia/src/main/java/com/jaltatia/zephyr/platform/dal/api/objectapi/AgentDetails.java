package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * Holder linking an agent login id to its extension and user id.
 */
public final class AgentDetails {

    /** The agentId. */
    private Long agentId;

    /** The agentExtension. */
    private String agentExtension;

    /** The userId. */
    private Long userId;

    public AgentDetails(final Long agentId, final String agentExtension, final Long userId) {
        super();
        this.agentId = agentId;
        this.agentExtension = agentExtension;
        this.userId = userId;
    }

    public Long getAgentId() {
        return agentId;
    }

    public String getAgentExtension() {
        return agentExtension;
    }

    public Long getUserId() {
        return userId;
    }

}
