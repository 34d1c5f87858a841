package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.util.List;

/**
 * Interface that defines the APIs for communication between the DDL and an external Group Communication System.
 */
public interface GroupCommIntf {

	Logger log = AsmLogger.getLogger(GroupCommIntf.class);

	enum DDLGroupType {INTRA_SM_CLUSTER, INTER_SM_CLUSTER}
	
	// Supported versions of JGroups
	enum JGroupsVersion {
		JGROUPS_3_0("jgroups-3.0.10.Final.jar", "jgroupsWrappers3.jar", "udp.3.0.xml", "tcp.3.0.xml", "jgroupsKeystore.gen.jceks", "interddl", new DDLInterClusterHelper(), "com.jaltatia.asm.datamgr.datadistributionlayer.JGroupWrapper30"),
		JGROUPS_3_6("jgroups-3.6.4.Final.jar", "jgroupsWrappers3.jar", "udp.3.6.xml", "tcp.3.6.xml", "jgroupsKeystore.gen.jceks", "interddl", new DDLInterClusterHelper(), "com.jaltatia.asm.datamgr.datadistributionlayer.JGroupWrapper30")
		;
		
		private String jgroupsJarName;			// filename of the jgroups jar
		private String wrapperJarName;			// filename of the wrapper jar
		private String udpStack;				// filename for the UDP stack
		private String tcpStack;				// filename for the TCP stack
		private String keyStore;				// filename for the keystore
		private String storeAlias;			// alias for the keystore
		private DDLInterClusterHelper interHelper;	// helper for this version's inter cluster keystore
		private String jarPath = "/opt/Jaltatia/CommonServerPlatform/lib/jgroups";	// directory holding the jars
		private String wrapperClass;			// fully-qualified classname of the wrapper

		private String intraClusterName = null;
		private String interClusterName = null;
		
		private JGroupsVersion(String pJgroupsJarName, String pWrapperJarName, String pUdpStack, String pTcpStack, String pKeyStore, String pStoreAlias, DDLInterClusterHelper pInterHelper, String pWrapperClass) {
			this.jgroupsJarName = pJgroupsJarName;
			this.wrapperJarName = pWrapperJarName;
			this.udpStack = pUdpStack;
			this.tcpStack = pTcpStack;
			this.keyStore = pKeyStore;
			this.storeAlias = pStoreAlias;
			this.interHelper = pInterHelper;
			this.wrapperClass = pWrapperClass;
		}
		
		public static JGroupsVersion getVersion(String minSmVersion) {
			if (minSmVersion != null) {
				int minSmVersionIntvalue = Integer.parseInt(minSmVersion);
				if (minSmVersionIntvalue >= DDLConstants.SM_VERSION_JGROUPS_36.intValue()  && ((JGROUPS_3_6.getJgroupsJar().exists()))) 
					return JGROUPS_3_6;
			}
			return JGROUPS_3_0;
		}
		
		public File getJgroupsJar() { return new File(jarPath + "/" + jgroupsJarName); }
		public File getWrapperJar() { return new File(jarPath + "/" + wrapperJarName); }
		public String getUdpStack() { return udpStack; }
		public String getTcpStack() { return tcpStack; }
		public String getKeyStoreName() { return keyStore; }
		public DDLInterClusterHelper getInterClusterHelper() { return interHelper; }
		// the store password is the same as the key password
		public String getStorePassword() { 
			String ret = "";
			if (interHelper != null) ret = interHelper.getKeyPassword(); 
			return ret;
		}
		public String getKeyPassword() { return getStorePassword(); }
		public String getStoreAlias() { return storeAlias; }
		public String getWrapperClass() { return wrapperClass; }
		// the intra cluster name is the JBoss bind address, falling back to the management IP
		public String getIntraClusterName() {
			if (intraClusterName == null) { 
					intraClusterName = System.getProperty("jboss.bind.address");
					if (intraClusterName == null) intraClusterName = DDLUtilities.getManagementIP();
			}
			return intraClusterName;
		}
		// the inter cluster name is the configured name (or the SMGR IP address) with the version and the keystore MD5 hash appended
		public String getInterClusterName() {
			if (interClusterName == null) {
				interClusterName = DMUtilities.getInstallProperty("InterClusterName");
				if (interClusterName == null)
					interClusterName = DMUtilities.getSMGRIpAddr();
			}
			
			String curInterClusterName = interClusterName; 
			
			if (this == JGROUPS_3_0) {
				String md5Hash = interHelper.getMD5HashJGroupsKeyStore();
				if(md5Hash != null){
					md5Hash = "_" +md5Hash;
					curInterClusterName = curInterClusterName + "_InterCluster-3.0" + (md5Hash == null? "": md5Hash);
				}else{
					log.error("MD5 Hash for the JGroupsKeyStore is null.\n"
							+ "Run select jgrpkeyfile from AsmGlobalParm; \nMake sure jgrpkeyfile is populated.");
				}
			} else if (this == JGROUPS_3_6) {
				String md5Hash = interHelper.getMD5HashJGroupsKeyStore();
				if(md5Hash != null){
					md5Hash = "_" +md5Hash;
					curInterClusterName = curInterClusterName + "_InterCluster-3.6" + (md5Hash == null? "": md5Hash);
				}else{
					log.error("MD5 Hash for the JGroupsKeyStore is null.\n"
							+ "Run select jgrpkeyfile from AsmGlobalParm; \nMake sure jgrpkeyfile is populated.");
				}
			} else
				curInterClusterName = curInterClusterName + "_InterCluster6.0c";
			
			return curInterClusterName;
		}
		
	}

