package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.LocationPattern;
import com.jaltatia.asm.datamgr.objectapi.LocationPatternTree;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO for accessing Location Patterns in the ASM Database
 */
public class LocationPatternDAO extends DataAccessObject {
    /**
     * Reads of every structure below take the read lock, and init and updateDAO replace or change
     * them only under the write lock.
     */
    protected final Logger log =  AsmLogger.getLogger(LocationPatternDAO.class);

    /** Database table routingoriginationpattern, keyed by id */
    protected Map<Long,LocationPattern> patternMap = new HashMap<Long,LocationPattern>();

    /** Structure to hold IPv4 addresses */
    protected LocationPatternTree ipv4PatternTree = new LocationPatternTree();

    /** Structure to hold IPv6 addresses */
    protected LocationPatternTree ipv6PatternTree = new LocationPatternTree();

    /** Set of distinct IPv4 ranges */
    protected Set<LocationPattern> ipv4RangeSet = new HashSet<LocationPattern>();

    /** Set of distinct IPv6 ranges */
    protected Set<LocationPattern> ipv6RangeSet = new HashSet<LocationPattern>();

    /** Sorted more specific to less specific list of IPv4 masks */
    protected List<LocationPattern> ipv4MatchList = new ArrayList<LocationPattern>();

    /** Sorted more specific to less specific list of IPv6 masks */
    protected List<LocationPattern> ipv6MatchList = new ArrayList<LocationPattern>();

    /** Cached SQL */
    protected static final String getLocationPatterns = "SELECT id, ipaddresspattern, routingorigination_id FROM routingoriginationpattern";
    protected static final String getLocationPattern  = getLocationPatterns + " WHERE id = ?";

    /**
     * Default constructor
     */
    public LocationPatternDAO() { 
        super(true);
    }

    /**
     * Only the read of the field is guarded; the caller gets the live map, not a copy.
     */
    @Override
    protected Object getMainCollection() {
        lock.acquireReadLock();
        try {
            return patternMap;
        } finally { lock.releaseReadLock(); }
    }

    /**
     * Loads every row into fresh local structures and swaps them in together, so readers never see
     * a half-built cache. On a DMException the status becomes FAIL and the previous cache stays in
     * place.
     */
    @Override
    public void init() {
        if (log.isFineEnabled())
            log.fine("Initializing "+LocationPatternDAO.class.getSimpleName());

        Set<LocationPattern> ipv4RangeSetTMP = new HashSet<LocationPattern>();
        Set<LocationPattern> ipv6RangeSetTMP = new HashSet<LocationPattern>();
        List<LocationPattern> ipv4MaskListTMP = new ArrayList<LocationPattern>();
        List<LocationPattern> ipv6MaskListTMP = new ArrayList<LocationPattern>();
        LocationPatternTree   ipv4PatternTreeTMP = new LocationPatternTree();
        LocationPatternTree   ipv6PatternTreeTMP = new LocationPatternTree();
        Map<Long,LocationPattern> patternMapTMP;

        try {
            Object[] params = new Object[]{};
            patternMapTMP = (Map<Long,LocationPattern>) dataSource.executeQuery(getLocationPatterns, params, patternMapper);

            // Insert the patterns
            for (LocationPattern pattern : patternMapTMP.values()) {
                // Anything not classed as IPv6 goes to the IPv4 structures.
                if (IPAddress.getAddressFamily(pattern.getIpAddressPattern()) == IPAddress.IPAddressFamily.IPV6) {
                    insertPattern(pattern, ipv6RangeSetTMP, ipv6MaskListTMP, ipv6PatternTreeTMP);
                } else {
                    insertPattern(pattern, ipv4RangeSetTMP, ipv4MaskListTMP, ipv4PatternTreeTMP);
                }
            }
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing "+getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        // Double check ready status for safety before committing any changes.
        if (okay()) {
            try {
                // All seven references change under one write lock, so a lookup sees either the
                // whole old set or the whole new set.
                lock.acquireWriteLock();
                patternMap = patternMapTMP;
                ipv4RangeSet = ipv4RangeSetTMP;
                ipv4MatchList = ipv4MaskListTMP;
                ipv4PatternTree = ipv4PatternTreeTMP;
                ipv6RangeSet = ipv6RangeSetTMP;
                ipv6MatchList = ipv6MaskListTMP;
                ipv6PatternTree = ipv6PatternTreeTMP;
            } finally { lock.releaseWriteLock(); }
        }
    }

    @Override
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add("routingoriginationpattern");
        return list;
    }

