/*
 * Immutable record of the TLS version selected for one sVersionId on one cluster, plus its row id.
 * The constructor sets every field once, and each may be null. equals compares all four fields
 * null-safely through EqualsBuilder, while hashCode uses three of them.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ServiceLevelTLSData {

    private final Long id;
    private final Long sVersionId;
    private final Long clusterId;
    private final String selectedTLSVersion;

    public ServiceLevelTLSData(final Long id, final Long sVersionId, final Long clusterId,
            final String selectedTLSVersion) {
        this.id = id;
        this.sVersionId = sVersionId;
        this.clusterId = clusterId;
        this.selectedTLSVersion = selectedTLSVersion;
    }

    public final Long getId() {
        return id;
    }

    public final Long getSVersionId() {
        return sVersionId;
    }

    public final Long getClusterId() {
        return clusterId;
    }

    public final String getSelectedTLSVersion() {
        return selectedTLSVersion;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ServiceLevelTLSData [ id=").append(id).append(", sVersionId=").append(sVersionId)
                .append(", clusterId=").append(clusterId).append(", selectedTLSVersion=").append(selectedTLSVersion)
                .append("]");
        return builder.toString();
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match. The class is not final, so an instance of a subclass never equals a
        // base instance, even when all fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ServiceLevelTLSData other = (ServiceLevelTLSData) obj;
        final EqualsBuilder builder =
                new EqualsBuilder().append(id, other.getId()).append(sVersionId, other.getSVersionId())
                        .append(clusterId, other.getClusterId())
                        .append(selectedTLSVersion, other.getSelectedTLSVersion());
        return builder.isEquals();
    }

    @Override
    public final int hashCode() {
        // Hashes id, sVersionId and selectedTLSVersion but not clusterId. Equal objects still get
        // equal hashes, because equals checks a superset of these fields. Records that differ only
        // in cluster share a hash code. HashCodeBuilder.hashCode returns the same value as
        // toHashCode.
        return new HashCodeBuilder().append(id).append(sVersionId).append(selectedTLSVersion).hashCode();
    }

}
