package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.datamgr.objectapi.AsmInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class:       UserStoreKeyspace<BR>
 * Description: The UserStoreKeyspace contains all of the methods related to the
 *              Keyspace name for the user data in the Cassandra Cluster.  That
 *              name is based on the ids of the ASMInstances that are replicating
 *              the data and those ids are included in the keyspace name for
 *              future reference.
 */
public class UserStoreKeyspace
{
    // global keyspace prefix - regardless of the number of ASMs sharing the cluster
    // for the user store keyspace, we will always start with "community_"
    public static final String  KEYSPACE_PREFIX = "community";
    /**
     * getInstanceIds splits the name on this separator, so the prefix must never contain it.
     */
    public static final String  KEYSPACE_SEPARATOR = "_";
    private final String    name;
    private final List<AsmInstance>   instances;
    
    // regular expression that describes our keyspace name
    // community_<digits>(_<digits>)* 
    private static final String ksNameRegex = KEYSPACE_PREFIX + "(" + KEYSPACE_SEPARATOR + "\\d+)+";
    private static final Pattern ksNamePattern = Pattern.compile(ksNameRegex);

    
    /**
     * UserStoreKeyspace  Constructor for the UserStore object
     *
     * @param   name - name of the UserStore keyspace to build
     *
     * @exception   none
     */
    public UserStoreKeyspace(String name)
    {
        // With this constructor the instance list stays null, so buildReplicationStrategyParm
        // throws for this keyspace.
        this.name = name;
        this.instances = null;
    }
    
    /**
     * UserStoreKeyspace  Constructor for the UserStore object
     *
     * @param   instances - List of AsmInstance objects for which data is replicated.
     *
     * @exception   none
     */
    public UserStoreKeyspace(List<AsmInstance> instances)
    {
        // The list is copied, so later changes to the caller's list do not change this keyspace's
        // instances.
        this.instances = new ArrayList<AsmInstance> (instances);
        
        List<Long> instanceIds = new ArrayList<Long> ();
        for (AsmInstance instance: instances) {
            instanceIds.add(Long.valueOf(instance.getId()));
        }
        this.name = buildName(instanceIds);
    }
    
    /**
     * buildName is used to build a user store keyspace based on the instanceIds.
     * This is an external method to reduce duplication between code that expects
     * to create the keyspace and this object.  Each instanceId is separated by
     * an underscore (_).
     * 
     * @param instanceIds List of the instance Ids to use to build the keyspace.
     * @return a String with the new UserStore keyspace name to use.
     */
    public static String buildName(List<Long> instanceIds)
    {
        // Make sure there are no duplicates.
        instanceIds = removeDupsList(instanceIds);

        // removeDupsList sorts and de-duplicates the caller's list in place, so the name does not
        // depend on order. For example, [17, 3, 17] gives "community_3_17".
        StringBuilder builder = new StringBuilder(UserStoreKeyspace.KEYSPACE_PREFIX);
        for (Long id: instanceIds) {
            builder.append(KEYSPACE_SEPARATOR).append(id);
        }
        return builder.toString();
    }
    
    /**
     * removeDupsList loops through the list (must be numeric) and removes all
     * instances of each value after the first one.
     * 
     * @param values the list of instanceIds that may contain duplicates
     * 
     * @return the same list, but with only one instance of each value.
     */
    private static List<Long> removeDupsList(List<Long> values)
    {
        // first thing we need to do is sort the list.
        Collections.sort(values);
        
        // After sorting, equal ids sit next to each other, so only the run right after i has to be
        // removed.
        for (int i = 0; i < values.size(); i++) {
            long curVal = values.get(i).longValue();
            int j = i + 1;
            
            // as we loop through the rest of the list, we will remove all duplicates
            // and continue until we get to the end or a different value is found.
            while (j < values.size() && curVal == ((Long)values.get(j)).longValue()) {
                // This is remove(int), which removes by index. j is not advanced, because the
                // removal shifts the next element into position j.
                values.remove(j);
            }
        }
        return values;
    }
    
    /**
     * isUserStoreKeyspace is used to determine whether or not a given keyspace name
     * is a valid User Store Keyspace name.
     * 
     * @param ksName the keyspace name to be compared
     *
     * @return whether or not it is a UserStoreKeyspace name.
     */
    public static boolean isUserStoreKeyspace(String ksName)
    {
    	// A null name makes Pattern.matcher throw NullPointerException.
    	Matcher matcher = ksNamePattern.matcher(ksName);
        
        return matcher.matches();
    }

    
    /**
     * getName  Get the name of the keyspace.
     *
     * @param   none
     * @return  Name of the user store keyspace
     *
     * @exception   none
     */
    public String getName()
    {
        return this.name;
    }
    
    /**
     * getAsmInstances  Get the list of ASM Instances for the keyspace.
     *
     * @param   none
     * @return  The list of ASM Instances
     *
     * @exception   none
     */
    public List<AsmInstance> getAsmInstances()
    {
        return this.instances;
    }
    
    /**
     * getInstanceIds  Get the list of instanceIds (long) for the ASMInstances in
     *                 this UserStore keyspace.
     *
     * @param   none
     * @return  a list of the instance Ids for the ASMs in this UserStore
     *
     * @exception   none
     */
    public List<Long> getInstanceIds()
    {
        // fields[0] is the "community" prefix; every later field is one instance id.
        String[] fields = name.split(KEYSPACE_SEPARATOR);
        List<Long> instanceIds = new ArrayList<Long> ();
        
        for (int i = 0; i < fields.length; i++) {
            // ignore the first field in the keyspace name
            if (i == 0) {
                continue;
            }
            Long instanceId = Long.valueOf(Long.parseLong(fields[i]));
            instanceIds.add(instanceId);
        }
        return instanceIds;
    }

    /*
     * hashCode
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Hashing and equality use only the name, so keyspaces with the same name are equal
        // whichever constructor built them. UserTypes relies on this for its HashMap key.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        return result;
    }

    /*
     *  equals
     *  @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserStoreKeyspace other = (UserStoreKeyspace) obj;
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        }
        else if (!this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    /*
     * toString
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return this.name;
    }
    
}
