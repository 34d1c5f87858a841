package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.ConfigFileEntryException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.dao.AsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.AsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.common.logging.client.Logger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Helper methods for the data distribution layer: local addresses, versions and member lookups.
 */

public class DDLUtilities {

  protected static final Logger log = AsmLogger.getLogger(DDLUtilities.class);

  /*
   * SQL to run on local schema to get the version of ASM, which is stored in "MIN_SM_VERSION"
   */
  protected static final String getClusterVersionSQL_Local = "SELECT value FROM asmlocalparm WHERE name = 'MIN_SM_VERSION';";


  private static JDBCBasedDAO dataSource = null;
  
  protected static Double version = null;
  
  protected static JDBCBasedDAO getAsmLocalDataSource() {
    // Under JUnit the static dataSource is used instead of the factory's local data source.
    if(AsmCommon.jUnitEnvironment) {
      return dataSource;
    } else {
      return DMFactory.getInstance().getLocalDataSource();
    }
  }

  
  /**
   * @return IP address of eth0 interface or null if it could not be determined.
   */
  public static String getEth0IP() {
	return getEth0v4IP();
  }

  /**
   * @return IPv4 address of eth0 interface or null if it could not be determined.
   */
  public static String getEth0v4IP() {
    List<String> eth0ips = getEth0IPs(IPAddress.IPAddressFamily.IPV4);
		// Only the first, and therefore preferred, address of the family is returned.
		return eth0ips.isEmpty() ? null : eth0ips.get(0);
  }


  /**
   * @return IPv6 address, if present, of eth0 interface or null if it could not be determined.
   */
  public static String getEth0v6IP()  {
    List<String> eth0ips = getEth0IPs(IPAddress.IPAddressFamily.IPV6);
    return eth0ips.isEmpty() ? null : eth0ips.get(0);
  }

  /**
   * This method determines all IP addresses of eth0 with a requested address family (IPV4/IPV6).
   * Global IPs are prioritized to appear first in the list, followed by link-local and site-local.
   * @param addrType - Define address family: IPV4, IPV6 or BOTH
   * @return List of IP addresses of eth0 or an empty list if it could not be determined.
   */
  public static List<String> getEth0IPs(IPAddress.IPAddressFamily addrType) {
    List<String> eth0ips = new ArrayList<String>();
    List<String> localIps = new ArrayList<String>();
    
    try {
      // If there is no eth0, the exception that follows is caught below and the method returns
      // whatever was gathered so far, usually an empty list.
      NetworkInterface nif = NetworkInterface.getByName("eth0");
      Enumeration<InetAddress> addresses = nif.getInetAddresses();

      List<String> virtualInet = new ArrayList<String>();
      for (NetworkInterface n : Collections.list(nif.getSubInterfaces())) {
        for (InetAddress addr : Collections.list(n.getInetAddresses())) {
          virtualInet.add(addr.getHostAddress());
        }
      }

      while (addresses.hasMoreElements()) {
        InetAddress address = addresses.nextElement();

        // BOTH matches neither exclusion, so with BOTH addresses of either family are kept.
        if ((addrType != IPAddress.IPAddressFamily.IPV6 && address instanceof Inet4Address)
            || (addrType != IPAddress.IPAddressFamily.IPV4 && address instanceof Inet6Address)) {
          // Addresses found on a sub-interface of eth0 are skipped, so only addresses of eth0
          // itself are returned.
          if (!virtualInet.contains(address.getHostAddress()))
          {
            if(address.isLinkLocalAddress() || address.isSiteLocalAddress())
            {
              // put link-local and site-local addresses in the end of the list
              localIps.add(address.getHostAddress());
            }
            else
            {
              // and put global IPs in front of the list.
              eth0ips.add(address.getHostAddress());
            }
          }
        }
      }
    } catch (Exception e) {
      log.error("Error determining the eth0 IP address.");
    }
    
    // Global addresses come first and link-local or site-local ones after them, each group keeping
    // its enumeration order.
    eth0ips.addAll(localIps);
    return eth0ips;
  }

