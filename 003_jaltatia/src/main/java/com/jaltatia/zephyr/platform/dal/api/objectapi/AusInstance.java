/*
 * Extends the shared Instance type with monitoring timings, cluster membership, ordering values, a
 * role string and an IPv6 address. The id, SIP entity id and management host name go to the
 * superclass constructor and are read back through inherited fields. All added fields are final
 * and have getters. equals and hashCode use the same fifteen fields and leave out assetId, so
 * equal instances hash alike and instances differing only in assetId compare equal. toString
 * prints every field, assetId included.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import com.jaltatia.asm.datamgr.objectapi.Instance;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AusInstance extends Instance {
	private static final long serialVersionUID = -4128267396634818701L;

	private final String description;
	private final boolean isMonitoring;
	private final int monitor_proactive_secs;
	private final int monitor_reactive_secs;
	private final int monitor_retries;
	private final Long cluster_id;
	/**
	 * Declared as a boxed Long but always set from a primitive long argument, so it is never null,
	 * and getAssetId unboxes it safely.
	 */
	private final Long assetId;
	private final boolean admined_to_deny_new_service;
	private final int lu_order;
	private final int lb_order;
	private final short ucid_node;
	private final String hadbRole;
	private final String ipv6;

	/**
	 * Argument order differs from field order: assetId comes third, straight after sipEntityId,
	 * and description follows the host name. Callers must pass arguments in this order, because
	 * many neighbouring arguments share a type and a swap would still compile.
	 */
	public AusInstance(long id, long sipEntityId, long assetId, String managementAccessPointHostName, String description,
			boolean isMonitoring, int monitorProactiveSecs, int monitorReactiveSecs, int monitorRetries,
			Long clusterId, boolean adminedToDenyNewService, int luOrder, int lbOrder, short ucidNode,
			String hadbRole, String ipv6) {
		// Every AusInstance passes a constant false as the fourth superclass argument.
		super(id, sipEntityId, managementAccessPointHostName, false);
		this.assetId = assetId;
		this.isMonitoring = isMonitoring;
		this.monitor_proactive_secs = monitorProactiveSecs;
		this.monitor_reactive_secs = monitorReactiveSecs;
		this.monitor_retries = monitorRetries;
		this.cluster_id = clusterId;
		this.admined_to_deny_new_service = adminedToDenyNewService;
		this.lu_order = luOrder;
		this.lb_order = lbOrder;
		this.description = description;
		this.ucid_node = ucidNode;
		this.hadbRole = hadbRole;
		this.ipv6 = ipv6;
	}

	public long getId() {
		return id;
	}

	@Override
	public long getSipEntityId() {
		return sipEntityId;
	}

	public long getAssetId() {
		return assetId;
	}

	public String getManagementAccessPointHostName() {
		return managementAccessPointHostName;
	}

	public boolean getIs_monitoring() {
		return isMonitoring;
	}

	public int getMonitor_proactive_secs() {
		return monitor_proactive_secs;
	}

	public int getMonitor_reactive_secs() {
		return monitor_reactive_secs;
	}

	public int getMonitor_retries() {
		return monitor_retries;
	}

	public Long getCluster_id() {
		return cluster_id;
	}

	public boolean getAdmined_to_deny_new_service() {
		return admined_to_deny_new_service;
	}

	public int getLu_order() {
		return lu_order;
	}

	public int getLb_order() {
		return lb_order;
	}

	public String getDescription() {
		return description;
	}

	public short getUcid_node() {
		return ucid_node;
	}

	public String getHadbRole() {
		return hadbRole;
	}

	/**
	 * Declared final, so a subclass cannot change which value serves as the IPv6 host name.
	 */
	public final String getManagementAccessPointHostNameIPV6() {
		return ipv6;
	}

	/**
	 * Exact class match, so a subclass instance is never equal. Object fields use the null-safe
	 * pattern, where two nulls match and a null against a value does not. Primitive fields compare
	 * with !=.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		AusInstance another = (AusInstance) obj;

		if (description == null) {
			if (another.description != null) {
				return false;
			}
		} else if (!description.equals(another.description)) {
			return false;
		}
		if (id != another.id) {
			return false;
		}
		if (isMonitoring != another.isMonitoring) {
			return false;
		}
		if (managementAccessPointHostName == null) {
			if (another.managementAccessPointHostName != null) {
				return false;
			}
		} else if (!managementAccessPointHostName.equals(another.managementAccessPointHostName)) {
			return false;
		}
		if (monitor_proactive_secs != another.monitor_proactive_secs) {
			return false;
		}
		if (monitor_reactive_secs != another.monitor_reactive_secs) {
			return false;
		}
		if (monitor_retries != another.monitor_retries) {
			return false;
		}
		if (sipEntityId != another.sipEntityId) {
			return false;
		}
		// cluster_id is a Long, so equals compares values rather than references.
		if (cluster_id == null) {
			if (another.cluster_id != null) {
				return false;
			}
		} else if (!cluster_id.equals(another.cluster_id)) {
			return false;
		}

		if (admined_to_deny_new_service != another.admined_to_deny_new_service) {
			return false;
		}
		if (lu_order != another.lu_order) {
			return false;
		}
		if (lb_order != another.lb_order) {
			return false;
		}
		// ucid_node is a primitive short, so != compares numeric values directly.
		if (ucid_node != another.ucid_node) {
			return false;
		}

		if (hadbRole == null) {
			if (another.hadbRole != null) {
				return false;
			}
		} else if (!hadbRole.equals(another.hadbRole)) {
			return false;
		}
		
		if (ipv6 == null) {
			if (another.ipv6 != null) {
				return false;
			}
		} else if (!ipv6.equals(another.ipv6)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		// Includes assetId even though equals ignores it, so two equal instances can print
		// differently.
		return "AusInstance[id=" + id + ", sipEntityId=" + sipEntityId + ", managementAccessPointHostName="
				+ managementAccessPointHostName + ", assetId=" + assetId + ", monitoring=" + isMonitoring + ", pro="
				+ monitor_proactive_secs + ", re=" + monitor_reactive_secs + ", retries=" + monitor_retries
				+ ", cluster id=" + cluster_id + ", Admined to deny new service flag=" + admined_to_deny_new_service
				+ ", lu_order=" + lu_order + ", lb_order=" + lb_order + ", ucid_node=" + ucid_node + ", hadbRole="
				+ hadbRole + ", managementAccessPointHostName_IPV6=" + ipv6 + "]";
	}

	/**
	 * Compute hash of this object from its fields (assetId is not included)
	 * 
	 * @return hash computed for this object
	 */
	@Override
	public int hashCode() {
		// Appends the same fields that equals compares, in the same order. A field added to or
		// removed from one method must change in the other, or equal objects could hash
		// differently. append accepts null references, so null description, host name, cluster id,
		// role or ipv6 need no separate check.
		return new HashCodeBuilder().append(description).append(id).append(isMonitoring)
				.append(managementAccessPointHostName).append(monitor_proactive_secs).append(monitor_reactive_secs)
				.append(monitor_retries).append(sipEntityId).append(cluster_id).append(admined_to_deny_new_service)
				.append(lu_order).append(lb_order).append(ucid_node).append(hadbRole).append(ipv6).hashCode();
	}
}
