package com.jaltatia.collaboration.service;

import com.jaltatia.collaboration.call.Call;

/**
 * Package-private, so only classes in this package can supply the implementation that
 * ServiceManager registers and forwards to.
 */
interface ServiceManagerInterface {
    
    /**
     * The method requests the Feature Interface container to remove the implementor of this interface
     * from handling the supplied call. This call is made in response to Application's request to remove
     * the service from the call.
     * This method explicitly terminates any relationship between this service instance and the related call.
     * @param call - a reference to the call from which the service should be removed
     * @throws NullPointerException - if call is null
     */
    void removeServiceFromCall(Call call);
    
}
