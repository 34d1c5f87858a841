/*
 * Keeps an in-memory copy of the service license table in three views: rows keyed by id, service
 * name to version to license mode text, and service name to version to whether a signature token
 * is present. init reads every row, builds the two nested views from the by-id map, and swaps all
 * three fields under the write lock. updateDAO applies single-row replication events to all three
 * views together, then notifies listeners kept in this class's own list. The lookup methods read
 * the nested views and throw ServiceNotFoundException when the service or version has no entry.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.collaboration.businessdata.api.ServiceNotFoundException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusServiceLicense;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DAO responsible for AUS Service Licenses.
 *
 */
public class AusServiceLicenseDao extends DataAccessObject
{
    private static final Logger LOG = AsmLogger.getLogger(AusServiceLicenseDao.class);

    /**
     * Table name is matched case-sensitively against replication events in updateDAO and is the
     * only dependent table reported.
     */
    protected static final String licenseTable = "zr_service_license";

    /**
     * SQL statement to retrieve all ausServiceLicense from the database.
     */
    protected static final String getAllLicenseData = "SELECT id, service_name, service_version, signature_token, license_mode from " + licenseTable;

    /**
     * SQL clause to retrieve a particular license from the database.
     */
    public static final String getLicenseDataById = " WHERE id = ?";

    /**
     * Keyed by the row id read by getLicenseMapper; DELETE events use it to find the service name
     * and version of a removed row.
     */
    private Map<Long, AusServiceLicense> serviceLicenseMap;
    /**
     * Rebuilt in full by init and patched one version at a time by updateDAO; a service entry is
     * dropped once its last version is removed.
     */
    private Map<String, Map<String, String>> licenseModeMapByServiceName; // key is service name and value is map of service version and license mode
    private Map<String, Map<String, Boolean>> tokenMapByServiceName; // key is service name and value is map of service version and token existence
    /**
     * Copy-on-write, so removeListener called from inside the updateListeners loop does not break
     * the iteration in progress.
     */
    private List<DMListener> listeners = new CopyOnWriteArrayList<>();

    public AusServiceLicenseDao()
    {
        super(true);
        // Starting with empty maps lets lookups made before init report "not found" instead of
        // dereferencing null fields.
        this.serviceLicenseMap = new ConcurrentHashMap<>();
        this.licenseModeMapByServiceName = new ConcurrentHashMap<>();
        this.tokenMapByServiceName = new ConcurrentHashMap<>();
    }

    /**
     * Returns the live mutable map; because init replaces the field, a reference taken before a
     * reload keeps pointing at the old map.
     */
    public Map<Long, AusServiceLicense> getServiceLicenseMap()
    {
        return this.serviceLicenseMap;
    }

    public Map<String, Map<String, String>> getLicenseModeMapByServiceName()
    {
        return this.licenseModeMapByServiceName;
    }

    public Map<String, Map<String, Boolean>> getTokenMapByServiceName()
    {
        return this.tokenMapByServiceName;
    }

    /**
     * Everything is built into local maps first, so readers keep the previous complete set until
     * the swap and a failed query leaves the fields untouched.
     */
    @Override
    public void init()
    {
        Map<Long, AusServiceLicense> tempServiceLicenseMap = null;
        Map<String, Map<String, String>> tempLicenseModeMapByServiceName = new ConcurrentHashMap<>();
        Map<String, Map<String, Boolean>> tempTokenMapByServiceName = new ConcurrentHashMap<>();



        try
        {
            Object[] params = new Object[0];

            // The mapper returns a ConcurrentHashMap keyed by row id, which is the map later
            // installed as serviceLicenseMap.
            tempServiceLicenseMap = (Map<Long, AusServiceLicense>) dataSource.executeQuery(getAllLicenseData, params, getLicenseMapper());

            // The two derived views are filled from the query result before the lock is taken,
            // keeping the locked section to three assignments.
            for (AusServiceLicense license : tempServiceLicenseMap.values())
            {
                addLicenseToLicenseModeMapByServiceName(license, tempLicenseModeMapByServiceName);
                addLicenseToTokenMapByServiceName(license, tempTokenMapByServiceName);
            }

            if (LOG.isFinerEnabled())
            {
                LOG.finer("init: query returns all the license states:" + tempServiceLicenseMap);
            }
            try
            {
                // All three references are replaced under one write lock so no reader sees a by-id
                // map from one load with nested maps from another.
                lock.acquireWriteLock();
                serviceLicenseMap = tempServiceLicenseMap;
                licenseModeMapByServiceName = tempLicenseModeMapByServiceName;
                tokenMapByServiceName = tempTokenMapByServiceName;
            }
            finally
            {
                lock.releaseWriteLock();
            }
            setStatus(DataMgr.Status.OKAY);
        }
        catch (DMException e)
        {
            setStatus(DataMgr.Status.FAIL);
            LOG.error("Error initializing " + this.getClass().getSimpleName(), e);
            // The failure is also passed to the alarm handler in addition to being logged.
            GenericAlarmHandler.handleFailureEvent(this, e);
            setStatus(DataMgr.Status.FAIL);
        }
    }

