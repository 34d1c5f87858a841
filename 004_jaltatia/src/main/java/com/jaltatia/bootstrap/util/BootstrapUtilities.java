/*
 * Runs startup steps shared by the applications. It first registers an object with the DMFactory,
 * then calls setupJGroupClusters on the DataDistLayerFactory, and finally adjusts local settings
 * per architecture. Both factories and the product type are fetched on first use and cached in
 * package-visible static fields. The usage type handed to cluster setup is a leader or non-leader
 * anonymous implementation. Both report the given member name and the same two standard listeners.
 */
package com.jaltatia.bootstrap.util;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMConstants;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationListener;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLRetention;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLUsageType;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLUsageTypeLeader;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerListener;
import com.jaltatia.asm.datamgr.tools.SMConsoleListener;
import com.jaltatia.common.logging.client.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * This class has utility methods commonly used by whatever application is (re)starting up.
 *
 */
public class BootstrapUtilities {

	/**
	 * Logger
	 */
	
	private static Logger log = AsmLogger.getLogger(BootstrapUtilities.class);

	/**
	 * Package-visible, so same-package code that assigns it before first use makes getDMFactory
	 * return that factory instead of calling getInstance.
	 */
	static DMFactory dmFactory;

	static DataDistLayerFactory ddlFactory;

	static DMConstants.ProductType productType;

	/**
	 * The cache has no lock, so concurrent first calls may each call DMFactory.getInstance().
	 */
	protected static DMFactory getDMFactory() {
		if (dmFactory == null) {
			dmFactory = DMFactory.getInstance();
		}
		return dmFactory;

	}

	protected static DataDistLayerFactory getDDLFactory() {
		if (ddlFactory == null) {
			ddlFactory = DataDistLayerFactory.getInstance();
		}
		return ddlFactory;

	}

	protected static DMConstants.ProductType getProductType() {
		if (productType == null) {
			productType = DMUtilities.getProductType();
		}
		return productType;

	}

	public static void runCommonBootStrap(Object registeredObj, boolean isLeader, String memberName,
			Properties loadRules) {

		try {

			// A null loadRules selects the single-argument registration overload.
			if (loadRules == null) {
				getDMFactory().registerIgnoredCL(registeredObj);
			} else {
				getDMFactory().registerIgnoredCL(registeredObj, loadRules);
			}

			// Runs only after registration returns. An exception from any step skips the remaining
			// steps and is logged, not rethrown, so the caller carries on.
			getDDLFactory().setupJGroupClusters(getUsageType(isLeader, memberName));

			DMUtilities.modifyDefaultLocalSettingsPerArchitecture();

		} catch (Exception e) {

			log.error("Error bootstrapping in common bootstrap code!", e);
		}
	}

	protected static DDLUsageType getUsageType(boolean isLeader, final String memberName) {

		// Logging the product type also fills the cached productType on the first call.
		log.info("Detected InstallType [" + getProductType() + "]");

		if (!isLeader) {

			return new DDLUsageType() {

				@Override
				public List<DataDistLayerListener> getUsageListeners() {
					// Wraps a new listener array on each call. The listener instances themselves
					// come from their own getInstance methods.
					return Arrays.asList(getStandardUsageListeners());
				}

				@Override
				public String getMemberName() {
					return memberName;
				}
			};

		} else {
			// The leader variant adds retention rules and inter-cluster listeners. Both return
			// null, so none are supplied.
			return new DDLUsageTypeLeader() {

				@Override
				public List<DataDistLayerListener> getUsageListeners() {
					return Arrays.asList(getStandardUsageListeners());
				}

				@Override
				public List<DDLRetention> getRetentionRules() {
					return null;
				}

				@Override
				public List<DataDistLayerListener> getInterClusterUsageListeners() {
					// currently nothing - place holder!
					return null;
				}

				@Override
				public String getMemberName() {
					return memberName;
				}
			};

		}

	}

	protected static DataDistLayerListener[] getStandardUsageListeners() {

		// Order is fixed: the replication listener comes first, then the console listener.
		return new DataDistLayerListener[] { DAOReplicationListener.getInstance(), SMConsoleListener.getInstance() };

	}

}
