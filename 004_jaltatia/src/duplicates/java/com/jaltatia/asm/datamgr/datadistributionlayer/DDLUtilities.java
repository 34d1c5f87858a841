package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.ConfigFileEntryException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.dao.AsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.datadistributionlayer.GroupCommIntf.JGroupsVersion;
import com.jaltatia.asm.datamgr.objectapi.AsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.IPAddress.IPAddressFamily;
import com.jaltatia.common.logging.client.Logger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Utility methods for the DDL.
 */
public class DDLUtilities {
    /**
     * The log instance for this class
     */
    protected static final Logger log = AsmLogger.getLogger(DDLUtilities.class);

    protected static final String getClusterVersionSQL_Local = "SELECT value FROM asmlocalparm WHERE name = 'MIN_SM_VERSION';";

    /** DataSource may be set during a JUnit for JDBC-based testing */
    private static JDBCBasedDAO dataSource = null;

    /**
     * <p>Setter for the field <code>dataSource</code>.</p>
     * May only be used for JUnit tests.
     *
     * @param dataSource a {@link com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO} object.
     */
    public static void setJUnitDataSource(JDBCBasedDAO dataSource) {
        // Rejected outside JUnit, so production code always gets the DMFactory local data source.
        if (!AsmCommon.jUnitEnvironment) {
            throw new IllegalArgumentException("Attempt to set DataSource outside JUnit!");
        }
        DDLUtilities.dataSource = dataSource;
    }

    /**
     * <p>Getter for the field <code>asmLocalDataSource</code>.</p>
     * Use this to access the DataSource in non-JUnit situations. This method provides JUnit access to a specific DataSource
     * injected into setJUnitDataSource method call using JDBC without having to initialize the datamgr classes in a Spring Context.
     *
     * @return a {@link com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO} object.
     */
    protected static JDBCBasedDAO getAsmLocalDataSource() {
        // In JUnit this is the injected source, which stays null until setJUnitDataSource is
        // called.
        if (AsmCommon.jUnitEnvironment) {
            return dataSource;
        }

        return DMFactory.getInstance().getLocalDataSource();
    }

    /**
     * Convenience method returning IPv4 by default.
     *
     * @return the IP address of eth0 device. This method only returns IPv4 addresses.
     */
    public static String getEth0IP() {
        return getEth0v4IP();
    }

    /**
     * @return the IP address of eth0 device. This method only returns IPv4 addresses.
     */

    public static String getEth0v4IP() {
        List<String> eth0ips = getEth0IPs(IPAddressFamily.IPV4);
        // Gives the first non-local IPv4 address, a link- or site-local one only when no other
        // exists, and null when eth0 has none.
        return eth0ips.isEmpty() ? null : eth0ips.get(0);
    }

    /**
     * @return the IP address of eth0 device. This method only returns IPv6 addresses.
     */
    public static String getEth0v6IP() {
        List<String> eth0ips = getEth0IPs(IPAddressFamily.IPV6);
        return eth0ips.isEmpty() ? null : eth0ips.get(0);
    }

