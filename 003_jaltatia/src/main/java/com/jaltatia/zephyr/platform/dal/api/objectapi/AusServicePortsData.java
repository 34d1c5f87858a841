/*
 * Describes one named port of a service version within a cluster: ids, the service name, version
 * and archive name, the port name, the assigned and default port numbers, and a protocol. Every
 * field is final and set only by the two constructors. The eight-argument form fixes the protocol
 * to "tcp", while the nine-argument form takes it from the caller. equals and hashCode cover all
 * nine fields, so two records that name the same port with different protocols are distinct.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Final, so the exact-class check in equals only ever sees this class itself.
 */
public final class AusServicePortsData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long  id;
    private final long clusterID;
    private final String serviceName;
    private final String serviceVersion;
    private final String serviceArchiveName;
    private final String portName;
    /**
     * Both port numbers are primitive ints with no range check, so any int, including 0 or a
     * negative value, is stored as given.
     */
    private final int portNumber;
    private final int defaultPortNumber;
    private final String protocol;//Defaults to tcp when not given.



    public AusServicePortsData(long idParam,long cluster_idParam, String service_nameParam,
    						   String service_versionParam, String service_archive_nameParam,
                	  String port_nameParam, int port_numberParam, int default_port_numberParam) {

        this.id = idParam;
        this.clusterID = cluster_idParam;
        this.serviceName = service_nameParam;
        this.serviceVersion = service_versionParam;
        this.serviceArchiveName = service_archive_nameParam;
        this.portName = port_nameParam;
        this.portNumber = port_numberParam;
        this.defaultPortNumber = default_port_numberParam;
        this.protocol = "tcp";

    }
    /**
     * Stores protocol exactly as passed, so a null here stays null and is not replaced by "tcp";
     * only the eight-argument constructor applies that default.
     */
    public AusServicePortsData(long idParam,long cluster_idParam, String service_nameParam,
			   String service_versionParam, String service_archive_nameParam,
	  String port_nameParam, int port_numberParam, int default_port_numberParam,String protocol) {

		this.id = idParam;
		this.clusterID = cluster_idParam;
		this.serviceName = service_nameParam;
		this.serviceVersion = service_versionParam;
		this.serviceArchiveName = service_archive_nameParam;
		this.portName = port_nameParam;
		this.portNumber = port_numberParam;
		this.defaultPortNumber = default_port_numberParam;
		this.protocol = protocol;

	}

    public long getId() {
        return this.id;
    }

    public long getClusterID() {
        return this.clusterID;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getServiceVersion() {
        return this.serviceVersion;
    }
    public String getServiceArchiveName() {
        return this.serviceArchiveName;
    }

    public String getPortName() {
        return this.portName;
    }
    public int getPortNumber() {
        return this.portNumber;
    }
    public int getDefaultPortNumber() {
        return this.defaultPortNumber;
    }
    public String getProtocol() {
		return this.protocol;
	}

	@Override
    public String toString() {
        // Prints all nine fields, including the protocol.
        return "AusServicePortsData [id=" + id + ", clusterID=" + clusterID + ", serviceName=" + serviceName + ", serviceVersion="
                + serviceVersion + ", serviceArchiveName=" + serviceArchiveName + ", portName=" + portName + ", portNumber=" + portNumber
                + ", defaultPortNumber=" + defaultPortNumber + ", protocol=" + protocol + "]";
    }
    /**
     * Compares the two long ids and the two int ports as primitives and the five strings with
     * null-safe equality. For example, protocol "tcp" versus "udp" makes otherwise identical
     * records unequal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj==null)
        {
            return false;
        }
        if(getClass()!= obj.getClass())
        {
            return false;
        }

        AusServicePortsData other = (AusServicePortsData) obj;
        return new EqualsBuilder()
        .append(this.id, other.getId())
        .append(this.clusterID, other.getClusterID())
        .append(this.serviceName, other.getServiceName())
        .append(this.serviceVersion, other.getServiceVersion())
        .append(this.serviceArchiveName, other.getServiceArchiveName())
        .append(this.portName, other.getPortName())
        .append(this.portNumber, other.getPortNumber())
        .append(this.defaultPortNumber, other.getDefaultPortNumber())
        .append(this.protocol, other.getProtocol())
        .isEquals();
    }
    @Override
    public int hashCode() {
        // Hashes the same nine fields in the same order as equals, so equal records hash alike.
        return new HashCodeBuilder()
        .append(this.id)
        .append(this.clusterID)
        .append(this.serviceName)
        .append(this.serviceVersion)
        .append(this.serviceArchiveName)
        .append(this.portName)
        .append(this.portNumber)
        .append(this.defaultPortNumber)
        .append(this.protocol)
        .hashCode();

    }
}
