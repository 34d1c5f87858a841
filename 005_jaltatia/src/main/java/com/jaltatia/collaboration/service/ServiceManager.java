package com.jaltatia.collaboration.service;

import com.jaltatia.collaboration.call.Call;
import com.jaltatia.common.logging.client.Logger;

public final class ServiceManager {
    
    private static final Logger logger = Logger.getLogger(ServiceManager.class);
    
    private static ServiceManagerInterface instance;
    
    /* not accessible */
    private ServiceManager() {
    }
    
    /**
     * The first non-null registration wins. Later calls only log an error and leave the instance
     * unchanged.
     */
    static synchronized void setInstance(ServiceManagerInterface inst) {
        if (instance == null) {
            instance = inst;
        }
        else {
            logger.error("cannot reassign ServiceManagerInterface");
        }
    }
    
    /**
     * Synchronized like setInstance, so readers see the registered instance once it is set.
     */
    static synchronized ServiceManagerInterface getInstance() {
        return instance;
    }
    
    /**
     * The method requests the Feature Interface container to remove the implementer of this interface
     * from handling the supplied call. This call is made in response to Application's request to remove
     * the service from the call.
     * This method explicitly terminates any relationship between this service instance and the related call.
     * @param call - a reference to the call from which the service should be removed
     * @throws NullPointerException - if call is null
     */
    public static void removeServiceFromCall(Call call) {
        // Null until setInstance has run, in which case the next line throws NullPointerException.
        ServiceManagerInterface managerInterface = getInstance();
        managerInterface.removeServiceFromCall(call);
    }
    
}
