package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.CustomClassLoadingUtil;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.UserCommunityDM;
import com.jaltatia.asm.datamgr.dao.LocalParamDAO;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.DDLInternalMessages;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This provides access to the data distribution layer cluster service.
 * Some clients will be part of a cluster that groups together all members
 * in a single cluster membership group.  Within this "Intra" Cluster
 * there may be one or more sub-clusters that track a different, more
 * specific subset of nodes.  Any node in the Intra Cluster that belongs
 * to any of the sub-clusters is known as an Inter Cluster Member here.
 * Only one server (SM) may be a member of a specified Intra Cluster,
 * and that node is the Leader for that cluster.  If there is more than 1
 * Inter Cluster that the Leader joins with, the result is undefined.
 * The terminology associated with each cluster is essentially independent
 * but the Leader node may have both cluster memberships at once.
 */
public class DataDistLayerFactory {
	private static Logger log = AsmLogger.getLogger(DataDistLayerFactory.class);
	/**
	 * Having one worker runs asynchronous rejoins and version changes strictly in submission
	 * order, never in parallel.
	 */
	private final ExecutorService exe = Executors.newFixedThreadPool(1); // single worker thread
	/**
	 * volatile is required for the double-checked locking in getInstance, so that other threads
	 * never see a partly built instance.
	 */
	private static volatile DataDistLayerFactory myInstance = null;

	protected DDLInterClusterMember interMember = null;
	protected DDLIntraClusterMember intraMember = null;
	
	protected ClassLoader customClassLoader = null;
	protected GroupCommIntf.JGroupsVersion currentVersion = null;
	
	/**
	 * Tests set this to false so that getInstance builds a local factory instead of looking one
	 * up.
	 */
	private static boolean tryJndi = true; // attempt to use a JNDI instance of this factory in getInstance only when set to true

	private static boolean ppmInterClusterEnabled = false;

	//////////////////////////////////////////////////////////
	// Jgroup changing stuff.
	// Note that maps are instanced in the constructor.
	protected ConcurrentMap<DataDistLayerMember, Object> rejoinMap;
	private String ddlFactoryHandle;
	private int ddlFactoryHandleVersion = 0;
	//////////////////////////////////////////////////////////
	
	/**
	 * Do not create these; must come from getInstance().
	 */
	protected DataDistLayerFactory() {
		// Keys are members with a rejoin or version change in progress; the values are only
		// markers.
		this.rejoinMap  = new ConcurrentHashMap<DataDistLayerMember, Object>();
		// The first handle is "DataDistLayerFactory1".
		updateDMFactoryHandle();
	}
	
	/**
	 * set the initial version 
	 */
	protected void init() {
		String clusterVersion = DDLUtilities.getClusterVersion();
		currentVersion = GroupCommIntf.JGroupsVersion.getVersion(clusterVersion);
		log.info("Using " + currentVersion.name() + " for cluster version="+clusterVersion);
	}
	
	/**
	 * Get the singleton instance.
	 * If in a jboss environment, load the JNDI instance and return it 
	 * if a binding exists (and tryJndi is true).  When none exists, either 
	 * load a new instance or continue using the existing one (if it 
	 * was bootstrapped).
	 */
	public static DataDistLayerFactory getInstance() {
		if (myInstance != null) {
			return myInstance;
		} else {
			synchronized (DataDistLayerFactory.class) {
				if (myInstance == null) {
					try {
						if (tryJndi) {
							// Attempt to load a JNDI binding 
							Context ctx = new InitialContext();
							// A bound instance is shared as it is; init() is not called on it
							// here.
							myInstance = (DataDistLayerFactory) ctx.lookup("DataDistLayerFactory");
							log.info("Using JNDI instance for DDLFactory");
						}
					} catch (NamingException e) {
						if (log.isFineEnabled()) {
							log.fine("Unable to find binding for DataDistLayerFactory - if this is not a bootstrapping application, this is an error");
						}
					} catch (Exception e) {
						log.error("getInstance: Unexpected error", e);
					}
					// Unit tests are bootstrapped; this will be executed for them as well
					if (myInstance == null) {
						// Fallback when no binding exists or lookup is disabled. init() must run
						// before any name, loader or wrapper method, because they all dereference
						// currentVersion.
						myInstance = new DataDistLayerFactory();
						myInstance.init();
					}
				}
			}
		}
		return myInstance;
	}
	
