package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.util.List;

/**
 * Group communication interface used by the data distribution layer.
 */
public interface GroupCommIntf {
	
	public static final Logger log = AsmLogger.getLogger(GroupCommIntf.class);
	
	public enum DDLGroupType {
		INTRA_SM_CLUSTER, 
		INTER_SM_CLUSTER
	}	
	
	public enum JGroupsVersion {
		/**
		 * Both versions share the wrapper jar, keystore name, alias and wrapper class. Each
		 * constant holds its own DDLInterClusterHelper.
		 */
		JGROUPS_3_0("jgroups-3.0.10.Final.jar", "jgroupsWrappers3.jar", "udp.3.0.xml", "tcp.3.0.xml", "jgroupsKeystore.gen.jceks", "interddl", new DDLInterClusterHelper(),"com.jaltatia.asm.datamgr.datadistributionlayer.JGroupWrapper30"),
		JGROUPS_3_6("jgroups-3.6.4.Final.jar", "jgroupsWrappers3.jar", "udp.3.6.xml", "tcp.3.6.xml", "jgroupsKeystore.gen.jceks", "interddl", new DDLInterClusterHelper(),"com.jaltatia.asm.datamgr.datadistributionlayer.JGroupWrapper30");

		
		private String jgroupsJarName; private String wrapperJarName; 
		private String udpStack; private String tcpStack; 
		private String keyStore; private String storeAlias;
		private DDLInterClusterHelper interHelper;
		/**
		 * Enum constants are single JVM-wide instances, so setJarPath and the cached cluster names
		 * affect every user of that constant.
		 */
		private String jarPath = "/opt/Jaltatia/CommonServerPlatform/lib/jgroups";
		private String wrapperClass;
		
		private String intraClusterName = null; 
		private String interClusterName = null;
		
		public String s1 = "ya1";
					
		private JGroupsVersion(String jgroupsJarName, String wrapperJarName , String udpStack, 
								String tcpStack, String keyStore, String storeAlias, DDLInterClusterHelper interHelper, 
								String wrapperClass) {
			this.jgroupsJarName = jgroupsJarName;
			this.wrapperJarName = wrapperJarName;
			this.udpStack = udpStack;
			this.tcpStack = tcpStack;
			this.keyStore = keyStore;
			this.storeAlias = storeAlias;
			this.interHelper = interHelper;
			this.wrapperClass = wrapperClass;
		}
		
		public void setJarPath(String path) {
			this.jarPath = path;
		}
				
		// returns JGROUPS_3_6 if minSmVersion reaches SM_VERSION_JGROUPS_36 and its jar is present, else JGROUPS_3_0
		public static JGroupsVersion getVersion(String minSmVersion) {
			if(minSmVersion!=null){
				// Throws NumberFormatException if minSmVersion is not a plain integer.
				int minSmVersionIntvalue = Integer.parseInt(minSmVersion);
				if(minSmVersionIntvalue >= DDLConstants.SM_VERSION_JGROUPS_36){
					File f = JGROUPS_3_6.getJgroupsJar();
					// Falls back to 3.0 when the 3.6 jar is absent under the current jarPath, even
					// if the version is high enough.
					if(f.exists()){
						return JGROUPS_3_6;
					}
				}
			}
			return JGROUPS_3_0;
		}
		
		public File getJgroupsJar() {
			return new File(this.jarPath + "/" + this.jgroupsJarName);
		}
		
		public File getWrapperJar() {
			return new File(this.jarPath + "/" + this.wrapperJarName);
		}
		
		public String getUdpStack() {
			return udpStack;
		}
		
		public String getTcpStack() {
			return tcpStack;
		}
		
		public String getKeyStoreName(){
			return keyStore;
		}
		
		public DDLInterClusterHelper getInterClusterHelper(){
			return interHelper;
		}
		
		/**
		 * Returns an empty string when no helper is set. getKeyPassword returns the same value.
		 */
		public String getStorePassword(){
			String ret = "";
			if(interHelper!=null)
				ret = interHelper.getKeyPassword();
			return ret;
		}

		public String getKeyPassword(){
			return getStorePassword();
		}
		
