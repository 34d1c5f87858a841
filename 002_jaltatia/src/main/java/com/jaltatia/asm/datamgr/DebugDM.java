/*
 * Exposes debug console commands that read and change in-process state. They reload DAOs, look up
 * locations and SIP entities, estimate DAO memory by reflection, read and write local settings,
 * and send replication and maintenance messages through the intra- and inter-cluster members
 * obtained from DataDistLayerFactory. As a DataDistLayerListener registered under the DEBUGGING
 * app id, the class also receives messages: a distributed local setting is applied on arrival, a
 * remote console query is answered by handleRemoteSMConsoleQuery, and other messages are offered
 * to registered DebugDMAppBase listeners. setLocalSetting with sendToAll and _queryRemoteSM
 * produce the messages that processMessage and handleMessage consume on other nodes. The DMFactory
 * reference is cached lazily in a static field shared by all instances.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.core.Description;
import com.jaltatia.asm.core.Limits;
import com.jaltatia.asm.core.LocalSettings;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.AppSetDAO;
import com.jaltatia.asm.datamgr.dao.AppSetPatternDAO;
import com.jaltatia.asm.datamgr.dao.AsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.AusCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.CPDeviceSettingsDAO;
import com.jaltatia.asm.datamgr.dao.CmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.CsDomainDAO;
import com.jaltatia.asm.datamgr.dao.CsHandleDAO;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.DigitMapRouterDAO;
import com.jaltatia.asm.datamgr.dao.DynamicAsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.EntityLinkTableDAO;
import com.jaltatia.asm.datamgr.dao.EventDAO;
import com.jaltatia.asm.datamgr.dao.GlobalDAO;
import com.jaltatia.asm.datamgr.dao.HostNameDAO;
import com.jaltatia.asm.datamgr.dao.LocationDAO;
import com.jaltatia.asm.datamgr.dao.LocationPatternDAO;
import com.jaltatia.asm.datamgr.dao.PsCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.RoutePolicyDAO;
import com.jaltatia.asm.datamgr.dao.SIPDomainDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.SetCommunityDAO;
import com.jaltatia.asm.datamgr.dao.SetSurvivableDAO;
import com.jaltatia.asm.datamgr.dao.TimeDAO;
import com.jaltatia.asm.datamgr.dao.UserCommunityDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEventList;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationListener;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DatabaseReplication;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.DDLInternalMessages;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.DebuggingMessages;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.MtcAgentMessages;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLInterClusterMember;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLIntraClusterMember;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLUtilities;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerData;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerListener;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMember;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage;
import com.jaltatia.asm.datamgr.datadistributionlayer.GroupCommIntf;
import com.jaltatia.asm.datamgr.datadistributionlayer.JGroupEncoderDecoder;
import com.jaltatia.asm.datamgr.dynamic.PerformanceMonitoringDDM;
import com.jaltatia.asm.datamgr.objectapi.CallProcQuery;
import com.jaltatia.asm.datamgr.objectapi.Location;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.asm.datamgr.objectapi.WeakHashSet;
import com.jaltatia.asm.datamgr.tools.MemoryCounter;
import com.jaltatia.asm.datamgr.tools.SMConsoleCommand;
import com.jaltatia.asm.datamgr.tools.SMConsoleListener;
import com.jaltatia.common.logging.client.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Provides debugging capabilities such as testing certain SMConsole methods,
 * monitoring certain events, etc.
 */
public class DebugDM extends BusinessLogicDM implements DataDistLayerListener {
	private final Logger log = AsmLogger.getLogger(DebugDM.class);

    /**
     * Reference to DMFactory
     */
    protected static DMFactory factory;

    /**
     * Separator between setting name and value in a distributed SET_LOCAL_SETTING payload.
     * processMessage splits on its first occurrence, so a setting name must not contain it, while
     * a value may.
     */
    final protected static String DISTR_SETTING_DELIM = "->";

    /**
     * Fetches the intra-cluster member from the factory on each call rather than holding it in a
     * field.
     */
    protected DDLIntraClusterMember getMember()
    {
        return DataDistLayerFactory.getInstance().getIntraClusterMember();
    }
    protected DataDistLayerFactory getDDLFactory() { return DataDistLayerFactory.getInstance(); }

    /**
     * Names the data managers this DM depends on. getDMUsages reports every constant, and each
     * constant resolves its DAO through the shared factory at every get call.
     */
    public static enum debugDM implements BLDMEnumType {
        // Define for which DM this class is used
        LOCATION_DAO(LocationDAO.class),
        SIP_ENTITY_DAO(SIPEntityDAO.class);

        // Add your subDM here

        private Class<? extends DataMgr> subDM;

        debugDM(Class<? extends DataMgr> dm) {
            this.subDM = dm;
        }

        /**
         * Goes through getDMFactory, so the static factory is initialized on first use; callers
         * cast the result to the concrete DAO type.
         */
        public DataMgr get() {
            return DebugDM.getDMFactory().getDataMgr(this.subDM);
        }
    }

    /**
     * Simple class wrapper for creating a remote sm console query
     *
     */
    public static class RemoteSMConsoleQuery implements Serializable {
        /**
         * An explicit serialVersionUID keeps serialized queries compatible between nodes, since
         * instances travel as DataDistLayerMessage payloads.
         */
        private static final long serialVersionUID = -2100404864223495125L;
        /**
         * Member type to target on the receiving node. For forwarded commands, null makes the
         * receiver query its leader instead of a member of a given type.
         */
        private final String memberType;
        private final SMConsoleCommand consoleCommand;
        public RemoteSMConsoleQuery(String memberType, SMConsoleCommand consoleCommand){
            this.memberType = memberType;
            this.consoleCommand = consoleCommand;
        }
        public String getMemberType(){
            return memberType;
        }
        public SMConsoleCommand getConsoleCommand(){
            return consoleCommand;
        }
        @Override
        public String toString(){
            return "SMConsoleMemberCommandPair[memberType=" + memberType + ", consoleCommand="
                    + consoleCommand + "]";
        }
    }

    /**
     * Reports every debugDM constant, so both LocationDAO and SIPEntityDAO are declared as used by
     * this DM.
     */
    @Override
    public EnumSet<? extends BLDMEnumType> getDMUsages() {
        return EnumSet.allOf(debugDM.class);
    }

    /**
     * The method getDMFactory
     *
     * @return DMFactory
     */
    public static DMFactory getDMFactory() {
        // The first call caches DMFactory.getInstance() in the static field; later calls return
        // the cached reference.
        if (DebugDM.factory == null) {
            // Initialize Factory
            DebugDM.factory = DMFactory.getInstance();
        }
        return DebugDM.factory;
    }

    @Override
    public void init() {
        // Initialization loads nothing and always ends with status OKAY.
        log.info("Started initializing DebugDM");
        final DataMgr.Status status = DataMgr.Status.OKAY;
        this.setStatus(status);
        log.info("Finished initializing DebugDM with status " + status);
    }

    @SMConsole(description = "Log the passed-in string at INFO-level in the SM debug log." +
    		" This capability exists to enhance log parsing by injecting checkpoints.")
    public String log(String... strings) {
        // Joins the arguments with single spaces, e.g. ("a", "b c") gives "a b c". With no
        // arguments, an empty string is logged and returned.
        StringBuffer logString = new StringBuffer();
        boolean first = true;
        for (String string : strings) {
            if (!first) {
                logString.append(" ");
            }
            logString.append(string);
            first = false;
        }
        log.info(logString);
        return logString.toString();
    }