	/**
	 * Create an inter cluster member.  This is done automatically
	 * for leader nodes when a member is created on those nodes but should be
	 * done manually by other installations that have remote clients
	 * who want to participate in inter cluster activity.  In that case the
	 * passed member name should match the intraClusterName to join the same inter Cluster.
	 * @param interClusterName
	 * @param interHelper - can be null
	 * @param memberName usually matches the intra member name which uses the IP
	 */
	public synchronized void createInterMember(String interClusterName, List<DataDistLayerListener> listeners,
			 DDLInterClusterHelper interHelper, String memberName) {
		if (interMember != null) {
			log.warn("createInterMember: Already created an inter cluster member, use getInterMember().");
			return;
		}
		// This only warns; the inter member is still created.
		if (intraMember != null && !(intraMember instanceof DDLIntraClusterMemberLeader)) {
			log.warn("createInterMember: Detected that a non-leader Intra cluster member exists.  DDL will not function properly in this configuration.");
		}
		interMember = new DDLInterClusterMember(interClusterName, interHelper, memberName, this);
		loadListeners(interMember, listeners);
		// The static sender reference is set before joining, so messages received during the join
		// can be answered through this member.
		DDLMessageSender.interMember = interMember;
		interMember.joinTheGroup();
	}
	
	/**
	 * Rejoin a member by leaving it with the persist flag set to true and rejoining.
	 * @return true if the member rejoined; false if the member is null or the rejoin process is not complete; null if the 
	 * rejoin was already attempted by another requestor thread.
	 */
	public Boolean rejoinMember(final DataDistLayerMember member) {
		if (member == null) {
			return false;
		}
		// putIfAbsent is the per-member guard: only the first caller for a member runs the rejoin,
		// and concurrent callers for that member get null right away. The lock below also makes
		// rejoins of different members, and the version-change task, run one at a time.
		if (rejoinMap.putIfAbsent(member, new Object()) == null) {
			// Active rejoin not taking place
			synchronized(rejoinMap) {
				boolean failure = true;
				try {
					member.leaveTheGroup(true); // keep local references
					// Set the member's cluster name from the current version
					String clusterName = member instanceof DDLInterClusterMember ? getInterClusterName() : getIntraClusterName();
					member.setMyClusterName(clusterName);
					if (!AsmCommon.jUnitEnvironment) {
						Thread.sleep(3000); 
					}
					member.joinTheGroup();
					// A null or empty member list counts as not rejoined. Outside unit tests the
					// longest wait is 3000 ms plus 5 × 500 ms, which is 5500 ms.
					failure = member.getMembers() == null || member.getMembers().size() == 0;
					// Check up to 5 more times, 500 ms apart, until something is in my list
					int i = 0;
					while (++i <= 5 && failure) {
						if (!AsmCommon.jUnitEnvironment) {
							Thread.sleep(500); 
						}
						failure = member.getMembers() == null || member.getMembers().size() == 0;
					}
				} catch (Exception e) {
					log.error("Could not rejoin: ", e);
				} finally {
					// Removed in finally so that a thrown exception cannot leave the member
					// blocked from later rejoins. In that case failure stays true and false is
					// returned.
					rejoinMap.remove(member);
				}
				return !failure;
			}
		}
		return null;
	}
	
