package com.jaltatia.collaboration.call;

import java.net.UnknownHostException;
import java.security.ProviderException;

/**
 * This class allows access to the vendor specific attributes on the backend of a {@link Call} for the consumers of the {@link Call} interface.
 *
 * A backend specific delegate implements the CallPropertiesDelegate interface.
 */
public final class CallProperties {

    /**
     * The singleton instance of the call properties delegate.
     */
    private static volatile CallPropertiesDelegate callPropertiesDelegate;

    /**
     * The default impl class of the call properties delegate.
     */
    private static String callPropertiesDelegateImpl = "com.jaltatia.collaboration.call.CallPropertiesDelegateImpl";

    /**
     * Private constructor
     */
    private CallProperties() {}

    /**
     * @return the CallPropertiesDelegate instance
     */
    private static CallPropertiesDelegate getCallAttributeDelegate() {

        // Double-checked locking. The field is volatile, so a thread taking this unlocked path
        // sees a fully constructed delegate.
        if (callPropertiesDelegate == null) {
            // The delegate is created lazily and only once, even when several threads ask for it
            synchronized (CallProperties.class) {
                if (callPropertiesDelegate == null) {
                    Class<?> clazz = null;
                    try {
                        // The implementation is loaded by name, so this class has no compile-time
                        // dependency on it. A lookup failure is rethrown as the unchecked
                        // ProviderException.
                        clazz = Class.forName(callPropertiesDelegateImpl);
                    } catch (Exception e) {
                        throw new ProviderException("Failed to find delegate class for CallProperties", e);
                    }

                    try {

                        // The class needs an accessible no-arg constructor. A failed cast is also
                        // caught below. The field stays null on any failure, so the next call
                        // tries again.
                        callPropertiesDelegate = (CallPropertiesDelegate) clazz.newInstance();
                    } catch (Exception e) {
                        throw new ProviderException("Failed to create delegate class for CallProperties " + e.getLocalizedMessage(), e);
                    }
                }
            }
        }
        return callPropertiesDelegate;
    }

    /**
     * Method to get the host name of the system that is hosting the call.
     * @param call
     *      Instance of Call
     * @return (String) Host name
     * @throws UnknownHostException
     */
    public static String getNodeThatHostsCall(Call call) throws UnknownHostException {
        return getCallAttributeDelegate().getNodeThatHostsCall(call);
    }

    /**
     * Method to determine if the Call is hosted on the local node or not.
     * @param call
     *      Instance of Call
     * @return true if the the call is hosted on the local node
     */
    public static boolean isHostedOnLocalNode(Call call) {
        return getCallAttributeDelegate().isHostedOnLocalNode(call);
    }

    /**
     * Method to get the call provider
     *
     * @param call
     *      Instance of Call
     * @return The call provider name
     */
    public static String getCallProvider(Call call) {
        return getCallAttributeDelegate().getCallProvider(call);
    }

}