    @SMConsole
    public String reinitAllDAOs(){
        log.info("Re-initing DebugDM - All DAOs");
        // Gathers the factory's instance for every registered DAO class, then delegates to
        // doReinitDAOs, whose report lists each one with its resulting status.
        final Set<DataAccessObject> daos = new HashSet<DataAccessObject>();

        final Set<Class<? extends DataAccessObject>> daoClasses = getDMFactory().getAllDAOClasses();
        for(final Class<? extends DataAccessObject> dao : daoClasses){
            final DataAccessObject daoInstance = (DataAccessObject) getDMFactory().getDataMgr(dao);
            daos.add(daoInstance);
        }

        return doReinitDAOs(daos);

    }

    /**
     * Reinit the set of passed in daos
     * @param daos
     */

    public String doReinitDAOs(final Set<DataAccessObject> daos){
        // Header of the report; each DAO's line is appended below it after sorting.
        final StringBuilder processedDAOs = new StringBuilder("Re-init complete:");
        final ArrayList<String> results = new ArrayList<String>();
        // The caller's context class loader is captured so the finally block can restore it after
        // each DAO, whether or not reinit completes.
        final ClassLoader origCl = Thread.currentThread().getContextClassLoader();

        for(final DataAccessObject dao : daos){

            // FAIL is only the starting value. If reinit throws, the finally restores the loader
            // and the exception propagates out of this method, so no report is returned.
            DataMgr.Status ret = DataMgr.Status.FAIL;
            try {
                final ClassLoader curDAOCL = dao.getClass().getClassLoader();
                // Each DAO is reinitialized with its own defining class loader as the context
                // loader, so lookups that use the context loader resolve in that DAO's loader.
                Thread.currentThread().setContextClassLoader(curDAOCL);
                ret = dao.reinit();
            } finally {
                Thread.currentThread().setContextClassLoader(origCl);
            }

            results.add(dao.getClass().getSimpleName() + " " + ret);
       }

        // Sorting the "SimpleName STATUS" strings puts the report in alphabetical class order,
        // e.g. "LocationDAO OKAY" before "SIPEntityDAO OKAY".
        Collections.sort(results);
        for(final String result : results){
             processedDAOs.append("\n  " + result);
        }

        return processedDAOs.toString();
    }

    @SMConsole(
            description="Retrieve the DDL key map for this connected host.  The entire map can be" +
                        " obtained by connecting to the Leader")

