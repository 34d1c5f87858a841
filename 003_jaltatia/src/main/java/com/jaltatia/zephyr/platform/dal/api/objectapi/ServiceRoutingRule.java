/*
 * An immutable, serializable routing rule for a service: an id, service name, description, event
 * package, three Boolean flags, and a version string with its id. A copy constructor duplicates
 * another rule field by field. equals and hashCode both cover all nine fields through the
 * commons-lang builders, which handle nulls, so rules with matching values compare equal and hash
 * alike.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ServiceRoutingRule implements Serializable {

	/**
	 * Fixed at 1, so streams written by earlier builds of this class still deserialize as long as
	 * the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	private final Long     id;
    private final String   serviceName;
    private final String   description;
    private final String   eventPackage;
    /**
     * The three flags are Boolean wrappers, so each one can be null as well as true or false, and
     * equals treats null as a distinct value.
     */
    private final Boolean  imGateway;
    private final Boolean  wildcardComp;
    private final Boolean  minPlatformProcessing;
    private final String   serviceVersion;
    private final Long   serviceVersionId;
	
	public ServiceRoutingRule(Long id, String serviceName,
			String description, String eventPackage, Boolean imGateway,
			Boolean wildcardComp, Boolean minPlatformProcessing,
			String serviceVersion, Long serviceVersionId) {
		super();
		this.id = id;
		this.serviceName = serviceName;
		this.description = description;
		this.eventPackage = eventPackage;
		this.imGateway = imGateway;
		this.wildcardComp = wildcardComp;
		this.minPlatformProcessing = minPlatformProcessing;
		this.serviceVersion = serviceVersion;
		this.serviceVersionId = serviceVersionId;
	}

	/**
	 * Copy constructor.
	 * 
	 * @param otherRoutingRule - Data to be copied into new ServiceRoutingRule.
	 */
	public ServiceRoutingRule(final ServiceRoutingRule otherRoutingRule) {
		// Copies references only; every field is an immutable Long, String or Boolean, so the copy
		// and the source cannot affect each other. Passing null throws NullPointerException on
		// this first field access.
		this.id = otherRoutingRule.id;
		this.serviceName = otherRoutingRule.serviceName;
		this.description = otherRoutingRule.description;
		this.eventPackage = otherRoutingRule.eventPackage;
		this.imGateway = otherRoutingRule.imGateway;
		this.wildcardComp = otherRoutingRule.wildcardComp;
		this.minPlatformProcessing = otherRoutingRule.minPlatformProcessing;
		this.serviceVersion = otherRoutingRule.serviceVersion;
		this.serviceVersionId = otherRoutingRule.serviceVersionId;
	}
	
	public Long getId() {
		return id;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getDescription() {
		return description;
	}

	public String getEventPackage() {
		return eventPackage;
	}

	public Boolean getImGateway() {
		return imGateway;
	}

	public Boolean getWildcardComp() {
		return wildcardComp;
	}

	public Boolean getMinPlatformProcessing() {
		return minPlatformProcessing;
	}

	public String getServiceVersion() {
		return serviceVersion;
	}

    public Long getServiceVersionId() {
        return serviceVersionId;
    }

	@Override
	public int hashCode() {
		// Appends the same nine fields in the same order as equals, so rules that are equal always
		// produce the same hash; a null field still feeds a fixed contribution into the builder.
		return new HashCodeBuilder().append(id).append(serviceName).append(
				description).append(eventPackage).append(imGateway).append(
				wildcardComp).append(minPlatformProcessing).append(
				serviceVersion).append(serviceVersionId).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		final ServiceRoutingRule that = (ServiceRoutingRule) obj;

        // Compares each pair with equals, treating two nulls as equal; the other rule's fields are
        // read through its getters.
        return new EqualsBuilder().append(id, that.getId()).append(
				serviceName, that.getServiceName()).append(description,
				that.getDescription()).append(eventPackage,
				that.getEventPackage()).append(imGateway, that.getImGateway())
				.append(wildcardComp, that.getWildcardComp()).append(
						minPlatformProcessing,
						that.getMinPlatformProcessing()).append(serviceVersion,
						that.getServiceVersion())
						.append(serviceVersionId, that.getServiceVersionId()).isEquals();
	}

	@Override
	public String toString() {
		// Prints eight of the fields in a bracketed list; nulls appear as the text null.
		return "ServiceRoutingRule [id=" + id + ", serviceName=" + serviceName
				+ ", description=" + description + ", eventPackage="
				+ eventPackage + ", imGateway=" + imGateway
				+ ", wildcardComp=" + wildcardComp
				+ ", minPlatformProcessing=" + minPlatformProcessing + ", serviceVersion="
				+ serviceVersion + "]";
	}
}
