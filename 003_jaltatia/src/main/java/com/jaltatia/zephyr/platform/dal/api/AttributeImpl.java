package com.jaltatia.zephyr.platform.dal.api;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.collaboration.businessdata.api.AccessControlException;
import com.jaltatia.collaboration.businessdata.api.Attribute;
import com.jaltatia.collaboration.businessdata.api.ClusterNotFoundException;
import com.jaltatia.collaboration.businessdata.api.NoAttributeFoundException;
import com.jaltatia.collaboration.businessdata.api.ServiceNotFoundException;
import com.jaltatia.zephyr.platform.dm.AusPlatformServiceDM;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;

/**
 * This class implements the methods defined in Attribute interface which defines the retrieval of service
 * attributes. There are more than 1 scope types - Cluster level attributes (CLUSTER) and Across Cluster
 * level attributes (GLOBAL.)
 * 
 *
 */
public class AttributeImpl implements Attribute {
	
	private String clusterName;
	private String serviceName;
	private String attributeName;
	/**
	 * Defaults to GLOBAL, so getValue returns null unless scope(SCOPE.CLUSTER) is called first.
	 */
	private SCOPE scope = SCOPE.GLOBAL;

	/**
	 * Each setter returns this, so calls can be chained before getValue.
	 */
	@Override
	public Attribute clusterName(String clusterName) {
		this.clusterName = clusterName;
		return this;
	}

	@Override
	public Attribute serviceName(String serviceName)
			throws AccessControlException {
		this.serviceName = serviceName;
		return this;
	}

	@Override
	public Attribute attributeName(String attributeName) {
		this.attributeName = attributeName;
		return this;
	}
	
	@Override
	public Attribute scope(SCOPE scope) {
		this.scope = scope;
		return this;
	}

	/**
	 * Gets the (String) value of the attribute for given cluster name and service name and attribute name.
	 * Only CLUSTER scope is resolved; for any other scope this method returns null.
	 */
	public String getValue() throws IllegalArgumentException {
		
		if(scope.equals(SCOPE.CLUSTER))
		{
			return getClusterScopeAttributeValue();
		}
		
		return null;
	}

	/**
	 * Handy method for putting in the log/error messages for printing
	 */
	public String toString()
	{
		return "Attribute Info [cluster name : " + clusterName + ", service name : " + serviceName + ", attribute name : " + attributeName + ", scope : " + scope.toString() + "]";
	}
	
	/**
	 * Method to get the value of the attribute based on the values of cluster name, service name and attribute name.
	 * @return Attribute value 
	 * @throws IllegalArgumentException in case of any error in searching the attribute value
	 */
	private String getClusterScopeAttributeValue() {
		
		String attributeValue = null;
				
		// When no cluster name was given, the local cluster's name is fetched and kept in the
		// field, so later calls on this object reuse it.
		if(clusterName == null)
		{
			ZephyrDM dm = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
			this.clusterName = dm.getClusterAttributeDAO().getClusterName();
		}
        // A second data manager serves the attribute lookup itself. The cluster name is resolved
        // first because it is passed into this call.
        AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(AusPlatformServiceDM.class);
		
		// Each lookup failure is rethrown as IllegalArgumentException with the original as cause,
		// so callers need to catch only one unchecked type.
		try {
			attributeValue = dm.getServiceAttributeOnCluster(clusterName, serviceName, attributeName);
		} catch (ClusterNotFoundException cnfe) {
			throw new IllegalArgumentException("Invalid value for cluster name " + clusterName, cnfe);
		} catch (ServiceNotFoundException snfe) {
			throw new IllegalArgumentException("Invalid value for service name " + serviceName, snfe);
		} catch (NoAttributeFoundException nafe) {
			throw new IllegalArgumentException("Invalid value for attribute name " + attributeName, nafe);
		} catch (AccessControlException ace) {
			throw new IllegalArgumentException("Insufficient permissions to retrieve attribute value for attribute name : " + attributeName, ace);
		}
		
		return attributeValue;
	}
}