    /**
     * Creates the inner map the first time a service name appears. Example: a row for service "A",
     * version "1.0" with a null token yields {"A": {"1.0": false}}; a later row for "A", "2.0"
     * with a token adds "2.0" -> true.
     */
    private void addLicenseToTokenMapByServiceName(AusServiceLicense license, Map<String, Map<String, Boolean>> tempTokenMapByServiceName)
    {
        Map<String, Boolean> licenses = tempTokenMapByServiceName.get(license.getServiceName());
        if (licenses == null)
        {
            licenses = new ConcurrentHashMap<>();
            tempTokenMapByServiceName.put(license.getServiceName(), licenses);
        }
        // if token exists then put true else false in the map
        if (license.getSignatureToken() != null)
        {
            licenses.put(license.getServiceVersion(), true);
        }
        else
        {
            licenses.put(license.getServiceVersion(), false);
        }
    }

    /**
     * Stores the license mode as its toString text; a later row with the same service name and
     * version overwrites the earlier value.
     */
    private void addLicenseToLicenseModeMapByServiceName(AusServiceLicense license, Map<String, Map<String, String>> tempLicenseMapByServiceName)
    {
        Map<String, String> licenses = tempLicenseMapByServiceName.get(license.getServiceName());
        if (licenses == null)
        {
            licenses = new ConcurrentHashMap<>();
            tempLicenseMapByServiceName.put(license.getServiceName(), licenses);
        }
        licenses.put(license.getServiceVersion(), license.getLicenseMode().toString());
    }

    /**
     * After removing the version, the service key is dropped if nothing is left. Example: {"A":
     * {"1.0": ...}} minus "1.0" leaves no "A" key, so getLicenseModeForAllVersions("A") throws
     * instead of returning an empty map.
     */
    private void removeLicenseFromLicenseModeMapByServiceName(AusServiceLicense license)
    {
        Map<String, String> licenses = this.licenseModeMapByServiceName.get(license.getServiceName());
        if (licenses != null)
        {
            licenses.remove(license.getServiceVersion());
        }
        licenses = this.licenseModeMapByServiceName.get(license.getServiceName());
        if (licenses != null && licenses.size() == 0)
        {
            this.licenseModeMapByServiceName.remove(license.getServiceName());
        }
    }

    /**
     * Same removal rule as the license-mode view: remove the version, then remove the service once
     * its inner map is empty.
     */
    private void removeLicenseFromTokenMapByServiceName(AusServiceLicense license)
    {
        Map<String, Boolean> licenses = this.tokenMapByServiceName.get(license.getServiceName());
        if (licenses != null)
        {
            licenses.remove(license.getServiceVersion());
        }
        licenses = this.tokenMapByServiceName.get(license.getServiceName());
        if (licenses != null && licenses.size() == 0)
        {
            this.tokenMapByServiceName.remove(license.getServiceName());
        }
    }

    @Override
    public List<String> getDependentTables()
    {
        // A new list is built on each call, so callers can modify it without affecting this DAO.
        List<String> tableList = new ArrayList<String>();
        tableList.add(licenseTable);
        return tableList;
    }

