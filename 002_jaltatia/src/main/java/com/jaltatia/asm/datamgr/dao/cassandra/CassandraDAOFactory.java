/*
 * Hands out one DAO of type D per host/port key and reuses it on later calls. On a miss it creates
 * a SessionDAO through UstoreDAOFactory, then calls D's public constructor that takes only a
 * SessionDAO, found by reflection. getDAOInstance is synchronized on the factory and also locks
 * mutex while checking and filling the map. If the constructor is missing or fails, the error is
 * logged and null is returned with nothing cached, so a later call with the same key tries again.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CassandraSSLOptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class CassandraDAOFactory<D extends SessionBasedDAO> {

    /**
     * A plain HashMap, read and written only inside getDAOInstance while its locks are held; a
     * null cConnInfo maps to the default host and CQL port key.
     */
    private Map<UstoreDAOFactory.HostPortKey,D> instances;
    /**
     * Every caller already holds the factory's monitor through the synchronized method, so this
     * lock is taken inside that one.
     */
    private Object mutex;
    private final Logger log = AsmLogger.getLogger(getClass());

    public CassandraDAOFactory() {
        instances = new HashMap<UstoreDAOFactory.HostPortKey,D>();
        mutex = new Object();
    }

    /**
     * @param cConnInfo (optional) holds connection information related to the Cassandra cluster
     *                  i.e. hostname, port number, MXBean port number and SSL options
     *
     * @param classD Class instance of D
     *
     * @return the Cassandra DAO
     */
    public synchronized D getDAOInstance(CassandraConnectionInfo cConnInfo, Class<D> classD) {
        final String fcn_name = "getDAOInstance";

        // create an instance of the SessionDAO in any event we'll use it as the ctor
        // parameter for the actual class D.
        SessionDAO sessionDAO = null;
        // With connection info the key also carries its connection management policy; the default
        // key is built from host and port alone.
        final UstoreDAOFactory.HostPortKey hPKey;
        if (cConnInfo != null) {
            hPKey = new UstoreDAOFactory.HostPortKey(cConnInfo.getHost(), cConnInfo.getPort(),
                                    cConnInfo.getConnMgmtPolicy());
        } else {
            hPKey = new UstoreDAOFactory.HostPortKey(UstoreDAOFactory.DFLT_HOST,
                                    UstoreDAOFactory.DFLT_CQL_PORT);
        }

        // Fast path: an existing DAO is returned without creating a SessionDAO.
        D rcInstance = instances.get(hPKey); // check if instance already exists for hPKey
        if (rcInstance != null) {
            return rcInstance;
        }

        // double-check under the mutex before creating a new instance
        synchronized(mutex) {
            rcInstance = instances.get(hPKey); // check if instance already exists for hPKey
            if (rcInstance == null) {
                if (cConnInfo != null) {
                    CassandraSSLOptions sslOptions = cConnInfo.getSslOptions();
                    // Without SSL options the policy is passed to createSessionDAO; the SSL
                    // overload gets the options instead and no policy.
                    if (sslOptions == null) {
                        sessionDAO = UstoreDAOFactory.createSessionDAO(cConnInfo.getHost(),
                                                                       cConnInfo.getPort(),
                                                                       cConnInfo.getJmxPort(),
                                                                       null, null, null,
                                                                       hPKey.getConnMgmtPolicy());
                    } else {
                        sessionDAO = UstoreDAOFactory.createSessionDAO(cConnInfo.getHost(),
                                                                       cConnInfo.getPort(),
                                                                       cConnInfo.getJmxPort(),
                                                                       null, null, null, sslOptions);
                    }
                } else {
                    // Without connection info the session uses a null host, port -1 and the fixed
                    // value 8085 in the JMX-port position.
                    sessionDAO = UstoreDAOFactory.createSessionDAO(null,
                                                                   -1,
                                                                   8085,
                                                                   null, null, null);
                }

                Constructor<D> constructorD = null;
                try {
                    // getConstructor finds only public constructors, so D needs a public
                    // constructor with exactly one SessionDAO parameter or this returns null.
                    constructorD = classD.getConstructor(SessionDAO.class);
                } catch (NoSuchMethodException | SecurityException e) {
                    log.error(fcn_name +
                              ": received exception from getConstructor", e);

                    // The SessionDAO created above is not stored when this returns null.
                    return null;
                }

                try {
                    rcInstance = constructorD.newInstance(sessionDAO);
                } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                    log.error(fcn_name +
                              ": received exception from newInstance", e);

                    return null;
                }

                // Only a fully constructed instance is cached, so later calls with an equal key
                // get this same object.
                instances.put(hPKey, rcInstance);
            }

            return rcInstance;
        }
    }
}
