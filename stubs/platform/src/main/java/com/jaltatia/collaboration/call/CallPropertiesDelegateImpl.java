/*
 * Stand-in for the platform's CallPropertiesDelegate (loaded by name by CallProperties): every call
 * the CallContainer stand-in holds is hosted on this node, and the container is the provider.
 */
package com.jaltatia.collaboration.call;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CallPropertiesDelegateImpl implements CallPropertiesDelegate {

    public String getNodeThatHostsCall(Call call) throws UnknownHostException {
        if (!isHostedOnLocalNode(call)) {
            throw new UnknownHostException("No node hosts call " + (call == null ? null : call.getId()));
        }
        return InetAddress.getLocalHost().getHostName();
    }

    public boolean isHostedOnLocalNode(Call call) {
        return CallContainer.hosts(call);
    }

    public String getCallProvider(Call call) {
        return isHostedOnLocalNode(call) ? CallContainer.class.getName() : null;
    }
}