  /**
   * @return Cluster version for ASM as read from the local database,
   * or "8000" if it is not stored or could not be read.
   */
  public static String getClusterVersion() {
    // get local version.
    String version = DDLConstants.DEFAULT_VERSION;
    try {
      Object obj = getAsmLocalDataSource().executeQuery(getClusterVersionSQL_Local, new Object[] { },
           new ResultSetMapper() {

            public Object mapResults(ResultSet rs) throws SQLException {
              // No row yields the same "8000" default that a failed query leaves in place.
              if (rs.next()) {
                return rs.getString("value");
              } else {
                return DDLConstants.DEFAULT_VERSION;
              }
            }
          });
      version = (String) obj;
    } catch (Exception e) {
      log.error("Could not get cluster version", e);
    }

    return version;
  }


  /**
   * Gets the DDL version of the SM: the internally cached version, if already set, otherwise
   * the product version as parsed by {@link #versionToDouble()}.
   * @param mbr the member asking; a parse failure is logged only for the SM installation
   * @return DDL version of SM, or 0 if the product version could not be parsed.
   */
  public static double getDDLVersion(DataDistLayerMember mbr) {

    // The parsed version is cached in a static field and never recomputed once set. After a failed
    // parse it stays null, so every later call tries the parse again.
    if (version != null) {
      return version;
    }
    try {
      version = versionToDouble();
    }catch (Exception e) {
      // only print this message if we're the SM installation...
      if ((mbr != null) && (mbr.getMyId() != null) && (mbr.getMyId().getMemberType() != null) &&
           mbr.getMyId().getMemberType().equals("WAS-SM"))
        log.fatal("Cannot parse our version, which is set as " + DMUtilities.getProductVersion() + ", due to " + e);
    }
    // Callers get 0 when the version is unknown, which makes any isAtLeastVersion threshold check
    // fail.
    if (version == null)
      return 0;

    return version;
  }
  /**
   * This method parses the System Manager Product Version and returns an equivalent double value.
   * If the version is invalid, an alarm is raised, the product version is cleared and the exception is rethrown.
   * @return Double version
   * @throws Exception if the version could not be parsed
   */
  public static Double versionToDouble () throws Exception
  {
  	Double retVersion = null;
  	// Get the product's version as 5 segment string.
      String sVersion = DMUtilities.getProductVersion();

  	// Parse the product version
  	// The string has format x.x.x.v1.v2 where
  	// x represents major, minor, maintenance pack number
  	// v1 represents 2 digits patch number
  	// v2 represents 6 digits build number
  	try
  	{
  		// The version "x.x.x.v1.v2" becomes one number, with the major before the point and the
  		// padded parts after it. For example "6.3.8.1.123456" gives "6." + "03" + "08" + "01" +
  		// "123456" = 6.030801123456. Parts longer than their width are not cut, so a three-digit
  		// minor shifts every later digit. Fewer than five parts throws and ends in the catch
  		// below.
  		String[] sections = sVersion.split("\\.");		// escape the regex special char '.'

  		// major "." + 2 digits minor + 2 digits MP + 2 digits patch + 6 digits build
  		String gather = sections[0] + ".";		// 1.
  		gather += padLeft(sections[1], 2, '0');	// 2 pad number front with zeros
  		gather += padLeft(sections[2], 2, '0');	// 3
  		gather += padLeft(sections[3], 2, '0');	// 4
  		gather += padLeft(sections[4], 6, '0');	// 5

  		retVersion = Double.parseDouble (gather);
  	} catch (Exception e) {
  		if (null != sVersion) {
  			ConfigFileEntryException eNotFound = new ConfigFileEntryException(
  					ConfigFileEntryException.eType.VersionFormatError, "SM Version of \""+sVersion+"\" has invalid format");
  			GenericAlarmHandler.handleFailureEvent(null, eNotFound);
  		}
  		// The stored product version is cleared after a failed parse. Because sVersion is then
  		// null, a later failing call raises no further alarm.
  		DMUtilities.setProductVersion(null);
  		throw e;
  	}
  	
  	return (retVersion);
  }
  
  /**
   * allows simple padding up to the left
   * @param string the string to pad
   * @param number the minimum length
   * @param filler the padding character
   * @return the padded string, or the input if it is null or already long enough
   */
  private static String padLeft (String string, int number, char filler)  {

	if (null == string)  {
		return string;
	}

	// Padding only ever adds characters; input that is already long enough is returned unchanged.
	int add = number - string.length();

	if (0 >= add)  {
		return string;
	}

	StringBuffer str = new StringBuffer (string);

	char[] ch = new char[add];
	Arrays.fill(ch, filler);
	str.insert(0, ch);

	return str.toString();
  }
  
