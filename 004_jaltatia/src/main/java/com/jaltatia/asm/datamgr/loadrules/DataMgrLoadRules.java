package com.jaltatia.asm.datamgr.loadrules;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A data manager load rules.
 */
public class DataMgrLoadRules {

    private final String dataMgrInterfaceClass;
    private String dataMgrImplementationClass = null;
    private boolean isPermanentDataMgr = false;
    /**
     * Keys are held weakly, so a rule stays only while its identifier string is still referenced
     * elsewhere.
     */
    private Map<String, LoadRule> loadRulesByClassLoader =
            new WeakHashMap<String, LoadRule>();

    /**
     * Create a load rules object for the data manager interface.
     * 
     * @param dmInterfaceClass
     *            the interface class.
     */
    public DataMgrLoadRules(String dmInterfaceClass) {
        dataMgrInterfaceClass = dmInterfaceClass;
    }

    /**
     * Returns the data manager interface class.
     * 
     * @return the data manager interface class
     */
    public String getDataMgrInterfaceClass() {
        return dataMgrInterfaceClass;
    }

    /**
     * Returns the data manager implementation class if a propriatary data
     * manager is requested.
     * 
     * @return the data manager implementation class or null if a propriatary
     *         data manager is not required
     */
    public String getDataMgrImplementationClass() {
        return dataMgrImplementationClass;
    }

    /**
     * Returns true when a permanent data manager is requested.
     * 
     * @return true if permanent data manager, otherwise false
     */
    public boolean isPermanentDataMgr() {
        return isPermanentDataMgr;
    }

    /**
     * Adds a load rule for the given class loader.
     * 
     * @param classLoaderId
     *            the class loader identifier
     * @param loadRule
     *            the load rule associated with the given class loader
     */
    public void addLoadRule(String classLoaderId, LoadRule loadRule) {
        // The permanent flag is sticky. Once any added rule requests it, it stays true, and later
        // rules cannot clear it.
        if (loadRule.isPermanentDataMgr()) {
            isPermanentDataMgr = true;
        }
        String dataMgrImplementationClass =
                loadRule.getDataMgrImplementationClass();
        // The last added rule that names an implementation class wins. A rule without IMPL keeps
        // the earlier value.
        if (dataMgrImplementationClass != null) {
            this.dataMgrImplementationClass = dataMgrImplementationClass;
        }
        // Adding under an existing identifier replaces that rule, but the flag and class it
        // already contributed are kept.
        loadRulesByClassLoader.put(classLoaderId, loadRule);
    }

    /**
     * Returns the load rules for each class loader.
     * 
     * @return an unmodifiable view of the load rules for each class loader
     */
    public Map<String, LoadRule> getLoadRules() {
        // The view is read-only but live, so rules added later show up in it.
        return Collections.unmodifiableMap(loadRulesByClassLoader);
    }

    /**
     * Returns the load rule associated with the given class loader identifier.
     * 
     * @param classLoaderId
     *            the class loader identifier
     * @return the load rule
     */
    public LoadRule getLoadRule(String classLoaderId) {
        // Returns null when no rule was added for the identifier.
        return loadRulesByClassLoader.get(classLoaderId);
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return a string representation of this object
     */
    @Override
    public String toString() {
        return "DataMgrLoadRules[" + "dataMgrInterfaceClass="
                + dataMgrInterfaceClass + ", dataMgrImplementationClass="
                + dataMgrImplementationClass + ", isPermanentDataMgr="
                + isPermanentDataMgr + ", loadRulesByClassLoader="
                + loadRulesByClassLoader;
    }
}
