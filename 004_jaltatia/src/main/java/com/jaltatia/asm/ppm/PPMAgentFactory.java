package com.jaltatia.asm.ppm;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Factory for getting the local PPMAgent.
 */
public class PPMAgentFactory
{
    private static volatile PPMAgent localInstance = null;
    private static final String EJB_NAME = "PPMAgentImpl";
    private static final Logger log = AsmLogger.getLogger(PPMAgentFactory.class);
    private static final String EJB_PATH = "java:global/ppm/ppmagent";    
    private static Object mutex  = new Object();
        
    /**
     * Return the local instance of PPMAgent.
     * @return the local instance of PPMAgent, or null if the EJB lookup fails.
     */
    public static PPMAgent localInstance() {
        // Fast path: the volatile read avoids locking once an agent has been found.
        if (localInstance != null) {
            return localInstance;
        }
        synchronized(mutex) {
            // Rechecked under the lock so that concurrent first callers share one lookup. A failed
            // lookup leaves the field null, so the next call tries again.
            if (localInstance == null) {
                localInstance = createLocalPPMAgent();
            }
        }
        return localInstance;
    }
    
    /**
     * Looks up the local PPMAgent EJB.
     * @return the local PPMAgent, or null if the lookup fails.
     */
    private static PPMAgent createLocalPPMAgent() {
        String fcn_name = "createLocalPPMAgent";
        PPMAgent myAgent = null;
        InitialContext ic = null;
        try {
            // Any NamingException is logged and turned into a null return value.
            ic = new InitialContext();
            myAgent = (PPMAgent) ic.lookup(EJB_PATH + "/" + EJB_NAME);
        } catch (NamingException e) {
            log.error(fcn_name + ": Received exception looking up EJB " + EJB_NAME + " for path " + EJB_PATH);
        } finally {
            if (ic != null) {
                try {
                    ic.close();
                } catch (NamingException e) {
                    // The lookup result does not depend on closing the context.
                }
            }
        }
        return myAgent;
    }
}