  /** this is convenience method to get the name of the wrapper class.
   *  
   * @param currentVersion the JGroups version in use
   * @return the fully qualified name of the JGroups wrapper class
   */
  protected static String getJgroupsWrapperClass(GroupCommIntf.JGroupsVersion currentVersion) {
    // The same class name is returned for every JGroups version.
    return "com.jaltatia.asm.datamgr.datadistributionlayer.JGroupWrapper3";
  }

  /**
   * Check if SM is of a version that supports commProfileSetId-based DDL events
   * @param targetAddr the destination for the DDL change
   * @return <code>true</code> if targetAddr support commProfileSetId-based DDls
   */
  public static boolean supportsCommProfileSetIdBasedDDL(DataDistLayerMemberAddr targetAddr) {
    // The threshold 6.03 uses the versionToDouble scale, so it means major 6 with minor 3 or
    // later.
    return isAtLeastVersion(
      targetAddr,
      Double.valueOf(DDLConstants.Version.SM6_3));
  }

  /**
   * Check if SM is of a version that supports commProfileSetId-based DDL events
   * @param targetAddr the destination for the DDL change
   * @param version the version of the targetAddr
   * @return <code>true</code> if targetAddr support commProfileSetId-based DDls
   */
  public static boolean supportsCommProfileSetIdBasedDDL(DataDistLayerMemberAddr targetAddr, Double version) {
    return isAtLeastVersion(
      targetAddr,
      version,
      Double.valueOf(DDLConstants.Version.SM6_3));
  }

  public static boolean isAtLeastVersion(DataDistLayerMemberAddr targetAddr, Double version) {

    if (targetAddr == null) {
      log.warn("isAtLeastVersion: targetAddr = null!");
      return false;
    }

    Double memberVersion = getMemberVersion(targetAddr);

    return isAtLeastVersion(targetAddr, memberVersion, version);
  }

  public static boolean isAtLeastVersion(DataDistLayerMemberAddr targetAddr, Double targetAddrVersion, Double version) {

    // A member whose version cannot be determined is treated as older than any threshold.
    if (targetAddrVersion == null) {
      // If we don't know the target's version, we say we don't support it.
      log.warn("isAtLeastVersion(" + targetAddrVersion + ", " + version
          + "): could not determine version; assuming older");
      return false;
    }

    // A version equal to the threshold counts as supported; only a strictly lower one returns
    // false.
    if (targetAddrVersion < version) {

      if (log.isFinestEnabled()) {
        log.finest("isAtLeastVersion(" + targetAddrVersion + ", " + version
            + "): Backwards compatibility situation detected (Version = " + targetAddrVersion
            + ") for " + targetAddr);
      }

      return false;
    }

    return true;
  }

  public static Double getMemberVersion(DataDistLayerMemberAddr targetAddr) {
    // If the address carries no version, use our own version when the target is this node,
    // otherwise look for the target among the inter cluster members.
    Double otherNodeVersion = targetAddr.getMemberVersion();
    // The version carried on the address wins. Otherwise this node's own DDL version is used if
    // the IP matches, and then the inter cluster member list. If neither gives a version, null is
    // returned.
    if (otherNodeVersion == null) {
      DDLIntraClusterMember intraClusterMember =
          DataDistLayerFactory.getInstance().getIntraClusterMember();
      DataDistLayerMemberAddr myAddr = intraClusterMember.getMyId();
      if (IPAddress.areEqual(myAddr.getIpAddress(), targetAddr.getIpAddress())) {
        otherNodeVersion = getDDLVersion(intraClusterMember);
      } else {
        DDLInterClusterMember inter =
            DataDistLayerFactory.getInstance().getInterClusterMember();
        // There may be no inter cluster member, so its member list is optional here.
        List<DataDistLayerMemberAddr> interMembers = inter != null ? inter
                .getMembers() : null;
        String targetIp = targetAddr.getIpAddress();
        if (targetIp != null && interMembers != null) {
          FQDNOrIpAddr targetIpAddr = new FQDNOrIpAddr(targetIp);
          for (DataDistLayerMemberAddr addr : interMembers) {
            if (targetIpAddr.isEqualTo(addr.getIpAddress())) {
              if (log.isFinerEnabled()) {
                log
                    .finer("isAtLeastVersion("
                        + targetAddr.getIpAddress()
                        + "): found target addr outside of this intra cluster.  Found in inter cluster with "
                        + addr);
              }
              otherNodeVersion = addr.getMemberVersion();
              // The first inter cluster member with a matching IP decides the version, even if
              // that member's version is null.
              break;
            }
          }
        }
      }
    }
    return otherNodeVersion;
  }