	void destroy();

	void addChannelListener();

	/**
	 * The object that identifies this host.
	 * 
	 * @return the opaque object that identifies the host on which DDL is running
	 */
	Object getThisHostId();

	/**
	 * Get the current members of this distribution layer
	 * 
	 * @return List of objects that identify the current members
	 */
	List<Object> getCurrentMembers();

	/**
	 * Send a message to all members
	 * 
	 * @param message
	 * @param pIsAsyncChannel
	 */
	void multicastMessage(DataDistLayerMessage message, boolean pIsAsyncChannel);

	/**
	 * Send a message to the specified member without waiting for a reply.
	 * Use queryTheHost to wait for a reply.
	 * 
	 * @param targetAddr
	 * @param dataDistLayerMsg
	 * @see GroupCommIntf.queryTheHost
	 */
	void sendMessage(final Object targetAddr, DataDistLayerMessage dataDistLayerMsg);

	/**
	 * Asynchronous variant of sendMessage; does not wait for a reply.
	 * 
	 * @param targetAddr
	 * @param dataDistLayerMsg
	 * @see GroupCommIntf.queryTheHost
	 */
	void sendAsyncMessage(final Object targetAddr, DataDistLayerMessage dataDistLayerMsg);

	/**
	 * Send a message to the given member and wait for the reply.
	 * <p>
	 * See GroupCommIntf.sendMessage for sending without waiting for a reply.
	 * 
	 * @param targetAddr
	 * @param dataDistLayerMsg
	 * @param timeout
	 *            number of milli-seconds to wait for a reply
	 * 
	 * @return Reply from target member
	 * @see GroupCommIntf.sendMessage
	 */
	Object queryTheHost(final Object targetAddr, DataDistLayerMessage dataDistLayerMsg, int timeout);
	
    Object queryTheHost(final Object targetAddr, DataDistLayerMessage dataDistLayerMsg);

	/**
	 * Connect to the group for members of this distribution layer
	 */
	void connectGroup();

	/**
	 * A quick check of connectivity
	 * @return true if connected, false if not connected
	 */
	boolean isConnected();
	
	/**
	 * Reconnect a channel if needed.
	 * @return true if connected, false if not connected
	 */
	boolean reconnectChannel() throws DDLException;
	
	/**
	 * Used to notify the group communication of a view change.
	 * @param view the structure that defines the view (which is specific to the version of JGroups)
	 */
	void setView(Object view);

    /**
     * Get the last received view from JGroups
     * @return the structure that defines the view (which is specific to the version of JGroups)
     */
    Object getCurrentView();

	/**
	 * Get the group name as understood by the underlying Group Communication System
	 * 
	 * @return Group Name
	 */
	String getGroupName();

	/**
	 * Get the group type, Inter SM Cluster or Intra SM Cluster
	 * @return
	 */
	DDLGroupType getGroupType();
	
	/** 
	 * Get the Cluster Version that this Cluster is communicating on
	 * @return JGroups Version
	 */
	String getClusterVersion();
	
	/**
	 * Allow us to set this member's host's nomenclature
	 * @param pLogicalName
	 */
	void updateForHost(String pLogicalName, String pIpAddr);	

	/**
	 * Dump all the data members (etc.) for the given member
	 * @param  pResetCounters if true will reset the counters
	 */
	public StringBuilder dumpStats(boolean pResetCounters);

	/**
	 * Get and update the logical names of our members.
	 */
	public void updateLogicalNames();

}