		public String getStoreAlias(){
			return storeAlias;
		}
		
		public String getWrapperClass() {
			return wrapperClass;
		}

		// returns jboss.bind.address if it exists, otherwise the management IP
		public String getIntraClusterName() {
			// Cached after the first call, so later changes to the system property are not seen.
			if(intraClusterName==null) {
				intraClusterName = System.getProperty("jboss.bind.address" );
				if(intraClusterName==null) {
					intraClusterName = DDLUtilities.getManagementIP();
				}
			}
			return intraClusterName;
		}
		
		// returns the interCluster name (the SMGR IP if none is configured) with a version suffix and the keyStore MD5Hash
		public String getInterClusterName() {
			// Only the base name is cached. The version and hash suffix are recomputed on every
			// call, e.g. base "c" with hash "h" gives "c_InterCluster-3.6_h".
			if(interClusterName==null){
				interClusterName = DMUtilities.readPropFile("/opt/Jaltatia/install.properties", "InterClusterName");
				if (interClusterName == null) {
					interClusterName = DMUtilities.getSMGRIpAddr();
				}
			}
			// create a name with md5hash, if it is not null
			String curInterClusterName = interClusterName;
			if(this==JGROUPS_3_0){
				String md5Hash = (interHelper).getMD5HashJGroupsKeyStore();
				if(md5Hash!=null){
					md5Hash = "_"+md5Hash;
					curInterClusterName = curInterClusterName + "_InterCluster-3.0" + ((md5Hash==null)? "":md5Hash);
				}
				else
				{
					// Without a hash, the bare base name is returned with no version suffix.
					log.error("MD5 Hash for the JGroupsKeyStore is null.\nRun select jgrpkeyfile from AsmGlobalParm; \nMake sure jgrpkeyfile is populated.");
				}
			}
			else if(this==JGROUPS_3_6){
				String md5Hash = (interHelper).getMD5HashJGroupsKeyStore();
				if(md5Hash!=null){
					md5Hash = "_"+md5Hash;
					curInterClusterName = curInterClusterName + "_InterCluster-3.6" + ((md5Hash==null)? "":md5Hash);
				}
				else
				{
					log.error("MD5 Hash for the JGroupsKeyStore is null.\nRun select jgrpkeyfile from AsmGlobalParm; \nMake sure jgrpkeyfile is populated.");
				}
			}				 			 
			else {
				curInterClusterName = curInterClusterName + "_InterCluster6.0c";
			}
			return curInterClusterName;
		}
		
	} // enum JGroupsVersion
	
    void addChannelListener();

    void destroy();

    List<Object> getCurrentMembers();

	Object getThisHostId();
	
	void multicastMessage(DataDistLayerMessage message, boolean retransmit);
	Object queryTheHost(Object targetHostObj, DataDistLayerMessage message);
	Object queryTheHost(Object targetHostObj, DataDistLayerMessage message, int timeoutInMsec);
	void sendMessage(Object targetHostObj, DataDistLayerMessage message);
	void sendAsyncMessage(Object targetHostObj, DataDistLayerMessage message);

	void connectGroup();

	/**
	 * Check if the channel is still connected to the cluster.
     *
	 * @return true if the channel is connected. Otherwise returns false.
	 */
	boolean isConnected();

	boolean reconnectChannel() throws DDLException;

	/**
	 * @param view the view to set
	 */
	void setView(Object view);

	Object getCurrentView();

	/**
	 * @return the group name
	 */
	String getGroupName();

	/**
	 * @return the group type
	 */
	DDLGroupType getGroupType();

	/**
	 * Returns the group communication stack version
	 * @return version
	 */
    String getClusterVersion();
    
    /**
	 * Updates the view for the given host.
	 */
	void updateForHost(String hostObjectStr, String hostIpAddr);
	
	/**
	 * Dumps the group stats.
	 * 
	 * @param showClusterVersion Flag, indicating whether to include version.
	 * @return the stats
	 */
	StringBuilder dumpStats(boolean showClusterVersion);
	
	/**
	 * Updates the proper name of the members of this group
	 */
	void updateLogicalNames();

}
