package com.jaltatia.collaboration.call;

import java.net.UnknownHostException;

/**
 * Call Properties Delegate interface for accessing the vendor specific attributes on the backend of a {@link Call}
 */
interface CallPropertiesDelegate {

    /**
     * Method to get the node that that hosts the call
     *
     * @param call
     *            The call instance
     * @return The host name of the system hosting the call
     * @throws UnknownHostException
     */
    String getNodeThatHostsCall(Call call) throws UnknownHostException;

    /**
     * Method to determine whether the call is hosted on the local node
     *
     * @param call
     *            The call instance
     * @return True if the call is hosted on the local node
     */
    boolean isHostedOnLocalNode(Call call);

    /**
     * Method that returns the call provider
     *
     * @param call
     *            The call instance
     * @return The call provider name
     */
    String getCallProvider(Call call);
}
