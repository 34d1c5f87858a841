/*
 * Holds one service's deployment description as a serializable value object: ids, name, type and
 * version strings, the owning application name, orig and term ordering numbers with their groups,
 * two component flags, a deployment type, a target state and a trust flag. The two long
 * constructors fill the fields directly, and the copy constructor clones another instance field by
 * field. Every field but toState is final, so setToState is the only way to change an instance
 * after construction. equals, hashCode and toString all read the same sixteen fields and leave out
 * latestVersion and defaultVersion.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The class is not final, and equals compares exact runtime classes, so a subclass instance never
 * equals a plain AusService even when every field matches.
 */
public class AusService implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    /**
     * Kept apart from id; the constructors take it as the fifteenth argument, not next to id.
     */
    private final Long service_id;
    private final String name;
    private final String serviceType;
    private final String version;
    private final String versionType;
    /**
     * This field and defaultVersion are stored and copied but left out of equals, hashCode and
     * toString, so two services that differ only in these two values compare equal.
     */
    @Deprecated
    private final String latestVersion;
    @Deprecated
    private final String defaultVersion;
    /**
     * The only non-final field. Because it is part of equals and hashCode, calling setToState
     * changes both the equality and the hash of the instance.
     */
    private String toState;
    private final String applicationName;
    private final Integer origOrder;
    private final Integer termOrder;
    private final Integer origGroup; // Orig order group
    private final Integer termGroup; // Term order group
    private final boolean upComponent;
    private final boolean fsComponent;
    private final String deploymentType;
    /**
     * Boxed, but every constructor receives it as a primitive boolean, so a constructed instance
     * holds TRUE or FALSE.
     */
    private final Boolean trustStatus;

    public AusService(Long id,
                   String name,
                   String serviceType,
                   String version,
                   String versionType,
                   String latestVersion,
                   String defaultVersion,
                   String appName,
                   Integer origOrder,
                   Integer termOrder,
                   Integer origGroup,
                   Integer termGroup,
                   boolean upComponent,
                   boolean fsComponent,
                   Long serviceId,
                   String toState,
                   String deploymentType) {
        // Delegates with trustStatus false, so callers of this form always get getTrustStatus()
        // equal to FALSE.
        this(id, name, serviceType, version, versionType, latestVersion, defaultVersion, appName, origOrder,
                termOrder, origGroup, termGroup, upComponent, fsComponent, serviceId, toState, deploymentType, false);
    }

    /**
     * Argument order differs from field order: serviceId comes after fsComponent, followed by
     * toState and deploymentType. For example, passing 7L first and 42L fifteenth stores id 7 and
     * service_id 42.
     */
    public AusService(Long id,
    		 		  String name,
    		 		  String serviceType,
    		 		  String version,
    		 		  String versionType,
                      String latestVersion,
                      String defaultVersion,
                      String appName,
                      Integer origOrder,
                      Integer termOrder,
                      Integer origGroup,
                      Integer termGroup,
                      boolean upComponent,
                      boolean fsComponent,
                      Long serviceId,
                      String toState,
                      String deploymentType,
                      boolean trustStatus) {
        this.id = id;
        this.name = name;
        this.serviceType = serviceType;
        this.version = version;
        this.versionType = versionType;
        this.latestVersion = latestVersion;
        this.defaultVersion = defaultVersion;
        this.applicationName = appName;
        this.origOrder = origOrder;
        this.termOrder = termOrder;
        this.origGroup = origGroup;
        this.termGroup = termGroup;
        this.upComponent = upComponent;
        this.fsComponent = fsComponent;
        this.service_id = serviceId;
        this.toState = toState;
        this.deploymentType = deploymentType;
        this.trustStatus = trustStatus;
    }

    /**
     * Copies every field, including the deprecated ones and the current toState, so the copy
     * equals the source until either one's toState is changed; a null argument throws
     * NullPointerException on the first field read.
     */
    public AusService(AusService otherService) {
        this.id = otherService.id;
	    this.service_id = otherService.service_id;
	    this.name = otherService.name;
	    this.serviceType = otherService.serviceType;
	    this.version = otherService.version;
	    this.versionType = otherService.versionType;
	    this.latestVersion = otherService.latestVersion;
	    this.defaultVersion = otherService.defaultVersion;
	    this.applicationName = otherService.applicationName;
	    this.origOrder = otherService.origOrder;
	    this.termOrder = otherService.termOrder;
	    this.origGroup = otherService.origGroup;
	    this.termGroup = otherService.termGroup;
	    this.upComponent = otherService.upComponent;
	    this.fsComponent = otherService.fsComponent;
	    this.toState = otherService.toState;
	    this.deploymentType = otherService.deploymentType;
	    this.trustStatus = otherService.trustStatus;
    }


    public Long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getServiceType() {
        return this.serviceType;
    }

    public String getVersion() {
        return this.version;
    }

    public String getVersionType() {
        return this.versionType;
    }

    @Deprecated
    public String getLatestVersion() {
        return this.latestVersion;
    }

    @Deprecated
    public String getDefaultVersion() {
        return this.defaultVersion;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public Integer getOrigOrder() {
        return this.origOrder;
    }

    public Integer getTermOrder() {
        return this.termOrder;
    }

    public Integer getOrigGroup () {
        return this.origGroup;
    }

    public Integer getTermGroup() {
        return this.termGroup;
    }

    public boolean getUpComponent() {
        return this.upComponent;
    }

    public boolean getFsComponent() {
        return this.fsComponent;
    }

    public Long getService_id() {
        return this.service_id;
    }

    public String getToState() {
        return this.toState;
    }

    public void setToState(String toState) {
        this.toState = toState;
    }

    public String getDeploymentType() {
        return this.deploymentType;
    }

    public Boolean getTrustStatus() {
        return this.trustStatus;
    }

    /**
     * Combines the same sixteen fields that equals compares, in the same order, so equal instances
     * produce equal hashes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
        .append(this.id)
        .append(this.service_id)
        .append(this.name)
        .append(this.serviceType)
        .append(this.version)
        .append(this.versionType)
        .append(this.toState)
        .append(this.applicationName)
        .append(this.origOrder)
        .append(this.termOrder)
        .append(this.origGroup)
        .append(this.termGroup)
        .append(this.upComponent)
        .append(this.fsComponent)
        .append(this.deploymentType)
        .append(this.trustStatus)
        .hashCode();
    }

    @Override
    public boolean equals(Object obj) {
    	// An identity short-cut comes first, then null and exact-class checks before the cast, so
    	// the cast below cannot fail.
    	if(this == obj) {
    		return true;
    	}
    	if(obj==null) {
    		return false;
     	}
    	if(getClass()!= obj.getClass()) {
    		return false;
    	}
    	
    	AusService that = (AusService) obj;
        // Compares field by field through the getters. EqualsBuilder treats two nulls as equal, so
        // services with a null name on both sides still match.
        return new EqualsBuilder()
        .append(this.id, that.getId())
        .append(this.service_id, that.getService_id())
        .append(this.name, that.getName())
        .append(this.serviceType, that.getServiceType())
        .append(this.version, that.getVersion())
        .append(this.versionType, that.getVersionType())
        .append(this.toState, that.getToState())
        .append(this.applicationName, that.getApplicationName())
        .append(this.origOrder, that.getOrigOrder())
        .append(this.termOrder, that.getTermOrder())
        .append(this.origGroup, that.getOrigGroup())
        .append(this.termGroup, that.getTermGroup())
        .append(this.upComponent, that.getUpComponent())
        .append(this.fsComponent, that.getFsComponent())
        .append(this.deploymentType, that.getDeploymentType())
        .append(this.trustStatus, that.getTrustStatus())
        .isEquals();
    }

    @Override
    public String toString() {
        // Prints the sixteen compared fields in the same order as equals, without the deprecated
        // version fields.
        return "AusService [id=" + id + ", service_id=" + service_id + ", name=" + name + ", serviceType=" + serviceType + ", version="
                + version + ", versionType=" + versionType + ", toState=" + toState + ", applicationName=" + applicationName
                + ", origOrder=" + origOrder + ", termOrder=" + termOrder + ", origGroup=" + origGroup + ", termGroup="
                + termGroup + ", upComponent=" + upComponent + ", fsComponent=" + fsComponent + ", deploymentType="
                + deploymentType + ", trustStatus=" + trustStatus + "]";
    }
}
