package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.datamgr.objectapi.AsmInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserStoreKeyspace {
    public static final String KEYSPACE_PREFIX = "community";
    public static final String KEYSPACE_SEPARATOR = "_";

    private final String name;
    private final List<AsmInstance> instances;

    // Regex paterns
    private static final String ksNameRegex = KEYSPACE_PREFIX + "("
            + KEYSPACE_SEPARATOR + "\\d+)+";
    private static final Pattern ksNamePattern = Pattern
            .compile(ksNameRegex);

    private static final int MAX_ASM_IDS = 2;

    public UserStoreKeyspace(String name) {
        this.name = name;
        this.instances = null;
    }

    public UserStoreKeyspace(List<AsmInstance> instances) {
        // keep a mutable copy of the passed instances
        this.instances = new ArrayList<AsmInstance>(instances);
        
        // build the list of asm instance IDs
        List<Long> instanceIds = new ArrayList<Long>();
        for (AsmInstance instance : instances) {
            instanceIds.add(instance.getId());
        }

        this.name = buildName(instanceIds);
    }

    /**
     * Builds a keyspace name based upon a list of ASM instance IDs
     * 
     * @param instanceIds
     *            the list of asm instance IDs
     * @return the user store keyspace name based on the passed ASM instance IDs
     */
    public static String buildName(List<Long> instanceIds) {
        // first remove duplicates and sort
        instanceIds = removeDupsList(instanceIds);

        StringBuilder builder = new StringBuilder(KEYSPACE_PREFIX);
        for (Long id : instanceIds) {
            builder.append(KEYSPACE_SEPARATOR).append(id);
        }

        return builder.toString();
    }

    /**
     * Helper method to sort and remove duplicates from a list
     * 
     * @return the sorted list minus any duplicate values
     */
    private static List<Long> removeDupsList(List<Long> values) {
        Collections.sort(values);

        for (int i = 0; i < values.size(); i++) {
            long curVal = values.get(i);
            int j = i + 1;
            while (j < values.size() && curVal == values.get(j)) {
                values.remove(j);
            }
        }

        // keep at most MAX_ASM_IDS ids
        if (values.size() > MAX_ASM_IDS) {
            values = values.subList(0, MAX_ASM_IDS);
        }

        return values;
    }

    public static boolean isUserStoreKeyspace(String ksName) {
        Matcher matcher = ksNamePattern.matcher(ksName);
        return matcher.matches();
    }

    public String getName() {
        return name;
    }

    public List<AsmInstance> getAsmInstances() {
        return instances;
    }

    public List<Long> getInstanceIds() {
        String[] fields = name.split(KEYSPACE_SEPARATOR);
        List<Long> instanceIds = new ArrayList<Long>();
        for (int i = 0; i < fields.length; i++) {
            if (i != 0) {
                Long instanceId = Long.parseLong(fields[i]);
                instanceIds.add(instanceId);
            }
        }

        return instanceIds;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserStoreKeyspace other = (UserStoreKeyspace) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return name;
    }

}