    /**
     * Iterates over eth0 interface and returns its addresses of the requested family, excluding those of its sub-interfaces.
     * Link-local and site-local addresses are added after all other addresses. List may be empty.
     * @param addrType IPv4, IPv6 or BOTH
     * @return the IP addresses of eth0 device matching addrType. List may be empty.
     */
    public static List<String> getEth0IPs(IPAddressFamily addrType) {
        // Kept separate so that non-local addresses come first and local ones are appended after
        // them.
        List<String> eth0ips = new ArrayList<String>();
        List<String> localIps = new ArrayList<String>();
        try {
            // Any failure, including a missing eth0, is logged below, and whatever was collected
            // so far is returned, possibly nothing.
            NetworkInterface nif = NetworkInterface.getByName("eth0");
            Enumeration<InetAddress> addresses = nif.getInetAddresses();

            // Get a List of all of the addresses of eth0 interface's virtual sub-interfaces
            List<String> virtualInet = new ArrayList<String>();
            // Addresses of sub-interfaces are gathered so they can be left out of eth0's own list.
            // The comparison is by host-address string.
            for (NetworkInterface n : Collections.list(nif.getSubInterfaces())) {
                for (InetAddress addr : Collections.list(n.getInetAddresses())) {
                    virtualInet.add(addr.getHostAddress());
                }
            }

            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                // BOTH passes both tests, because the IPV4 and IPV6 checks each exclude only the
                // other family.
                if ((addrType != IPAddressFamily.IPV6 && address instanceof Inet4Address)
                    || (addrType != IPAddressFamily.IPV4 && address instanceof Inet6Address)) {
                    if (!virtualInet.contains(address.getHostAddress())) {
                        if (address.isLinkLocalAddress() || address.isSiteLocalAddress()) {
                            localIps.add(address.getHostAddress());
                        }
                        else {
                            eth0ips.add(address.getHostAddress());
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            log.error("Error determining the eth0 IP address.");
        }
        // Add both the IPv4 and IPv6 local addresses to the end of the list
        eth0ips.addAll(localIps);
        return eth0ips;
    }

    /**
     * Pulls the value of the <B>MIN_SM_VERSION</B> parameter from the local ASM <B>asmlocalparm</B> table.
     *
     * @return The string value of the SM version currently set in the cluster.
     */
    public static String getClusterVersion() {
        try {
            // Missing rows and failed queries both yield the same fallback string.
            String min_sm_version = (String) getAsmLocalDataSource().executeQuery(getClusterVersionSQL_Local, new Object[] {}, new ResultSetMapper() {

                @Override
                public Object mapResults(ResultSet rs) throws SQLException {
                    if (rs.next()) {
                        return rs.getString("value");
                    }
                    // Return the lowest known version.
                    return "8000";
                }
            });
            return min_sm_version;
        }
        catch (Exception e) {
            log.error("Could not get cluster version", e);
            return "8000";
        }
    }

    /**
     * Cached parsed version. It stays null until a parse succeeds, so a failed parse is tried
     * again on the next call.
     */
    protected static Double version = null;

    /**
     * Return the version of the local instance of SM as a Double value, 0.0 if we cannot parse the current version. The format for the
     * product version field is #.#.##.##.######, which means version 6.0.13.02.000005 has a Double value of 6.001302000005.
     *
     * @param mbr The member for which we will search for version information.
     * @return The local SM instance's currently running product version as a double value. 0.0 if we cannot parse the version.
     */
    public static double getDDLVersion(DataDistLayerMember mbr) {
        // Once cached, the value is returned regardless of mbr.
        if (version != null)
            return version;

        try {
            version = versionToDouble();
        }
        catch (Exception e) {
            // Don't flood agents logs with this error even if the version parse fails.
            if (mbr != null && mbr.getMyId() != null && mbr.getMyId().getMemberType() != null && mbr.getMyId().getMemberType().equals("WAS-SM")) {
                // Logged only when this member's type is WAS-SM; other members do not log at all.
                log.fatal("Cannot parse our version, which is set as " + DMUtilities.getProductVersion() + ", due to " + e);
            }
        }

        // 0.0 makes this member compare as older than any positive version in isAtLeastVersion.
        if (version == null)
            return 0.0;

        return version;
    }

    /**
     * Return the Double representation of the version field. The format for the field is #.#.##.##.######, which means 6.0.13.02.000005
     * becomes 6.001302000005.
     *
     * @return The double value of version
     * @throws Exception thrown if the version string cannot be translated
     */
    public static Double versionToDouble() throws Exception {

        Double retVersion = null;
        String sVersion = DMUtilities.getProductVersion();

        try {
            // Example: "6.0.13.02.000005" becomes "6." + "00" + "13" + "02" + "000005" =
            // 6.001302000005. Fewer than five sections or a null version throws, and sections past
            // the fifth are ignored.
            String[] sections = sVersion.split("\\.");

            // The major section is not padded, and a section longer than its width is kept whole,
            // which shifts the digits after it.
            String gather = sections[0] + ".";

            gather += padLeft(sections[1], 2, '0');
            gather += padLeft(sections[2], 2, '0');
            gather += padLeft(sections[3], 2, '0');
            gather += padLeft(sections[4], 6, '0');

            retVersion = Double.parseDouble(gather);
        }
        catch (Exception e) {
            // An alarm is raised only when a version string existed. A null version is just
            // rethrown.
            if (null != sVersion) {
                ConfigFileEntryException eNotFound = new ConfigFileEntryException(ConfigFileEntryException.eType.VersionFormatError, "SM Version of \""
                    + sVersion + "\" has invalid format");
                GenericAlarmHandler.handleFailureEvent(null, eNotFound);
            }

            // Unset version
            DMUtilities.setProductVersion(null);
            throw e;
        }
        return retVersion;
    }

    /**
     * Returns the string unchanged when it is null or already at least number characters long. For
     * example, padLeft("2", 2, '0') gives "02".
     */
    private static String padLeft(String string, int number, char filler) {
        if (string == null)
            return string;

        int add = number - string.length();

        if (add <= 0)
            return string;

        StringBuffer str = new StringBuffer(string);
        char[] ch = new char[add];
        Arrays.fill(ch, filler);
        str.insert(0, ch);

        return str.toString();
    }

    /**
     * Returns the name of the class to instantiate for the JGroups library.
     * <p>
     * The version 3 JGroups wrapper is always used.
     *
     * @param currentVersion a {@link com.jaltatia.asm.datamgr.datadistributionlayer.GroupCommIntf.JGroupsVersion} object.
     * @return The name of the class allowing access to the JGroups libraries.
     */
    protected static String getJgroupsWrapperClass(JGroupsVersion currentVersion) {
        // The argument is ignored.
        return "com.jaltatia.asm.datamgr.datadistributionlayer.JGroupWrapper3";
    }

    /**
     * Does the given targetAddr support set-ID-based DDL?
     *
     * @param targetAddr a {@link com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr} object.
     * @return a boolean.
     */
    public static boolean supportsCommProfileSetIdBasedDDL(DataDistLayerMemberAddr targetAddr) {
        // In the versionToDouble encoding, 6.03 is 6.3.0.0.0. For example, 6.3.1.0.0 encodes as
        // 6.030100000000 and qualifies.
        return isAtLeastVersion(targetAddr, 6.03);
    }

    /**
     * Does the given targetAddr support set-ID-based DDL?
     *
     * @param targetAddr a {@link com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr} object.
     * @param version a {@link java.lang.Double} object.
     * @return a boolean.
     */
    public static boolean supportsCommProfileSetIdBasedDDL(DataDistLayerMemberAddr targetAddr, final Double version) {
        return isAtLeastVersion(targetAddr, version, 6.03);
    }

    /**
     * See if targetAddr is at least the given version. If targetAddr is not one of the members in the DDL then this still returns false.
     *
     * @param targetAddr a {@link com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr} object.
     * @param version a {@link java.lang.Double} object.
     * @return True if targetAddr is a member of the given DDL and it is at least the specified version.
     */
    public static boolean isAtLeastVersion(DataDistLayerMemberAddr targetAddr, Double version) {
        // A null address gives a warning and false rather than an exception.
        if (targetAddr == null) {
            log.warn("isAtLeastVersion: targetAddr = null!");
            return false;
        }

        Double memberVersion = getMemberVersion(targetAddr);
        return isAtLeastVersion(targetAddr, memberVersion, version);
    }

    /**
     * See if targetAddrVersion is at least the given version. If the version of targetAddr is unknown then this returns false.
     *
     * @param targetAddr a {@link com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr} object.
     * @param targetAddrVersion a {@link java.lang.Double} object.
     * @param version a {@link java.lang.Double} object.
     * @return True if targetAddrVersion is known and it is at least the specified version.
     */
    public static boolean isAtLeastVersion(DataDistLayerMemberAddr targetAddr, Double targetAddrVersion, final Double version) {
        // An unknown version is treated as older, so features gated on the version stay off.
        if (targetAddrVersion == null) {
            // Probably targetAddr is not in the DDL
            log.warn("isAtLeastVersion(" + targetAddrVersion + ", " + version + "): could not determine version; assuming older");
            return false;
        }

        // An equal version passes; only a strictly lower one returns false.
        if (targetAddrVersion < version) { // Back-compat situation
            if (log.isFinestEnabled()) {
                log.finest("isAtLeastVersion(" + targetAddrVersion + ", " + version + "): " + "Backwards compatibility situation detected "
                    + "(Version = " + targetAddrVersion + ") for " + targetAddr);
            }
            return false;
        }

        return true;
    }

    /**
     * Lookup order is the address's own version, then our own version when the IP is ours, then
     * the version of the inter-cluster member with the same IP. Returns null when none of these
     * gives one.
     */
    public static Double getMemberVersion(DataDistLayerMemberAddr targetAddr) {
        // First look for targetAddr in our own cluster. If it's there then
        // the member's version should have been set to the version of our cluster
        Double otherNodeVersion = targetAddr.getMemberVersion();
        if (otherNodeVersion == null) {
            DDLIntraClusterMember intraClusterMember = DataDistLayerFactory.getInstance().getIntraClusterMember();
            DataDistLayerMemberAddr myAddr = intraClusterMember.getMyId();
            if (IPAddress.areEqual(myAddr.getIpAddress(), targetAddr.getIpAddress())) {
                // getDDLVersion never returns null, so a match on our own IP always gives a
                // number, 0.0 when ours cannot be parsed.
                return getDDLVersion(intraClusterMember);
            }

            // See if targetAddr is a member of the Inter-Cluster instead
            // Here we have a case where targetAddr is outside of our intra-cluster
            // but the logic of getDDLVersion( targetAddr ) assumes it is inside the
            // intra-cluster. So we take a detour here and look in the inter-cluster
            // to find targetAddr and derive its version that way.
            DDLInterClusterMember inter = DataDistLayerFactory.getInstance().getInterClusterMember();
            // Without an inter-cluster member there is nothing to search, and the result stays
            // null.
            List<DataDistLayerMemberAddr> interMembers = (null != inter) ? inter.getMembers() : null;

            String targetIp = targetAddr.getIpAddress();
            if (targetIp != null && interMembers != null) {
                FQDNOrIpAddr targetIpAddr = new FQDNOrIpAddr(targetIp);
                Iterator<DataDistLayerMemberAddr> iterator = interMembers.iterator();
                while (iterator.hasNext()) {
                    DataDistLayerMemberAddr addr = iterator.next();
                    // The first matching member wins, even if its own version is null.
                    if (targetIpAddr.isEqualTo(addr.getIpAddress())) {
                        if (log.isFinerEnabled()) {
                            log.finer("isAtLeastVersion(" + targetAddr.getIpAddress() + "): " + "found target addr outside of this intra cluster. "
                                + " Found in inter cluster with " + addr);
                        }
                        otherNodeVersion = addr.getMemberVersion();
                        break;
                    }
                }
            }
        }

        return otherNodeVersion;
    }

    /**
     * Find the Set-ID matching the given Id, if any.
     *
     * @param asmCommProfileId a {@link java.lang.Long} object.
     * @return a {@link java.lang.Long} object.
     */
    public static Long getCommProfileSetId(Long asmCommProfileId) {
        // In JUnit, 1 is returned without any lookup.
        if (AsmCommon.jUnitEnvironment) {
            return 1L;
        } else {
            AsmCommProfile profile = DMFactory.getInstance().getDataMgr(AsmCommProfileDAO.class).getAsmCommProfile(asmCommProfileId);
            if (profile != null) {
                return profile.getCsCommProfileSetId();
            }
        }

        return null;
    }


    /**
     * Find the COMM Profile matching the given Set Id, if any.
     *
     * @param commProfileSetId a {@link java.lang.Long} object.
     * @return a {@link java.lang.Long} object.
     */
    public static Long getAsmCommProfileId(Long commProfileSetId) {
        if (AsmCommon.jUnitEnvironment) {
            return 1L;
        } else {
            AsmCommProfile profile = DMFactory.getInstance().getDataMgr(AsmCommProfileDAO.class).getAsmCommProfileBySetId(commProfileSetId);
            if (profile != null) {
                return profile.getId();
            }
        }

        return null;
    }

    /**
     * @return The Management IP Address specified in /opt/Jaltatia/install.properties file.
     */
    public static String getManagementIP() {

        String mgmtIP;

        // Concurrent callers read the file one at a time on the class lock; logging happens
        // outside it.
        synchronized (DDLUtilities.class) {

            mgmtIP = DMUtilities.readPropFile("/opt/Jaltatia/install.properties", "MgmtIP");

            if (mgmtIP != null) {
                // Trimmed so that whitespace around the value in the file does not end up in the
                // address.
                mgmtIP = mgmtIP.trim();
            }
        }

        log.info("MgmtIP in /opt/Jaltatia/install.properties is " + mgmtIP + ".");

        return mgmtIP;
    }
}
