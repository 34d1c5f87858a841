/*
 * Supplies the addresses of the database's SM instances as Cassandra seed nodes. getSeeds asks the
 * shared SMLocatorDAO for its cached SM host names and resolves each to an InetAddress. Failures
 * only shorten the result, so callers get an empty list rather than null.
 */
package com.jaltatia.asm.cassandra.locator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.locator.SeedProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cassandra seed provider that supplies the SM instances found in the database as seeds.
 */
public class SMSeedProvider implements SeedProvider
{
    private final static Logger logger = 
                LoggerFactory.getLogger(SMSeedProvider.class);

    final static String sqlCmd = "select managementaccesspointhostname from asminstance where sm_type = 'SM';";
    final static String mgmtiaCmd = "/usr/bin/mgmtia";
    final static String[] mgmtiaCmdArgs = {mgmtiaCmd, "-t", "-A", "-c", sqlCmd};
       
    /**
     * Instantiate a new seed provider.
     *
     * @param args seed provider parameters, not used
     */
    public SMSeedProvider(Map<String, String> args)
    {
        return;
    }
    
    public List<InetAddress> getSeeds() {

        // Every call resolves the names again. The name list is queried only until a load
        // succeeds, and then the DAO's cache is reused.
        return getSeedsByDAO();
    }

    private List<InetAddress> getSeedsByDAO() {
        String fcn_name = "getSeedsByDAO";
        
        SMLocatorDAO dao = SMLocatorDAO.getInstance();
        List<String> smList = dao.getSMs();
        // A null list means the DAO could not reach the database; returning an empty list keeps
        // callers free of null checks.
        if (smList == null) {
            logger.error(fcn_name + ": no SM list available from the database");
            return new ArrayList<InetAddress>();
        }
        
        List<InetAddress> inetList = new ArrayList<InetAddress> (smList.size());
        for (String sm: smList) {
            try {
                // A name that cannot be resolved is logged and skipped, so three SM names with one
                // unknown host yield two seeds.
                inetList.add(InetAddress.getByName(sm));
            } catch (UnknownHostException e) {
                logger.error(fcn_name + ": UnknownHostException received for  "  + sm, e);
            }
        }
        return inetList;
    }
}
