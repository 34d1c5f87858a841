package com.jaltatia.collaboration.bus.factory;

import com.jaltatia.collaboration.bus.CollaborationBusMessageHandler;
import com.jaltatia.collaboration.bus.CollaborationBusMessageHandlerImpl;
import com.jaltatia.common.logging.client.Logger;

/**
 * Factory class for CollaborationBusMessageHandlerImpl.
 * <p>
 * The Factory class will hold an instance of CollaborationBusMessageHandlerImpl,
 * this factory class will make sure that for the whole application only one instance of CollaborationBusMessageHandlerImpl
 * will be created and will be used by all the clients
 * <p>
 */
public final class CollaborationBusFactory {

    private static Logger logger = Logger.getLogger(CollaborationBusFactory.class);
    /**
     * Volatile so a thread that sees a non-null reference outside the lock also sees a fully built
     * handler. The double-checked locking below depends on this.
     */
    private static volatile CollaborationBusMessageHandlerImpl collaborationBus;    //shared data

    /**
     * There should be no instances of this class
     */
	private CollaborationBusFactory() {
	};

    

    /**
     * Returns the shared Jaltatia Collaboration Bus Message Handler, creating it on the first call
     * 
     * @param serviceName The name of the service connecting to the Bus
     * @param serviceVersion The version of the service connecting to the Bus
     * @return CollaborationBusMessageHandler The Collaboration Bus Message Handler
     */

    public static CollaborationBusMessageHandler getCollaborationBusMessageHandlerInstance(String serviceName, String serviceVersion) {

       
            CollaborationBusMessageHandlerImpl bus = collaborationBus;
            if ( bus == null ) {
                synchronized(CollaborationBusMessageHandlerImpl.class) {
                    // Checked again under the lock because another thread may have created the
                    // handler while this one waited. Without it, two handlers would be built.
                    bus = collaborationBus;
                    if (bus == null) {
                        
                        //getting the first instance of the collaborationBus
                        
                        logger.info("CollaborationBusFactory: getting a new Message Handler for service "+serviceName+"-"+serviceVersion);
                        
                        // Only the first caller's name and version configure the shared handler.
                        // Later callers get this instance whatever they pass.
                        bus = new CollaborationBusMessageHandlerImpl(serviceName,serviceVersion);
                        collaborationBus = bus;
            }
                }
            } else {
                if (logger.isFinerEnabled() ) {
                logger.finer("CollaborationBusFactory: Service " + serviceName + "-"+ serviceVersion
                               + " is getting an existing Message Handler that has already been setup for service " + bus.getServiceName()+"-"+bus.getServiceVersion());
                }
                
                //If the requested service is different than the one configured for the bus , log a warning
                if((!(serviceName.equals(bus.getServiceName()))))
                {
                  // Only the name is compared, so a different version alone gives no warning. The
                  // existing handler is returned either way.
                  logger.warn("CollaborationBusFactory: service mismatch");  
                  logger.warn("requested:"+serviceName+"+"+serviceVersion);
                  logger.warn("existing:"+bus.getServiceName()+"-"+bus.getServiceVersion());
                }
        }
            return bus;
    }


    public static void closeBus()
    {
        synchronized(CollaborationBusMessageHandlerImpl.class) {
        CollaborationBusMessageHandlerImpl bus = collaborationBus;
        if ( bus != null) {
            // Clearing the field lets the next getter call build a new handler from that caller's
            // name and version.
            collaborationBus = null;
            bus.close();
        }
        }
 
    }

   
}