    @Override
    protected Object getMainCollection()
    {
        return null;
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent)
    {
        DAOReplicationEvent.OperationType operation;
        Long id = null;
        operation = tableEvent.getOperation();
        // The event key is cast to Long because every map here is keyed by boxed Long ids.
        id = (Long) tableEvent.getKey();
        Object oldObject = null;
        Object newObject = null;

        try
        {
            if (licenseTable.equals(tableEvent.getTableName()))
            {
                switch (operation)
                {
                    case DELETE:
                        try
                        {
                            this.lock.acquireWriteLock();
                            // The cached row must be fetched before removal because the nested
                            // views are keyed by service name and version, not by id.
                            AusServiceLicense tempLic = this.serviceLicenseMap.get(id);
                            removeLicenseFromLicenseModeMapByServiceName(tempLic);
                            removeLicenseFromTokenMapByServiceName(tempLic);
                            oldObject = this.serviceLicenseMap.remove(id);
                        }
                        finally
                        {
                            this.lock.releaseWriteLock();
                        }
                        break;

                    case INSERT:
                        Map<Long, AusServiceLicense> allLicenses = new HashMap<>();
                        Object[] params = new Object[]
                        {id};
                        // Appends " WHERE id = ?" to the full select, so the result holds at most
                        // the one row with this id.
                        allLicenses = (Map<Long, AusServiceLicense>) dataSource.executeQuery(getAllLicenseData + getLicenseDataById, params, getLicenseMapper());

                        AusServiceLicense newlyInsertedLicense = allLicenses.get(id);
                        // A null result means the row was not found by the time of the query; only
                        // a warning is logged and listeners are not called.
                        if (newlyInsertedLicense != null)
                        {
                            try
                            {
                                this.lock.acquireWriteLock();
                                this.serviceLicenseMap.put(newlyInsertedLicense.getId(), newlyInsertedLicense);
                                addLicenseToLicenseModeMapByServiceName(newlyInsertedLicense, licenseModeMapByServiceName);
                                addLicenseToTokenMapByServiceName(newlyInsertedLicense, tokenMapByServiceName);
                                newObject = this.serviceLicenseMap.get(newlyInsertedLicense.getId());
                                if (LOG.isFinerEnabled())
                                {
                                    LOG.finer("adding license:" + newlyInsertedLicense);
                                }
                            }
                            finally
                            {
                                this.lock.releaseWriteLock();
                            }

                        } else
                        {
                            LOG.warn("updateLicenseDAO: Entry in the database not found: " + tableEvent);
                        }
                        break;

                    case UPDATE:
                        // The previous row is captured before the re-read and overwrite, so
                        // listeners receive both the old and the new license.
                        oldObject = this.serviceLicenseMap.get(id);
                        Object[] paramets = new Object[]
                        {id};
                        allLicenses = (Map<Long, AusServiceLicense>) dataSource.executeQuery(getAllLicenseData + getLicenseDataById, paramets, getLicenseMapper());
                        AusServiceLicense updatedLicense = allLicenses.get(id);

                        try
                        {
                            this.lock.acquireWriteLock();
                            this.serviceLicenseMap.put(updatedLicense.getId(), updatedLicense);
                            // The add helpers overwrite the entry for the row's current service
                            // name and version in both nested views.
                            addLicenseToLicenseModeMapByServiceName(updatedLicense, licenseModeMapByServiceName);
                            addLicenseToTokenMapByServiceName(updatedLicense, tokenMapByServiceName);
                            newObject = this.serviceLicenseMap.get(updatedLicense.getId());
                        }
                        finally
                        {
                            this.lock.releaseWriteLock();
                        }
                        break;

                    default:
                        // Other operation types change nothing; both objects stay null, so the
                        // listener call below is skipped.
                        LOG.fine("This is not a DB supported operation.");
                        break;
                    }
                    // Listeners are called only when the operation actually removed, added or
                    // replaced a row.
                    if (oldObject != null || newObject != null)
                    {
                        updateListeners(oldObject, newObject);
                    }

            }
        }
        catch (DMException e)
        {
            LOG.error("Error encountered.", e);
            // A failed single-row query falls back to reinit() rather than leaving the views
            // partly updated.
            reinit();
        }

    }

    @Override
    protected void updateListeners(Object oldObject, Object newObject)
    {
        LOG.info("Update invoked on LicenseDAO");
        ClassLoader platClassLoader = Thread.currentThread().getContextClassLoader();
        for (DMListener l : this.listeners)
        {
            try
            {
                Thread.currentThread().setContextClassLoader(l.getClass().getClassLoader());
                l.objectChanged(oldObject, newObject);
            }
            catch (Exception e)
            {
                LOG.error("Exception on invoking objectChanged on " + l + " from " + this.getClass().getName());
                LOG.error("Exception is: ", e);
            }
            catch (NoClassDefFoundError e)
            {
                LOG.error("NoClassDefFoundError on invoking objectChanged on " + l + " from " + this.getClass().getName());
                LOG.error("Error is: ", e);
                LOG.error("Unregistering the listener " + l + " from " + this.getClass().getName());
                removeListener(l);
            }
            finally
            {
                Thread.currentThread().setContextClassLoader(platClassLoader);
            }
        }
    }