	/**
	 * Rejoin the member asynchronously.
	 * @param member
	 */
	public void asynchRejoinMember(final DataDistLayerMember member) {
		// This is only a pre-check and is not atomic. The putIfAbsent in rejoinMember is the real
		// guard. Tasks queue on the single worker thread, behind any pending version change.
		if (rejoinMap.get(member) == null) {
			// Active rejoin not taking place
			exe.submit(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName("asynchRejoinMemberThread");
					rejoinMember(member); // return value is ignored
				}
			});
		}
	}
	
	/**
	 * Create an intra cluster member.  This is done automatically
	 * for leader nodes when a member is created on those nodes but should be
	 * done manually by other installations that have remote clients
	 * who want to participate in inter cluster activity.  In that case the
	 * passed member name should match the intraClusterName to join the same inter Cluster.
	 * @param intraClusterName
	 * @param isLeader true if the local member is associated with the Leader node
	 * @param redundancyHandler this should only be passed when isLeader=true 
	 * @param memberName usually matches the intra member name which uses the host name
	 */
	public synchronized void createIntraMember(String intraClusterName, List<DataDistLayerListener> listeners,
			boolean isLeader, String memberName, List<DDLRetention> retentionList, DDLRedundancyIntfc redundancyHandler) {
		if (intraMember != null) {
			log.warn("createInterMember: Already created an intra cluster member, use getInterMember().");
			return;
		}
		if (isLeader) {
			intraMember = new DDLIntraClusterMemberLeader(intraClusterName, memberName, retentionList, this, redundancyHandler);
		} else {
			intraMember = new DDLIntraClusterMember(intraClusterName, memberName, this);
			 // This only warns; the non-leader intra member is still created and joined.
			 if (interMember != null) {
				log.warn("createIntraMember: Detected that an inter cluster member exists.  DDL will not function properly in this configuration.");			
			}
		}
		loadListeners(intraMember, listeners);
		DDLMessageSender.intraMember = intraMember;
		intraMember.joinTheGroup();
	}
	
	/**
	 * If there are any listeners to add, add them
	 * @param member
	 * @param listeners
	 */
	private void loadListeners(DataDistLayerMember member, List<DataDistLayerListener> listeners) {
		if (log.isFinestEnabled()) {
			log.finest("loadListeners: " + (member instanceof DDLIntraClusterMember ? "intra" : "inter") +
					"member: " + listeners);
		}
		if (listeners != null) {
			for (DataDistLayerListener listener : listeners) {
				member.addListener(listener);
			}
		}
	}
	
	/**
	 * Return an inter member (may be null)
	 */
	public DDLInterClusterMember getInterClusterMember() {
		return interMember;
	}
	
	/**
	 * Return a intra member (may be null)
	 */
	public DDLIntraClusterMember getIntraClusterMember() {
		return intraMember;
	}
	
	/**
	 * Get name of inter cluster 
	 */
	public String getInterClusterName() {
		String clusterName = currentVersion.getInterClusterName();
		// For example, a version inter name "X" becomes "X_PPM". The flag is static and is only
		// ever set to true here, so once a PPM setup has run, all later inter names carry the
		// suffix.
		return (ppmInterClusterEnabled ? clusterName + "_PPM" : clusterName);
	}
	
	/**
	 * Get name of intra cluster
	 */
	public String getIntraClusterName() {
		return currentVersion.getIntraClusterName();
	}
	
	/**
	 * Getting rid of a Factory.  
	 * This method is not thread-safe.
	 */
	public void destroy() {
		// shutdown lets queued rejoin and version tasks finish but rejects new ones. Clearing
		// myInstance makes the next getInstance look up or build a fresh factory.
		exe.shutdown();
		if (interMember != null) {
			interMember.destroy();
		}
		if (intraMember != null) {
			intraMember.destroy();
		}
		customClassLoader = null;
		myInstance = null;
	}
	
	/**
	 * Remove any listeners whose class loader matches targetClassLoader
	 * @param targetClassLoader
	 */
	public void destroyListeners(ClassLoader targetClassLoader) {
		destroyListener(targetClassLoader, intraMember);
		destroyListener(targetClassLoader, interMember);
	}
	
	protected void destroyListener(ClassLoader targetClassLoader, DataDistLayerMember member) {
		if (member == null) {
			return;
		}
		for (DataDistLayerListener listener : member.getListenerMap().values()) {
			// This removes only listeners whose classes came from the given loader, so listeners
			// from other loaders stay registered.
			if (listener.getClass().getClassLoader().equals(targetClassLoader)) {
				log.info("destroyListener: Destroying application specific listener: " + listener.getClass().getSimpleName());
				listener.destroy();
				member.removeListener(listener);
			}
		}
	}
	
	/**
	 * Replace the existing DDLInterClusterHelper with interHelper only if an InterClusterMember already exists.
	 * Otherwise the caller must use createInterMember() to guarantee getInterMember().getInterHelper() refers
	 * to the same object.
	 * @param interHelper
	 */
	public void updateDDLNodeResolver(DDLInterClusterHelper interHelper) {
		// Only do this on running systems; if bootstrapping has not been done it would just be lost anyway...
		if (interMember != null) {
			interMember.setInterHelper(interHelper);
		}
	}
			
	/**
	 * This should only be tests, in which case caution should be taken to confirm the
	 * current member is pre-populated with listeners, etc.
	 * @param member
	 */
	public void setIntraMember(DDLIntraClusterMember member) {
		this.intraMember = member;
	}
	
	/**
	 * Create a class loader containing JGroups and DDL wrapper resources if one doesn't exist already
	 */
	protected synchronized ClassLoader getJGroupsClassLoader() {
		if (customClassLoader == null) {
			// The loader is built lazily from the current version's JGroups and wrapper jars. It
			// is reused until a version change clears it.
			customClassLoader = CustomClassLoadingUtil.createCustomClassLoader(new File[] {currentVersion.getJgroupsJar(),currentVersion.getWrapperJar()});
		}
		return customClassLoader;
	}
	
	/**
	 * Load a jgroups-based implementation that is compliant with the wrapper's interface.
	 * @param groupName
	 * @param listener
	 * @param myIp
	 * @param otherHosts
	 * @param groupType
	 * @return the loaded implementation, or null if loading failed
	 */
	protected synchronized GroupCommIntf createGroupCommIntf(String groupName, GroupCommListener listener,
			 String myIp, Vector<String> otherHosts, GroupCommIntf.DDLGroupType groupType) {
		// Load the wrapper with the JGroups class loader as the context class loader;
		// the original loader is restored afterwards
		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		ClassLoader newCl = getJGroupsClassLoader();
		try {
			// The context class loader is switched so that the wrapper and JGroups classes resolve
			// from the custom loader. The finally restores the caller's loader even when loading
			// fails, in which case null is returned.
			Thread.currentThread().setContextClassLoader(newCl);
			DMFactory factory = getDMFactory();
			if (factory != null) {
				factory.registerIgnoredCL(getDDLFactoryHandle());
			}
			// All of these arguments have to match or no luck
			return (GroupCommIntf) CustomClassLoadingUtil.load(currentVersion.getWrapperClass(), new Class[]
					{String.class, GroupCommListener.class, String.class, Vector.class, GroupCommIntf.DDLGroupType.class, GroupCommIntf.JGroupsVersion.class}, 
					new Object[] {groupName, listener, myIp, otherHosts, groupType, currentVersion}, newCl);
		} catch (Exception e) {
			log.fatal("Failed to load GroupCommIntf:", e);
		} finally {
			Thread.currentThread().setContextClassLoader(oldCl);
		}
		return null;
	}

	/**
	 * Update the current (RS_PARAM) min SM version and change the jgroups version at runtime while running
	 * @param newMinSmVersion changed version e.g. "6.2"
	 */
	public void changeJgroupVersion(final String newMinSmVersion) {
		// Store the new minimum SM version locally
		getDMFactory().getDataMgr(LocalParamDAO.class).updateLocally("MIN_SM_VERSION", newMinSmVersion);
		
		// currentVersion is switched at once, so cluster names and jars read from now on follow
		// the new version, even before the rejoin task runs.
		currentVersion = GroupCommIntf.JGroupsVersion.getVersion(newMinSmVersion);
		
		// Leave and rejoin the clusters asynchronously on the executor thread.
		Runnable rejoiner = new Runnable() {
			public void run() {
				Thread.currentThread().setName("changeJGVersionRejoinerThread");
				log.info("changeJgroupVersion:  Changing jgroups version to be compatible with minimum SM version of " + newMinSmVersion);
				String updatedMinSmVersion = null; // only determined if we are out of synch after changing jgroups jar
				synchronized(rejoinMap) {
					try {
						// Wait a second before leaving the cluster, then grab the rejoin semaphore
						// to prevent other rejoins until we are ready.
						if (!AsmCommon.jUnitEnvironment) {
							Thread.sleep(1000);
						}
						// Marking both members in rejoinMap makes any rejoinMember call during the
						// version change return null instead of rejoining with a half-changed
						// configuration. This step requires an intra member to have been created.
						rejoinMap.putIfAbsent(intraMember, new Object());
						intraMember.leaveTheGroup(true);
						// Clearing this cache is all that is needed for changeability of retention rules.  The
						// next time multicast is called to the cluster with retention turned on, the cache will be 
						// re-built dynamically and the new retention rules will be complete
						if (intraMember instanceof DDLIntraClusterMemberLeader) {
							((DDLIntraClusterMemberLeader) intraMember).clearRedundancyCache();
						}
						
						if (interMember != null) {
							rejoinMap.putIfAbsent(interMember, new Object());
							interMember.leaveTheGroup(true);
						}

						// Order matters: both members have left before the loader and handle are
						// reset, and nothing rejoins until after. The next getJGroupsClassLoader
						// call then builds a loader from the new version's jars, under a new
						// DMFactory handle.
						customClassLoader = null;
						updateDMFactoryHandle();
						
						if (!AsmCommon.jUnitEnvironment) {
							Thread.sleep(3000); // Wait 3 seconds and attempt to reconnect
						}
						intraMember.joinTheGroup();
						if (interMember != null) {
							// The inter cluster name depends on the version and on the PPM flag,
							// so it is reset before joining.
							interMember.setMyClusterName(getInterClusterName());
							interMember.joinTheGroup();
						}
						// If the cluster version changed while rejoining, remember it so the change runs again
						if (GroupCommIntf.JGroupsVersion.getVersion(newMinSmVersion) != GroupCommIntf.JGroupsVersion.getVersion(DDLUtilities.getClusterVersion())) {
							updatedMinSmVersion = DDLUtilities.getClusterVersion();
						}
					} catch (Exception e) {
						log.error( "Error trying to change jgroup version.", e);
					} finally {
						rejoinMap.remove(intraMember);
						if (interMember != null) {
							rejoinMap.remove(interMember);
						}
					}
				}
				log.info("changeJgroupVersion: Completed changing jgroups version compatible for minimum SM version of " + newMinSmVersion);
				if (updatedMinSmVersion != null) {
					log.warn("changeJgroupVersion: Version changed from while we were rejoining.  Executing again for " + updatedMinSmVersion);
					// This only submits another task to the single worker, so it runs after this
					// one has finished and released the rejoinMap lock.
					changeJgroupVersion(updatedMinSmVersion);
				}
			}
		};
		try {
			exe.submit(rejoiner);
		} catch (Exception e) {
			log.warn("changeJgroupVersion: exe.submit() threw exception",e);
			// submit rejects tasks once the executor has been shut down, for example by destroy().
			// shutdownNow then also drops anything still queued.
			exe.shutdownNow();
		}
	}
	
	/**
	 * Notify other intra cluster members to change their jgroup version.
	 * @param minSmVersion
	 * @return true if a message was sent, false if nothing is sent because no intra cluster member exists
	 */
	public boolean notifyMembersForJgroupsVersion(String minSmVersion) {
		// Returns false, and sends nothing, when no intra member exists.
		if (intraMember != null) {
			log.info("Notifying all intra cluster members to pick up new jgroups version for SM version: " + minSmVersion);
			intraMember.multicastMessage(new DataDistLayerMessage( new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL, 
					DDLInternalMessages.SET_JGROUP_VERSION, minSmVersion)), true);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return the DMFactory singleton instance
	 */
	protected DMFactory getDMFactory() {
		return DMFactory.getInstance();
	}
	
	/**
	 * Wrapper for #setupJGroupClusters(DDLUsageType, DataDistLayerListener) without an extra listener.
	 * @param usageType
	 */
	public void setupJGroupClusters(final DDLUsageType usageType) {
		setupJGroupClusters(usageType, null);
	}
	
	
	/**
	 * Wrapper for runSetupJGroupClusters in a separate thread.
	 * @param usageType
	 * @param listener
	 */
	public void setupJGroupClusters(final DDLUsageType usageType, final DataDistLayerListener listener) {
		// Each call gets its own worker thread, so the caller does not wait. Failures are only
		// logged, and the returned Boolean is not read here.
		ExecutorService jgroupexe = Executors.newFixedThreadPool(1);
		Callable<Boolean> task = new Callable<Boolean>() {
			public Boolean call() {
				Thread.currentThread().setName("setupJGClusterThread");
				try {
					runSetupJGroupClusters(usageType, listener);
				} catch (Exception e) {
					StringBuilder builder = new StringBuilder("runSetupJGroupClusters("+usageType.getMemberName()+") caught exception: "+e );
					for ( StackTraceElement element : e.getStackTrace()){
						builder.append("\n" + element);
					}
					log.error(builder.toString());
					return false;
				}
				return true;
			}
		};
		jgroupexe.submit(task);
		jgroupexe.shutdown();
	}

	
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * Wrapper for runSetupJGroupPPMClusters in a separate thread.
	 * @param usageType
	 * @param listener
	 */
	public void setupJGroupPPMClusters(final DDLUsageType usageType,
			final DataDistLayerListener listener) {
		ExecutorService jgroupexe = Executors.newFixedThreadPool(1);
		Callable<Boolean> task = new Callable<Boolean>() {
			public Boolean call() {
				Thread.currentThread().setName("setupJGPPMClusterThread");
				try {
					runSetupJGroupPPMClusters(usageType, listener);
				} catch (Exception e) {
					StringBuilder builder = new StringBuilder(
							"runSetupJGroupPPMClusters("
									+ usageType.getMemberName()
									+ ") caught exception: " + e);
					for (StackTraceElement element : e.getStackTrace()) {
						builder.append("\n" + element);
					}
					log.error(builder.toString());
					return false;
				}
				return true;
			}
		};
		jgroupexe.submit(task);
		jgroupexe.shutdown();
	}
	///////////////////////////////////////////////////////////////////////////////////
	/**
	 * Either join intra clusters based on the isLeader flag of the passed usageType or
	 * change listeners if the specific cluster membership groups have already been instantiated.
	 * If the DDLUsageType shows this node as a "leaderSetting=true", this means the 
	 * remote client needs to join both the intra AND inter clusters.
	 * For the intra cluster, there are more than 1 sub-cluster allowed (to track specific 
	 * aspects of a whole inventory) so there can be many users of DDL that need to access
	 * "intra" sub-cluster activity.
	 * For the inter cluster, only one group exists for sending/receiving inter messages.
	 * @param usageType
	 */
	public synchronized void runSetupJGroupClusters(DDLUsageType usageType, DataDistLayerListener listener) {
		List<DataDistLayerListener> listeners = usageType.getUsageListeners();

		// Use the DDLFactory class loader; register the handle with DMFactory if the identity differs.
		ClassLoader origCl = Thread.currentThread().getContextClassLoader();
		ClassLoader ddlCl =  DataDistLayerFactory.class.getClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ddlCl);
			// The handle is registered only when the caller's loader and the DDL loader give
			// different thread identities.
			if (! DMUtilities.getCurrentThreadIdentity(origCl).equals(DMUtilities.getCurrentThreadIdentity(ddlCl))) {
				DMFactory.getInstance().registerIgnoredCL(getDDLFactoryHandle());
			}

			boolean isLeaderSetting = usageType.isLeader();
			DDLRedundancyIntfc redundancyHandler = null;
			if (isLeaderSetting) {
				// Grab this now so intra member can use it 
				redundancyHandler = (DDLRedundancyIntfc) getDMFactory().getDataMgr(UserCommunityDM.class);
			}
			if (intraMember != null) {
				if (log.isFineEnabled()) log.fine("setupJGroupClusters: INTRA: Updating listener list for existing member.");
				// Upgrading a non-leader to leader: existing listeners are carried over. The
				// member leaves without keeping local references and is set to null, so the
				// creation step below builds a leader member.
				if (! (intraMember instanceof DDLIntraClusterMemberLeader) && isLeaderSetting) {
					// Switch to leader creation; make sure any pre-existing members join as well
					// Could have existing listeners that nobody else knows about; add them back in
					log.info("Changing implementation of intra member to be a leader.");
					if (listeners == null) {
						listeners = new ArrayList<DataDistLayerListener>();
					} else {
						// The copy keeps addAll from changing the list owned by usageType.
						listeners = new ArrayList<DataDistLayerListener>(listeners);
					}
					listeners.addAll(intraMember.getListenerMap().values());
					intraMember.leaveTheGroup(false);
					intraMember = null;
				} else {
					if (log.isFineEnabled()) log.fine("setupJGroupClusters: INTRA: Adding new listeners.");
					loadListeners(intraMember, listeners);
					
					if (isLeaderSetting && intraMember instanceof DDLIntraClusterMemberLeader) {
						if (log.isFineEnabled()) log.fine("setupJGroupClusters: INTRA: Updating retention rules.");
						((DDLIntraClusterMemberLeader) intraMember).setRetentionList(usageType.getRetentionRules());
					}
				}
			}
			
			// This is also reached after the upgrade branch above has discarded the non-leader
			// member.
			if (intraMember == null) {
				// Join the intra cluster for all types of members
				createIntraMember(getIntraClusterName(), listeners, 
						isLeaderSetting, usageType.getMemberName(), usageType.getRetentionRules(), redundancyHandler);
			}
			
			
			// If requested, join the inter cluster membership as well
			if (isLeaderSetting) {
				List<DataDistLayerListener> interListeners = usageType.getInterClusterUsageListeners();
				if (interMember != null) {
					if (log.isFineEnabled()) log.fine("setupJGroupClusters: INTER: Updating listener list for existing member.");
					loadListeners(interMember, interListeners);
				} else {
					// Create an inter cluster member with same IP name; if this is a gateway
					// none of this really makes sense
					createInterMember(getInterClusterName(), interListeners, 
							 currentVersion.getInterClusterHelper(), usageType.getMemberName());
				}
			}
			// The extra listener is added to whichever members exist. It is not part of the
			// usageType lists.
			if (listener != null) {
				// Now add in the PPM listener even though they are not embedded in the usageType
				if (intraMember != null) {
					intraMember.addListener(listener);
				}
				if (interMember != null) {
					interMember.addListener(listener);
				}
			}
			log.info("setupJGroupClusters: INTRA: " + (intraMember == null ? null : intraMember.getListenerMap()));
			log.info("setupJGroupClusters: INTER " + (interMember == null ? null : interMember.getListenerMap()));
		} finally {
			Thread.currentThread().setContextClassLoader(origCl);
		}
	}

	/**
	 * Enable the PPM inter cluster and join it when this node is the leader.
	 * @param usageType
	 * @param listener
	 */
	public synchronized void runSetupJGroupPPMClusters(DDLUsageType usageType,
			DataDistLayerListener listener) {
		// Set before any name is computed, so a member created below joins the "_PPM" inter
		// cluster.
		ppmInterClusterEnabled = true;
		usageType.getUsageListeners();

		// Use the DDLFactory class loader while setting up the cluster.
		ClassLoader origCl = Thread.currentThread().getContextClassLoader();
		ClassLoader ddlCl = DataDistLayerFactory.class.getClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ddlCl);

			boolean isLeaderSetting = usageType.isLeader();
			DDLRedundancyIntfc redundancyHandler = null;
			if (isLeaderSetting) {
				redundancyHandler = (DDLRedundancyIntfc) getDMFactory().getDataMgr(UserCommunityDM.class);
			}

			// If requested, join the inter cluster membership as well
			if (isLeaderSetting) {
				List<DataDistLayerListener> interListeners = usageType.getInterClusterUsageListeners();
				if (interListeners == null) {
					interListeners = new ArrayList<DataDistLayerListener>();
				} else {
					interListeners = new ArrayList<DataDistLayerListener>(interListeners);
				}
				if (listener != null) {
					interListeners.add(listener);
				}
				if (interMember != null) {
					if (log.isFineEnabled())
						log.fine("runSetupJGroupPPMClusters: INTER: Updating listener list for existing member.");
					loadListeners(interMember, interListeners);
				} else {
					// Create an inter cluster member with same IP name; if this is a gateway
					// none of this really makes sense
					createInterMember(getInterClusterName(), interListeners, currentVersion.getInterClusterHelper(),
							usageType.getMemberName()); // Typically the IP, Name (FQDN). So all the
														// members of the group are part of this
														// group communication. 
				}
			}
			if (listener != null && interMember != null) {
				interMember.addListener(listener);
			}
			log.info("runSetupJGroupPPMClusters: INTER " + (interMember == null ? null : interMember.getListenerMap()));
		} finally {
			Thread.currentThread().setContextClassLoader(origCl);
		}
	}

	/**
	 * See if this is currently the leader in the intra cluster
	 */
	public boolean isLeader() {
		return intraMember instanceof DDLIntraClusterMemberLeader; 
	}
	
	/**
	 * Update this when needing to destroy the ClCloud versions in DMFactory.
	 */
	protected synchronized void updateDMFactoryHandle() {
		// For example, version 1 gives "DataDistLayerFactory1", and one version change later it is
		// "DataDistLayerFactory2".
		ddlFactoryHandle = "DataDistLayerFactory" + (++ddlFactoryHandleVersion);
	}
	
	/**
	 * Get the DMFactory handle representing the current ClCloud versioning configuration
	 */
	protected synchronized String getDDLFactoryHandle() {
		return ddlFactoryHandle;
	}
	
	// For unit testing and other automated tests
	public void setJGroupsVersion(String newMinSmVersion) {
		// This changes the version only. It does not leave or rejoin clusters and does not clear
		// the class loader.
		currentVersion = GroupCommIntf.JGroupsVersion.getVersion(newMinSmVersion);
	}
	
	// For unit testing
	public GroupCommIntf.JGroupsVersion getCurrentJGroupsVersion() {
		return currentVersion;
	}
	// For unit testing
	public static void setTryJndi(boolean tryJndi) {
		DataDistLayerFactory.tryJndi = tryJndi;
	}
	

}