    /**
     * The single-row query runs before the write lock is taken, so readers are not blocked during
     * database I/O.
     */
    @Override
    public void updateDAO(DAOTableEvent event) {
        // This is easiest if we apply the change as a delete followed by an insert. The easiest
        // way to do that is also to remove the old instance (whether updating or deleting) and
        // re-insert a new instance (if it exists).
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String  tableName = event.getTableName();
        Long    id        = event.getKey();
        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id));

        LocationPattern oldPattern=null, newPattern=null;
        boolean lockHeld = false;
        try {
            // Stays null for DELETE, so only the removal below takes effect.
            Map<Long,LocationPattern> map = null;

            // Skip re-query unless creating or updating
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                Object[] params = new Object[] { id };
                map = (Map<Long,LocationPattern>) dataSource.executeQuery(getLocationPattern, params, patternMapper);
            }

            lock.acquireWriteLock();
            lockHeld = true;

            // Remove existing pattern from cache, whether we're updating or deleting
            oldPattern = patternMap.remove(id);
            // Removal uses the cached pattern's own text, so it reaches the same structure and
            // tree key that insertPattern used.
            if (oldPattern != null) {
                if (IPAddress.getAddressFamily(oldPattern.getIpAddressPattern()) == IPAddress.IPAddressFamily.IPV6) {
                    deletePattern(oldPattern, ipv6RangeSet, ipv6MatchList, ipv6PatternTree);
                } else {
                    deletePattern(oldPattern, ipv4RangeSet, ipv4MatchList, ipv4PatternTree);
                }
            }

            // Insert if necessary
            if (map != null) {
                // No row for this id after a create or update leaves newPattern null, which
                // behaves like a delete.
                newPattern = map.get(id);

                if (newPattern != null) {
                    if (log.isFinerEnabled())
                        log.finer(logTag(operation, tableName, id)+"Retrieved new LocationPattern "+newPattern);

                    if (IPAddress.getAddressFamily(newPattern.getIpAddressPattern()) == IPAddress.IPAddressFamily.IPV6) {
                        insertPattern(newPattern, ipv6RangeSet, ipv6MatchList, ipv6PatternTree);
                    } else {
                        insertPattern(newPattern, ipv4RangeSet, ipv4MatchList, ipv4PatternTree);
                    }

                    patternMap.put(id, newPattern);
                }
            }
        } catch (DMException e) {
            // The lock is released before reinit so it is not held during a full reload. Clearing
            // lockHeld stops the finally block from releasing it a second time.
            if (lockHeld) { lockHeld = false; lock.releaseWriteLock(); }
            // If the event could not be processed, reinitialize the data object.
            log.error(logTag(operation, tableName, id)+"Error updating "+LocationPatternDAO.class.getSimpleName()+" object; re-initializing", e);

            // Zero out both old and new pattern (if any)
            newPattern = oldPattern = null;

            // After a reinit both patterns are null, so no listener is notified for this event. If
            // reinit leaves the DAO not okay, the method returns before the success log.
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id)+"Update NOT successful!");
                return;
            }
        } finally {
            if (lockHeld) { lockHeld = false; lock.releaseWriteLock(); }
        }

        // Update outside of lock
        if ((oldPattern != null) || (newPattern != null))
            updateListeners(oldPattern, newPattern);

        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id)+"Update successful");
    }

    /**
     * Inserts the specified Location Pattern into the given range set, mask list or prefix tree
     *
     * @param pattern Location Pattern to insert
     * @param rangeSet IPv4|IPv6 Set of Range-based Patterns
     * @param maskList IPv4|IPv6 List of Mask-based Patterns
     * @param tree IPv4|IPv6 Tree Structure for Prefix-based Patterns
     */
    protected void insertPattern(LocationPattern pattern, Set<LocationPattern> rangeSet, List<LocationPattern> maskList, LocationPatternTree tree)    {

        // A pattern goes into exactly one structure, checked in this order: range, then mask, then
        // prefix tree. deletePattern must test in the same order to find it again.
        if (pattern.isRange()) {
            // Add to "rangeSet"
            rangeSet.add(pattern);
        } else if (pattern.isMask()) {
            // Add to maskList in descending mask order
            int index = 0;
            for (LocationPattern rop : maskList) {
                if (rop.getMaskLength() > pattern.getMaskLength())
                    index++;
                else
                    break;
            }
            maskList.add(index, pattern);
        } else {
            // Add to prefix tree
            tree.insert(expandAddressPattern(pattern.getIpAddressPattern()), pattern.getLocationId());
        }
    }

    /**
     * Deletes the specified Location Pattern from the given range set, mask list or prefix tree
     *
     * @param pattern Location Pattern to delete
     * @param rangeSet IPv4|IPv6 Set of Range-based Patterns
     * @param maskList IPv4|IPv6 List of Mask-based Patterns
     * @param tree IPv4|IPv6 Tree Structure for Prefix-based Patterns
     */
    protected void deletePattern(LocationPattern pattern, Set<LocationPattern> rangeSet, List<LocationPattern> maskList, LocationPatternTree tree)
    {
        if (pattern.isRange()) {
            // Remove from rangeSet
            rangeSet.remove(pattern);
        } else if (pattern.isMask()) {
            // Remove from maskList
            maskList.remove(pattern);
        } else {
            // Remove from prefix tree
            tree.delete(expandAddressPattern(pattern.getIpAddressPattern()));
        }
    }

    /**
     * Expands an IPv6 address eliminating "double colons" such that the first empty group is replaced by
     * (8 - (number of groups - number of empty groups)) zero groups
     *
     * For example:
     *
     * <UL>
     * <LI>{@code ::1 -> 0:0:0:0:0:0:0:1}
     * <LI>{@code dead::beef -> dead:0:0:0:0:0:0:beef}
     * <LI>{@code dead:f00:ba5::beef -> dead:f00:ba5:0:0:0:0:beef}
     * <LI>{@code 00dead::000f -> dead:0:0:0:0:0:0:f}
     * </UL>
     *
     * @param address IPv6 Address
     * @return The expanded IPv6 Address, or the address unchanged if it is not IPv6
     */
    protected String expandAddressPattern(String address) {
        // IPv4 text is returned as is. Only IPv6 groups are normalised.
        if (IPAddress.getAddressFamily(address) != IPAddress.IPAddressFamily.IPV6)
            return address;

        StringBuilder buf = new StringBuilder();
        // The -1 limit keeps trailing empty strings; without it "1::" would split to just ["1"]
        // and lose its zero groups.
        String[] groups = address.split(":", -1);

        int nGroups = 0;
        int emptyGroups = 0;

        // Count the empty groups produced by the "double colon"
        int emptyCount = 0;
        // A leading or trailing "::" yields two empty strings, so empty strings are counted rather
        // than assumed to be one.
        for (String group : groups) {
            if (group.isEmpty())
                emptyCount++;
        }

        for (String group : groups) {
            if (group.isEmpty()) {
                // Only the first empty string emits the zero run; the rest are skipped. The run
                // length is 8 - groups.length + emptyCount. "dead::beef" splits to 3 parts with 1
                // empty, giving 6 zeros. "::1" splits to 3 parts with 2 empty, giving 7 zeros.
                if (emptyGroups++ == 0) {
                    for (int i = 0; i < 8 - groups.length + emptyCount; i++) {
                        if (nGroups++ != 0)
                            buf.append(":");
                        buf.append("0");
                    }
                }
            } else {
                if (nGroups++ != 0)
                    buf.append(":");
                buf.append(formatGroup(group));
            }
        }

        return buf.toString();
    }

    /**
     * Strips down each group of characters removing leading zeroes, and forces hex display to lower case
     * If string of zeroes, replace with a single zero
     *
     * @param group Group of IPv6 Address characters
     * @return Formatted group
     */
    protected String formatGroup(String group) {
        // Characters other than 'A' to 'F' are copied unchanged. Only uppercase hex letters are
        // lowered.
        int len = group.length();

        int i = 0;
        for (; i < len && group.charAt(i) == '0'; i++);

        // A group made only of zeros becomes a single "0": "0000" gives "0".
        if (i >= len)
            return "0";

        StringBuilder buf = new StringBuilder();

        for (int j = i; j < len; j++) {
            char c = group.charAt(j);
            if (c >= 'A' && c <= 'F')
                c += 'a' - 'A';  // lowercase
            buf.append(c);
        }

        return buf.toString();
    }

    /**
     * Text that fails to parse is logged at warn and gives null, the same result as an address
     * with no match.
     */
    public Long getMatchingLocation(String address) {
        try {
            return getMatchingLocation(IPAddress.parseIPAddr(address));
        } catch (ParseException e) {
            log.warn("getMatchingLocation: bad address "+address);
        }
        return null;
    }

    /**
     * Precedence is prefix tree first, then ranges, then masks; the first hit wins. Only the
     * structures of the address's own family are searched.
     */
    public Long getMatchingLocation(IPAddress address) {
        LocationPatternTree tree=null;

        lock.acquireReadLock();
        try {
            LocationPatternTree patternTree;
            Set<LocationPattern> rangeSet;
            List<LocationPattern> matchList;

            if (address.getAddressFamily() == IPAddress.IPAddressFamily.IPV6) {
                patternTree = ipv6PatternTree;
                rangeSet = ipv6RangeSet;
                matchList = ipv6MatchList;
            } else {
                patternTree = ipv4PatternTree;
                rangeSet = ipv4RangeSet;
                matchList = ipv4MatchList;
            }

            // First search for a prefix match
            tree = patternTree.matchPattern(address);

            if (tree != null)
                return tree.getLocationId();

            // .. then range matchers
            for (LocationPattern rop : rangeSet) {
                if (rop.matchesRange(address))
                    return rop.getLocationId();
            }

            // .. and finally, mask matchers
            for (LocationPattern rop : matchList) {
                if (rop.matchesMask(address))
                    return rop.getLocationId();
            }


            // Null means no provisioned pattern covers the address.
            return null;
        } finally { lock.releaseReadLock(); }
    }

    /**
     * Console operation listing the patterns provisioned for a Location ID
     * @param id Location ID to look up
     * @return List of matching Location Patterns
     */
    @SMConsole(parameterNames = "id", description="Get a pattern array for this Location ID.")
    public String[] getLocationPatterns(Long id) {

        lock.acquireReadLock();
        try {
            List<String> locationPatterns = new ArrayList<String>();
            for (LocationPattern pattern : patternMap.values()) {
                // Scans every cached pattern, so the cost grows with the size of the table.
                if (pattern.getLocationId() == id) {
                    locationPatterns.add(pattern.getIpAddressPattern());
                }
            }

            return locationPatterns.toArray(new String[]{});

        } finally { lock.releaseReadLock(); }
    }

    /**
     * JMX operation to show the contents of the object
     * @return A text representation of all cached Location Patterns
     */
    @SMConsole(description="Get all provisioned LocationPatterns.")
    public String getLocationPatterns() {
        lock.acquireReadLock();
        try {
            return
                    "patterns: "+patternMap+"\n"+
                            "IPV4 ranges: "+ipv4RangeSet+"\n"+
                            "IPV4 masks: "+ipv4MatchList+"\n"+
                            "IPV4 tree: "+ipv4PatternTree.print()+"\n"+
                            "IPV6 ranges: "+ipv6RangeSet+"\n"+
                            "IPV6 masks: "+ipv6MatchList+"\n"+
                            "IPV6 tree: "+ipv6PatternTree.print();
        } finally { lock.releaseReadLock(); }
    }

    /** Static ResultSet mapper, that extracts {@link #getLocationPatterns} to an in-memory Map */
    protected static final ResultSetMapper patternMapper = new ResultSetMapper() {
        // Rows are keyed by id. The ipaddresspattern text is kept as stored and is not expanded
        // here.
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long,LocationPattern> patternMap = new HashMap<Long,LocationPattern>();
            while (rs.next()) {
                patternMap.put(rs.getLong("id"),
                        new LocationPattern(rs.getString("ipaddresspattern"),
                                rs.getLong("routingorigination_id")));
            }
            return patternMap;
        }
    };
}
