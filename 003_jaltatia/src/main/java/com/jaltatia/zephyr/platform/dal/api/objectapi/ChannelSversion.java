/*
 * Holder of one channel-to-service-version pairing, filled by the constructor. Only
 * preferredVersion can change afterwards, through its setter. Getters cover channel name, service
 * version id, service name and service id. id, versionString and preferredVersion show only in
 * toString, and channelType is stored without being read here.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * A channel and one service version serving it, with that version's service and the preferred
 * version.
 */
public class ChannelSversion {

    private Long id;
    private String channelName;
    private String channelType;
    private Long serviceVersionId;
    private String serviceName;
    private String versionString;
    private String preferredVersion;
    private Long serviceId;

    public ChannelSversion(Long id, String channelName, String channelType, Long serviceVersionId,
            String serviceName, String versionString, String preferredVersion, Long serviceId) {
        this.id = id;
        this.channelName = channelName;
        this.channelType = channelType;
        this.serviceVersionId = serviceVersionId;
        this.serviceName = serviceName;
        this.versionString = versionString;
        this.preferredVersion = preferredVersion;
        this.serviceId = serviceId;
    }

    public String getChannelName() {
        return channelName;
    }

    public Long getServiceVersionId() {
        return serviceVersionId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Long getServiceId() {
        return serviceId;
    }

    /**
     * The only field that changes after construction; the new value shows in toString.
     */
    public void setPreferredVersion(String preferredVersion) {
        this.preferredVersion = preferredVersion;
    }

    @Override
    public String toString() {
        // channelType and serviceId are left out of the text.
        return "ChannelSversion [id=" + id + ", channelName=" + channelName + ", serviceVersionId="
                + serviceVersionId + ", serviceName=" + serviceName + ", versionString=" + versionString
                + ", preferredVersion=" + preferredVersion + "]";
    }
}