    @Override
    public void registerListener(DMListener listener)
    {
        // Appends to the list without a duplicate check, so a listener registered twice is called
        // twice per change.
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(DMListener listener)
    {
        this.listeners.remove(listener);
    }

    protected ResultSetMapper getLicenseMapper()
    {
        // Builds one AusServiceLicense per row keyed by the id column, with license_mode passed as
        // raw text; init, INSERT and UPDATE all use this mapper.
        return new ResultSetMapper()
        {
            @Override
            public Object mapResults(ResultSet rs) throws SQLException
            {
                Map<Long, AusServiceLicense> map = new ConcurrentHashMap<>();

                while (rs.next())
                {
                    Long id = (Long) rs.getObject("id");
                    AusServiceLicense ausLicense = new AusServiceLicense(id, rs.getString("service_name"), rs.getString("service_version"), rs.getString("signature_token"),
                            rs.getString("license_mode"));
                    map.put(id, ausLicense);
                }
                return map;
            }
        };
    }

    /**
     *
     * @return Map of all AUS Licenses.
     */
    public Map<Long, AusServiceLicense> getAllAusLicenses()
    {
        // Read-only view of the map held at call time; after a later init swap it still reflects
        // the old map.
        return Collections.unmodifiableMap(this.serviceLicenseMap);
    }

    public Map<String, Map<String, String>> getLicenseMap()
    {
        return Collections.unmodifiableMap(this.licenseModeMapByServiceName);
    }

    public Map<String, Map<String, Boolean>> getTokenMap()
    {
        return Collections.unmodifiableMap(this.tokenMapByServiceName);
    }

    /**
     *
     * @param serviceName
     * @return Map of versions and token status
     */
    @SMConsole(description = "Get token status for all versions of the given service name.")
    public Map<String, Boolean> getTokenStatusForAllVersions(String serviceName) throws ServiceNotFoundException
    {
        // Any version present counts; a service with no inner map is reported as not found rather
        // than given an empty result.
        if (this.tokenMapByServiceName.get(serviceName) != null)
        {
            return Collections.unmodifiableMap(this.tokenMapByServiceName.get(serviceName));
        }
        else
        {
            throw new ServiceNotFoundException("Service " + serviceName + " not found.");
        }
    }

    /**
     *
     * @param serviceName
     * @return Map of versions and license mode
     */
    @SMConsole(description = "Get all license modes for the given service name.")
    public Map<String, String> getLicenseModeForAllVersions(String serviceName) throws ServiceNotFoundException
    {
        if (this.licenseModeMapByServiceName.get(serviceName) != null)
        {
            return Collections.unmodifiableMap(this.licenseModeMapByServiceName.get(serviceName));
        }
        else
        {
            throw new ServiceNotFoundException("Service " + serviceName + " not found.");
        }
    }

    @SMConsole(description = "Checks token status for the given service name.")
    public Boolean hasValidToken(String serviceName, String serviceVersion) throws ServiceNotFoundException
    {
        // Example: with {"A": {"1.0": true}}, ("A","1.0") returns true, ("A","2.0") throws version
        // not found, and ("B","1.0") throws service not found.
        if (this.tokenMapByServiceName.get(serviceName) != null)
        {
            if (this.tokenMapByServiceName.get(serviceName).get(serviceVersion) != null)
            {
                return this.tokenMapByServiceName.get(serviceName).get(serviceVersion);
            }
            else
            {
                throw new ServiceNotFoundException("Service version " + serviceVersion + " for " + serviceName + " not found.");
            }
        }
        else
        {
            throw new ServiceNotFoundException("Service " + serviceName + " not found.");
        }
    }

    @SMConsole(description = "Get license mode for the given service name.")
    public String getLicenseMode(String serviceName, String serviceVersion) throws ServiceNotFoundException
    {
        // Resolves the mode with the same two-level lookup and errors as hasValidToken, returning
        // the stored toString text of the mode.
        if (this.licenseModeMapByServiceName.get(serviceName) != null)
        {
            if (this.licenseModeMapByServiceName.get(serviceName).get(serviceVersion) != null)
            {
                return this.licenseModeMapByServiceName.get(serviceName).get(serviceVersion);
            }
            else
            {
                throw new ServiceNotFoundException("Service version " + serviceVersion + " for " + serviceName + " not found.");
            }
        }
        else
        {
            throw new ServiceNotFoundException("Service " + serviceName + " not found.");
        }
    }
}
