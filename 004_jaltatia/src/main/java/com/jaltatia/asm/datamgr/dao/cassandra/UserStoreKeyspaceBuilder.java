package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.UstoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class:       UserStoreKeyspaceBuilder<BR>
 * Description: The UserStoreKeyspaceBuilder is used to task the necessary components
 *              used to build and manage the user Store keyspaces that are being
 *              managed by the ASM Data Manager.
 */
public abstract class UserStoreKeyspaceBuilder
{
    private static final Logger log = AsmLogger.getLogger(UserStoreKeyspaceBuilder.class);

    private final UserStoreKeyspace keyspace;

    /**
     * UserStoreKeyspaceBuilder  Constructor for the Keyspace object
     *
     * @param   keyspace - the UserStore keyspace to build
     *
     * @exception   none
     */
    public UserStoreKeyspaceBuilder(UserStoreKeyspace keyspace)
    {
        this.keyspace = keyspace;
    }

    /**
     * createColumnFamilies
     * 
     * This method is used to create all ColumnFamilies for the user specific
     * keyspaces.  It is abstract, so we can have separate implementations
     * of the one class.
     * 
     * @param dao The session DAO is used since we need this created to communicate
     *            with the Cluster.
     * @return boolean to indicate if this keyspace exists when done
     */
    abstract public boolean createColumnFamilies(SessionDAO dao)
        throws DMException;
    
    /**
     * createKeyspace
     * 
     * <P>
     * Calling this method will build a keyspace based on the parms specified
     * at build time of this object's construction.
     * 
     * @param dao The session DAO is used since we need this created to communicate
     *            with the Cluster.
     *
     * @throws DMException 
     */
    public final synchronized void createKeyspace(SessionDAO dao) throws DMException
    {
        String fcn_name = "createKeyspace";
        boolean isFiner = log.isFinerEnabled();
        
        if (isFiner) {
            log.finer(fcn_name + ": creating keyspace: " + keyspace);
        }

        String query = buildKeyspaceQuery("CREATE KEYSPACE IF NOT EXISTS");
        
        // buildKeyspaceQuery is protected, so a subclass override is the only way this can be
        // null.
        if (query == null) {
            String msg = fcn_name + ": No query available to build missing keyspace "    
                    + keyspace;
            log.error(msg);
            throw new DMException(msg);
        }
        
        if (isFiner) {
            log.finer(fcn_name + ": The query to be executed: " + query);
        }
        
        dao.executeQuery(query);
    }
    
    /**
     * alterKeyspace
     * 
     * <P>
     * Calling this method will alter a keyspace based on the parms specified
     * at build time of this object's construction.
     * 
     * @param           dao The Session DAO object is needed to talk to Cassandra
     */
    public final synchronized void alterKeyspace(SessionDAO dao) throws DMException
    {
        String fcn_name = "createKeyspace";
        
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": creating keyspace: " + keyspace);
        }

        // ALTER replaces the replication settings with the endpoints of the current AsmInstance
        // list.
        String query = buildKeyspaceQuery("ALTER KEYSPACE");
        
        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": The query to be executed: " + query);
        }
        
        dao.executeQuery(query);
    }
    
    /**
     * buildKeyspaceQuery
     * 
     * This method is used by the createKeyspace and the alterKeyspace both, so
     * the common part of the keyspace statement is built in one place.
     * 
     * @param operation         the CQL operation that starts the statement
     *
     * @return                  String containing the CQL statement for the
     *                          operation on the Keyspace.
     */
    protected String buildKeyspaceQuery(String operation) throws DMException
    {
        final String fcn_name = "buildKeyspaceQuery";
        
        // Called from both createKeyspace and alterKeyspace, so this check covers both paths.
        if (this.keyspace == null) {
            log.warn("buildKeyspaceQuery: cannot create keyspace when " +
                    "the keyspace object is null.");
            throw new DMException("buildKeyspaceQuery: cannot create keyspace " +
                    "when the keyspace object is null.");
        }
        
        StringBuilder query = new StringBuilder(operation);
        query.append(' ').append(this.keyspace.toString());
        query.append(" WITH ");
        // Example result: "CREATE KEYSPACE IF NOT EXISTS community_3_17 WITH REPLICATION =
        // {'class' : '<strategy>', 'endpoints' : '<ip1>,<ip2>'}".
        buildReplicationStrategyParm(query);
        
        return query.toString();
    }
    
    /**
     * buildReplicationStrategyParm
     * 
     * This method is used to construct the part of the query used to describe
     * the replication options for the Keyspace.
     * 
     *
     * @param           query StringBuilder object used to build the query.
     * @return          None.
     *
     * @exception       DMException if the keyspace has no AsmInstances
     */
    protected void buildReplicationStrategyParm(StringBuilder query)
            throws DMException
    {
        String fcn_name = "buildReplicationStrategyParm";

        // Create the keyspace with the Replication Strategy.
        query.append("REPLICATION = {'class' : '" +
                "com.jaltatia.asm.cassandra.locator.SMNodeSpecificReplicationStrategy" + "', 'endpoints' : '");

        // Need to cycle through the instances and get all the IP addresses,
        // separated by ",".
        List<AsmInstance> instances = this.keyspace.getAsmInstances();
        // The instance list is null when the keyspace was built from a name only. An empty list is
        // not rejected and gives 'endpoints' : ''.
        if (instances == null) {
            throw new DMException(fcn_name + ": cannot create keyspace from null AsmInstances");
        }
        
        if (log.isFinestEnabled()) {
            log.finest(fcn_name + ": the query before adding the Asm Instances: " +
                    query + ": number of asminstances: " + instances.size() +
                    ": " + this.keyspace.getAsmInstances());
        }

        // A comma goes before every address except the first, so there is no leading or trailing
        // comma.
        boolean addComma = false;
        for (AsmInstance instance: this.keyspace.getAsmInstances()) {
            if (addComma) {
                query.append(",");
            }
            addComma = true;
            
            String ipAddr = UstoreUtils.asmInstanceToIpAddr(instance);
                    
            query.append(ipAddr);
        }
        
        query.append("'}");
    }

    /**
     * insertKeyspaceIntoCommand
     * 
     * This method will replace the first __KEYSPACE__ placeholder in each CQL
     * statement with the name of this keyspace.
     * 
     *
     * @param           allCommands List<String> - all of the commands to be updated
     * @return          the updated commands, or null if allCommands is null.
     *
     * @exception   none
     */
    protected List<String> insertKeyspaceIntoCommand(List<String> allCommands) throws DMException
    {
        // Null in gives null out; an empty list gives a new empty list.
        if (allCommands == null) {
            return null;
        }
        
        List<String> allUpdatedCommands = new ArrayList<String> ();
        
        // A null element in the list makes contains throw NullPointerException.
        for (String command: allCommands) {
            if (command.contains("__KEYSPACE__")) {
                // replaceFirst reads its first argument as a regex and its second as a replacement
                // pattern. This works because the placeholder has no regex metacharacters and
                // keyspace names contain only letters, digits and underscores. Only the first
                // placeholder in each command is replaced.
                command = command.replaceFirst("__KEYSPACE__", this.keyspace.getName()); 
            }
            allUpdatedCommands.add(command);
        }

        return allUpdatedCommands;
    }

    /**
     * @return the keyspace
     */
    public UserStoreKeyspace getKeyspace()
    {
        return this.keyspace;
    }

}
