package com.jaltatia.collaboration.service;

import com.jaltatia.collaboration.call.Call;

import java.io.Serializable;

/**
 * A <code>ServiceListener</code> is called back when notifications occur to an applications managed Service, such as a problem encountered
 * from the result of a execution attempt.
 */
public interface ServiceListener extends Serializable {
    
    /**
     * This event is linked to a previous request to remove the service from a particular
     * call. The event is triggered when the request was successfully processed by SIP Container.
     *
     * @param call - the call from which the service was supposed to be removed from
     */
    void removeServiceFromCallSucceeded(Call call);

    /**
     * This event is linked to a previous request to remove the service from a particular
     * call. The event is triggered when the request failed to be processed by the SIP Container.
     *
     * @param call - the call from which the service was supposed to be removed from
     * @param errorMsg - a textual description of the error encountered
     */
    void removeServiceFromCallFailed(Call call, String errorMsg);
}
