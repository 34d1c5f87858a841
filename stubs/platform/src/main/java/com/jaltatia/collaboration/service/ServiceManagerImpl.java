/*
 * Stand-in for the platform's ServiceManager backend (set through setInstance by the CallContainer
 * stand-in): removing the service from a call the container holds succeeds, any other call fails;
 * the deployed ServiceListeners hear the result.
 */
package com.jaltatia.collaboration.service;

import com.jaltatia.collaboration.call.Call;
import com.jaltatia.collaboration.call.CallContainer;

public final class ServiceManagerImpl implements ServiceManagerInterface {

    public static void start() {
        if (ServiceManager.getInstance() == null) {
            ServiceManager.setInstance(new ServiceManagerImpl());
        }
    }

    public void removeServiceFromCall(Call call) {
        boolean held = CallContainer.hosts(call);
        for (ServiceListener listener : CallContainer.listeners(ServiceListener.class)) {
            if (held) {
                listener.removeServiceFromCallSucceeded(call);
            } else {
                listener.removeServiceFromCallFailed(call, "Call " + (call == null ? null : call.getId()) + " is not active");
            }
        }
    }
}