    public Object getDDLKeyMap(){
        // Runs a GET_KEY_MAP internal query with no payload against the local intra-cluster member
        // and returns whatever the member answers, unformatted.
        final DataDistLayerMessage message =
            new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL, DDLInternalMessages.GET_KEY_MAP, null);
        final DDLIntraClusterMember member = getMember();
        return member.handleQuery(message, null);
    }

    @SMConsole(
            description="Retrieve the list of Hosts that own data within DDL")

    public Object getDDLHosts(){
        final DataDistLayerMessage message =
            new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL, DDLInternalMessages.GET_STORED_HOST_SET, null);
        final DDLIntraClusterMember member = getMember();
        // The reply is cast unchecked to a map from member address to an integer per host; a null
        // reply is passed straight back as null.
        final Map<DataDistLayerMemberAddr, Integer> hostIdKeys =
            (Map<DataDistLayerMemberAddr, Integer>) member.handleQuery(message,null);

        if (null == hostIdKeys) {
        	return null;
        }

        final StringBuffer sb = new StringBuffer();
        sb.append("DDL Hosts:\n");
        // Each host gets one tab-indented line with its address, followed by its integer value in
        // parentheses.
        for(final Map.Entry<DataDistLayerMemberAddr, Integer> e : hostIdKeys.entrySet()) {
        	sb.append("\t"+e.getKey().toString());
        	sb.append(" ("+e.getValue()+")\n");
        }

        return sb.toString();
    }

    @SMConsole(description = "Get a list of active alarms and associated classes.")
    public String getAllAlarms(){
    	// Formatting is left entirely to GenericAlarmHandler.
    	return GenericAlarmHandler.printDetails();
    }

    @SMConsole(description = "Get all locations.")
    public Map<Long, Location> getLocations() {
        return ((LocationDAO) debugDM.LOCATION_DAO.get()).getAllLocations();
    }

    @SMConsole(parameterNames = "locationIDs",
            description = "Get all locations with the given IDs.")
    public Map<Long, Location> getLocations(Long... locationIDs) {
        // Every requested ID gets an entry holding whatever getLocation returns for it, even for
        // an unknown ID; repeated IDs collapse to one entry.
        Map<Long, Location> locations = new HashMap<Long, Location>();
        for (Long id : locationIDs) {
            locations.put(id, ((LocationDAO) debugDM.LOCATION_DAO.get()).getLocation(id));
        }
        return locations;
    }

    @SMConsole(parameterNames = "name",
            description = "Get the location with the given name.")
    public Location getLocationByName(String name) {
        return ((LocationDAO) debugDM.LOCATION_DAO.get()).getLocationByName(name);
    }

    @SMConsole(description = "Get all SIP Entities.")
    public Map<Long, SIPEntity> getSIPEntities() {
        return ((SIPEntityDAO) debugDM.SIP_ENTITY_DAO.get()).getAllSIPEntities();
    }

    @SMConsole(parameterNames = "entityIDs",
            description = "Get all SIP Entities with the given IDs.")
    public Map<Long, SIPEntity> getSIPEntities(Long... entityIDs) {
        // Same pattern as getLocations(Long...): one entry per distinct requested ID, holding the
        // DAO's answer for that ID.
        Map<Long, SIPEntity> entities = new HashMap<Long, SIPEntity>();
        for (Long id : entityIDs) {
            entities.put(id, ((SIPEntityDAO) debugDM.SIP_ENTITY_DAO.get()).getSIPEntity(id));
        }
        return entities;
    }

    @SMConsole(parameterNames = "ipAddress",
            description = "Get the SIP Entities with the given IP address.")
    public Collection<SIPEntity> getSIPEntitiesByIpAddress(String ipAddress) {
        return ((SIPEntityDAO) debugDM.SIP_ENTITY_DAO.get()).getSIPEntityByAddress(ipAddress);
    }

    @SMConsole
    public List<SMConsoleCommand> setApplication() {
        // Reloads every console method into SMConsoleListener and returns the resulting command
        // list, which is what the log line calls setting the context to ALL.
        log.info("Setting command context in SMConsole to ALL");
        return SMConsoleListener.getInstance().loadAllMethods();
    }

    @SMConsole(parameterNames = "name",
            description = "Get the SIP Entity with the given name. " +
            		"This method is inefficient; it does an iterative search.")
    public String getSIPEntityByName(String name) {
        // Scans every entity from getSIPEntities and appends each one whose name equals the
        // argument exactly, case-sensitively, one per line, so duplicate names all appear.
        StringBuilder buf = new StringBuilder();
        for (SIPEntity entity : getSIPEntities().values()) {
            if (entity.getName().equals(name)) {
                buf.append(entity.toString());
                buf.append("\n");
            }
        }
        // An empty buffer means nothing matched, which is reported as NOT FOUND rather than as an
        // empty string.
        return buf.length() > 0 ? buf.toString() : "NOT FOUND";
    }

    @SMConsole(description = "Get the names of all jgroups that this DDLMember is a part of.")
    public String getClusterNames()
    {
        // Reports both group names in one line, in the form "Intra: x, Inter: y".
        return "Intra: " + getDDLFactory().getIntraClusterName()  +
               ", Inter: " + getDDLFactory().getInterClusterName();
    }

    @SMConsole(parameterNames = "alarmKey",
            description = "Cause an alarm resolution event for the given alarm.")
    public DataMgr.Status setAlarmCleared(final String alarmKey) {
    	// Maps the handler's boolean onto the DM status: true gives OKAY, false gives FAIL.
    	if (GenericAlarmHandler.manuallyClearEvent(alarmKey))
    		return Status.OKAY;

    	return Status.FAIL;
    }

    @SMConsole(parameterNames = "dataMgrName",
            description = "Get a list of DMListeners that listen for updates to the given DataMgr")
    public List<String> getDMListeners(final String dataMgrName) {
    	List<String> listeners = new ArrayList<String>();

        final Set<Class<? extends DataMgr>> classes = getDMFactory().getAllDataMgrs().keySet();
        // Matches on simple class name, case-sensitively, among the data managers the factory
        // currently holds. The first match in iteration order ends the search, so only one of two
        // same-named classes from different packages would be reported.
        for(Class<? extends DataMgr> clazz : classes) {
        	if (clazz.getSimpleName().equals(dataMgrName)) {
        		DataMgr dm = getDMFactory().getDataMgr(clazz);
        		for (DMListener dml : dm.getListeners()) {
        			listeners.add(dml.getClass().getSimpleName());
        		}

        		return listeners;
        	}
        }

		// Reached only when no instantiated class matched. The hint goes into the list so the
		// console shows it in place of listener names.
		listeners.add(dataMgrName + " not currently instantiated - check the parameter (case-sensitive!)");
    	return listeners;
    }

    @SMConsole(
    	description="Return the IP address of the System Manager managing this Session Manager." +
    	"  Accounts for SMGR GeoRedundancy.")
    public String getSystemManagerIP(){

        // Management IP of this host, used as the host part of the web request built below.
        final String myIp = DDLUtilities.getManagementIP();

    	// Runtime.exec(String) splits this command on whitespace, so the URL must not contain
    	// spaces.
    	final String cmd =
    		"curl --connect-timeout 1 -k -silent https://" + myIp +
		    	":8643/asmarbiter/arbiter/V1/getMasterSystemManager";
    	String masterSmgr = "Master SMGR:";
    	String output = null;
    	try
    	{
    		final Process p = Runtime.getRuntime().exec(cmd);
            // Waits for the process to exit, then reads all of its standard output line by line.
            p.waitFor();
            BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));
            String line;
            while ((line = buf.readLine()) != null) {
            	// Keeps the text after the prefix. If several lines carry the prefix, the last one
            	// wins.
            	if (line.contains(masterSmgr)) {
            		output = line.substring(masterSmgr.length());
            	}
            }
            buf.close();
            p.getErrorStream().close();
            p.getOutputStream().close();
    	}
    	catch (Exception e) {
    	}

		// output stays null if the process could not run, threw, or printed no prefixed line,
		// because any exception is ignored. A reply containing None is read as geo-redundancy off
		// and the installation address is shown; any other reply is shown as the active address.
		if (null != output) {
	        output = output.trim();
	        if (output.contains("None")) {
	        	output = "Geo-Redundancy disabled.  SMGR: " + DMUtilities.getSMGRIpAddr();
	        }
	        else {
	        	output = "Geo-Redundancy enabled.  Active SMGR: " + output;
	        }
        }
    	else if (null != myIp) {
    		output = "Web request to determine active SMGR failed.  Installation used " + DMUtilities.getSMGRIpAddr();
    	}

    	return output;
    }

    @SMConsole(
    	description="Return whether this Session Manager is actively denying new SIP requests." +
    	" This should normally be false." +
    	" Returns null if unable to connect to the Maintenance Agent.")
    public Boolean getDenyNewService() {

    	// Sends the query only to the first member whose type is exactly "Management". Without
    	// such a member, null is returned, matching the described unable-to-connect result.
    	final DataDistLayerMessage message = new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.MTCAGENT,
    			MtcAgentMessages.GET_DENY_NEW_SERVICE, null);

    	for (final DataDistLayerMemberAddr member : getMember().getMembers()){
    		if ("Management".equals(member.getMemberType())) {
    			// The reply is cast to Boolean; a null reply from queryHost is returned as null.
    			return (Boolean) getMember().queryHost(member, message);
    		}
    	}
    	return null;
    }

    @SMConsole(parameterNames = "deny",
        	description="Set whether this Session Manager is actively denying new SIP requests." +
        	" This should normally be false.")
        public Status setDenyNewService(final boolean deny) {

    	// Routed the same way as getDenyNewService: only the first "Management" member is asked.
    	final DataDistLayerMessage message = new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.MTCAGENT,
    			MtcAgentMessages.SET_DENY_NEW_SERVICE, Boolean.valueOf(deny));

    	for (final DataDistLayerMemberAddr member : getMember().getMembers()){
    		if ("Management".equals(member.getMemberType())) {
    			final Boolean retVal = (Boolean) getMember().queryHost(member, message);
    			// Only an explicit TRUE reply counts as success. A null or FALSE reply, or no
    			// Management member at all, yields FAIL.
    			if ((null != retVal) && retVal) {
    				return Status.OKAY;
    			}
    			return Status.FAIL;
    		}
    	}
    	return Status.FAIL;
    }

    @SMConsole(
    	description="Send a replication event.  I=insert, U=update, D=delete on the specified table and key",
    	parameterNames={"Type:I:U:D","TableName","PrimKey","SequenceNum"})
    public void repEvent(String type, String tableName, String primKey, Integer seqNum)
    {
    	final DAOReplicationEvent event = new DAOReplicationEvent();
    	final DAOReplicationEvent.OperationType operation =
    		type.equalsIgnoreCase("U") ? DAOReplicationEvent.OperationType.UPDATE
    				                   : (type.equalsIgnoreCase("I") ? DAOReplicationEvent.OperationType.INSERT
				                                                     : DAOReplicationEvent.OperationType.DELETE);
    	event.setOperation(operation);
    	event.setPrimaryTable(tableName);
    	event.setPrimaryKey(primKey);
    	// A missing sequence number defaults to 1 and becomes the event list's sequence number.
    	if (null == seqNum) {
    		seqNum = 1;
    	}

    	final DAOReplicationEventList repList = new DAOReplicationEventList(seqNum);
    	repList.add(event);

        // The single-event list is multicast to the REPLICATION listeners of the intra-cluster
        // group, with false passed as the second argument.
        getMember().multicastMessage(new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.REPLICATION,
             DatabaseReplication.REPLICATION_EVENT,
             repList), false);
    }

    @SMConsole(
    		description="Start the replication initial load.  This first pauses replication servicing," +
    				" reinitializes all the DAO classes, then resumes replication processing." +
    				"  The duration specifies how long to sleep between the 'beginning' and the " +
    				"'completion' of the initial load.  NOTE that this message is sent to all " +
    				"listening parties, not just to the connected member (ie. sent to WAS-SM, " +
    				"CPAgent, etc).  This will also break the sequence numbering between " +
    				"management and any connected members.  This should be realitively harmless " +
    				"and only cause the DAO's to reinit on the next replication event from mgmt.",
    		parameterNames={"duration"})
    public String repInitialLoad(long duration)
    {
        // Marks the start of an initial load with an empty event list numbered 1; the finish
        // message below uses 2.
        getMember().multicastMessage(new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.REPLICATION,
        		DatabaseReplication.STARTING_INITIAL_LOAD,
        		new DAOReplicationEventList(1)), false);

    	// Sleeps for the given duration in milliseconds between start and finish. An interrupt
    	// only prints a stack trace, and the finish message is still sent.
    	try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        getMember().multicastMessage(new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.REPLICATION,
        		DatabaseReplication.FINISHED_INITIAL_LOAD,
        		new DAOReplicationEventList(2)), false);

         // The count is the number of DAO classes registered locally; it does not confirm that any
         // member reloaded.
         return getDMFactory().getAllDAOClasses().size() + " classes reloaded on connected member.";
    }

    @SMConsole(description = "Get some system property")
    public String getProperty(String key) {
    	// Returns null for a key that is not set.
    	return System.getProperty(key);
    }

    @SMConsole(description = "Retrieve JVM memory statistics")
    public String getMemoryStats() {
        Runtime runTime = Runtime.getRuntime();
        long total = runTime.totalMemory();
        long max = runTime.maxMemory();
        long free = runTime.freeMemory();
        long used = total - free;
        // Available memory is what the heap can still grow by plus what is free now, i.e. max −
        // total + free. For example, with max 1024, total 512 and free 100, avail is 612 and used
        // is 412.
        long avail = max - total + free;
        return "Total: " + total +
                "\n  Max: " + max +
                "\n Free: " + free +
                "\n Used: " + used +
                "\nAvail: " + avail;
    }

    /**
     * Orders DAO classes by simple name for getAllDAOMemory. Two classes with the same simple name
     * compare equal, so a TreeSet built with this comparator keeps only one of them.
     */
    protected class ClassNameSorter implements Comparator<Class<? extends DataAccessObject>>
    {
        public int compare(Class<? extends DataAccessObject> clazz1, Class<? extends DataAccessObject> clazz2)
        {
            return clazz1.getSimpleName().compareTo(clazz2.getSimpleName());
        }
    }

    @SMConsole(
    	parameterNames={"classname | shortname"},
    	description = "Retrieve DAO memory usage." +
    			" This operation is potentially expensive in both CPU and Memory and" +
    			" should not be executed in rapid succession.")
    public String getDAOMemory(String daoName) {
        try {
            // Resolves the argument first as a console short name, then as a class name. A name
            // without a dot is qualified with the DataAccessObject package, e.g. LocationDAO
            // becomes that package name plus ".LocationDAO".
            Class<? extends DataMgr> clazz = SMConsoleListener.getInstance().getShortNameClass(daoName);
            if(clazz == null) {
                if(!daoName.contains("."))
                    daoName = DataAccessObject.class.getPackage().getName() + "." + daoName;
                Class<?> anyClazz = Class.forName(daoName);
                // A class that resolves but is not a DAO leaves clazz null and falls through to
                // the non-DAO message.
                if (DataAccessObject.class.isAssignableFrom(anyClazz)) {
                    clazz = (Class<? extends DataMgr>)anyClazz;
                }
            }
            // The DAO check is repeated because the short-name lookup may return any DataMgr
            // subclass, not only DAOs.
            if(clazz != null && DataAccessObject.class.isAssignableFrom(clazz))
            {
                final Set<Class<? extends DataAccessObject>> loaded_daos = getDMFactory().getAllDAOClasses();
                // Refuses classes the factory has not registered, so a DAO is not fetched from the
                // factory for measuring unless it is already registered.
                if (! loaded_daos.contains(clazz)) {
                    return daoName + ": class not loaded";
                }

                return getDAOMemoryForClass((Class<? extends DataAccessObject>)clazz);
            }
        }
        catch(ClassNotFoundException e) {
            return daoName + ": class not found";
        }
        catch (Exception e) {
        	return "caught unexpected exception: "+e;
        }

        return daoName + ": non-DAO class";
    }

    @SMConsole(description = "Retrieve memory usage for all DAOs." +
    		" This operation is potentially expensive in both CPU and Memory." +
    		" Avoid scripting recurrent calls to this method.")
    public String getAllDAOMemory() throws ClassNotFoundException {
        final Set<Class<? extends DataAccessObject>> daos = getDMFactory().getAllDAOClasses();

        //sort by class name
        final TreeSet<Class<? extends DataAccessObject>> sdaos =
            new TreeSet<Class<? extends DataAccessObject>>(new ClassNameSorter());

        final StringBuffer daomem = new StringBuffer();
        Long total_mem = 0L;

        // Copying into the sorted set orders the report alphabetically by simple name.
        for (Class<? extends DataAccessObject> clazz : daos) {
            sdaos.add(clazz);
        }

        // Each per-class line has the form "Name=total [...]", so the total is the text between
        // the first '=' and the next space. For example, "LocationDAO=2048 [locs=2048]" adds 2048.
        for (Class<? extends DataAccessObject> clazz : sdaos) {
            String dmem = getDAOMemoryForClass(clazz);
            daomem.append(dmem + "\n");
            dmem = dmem.substring(dmem.indexOf('=')+1);
            dmem = dmem.substring(0,dmem.indexOf(' '));
            total_mem += Long.parseLong(dmem);
        }
        // The total starts at zero, so an empty DAO set reports TOTAL=0.
        daomem.append("TOTAL=" + total_mem);

        return daomem.toString();
    }

    protected String getDAOMemoryForClass(Class<? extends DataAccessObject> clazz) throws ClassNotFoundException {
        final String daoName = clazz.getSimpleName();
        // The live DAO instance from the factory; the field values measured below are read from
        // it.
        final DataAccessObject dm = (DataAccessObject) getDMFactory().getDataMgr(clazz);
        final MemoryCounter mCounter = new MemoryCounter();
        long total_dao_mem = 0l;
        final StringBuffer dmem = new StringBuffer();

        // Walks from the given class up through its superclasses, stopping before
        // DataAccessObject, so fields declared in intermediate DAO superclasses are counted too.
        Class<? extends DataAccessObject> cl = clazz;
        while (cl != null && cl != DataAccessObject.class) {
            Field[] fields = cl.getDeclaredFields();

            for (int i = 0; i < fields.length; ++i) {
                Field field = fields[i];

                // Skip statics
                if (Modifier.isStatic(field.getModifiers()))
                    continue;

                // Only measure maps and collections
                Class<?> type = field.getType();
                // Only fields whose declared type is a Map or Collection are measured; arrays and
                // other objects add nothing.
                if (!Map.class.isAssignableFrom(type) && !Collection.class.isAssignableFrom(type))
                    continue;

                // OK to measure this field
                field.setAccessible(true);
                String name = field.getName();
                try {
                    final Object mapToSize = field.get(dm);
                    long mem = 0;
                    // A null field counts as zero but is still listed, e.g. "cache=0".
                    if(mapToSize != null) {
                        mem = mCounter.estimate(mapToSize);
                    }
                    total_dao_mem += mem;
                    // Entries are space-separated, and the first one has no leading space.
                    if (dmem.length() > 0)
                        dmem.append(" ");
                    dmem.append(name + "=" + mem);
                }
                catch(IllegalAccessException ex) {
                    // On access failure, the field is noted without a value and adds nothing to
                    // the total.
                    dmem.append(name + ": IllegalAccessException caught during estimate() call ");
                }
            }
            // The loop condition stops before DataAccessObject, and a null superclass also ends
            // it.
            cl = (Class<? extends DataAccessObject>) cl.getSuperclass();
        }

        // getAllDAOMemory parses this exact "Name=total [field=bytes ...]" shape back into a
        // number, so the prefix up to the first space must stay in this form.
        return daoName + "=" + total_dao_mem + " [" + dmem + "]";
    }

    /**
    * Process the Local Setting that is being changed
    * @param settingName The name of the setting we are looking at
    * @param value The value that is being set
    * @return boolean set to true if we have processed this setting.  False if we should keep looking
    * @throws IllegalArgumentException Invalid Argument
    */
    public boolean processLocalSetting(String settingName, String value)
    throws IllegalArgumentException
    {
    	// Applies the side effect of a setting that was just stored. Names compare exactly and
    	// case-sensitively, so the caller's spelling of settingName decides whether any side
    	// effect runs.
    	if ("DATABASE_TIMEOUT".equals(settingName)) {
    		// A non-numeric value throws NumberFormatException out to the caller.
    		AsmSettings.setDatabaseTimeout(Integer.parseInt(value));
    	}
    	else if ("DATABASE_RETRIES".equals(settingName)) {
    		AsmSettings.setDatabaseRetries(Integer.parseInt(value));
    	}
    	else if("INTER_CLUSTER_AUDIT_INTERVAL".equals(settingName)){
    		final DDLInterClusterMember interMember = 
    			DataDistLayerFactory.getInstance().getInterClusterMember();
    		if (null != interMember) {
    			// The new interval value is not passed along; the restart receives only the
    			// constant argument 10.
    			interMember.restartFragmentationAudit(10L);
    		}
    	}
    	else if ("DENY_SERVICE".equals(settingName)) {
    		// parseBoolean yields true only for "true" in any case, so any other value requests
    		// that service denial be turned off, through the Management member.
    		setDenyNewService(Boolean.parseBoolean(value));
    	}
    	else {
    		// false tells the caller that this setting has no immediate side effect here.
    		return false;
    	}
    	return true;
    }

    @SMConsole(parameterNames = {"settingName", "value"},description = "Set a local setting for this Session Manager. "
        + "These settings are specific to this Session Manager and persist. They can only be changed with the " +
                "SMConsole. Possible values can be seen with the \"GET AllLocalSettings\" command.")
    public String setLocalSetting(String settingName, String value)
    {
        // Applies the setting on this node only, exactly like the three-argument form with
        // sendToAll false.
        return setLocalSetting(settingName, value, false);
    }

    @SMConsole(parameterNames = {"settingName", "value","sendToAll"},description = "Set a local setting for this Session Manager. "
        + "These settings are specific to this Session Manager and persist. They can only be changed with the " +
                "SMConsole. Possible values can be seen with the \"GET AllLocalSettings\" command.  " +
                "If the sendToAll is 'true', the same command will be pushed to all other SMs.")
    public String setLocalSetting(final String settingName, String value,
    		final boolean sendToAll)
    {
    	// value must not be null, because the trim runs before the try block. Trimming first means
    	// " default " still selects the default.
    	value = value.trim();
        String foundSetting = null;
        String retStr = null;
        try
        {
            // The keyword "default", in any case, is replaced by the setting's default before
            // validation, so the default also goes through verifyLimits.
            if ("default".equalsIgnoreCase(value))
            {
                value = LocalSettings.getDefaultValue(settingName);
                if (null == value)
                {
                    return "ERROR: no default value available for: " + settingName + "\n";
                }
            }
            // A null result means the name is unknown. Otherwise the returned name is used for the
            // database write, while exceptions thrown during validation land in the outer catches.
            foundSetting = LocalSettings.verifyLimits(settingName,value);
            if (null == foundSetting)
            {
                return "Setting Not Found: '" + settingName + "'";
            }
            try {
            	// The database write comes before the side effect, so a failed write leaves
            	// running state unchanged. Any exception from either step is reported as a
            	// database write error with its stack trace.
            	LocalSettings.setDBValue(foundSetting, value);
            	if (log.isFinestEnabled())
            		log.finest("Set " + foundSetting + " to " + value);

            	processLocalSetting(settingName,value);
            } catch (final Exception e) {
            	log.warn("Error setting " + settingName + " value to " + value + " in database");
            	return "ERROR: unable to write entry in database:\n"+DMUtilities.getStackTrace(e);
            }

        	// The reply is built by getLocalSetting, so it shows the stored current value together
        	// with default, limits and description.
        	retStr = getLocalSetting(settingName);
            // Other nodes receive "name" + delimiter + "value" and apply it through processMessage
            // with sendToAll false, so the setting is not sent on again from there.
            if (sendToAll) {
            	retStr += "\nSent setting to: " + sendToAllOtherClusterNodes(DebuggingMessages.SET_LOCAL_SETTING,
            			settingName + DebugDM.DISTR_SETTING_DELIM + value);
            }
        }
        catch (NumberFormatException e) {
        	// Reached for a NumberFormatException that escapes validation; errors from the write
        	// and side-effect steps were already turned into a reply by the inner catch.
        	retStr = "ERROR: Could not set " + settingName + " to '" + value + "' - Bad numerical value";
        	log.warn("setLocalSetting: " + retStr, e);
        }
        catch(IllegalArgumentException e) {
        	retStr = "ERROR: Could not set " + settingName + " to '" + value + "' - " + e.getMessage();
        	log.warn("setLocalSetting: " + retStr, e);
        }
        catch (Exception e) {
            log.error("setLocalSetting: Could not set "+settingName+" to "+value, e);
            retStr = "ERROR: Could not set "+settingName +" to "+value;
        }
        return retStr;
    }

    @SMConsole(parameterNames = "settingName",
    		description = "Get a specific local settings for this Session Manager." +
    		" These settings are specific to this Session Manager and persist." +
    		" They can only be changed with the SMConsole." +
    		" Possible values can be seen with the \"GET AllLocalSettings\" command.")
    public String getLocalSetting(final String settingName)
    {
        // Matches field names case-insensitively, so "database_timeout" finds DATABASE_TIMEOUT.
        // The first match builds the whole answer.
        final List<Field> localParameters = LocalSettings.getLoadedSettings();

        for (final Field field : localParameters)
        {
            if (field.getName().equalsIgnoreCase(settingName))
            {
                final StringBuffer output = new StringBuffer(field.getName() + "\n - Current Value: "
                              + LocalSettings.getLocalParameter(field.getName()) + "\n");

                final Limits limits = field.getAnnotation(Limits.class);
                final Description description = field.getAnnotation(Description.class);
                if (limits != null)
                {
                    // The default shown comes from the Limits annotation; scaleToProfile only adds
                    // a marker to the text.
                    output.append(" - Default Value: " + LocalSettings.getDefaultValue(limits)
                                   + (limits.scaleToProfile() ? " (Scaled to Profile)" : "") + "\n");
                    // Long.MIN_VALUE and Long.MAX_VALUE mean "no bound", so those lines are left
                    // out for unbounded settings.
                    if (limits.minimum() != Long.MIN_VALUE)
                    {
                        output.append(" - Minimum Value: " + limits.minimum() + "\n");
                    }
                    if (limits.maximum() != Long.MAX_VALUE)
                    {
                        output.append(" - Maximum Value: " + limits.maximum() + "\n");
                    }
                }
                if (description == null)
                {
                    output.append("\tNo description provided\n");
                }
                else
                {
                    output.append("\t" + description.value() + "\n");
                }
                return output.toString();
            }
        }
        return "Setting Not Found";
    }

    @SMConsole(
        description = "Print a list of DDLListener mappings and ClassLoaders.")
    public String getDDLListenerLists() {

        // The report lists each group's app ids with listener class and loader, then every
        // application class loader known to JGroupEncoderDecoder.
        final StringBuffer retval = new StringBuffer("IntraCluster:\n");

        printListeners(getMember().getListenerMap(),retval);

        final DDLInterClusterMember interMember = getDDLFactory().getInterClusterMember();
        // The inter-cluster section appears only when that member exists.
        if(interMember != null) {
            retval.append("\nInterCluster:\n");
            printListeners(interMember.getListenerMap(),retval);
        }

        retval.append("\n\tApplication ClassLoader Map:\n");
        for(final ClassLoader cl : JGroupEncoderDecoder.getApplicationClassLoaders()) {
            retval.append("\t\t" + DMUtilities.getSimpleClassLoaderName(cl) + "\n");
        }

        return retval.toString();
    }

    private void printListeners(final Map<DataDistLayerMessage.TargetAppId, DataDistLayerListener> listeners,
                                final StringBuffer retval) {
         // One line per app id: the key, the listener's simple class name, and the simple name of
         // the loader that defined the listener class.
         for(final Map.Entry<DataDistLayerMessage.TargetAppId, DataDistLayerListener> entry : listeners.entrySet()) {
                retval.append("\t" + entry.getKey() + " - " +
                        entry.getValue().getClass().getSimpleName() + " : " +
                        DMUtilities.getSimpleClassLoaderName(entry.getValue().getClass().getClassLoader()) + "\n");
         }
    }

    @SMConsole(
        description = "Get a list of all local settings for this Session Manager."
            + " These settings are specific to this Session Manager and persist. They can only be " +
                    "changed with the SMConsole.")
        public String getAllLocalSettings()
        {

            final StringBuffer output = new StringBuffer();

            final List<Field> localParameters = LocalSettings.getLoadedSettings();

            for (final Field field : localParameters)
            {
                // Lists only names as declared and current values; defaults, limits and
                // descriptions come from getLocalSetting.
                output.append(field.getName() + ": " + LocalSettings.getLocalParameter(field.getName()) + "\n");
            }
            return output.toString();
        }

    public String sendToAllOtherClusterNodes(final int msgType, final Serializable payload)
    {
        // Without an inter-cluster member, nothing is sent and the reply is "Just us.".
        final DDLInterClusterMember interMember = DataDistLayerFactory.getInstance().getInterClusterMember();
        StringBuffer affectedMembers = new StringBuffer("Just us.");
        if (null != interMember)
        {
            // Membership is read before the multicast, so the reply lists members as seen at send
            // time, one per line with host id and formatted version.
            final List<DataDistLayerMemberAddr> affected = interMember.getMembers();
            // The single-argument multicast is used here, unlike the intra-cluster sends in
            // repEvent and repInitialLoad, which pass false.
            interMember.multicastMessage(new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.DEBUGGING,msgType,payload));

            affectedMembers = new StringBuffer();
            for (final DataDistLayerMemberAddr addr : affected)
            {
                affectedMembers.append("\n" + addr.getHostId() + ", "
                                + AsmCommon.versionToString(addr.getMemberVersion()));
            }
        }
        return affectedMembers.toString();
    }

    @SMConsole(description = "Return whether a DRS Initial Load is in progress")
    public boolean getInitialLoadInProgress() {
       return DAOReplicationListener.initialLoadInProgress();
    }

    @SMConsole(
    		description="Dump the load rules currently stored in DMFactory")
    public String getAllLoadRules() {
    	return DMFactory.getInstance().getLoadRules().toString();
    }

   @SMConsole(
    		description="Dump the maps in the DMFactory")
    public String getAllFactoryMaps() {
    	return getDMFactory().dumpFactoryMaps();
    }

   @SMConsole(
		   description="Dump data about the DDL and JGroups queues. WARNING that if showContents is true, this may generate a lot of garbage if the queues are backed up",
		   parameterNames={"showContents"})
   public String dumpJGroupsQueues(boolean showContents) {
	   // The intra-cluster dump comes first, then a star separator and the inter-cluster dump. "No
	   // members" appears only when both together produce nothing.
	   DataDistLayerMember mbr = getDDLFactory().getIntraClusterMember();
	   final StringBuilder sb = new StringBuilder();
	   if (null != mbr) {
		   sb.append(mbr.dumpJGroupsQueues(showContents));
	   }

	   mbr = getDDLFactory().getInterClusterMember();
	   if (null != mbr) {
		   sb.append("**************************************************\n" + mbr.dumpJGroupsQueues(showContents));
	   }

	   if (0 == sb.length()) {
		   sb.append("No members");
	   }

	   return sb.toString();
   }

   @SMConsole(
		   description="Perform GC")
   public String getGarbageCollection() {
	   log.info("DebugDM: Manually performing GC.");
       // System.gc is only a request to the JVM, and "Done" is returned whether or not a
       // collection ran.
       System.gc();
       return "Done";
   }

   @SMConsole(
		   description="Perform JGroups fragmentation audit")
   public boolean getStartFragmentationAudit() {
       final DDLInterClusterMember interMember = DataDistLayerFactory.getInstance().getInterClusterMember();
       // Returns true even when there is no inter-cluster member and no audit was started.
       if (null != interMember) {
    	   interMember.startFragmentationAudit();
       }
       return true;
   }

   @SMConsole(
		   description="Query remote SM(s) with the provided console command and arguments.",
		   parameterNames={"hostId", "memberType", "consoleCmd"},
		   hidden=true)
   public Object _queryRemoteSM(String hostId, String memberType, SMConsoleCommand consoleCmd){
	    // Runs another console command on remote nodes. The command travels as a
	    // RemoteSMConsoleQuery to each target's DEBUGGING listener, where handleMessage dispatches
	    // it.
	    final DDLInterClusterMember interMember = DataDistLayerFactory.getInstance().getInterClusterMember();
	    if( interMember == null) {
	    	return "Null inter-cluster member";
	    }

	    final List<DataDistLayerMemberAddr> members = interMember.getMembers();
	    if(members == null || members.isEmpty()){
	    	return "No inter-cluster members";
	    }

	    final DataDistLayerMessage message =
        	new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.DEBUGGING,
        			DebuggingMessages.REMOTE_SMCONSOLE_QUERY,
        			new RemoteSMConsoleQuery(memberType, consoleCmd));

	    //support broadcast querying if targeted hostId is "*"
	    if("*".equals(hostId)){
	        // With hostId "*", every inter-cluster host is queried, and the answers are
	        // concatenated under each host id, sorted by the addresses' natural ordering.
	        final Map<DataDistLayerMemberAddr, Object> map = interMember.queryAllHosts(message);
	  	    final StringBuilder buf = new StringBuilder();

	  	    //sort entries by member address
	  	    final List<java.util.Map.Entry<DataDistLayerMemberAddr, Object>> entryList = map.entrySet().stream().
	  	      sorted(Map.Entry.<DataDistLayerMemberAddr, Object>comparingByKey()).collect(Collectors.toList());

	  	    for(Map.Entry<DataDistLayerMemberAddr, Object> e : entryList) {
	  	    	buf.append(e.getKey().getHostId() + ":\n");
	  	    	// A null answer becomes an explicit empty-result line, so that host still appears
	  	    	// in the output.
	  	    	buf.append(e.getValue() == null ? "Query came back empty (null)." + "\n": e.getValue().toString());
	  	    	buf.append("\n");
	  	    }
	  	    return buf.toString();
	    }

    	//hostId may be any part of a member's hostId
    	DataDistLayerMemberAddr host = findHost(hostId, members);

	 	if(host == null){
	 		return "HostId '" + hostId + "' not found or is not unique";
	 	}

	  	// The timeout is the larger of 10000 and the configured single-host query timeout, so a
	  	// smaller configured value is raised to 10000.
	  	return interMember.queryHost(host, message,Math.max(10000, AsmSettings.getJGroupSingleHostQueryTimeout()));
   }

   //find the single host in members that includes "hostId" in its hostId field somewhere
   private DataDistLayerMemberAddr findHost(String hostId, List<DataDistLayerMemberAddr> members) {
	    // Substring match: with hosts sm1 and sm10, "sm1" matches both and yields null, while
	    // "sm10" matches only one host and returns it.
	    DataDistLayerMemberAddr host = null;
   		for(final DataDistLayerMemberAddr member : members){
   			// Members with a null host id never match.
   			if(member.getHostId() != null && member.getHostId().toString().contains(hostId)){
    			if(host != null){
    				//hostId was not unique
    				host = null;
    				// A second match ends the search with null, so an ambiguous id is reported the
    				// same way as an unknown one.
    				break;
    			}else{
    				//found host match
    				host = member;
    			}
   			}
     	}
   		return host;
   }

   /**
    * Fixed table of short names for data manager classes, built fresh on each call. ALL maps to
    * this class, and NON_DM maps to an anonymous DataMgr subclass.
    */
   public Map<Class<? extends DataMgr>, String> getClassShortNames(){
       final HashMap<Class<? extends DataMgr>, String> loadedClasses =
           new HashMap<Class<? extends DataMgr>, String>();
       loadedClasses.put(AppSetDAO.class, "APPSET");
       loadedClasses.put(AppSetPatternDAO.class, "APPSETPAT");
       loadedClasses.put(AsmCommProfileDAO.class, "ASMPROF");
       loadedClasses.put(AsmInstanceDAO.class, "ASM");
       loadedClasses.put(AusCommProfileDAO.class, "AUSPROF");
       loadedClasses.put(CPDeviceSettingsDAO.class, "CPDEV");
       loadedClasses.put(CmCommProfileDAO.class, "CMPROF");
       loadedClasses.put(DigitMapRouterDAO.class, "DMR");
       loadedClasses.put(DynamicAsmCommProfileDAO.class, "DYNASMPROF");
       loadedClasses.put(EntityLinkTableDAO.class, "ELT");
       loadedClasses.put(EventDAO.class, "EVNT");
       loadedClasses.put(HostNameDAO.class, "HOSTNM");
       loadedClasses.put(LocationDAO.class, "LOC");
       loadedClasses.put(LocationPatternDAO.class, "LOCPAT");
       loadedClasses.put(NameResolutionDM.class, "NR");
       loadedClasses.put(PerformanceMonitoringDDM.class, "PMON");
       loadedClasses.put(PsCommProfileDAO.class, "PSPROF");
       loadedClasses.put(RoutePolicyDAO.class, "RP");
       loadedClasses.put(SetCommunityDAO.class, "SETCOM");
       loadedClasses.put(SetSurvivableDAO.class, "SETSRV");
       loadedClasses.put(SIPDomainDAO.class, "SIPDMN");
       loadedClasses.put(SIPEntityDAO.class, "SIPENT");
       loadedClasses.put(TimeDAO.class, "TIME");
       loadedClasses.put(UserCommunityDAO.class, "USRCOM");
       loadedClasses.put(CsDomainDAO.class, "CSDMN");
       loadedClasses.put(CsHandleDAO.class, "HANDLE");
       loadedClasses.put(GlobalDAO.class, "GLOB");
       loadedClasses.put(DebugDM.class, "ALL");
       // The anonymous DataMgr is created only to obtain its class. Because it is declared once in
       // source, the class is the same on every call, so the NON_DM key is stable.
       loadedClasses.put((new DataMgr() {
           @Override
           public void init() {
           }}).getClass(), "NON_DM");
       return loadedClasses;
   }

   public DataDistLayerMessage.TargetAppId getListenerAppId() {
       // Registers under DEBUGGING, the app id used by sendToAllOtherClusterNodes and
       // _queryRemoteSM, so their messages arrive here.
       return DataDistLayerMessage.TargetAppId.DEBUGGING;
   }

   /**
    * Membership and data events are ignored; this listener reacts only to messages.
    */
   public void hostLeftTheGroup(DataDistLayerMemberAddr hostId, GroupCommIntf.DDLGroupType groupType) {
       return;
   }

   public void thisMemberJoinedTheGroup(DataDistLayerMemberAddr thisMemberId, GroupCommIntf.DDLGroupType ddlGroupType) {
       return;
   }

   public void otherMemberJoined(DataDistLayerMemberAddr otherMemberId, GroupCommIntf.DDLGroupType ddlGroupType) {
       return;
   }

   public void dataStored(DataDistLayerMemberAddr senderId, DataDistLayerData data) {
       return;
   }

   public void dataUpdated(DataDistLayerMemberAddr senderId, DataDistLayerData priorData, DataDistLayerData updatedData) {
       return;
   }

   public void dataRemoved(DataDistLayerMemberAddr senderId, DataDistLayerData removedData) {
       return;
   }

   public void bulkStoreReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList) {
       return;
   }

   public void bulkRemoveReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList) {
       return;
   }

   public void processMessage(DataDistLayerMessage message, DataDistLayerMemberAddr senderId) {
       // Handles one-way messages. SET_LOCAL_SETTING is handled here; any other type goes to the
       // registered listeners until one returns true.
       switch(message.getMessageType())
       {
           case DebuggingMessages.SET_LOCAL_SETTING: {
               final String payload = (String) message.getPayload();
               // Splits at the first delimiter, e.g. "DENY_SERVICE->true" gives name DENY_SERVICE
               // and value true. The payload must contain the delimiter, since substring throws
               // when idx is −1.
               final int idx = payload.indexOf(DebugDM.DISTR_SETTING_DELIM);
               // Applied with sendToAll false, so the receiving node does not broadcast it again.
               setLocalSetting(payload.substring(0,idx),
                               payload.substring(idx + DebugDM.DISTR_SETTING_DELIM.length()) ,
                               false);
               break;
           }
           default: {
               for (final DebugDMAppBase listener : listeners) {
                   // Null entries are skipped; the set's iteration order decides which listener is
                   // asked first.
                   if (null != listener) {
                       if (listener.processMessage(message, senderId))
                           return;
                   }
               }
               break;
           }
       }
   }

   public Object handleMessage(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
       // Handles request/reply messages. A remote console query is answered here; otherwise the
       // first non-null reply from a registered listener is returned, or null if none answers.
       switch(message.getMessageType()){
       case DebuggingMessages.REMOTE_SMCONSOLE_QUERY:
           // The payload must be the RemoteSMConsoleQuery built by _queryRemoteSM; anything else
           // fails the cast.
           return handleRemoteSMConsoleQuery((RemoteSMConsoleQuery) message.getPayload());
       default: {
           Object retObj = null;
           for (DebugDMAppBase listener : listeners) {
               if (null != listener) {
                   retObj = listener.handleMessage(message, srcMember);
                   if (null != retObj) {
                       return retObj;
                   }
               }
           }
           break;
       }
       }
       return null;
   }

   /**
    * Handles all the remote SM console query commands.
    *
    * @param query the input SM console query command to run
    * @return the result of the command
    */
   private Object handleRemoteSMConsoleQuery(RemoteSMConsoleQuery query) {
       Object result = null;

       final String memberType = query.getMemberType();
       final SMConsoleCommand cmd = query.getConsoleCommand();
       // Dispatch is on the command's display name, so these strings must match the console
       // command names exactly, including case and spacing.
       final String cmdName = cmd.getCmdName();

       switch(cmdName){
           // These commands are refused remotely; because QUERY RemoteSM is among them, a remote
           // query cannot start another remote query.
           case "SHOW Members":
           case "QUERY RemoteSM":
           case "SET TestMode":
        	   result = cmdName + " command not available remotely";
        	   break;
           // Monitor commands are answered on this node by CallProcQuery over the intra-cluster
           // member, with the first parameter as the entity where one is needed.
           case "MONITOR Query":
        	   List<String> entityList = new ArrayList<String>();
			   entityList.add(cmd.getParam(0).getStringValue());
			   result = new CallProcQuery(getMember()).sipMonitorQueryList(entityList);
			   break;
           case "MONITOR Summary":
      		   result = new CallProcQuery(getMember()).sipMonitorSummaryQuery();
      		   break;
           case "MONITOR Down":
      		   result = new CallProcQuery(getMember()).sipMonitorQueryDowns();
      		   break;
           case "MONITOR Test":
      		   result = new CallProcQuery(getMember()).demandTest(cmd.getParam(0).getStringValue());
      		   break;
           case "MONITOR LoadFactor":
      		   entityList = new ArrayList<String>();
      		   entityList.add(cmd.getParam(0).getStringValue());
      		   result =  new CallProcQuery(getMember()).sipMonitorLoadFactor(entityList);
      		   break;
           // DATE returns this node's current time, and ECHO returns its first parameter
           // unchanged.
           case "DATE":
               result = new Date();
               break;
           case "ECHO": {
               result = cmd.getParam(0).getStringValue();
               break;
           }
           // With "on" and a non-empty second parameter, that parameter is sent to the leader as a
           // challenge response. "on" alone fetches a challenge instead. Any other first parameter
           // turns debug mode off with a one-way message.
           case "SET DebugMode": {
               final String arg0 = cmd.getParam(0).getStringValue();
               if ("on".equals(arg0)) {
                   if (cmd.getParamCount() > 1 && !"".equals(cmd.getParam(1).getStringValue())) {
                       final Boolean boolResult = (Boolean)
                               sendStringQuery("challengeResponse debugmode " +
                                       cmd.getParam(1).getStringValue());
                       // Only a Boolean TRUE reply counts as success; null or any other reply
                       // reports FAIL.
                       if (Boolean.TRUE.equals(boolResult))
                           result = "\nSUCCESS";
                       else
                           result = "\nFAIL";
                   }
                   else {
                       result =
                           "Challenge: " + sendStringQuery("getChallenge debugmode") + "\n";
                   }
               }
               else {
                   sendStringMessage("debugmode=false");
                   result = "\n";
               }
               break;
           }
           default:
               // Any other command is forwarded unchanged to the SMCONSOLE listener in the
               // intra-cluster group, with a timeout of at least 10000.
               final int timeout = Math.max(10000, AsmSettings.getJGroupSingleHostQueryTimeout());
               final DataDistLayerMessage queryMsg = new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.SMCONSOLE,
                                             10,
                                             cmd);
               // With a member type, the first member of that exact type is queried, and the reply
               // stays "Member type not found" if none matches. Without a member type, the leader
               // answers.
               if(memberType != null) {
                   result = "Member type not found";
                   for (DataDistLayerMemberAddr member : getMember().getMembers()) {
                       if(memberType.equals(member.getMemberType()))
                       {
                           result = getMember().queryHost(member, queryMsg, timeout);
                           break;
                       }
                   }
               }else{
                   result = getMember().queryLeader(queryMsg, timeout);
               }
               // A File reply is replaced by the file's contents as a string.
               if (result instanceof File) {
                  //a File result holds the response data; read it from there
                  File holdingFile = (File)result;
                  // The buffer is sized from the file length cast to int, and a single read call
                  // fills it.
                  byte[] bytebuff = new byte[(int)holdingFile.length()];

                  FileInputStream fInput = null;
                  
                  try {
                     fInput = new FileInputStream(holdingFile);
                     fInput.read(bytebuff);
                     // new String(byte[]) decodes with the platform default charset.
                     result = new String(bytebuff);
                  } catch (Exception e) {
                     result = "Error retrieving data from temporary file";
                  } finally {
                     if (fInput != null) {
                         try {
                             fInput.close();
                             // The file is deleted only after it was opened; if opening failed, it
                             // stays on disk.
                             holdingFile.delete();
                         } catch (Exception e) {
                         }
                     }
                  }
              }
      }

       return result;
   }

   public Object sendStringQuery(String msg) {
       // Sends a plain string to the leader's SMCONSOLE listener and waits for the reply, using
       // the same message type as the forwarded console commands.
       return getMember().queryLeader(
                      new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.SMCONSOLE,
                                               10,
                                               msg));
   }

   public void sendStringMessage(String msg) {
       // One-way send to the leader. It does nothing when there is no leader, and any exception
       // from the send is ignored, so callers get no error.
       DataDistLayerMemberAddr leader = getMember().getLeaderAddr();
       if(leader != null)    {
           try     {
               getMember().sendMessage(leader,
                   new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.SMCONSOLE,
                                            -1,
                                            msg));
           }
           catch(Exception ex)     {
           }
       }
   }

   /**
    * Extension listeners consulted by processMessage and handleMessage for messages this class
    * does not handle itself; kept in a WeakHashSet.
    */
   private Set<DebugDMAppBase> listeners = new WeakHashSet<DebugDMAppBase>();

   /**
    * Adds to the set, so registering the same listener again does not create a second entry.
    */
   protected void addListener(DebugDMAppBase listener) {
       this.listeners.add(listener);
   }
}