  /**
   * @param asmCommProfileId
   * @return the commProfileSetId for the asmCommProfileId
   */
  public static Long getCommProfileSetId(Long asmCommProfileId) {
    // Under JUnit a fixed id of 1 is returned without any database lookup.
    if (AsmCommon.jUnitEnvironment) {
      return 1L;
    }

    AsmCommProfile profile =
        DMFactory.getInstance().getDataMgr(AsmCommProfileDAO.class)
            .getAsmCommProfile(asmCommProfileId);

    if (profile != null) {
      return profile.getCsCommProfileSetId();
    }

    return null;
  }

  /**
   * @param commProfileSetId
   * @return the asmCommProfileId for the commProfileSetId
   */
  public static Long getAsmCommProfileId(Long commProfileSetId) {
    // Under JUnit a fixed id of 1 is returned without any database lookup.
    if (AsmCommon.jUnitEnvironment) {
      return 1L;
    }

    AsmCommProfile profile =
        DMFactory.getInstance().getDataMgr(AsmCommProfileDAO.class)
            .getAsmCommProfileBySetId(commProfileSetId);

    if (profile != null) {
      return profile.getId();
    }

    return null;
  }
  
  /**
   * Get the Management IP address for this ASM from /opt/Jaltatia/install.properties
   * @return String containing the IP
   */
  public static String getManagementIP() {
      String mgmtIP=DMUtilities.getInstallProperty("MgmtIP");
      log.info("MgmtIP in /opt/Jaltatia/install.properties is " + mgmtIP + ".");
      return mgmtIP;
  }
  
  /**
   * Get the DataDistLayerMember for the AsmInstance based on the SIPEntityId
   * 
   * @param sipEntityId
   * @return the DataDistLayerMember for the AsmInstance who has the provided entityId,
   * or null if there's no AsmInstance with that entityId or no 
   *        DataDistLayerMember for the AsmInstance's
   */
  public static DataDistLayerMemberAddr getDDLMemberAddrForSIPEntityId(Long sipEntityId) {
    AsmInstanceDAO dao = DMFactory.getInstance().getDataMgr(
            AsmInstanceDAO.class);

    DataDistLayerMemberAddr member = null;
    // A null id skips the lookup and yields null.
    if (sipEntityId != null) {
      AsmInstance aInst = (AsmInstance) 
        dao.getEntityInstance(sipEntityId);
      
      member = DDLUtilities.getDDLMemberAddrForAsmInstance(aInst);
    }
    return member;
  }
 
  /**
   * For given ASM instance, find out if this instance is one of DDL cluster members.
   * @param asmInstance
   * @return DataDistLayerMemberAddr if the ASM instance is a member of DDL cluster or
   *         null otherwise. 
   */
  public static DataDistLayerMemberAddr getDDLMemberAddrForAsmInstance(AsmInstance asmInstance) {
    if (asmInstance != null) {
      List<String> addrList;
      try {
        // If the host name cannot be resolved, the instance is reported as not being a DDL member.
        addrList = AsmCommon.realDNSResolve(asmInstance.getManagementAccessPointHostName());
      } catch (UnknownHostException e) {
        log.warn("getDDLMemberAddrForAsmInstance: failed to resolve ASM instance address: " + e.getMessage());
        // avoid NPE
        return null;
      }

      // get members of inter cluster
      DDLInterClusterMember inter = DataDistLayerFactory.getInstance().getInterClusterMember();
      if (inter == null) {
        return null;
      }
      List<DataDistLayerMemberAddr> members = inter.getMembers();

      // we process all addresses for given ASM instance and try to find 
      // the first matching entry in DDL cluster and return it. 
      for (String addr : addrList) {
        // Resolved addresses are tried in DNS order, and the first one found among the inter
        // cluster members decides the result.
        for (DataDistLayerMemberAddr member : members) {
          String memberIp = member.getIpAddress();

          if (memberIp != null && new FQDNOrIpAddr(memberIp).isEqualTo(addr)) {
            return member;
          }
        }
      }
    }
    return null;
  }

}
