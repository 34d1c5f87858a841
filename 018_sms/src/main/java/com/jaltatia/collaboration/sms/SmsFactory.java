/*
 * Builds SMS requests by forwarding to a single delegate created through reflection. On first use,
 * the code loads the class named in smsFactoryImplName and calls its public (String, String)
 * constructor with the service name and version from ServiceUtil's descriptor. Double-checked
 * locking on the class creates the delegate once, and later calls reuse it. Lookup and
 * construction failures are rethrown as ProviderException.
 */
package com.jaltatia.collaboration.sms;

import com.jaltatia.zephyr.platform.dal.api.ServiceDescriptor;
import com.jaltatia.zephyr.platform.dal.api.ServiceUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.ProviderException;
import java.util.List;

/**
 * The SMS factory enables a client application to construct an SMS request.
 */
public final class SmsFactory {

    /**
     * Volatile lets a thread that reads a non-null value outside the lock also see a fully built
     * delegate.
     */
    private static volatile SmsFactoryDelegate smsFactoryDelegate = null;
    private static String smsFactoryImplName = "com.jaltatia.collaboration.sms.SmsFactoryImpl";
    private static String serviceName = null;
    private static String serviceVersion = null;
    /**
     * When true, the descriptor lookup is skipped and the constructor gets the current serviceName
     * and serviceVersion, which are null unless already set.
     */
    private static boolean junitTestInProgress = false;

    private static SmsFactoryDelegate getSmsFactoryDelegate() {
        if (smsFactoryDelegate == null) {
            synchronized (SmsFactory.class) {
                // A second check inside the lock is needed because another thread may have built
                // the delegate while this one waited; without it a second instance would replace
                // the first.
                if (smsFactoryDelegate != null) {
                    return smsFactoryDelegate;
                }
                if (junitTestInProgress == false) {
                    final ServiceDescriptor serviceDescriptor = ServiceUtil.getServiceDescriptor();
                    serviceName = serviceDescriptor.getName();
                    serviceVersion = serviceDescriptor.getVersion();
                }

                Class<?> clazz = null;
                try {
                    // A failed class lookup is rethrown with the class name and name/version so
                    // the cause can be diagnosed.
                    clazz = Class.forName(smsFactoryImplName);
                } catch (Exception e) {
                    throw new ProviderException("forName: Failed to find delegate class for SmsFactory (" + smsFactoryImplName + ") name/version=" + serviceName + "/"
                            + serviceVersion, e);
                }

                Constructor<?> clazzConstructor = null;
                try {
                    // The implementation must expose a public constructor taking exactly two
                    // Strings, which receive the name and then the version.
                    clazzConstructor = clazz.getConstructor(new Class<?>[] { String.class, String.class });
                } catch (Exception e) {
                    throw new ProviderException("getConstructor: Failed to find delegate class for SmsFactory (" + smsFactoryImplName + ") name/version=" + serviceName
                            + "/" + serviceVersion, e);
                }

                try {
                    // The cast sits outside the catch clauses, so a class not implementing
                    // SmsFactoryDelegate fails with ClassCastException rather than
                    // ProviderException.
                    smsFactoryDelegate = (SmsFactoryDelegate) clazzConstructor.newInstance(new Object[] { serviceName, serviceVersion });
                } catch (InstantiationException e) {
                    throw new ProviderException("newInstance(InstantiationException): Failed to find delegate class for SmsFactory (" + smsFactoryImplName + ") name/version="
                            + serviceName + "/" + serviceVersion + "\n" + e, e);
                } catch (IllegalAccessException e) {
                    throw new ProviderException("newInstance(IllegalAccessException): Failed to find delegate class for SmsFactory (" + smsFactoryImplName + ") name/version="
                            + serviceName + "/" + serviceVersion + "\n" + e, e);
                } catch (IllegalArgumentException e) {
                    throw new ProviderException("newInstance(IllegalArgumentException): Failed to find delegate class for SmsFactory (" + smsFactoryImplName + ") name/version="
                            + serviceName + "/" + serviceVersion + "\n" + e, e);
                } catch (InvocationTargetException e) {
                    // This exception wraps whatever the implementation's constructor threw, so its
                    // cause is appended to the message.
                    throw new ProviderException("newInstance(InvocationTargetException): Failed to find delegate class for SmsFactory (" + smsFactoryImplName + ") name/version="
                            + serviceName + "/" + serviceVersion + "\n" + (e + " target exception=" + e.getMessage() + " target cause=" + e.getCause()
                            + " target localized message=" + e.getLocalizedMessage()), e);
                }
            }
        }

        return smsFactoryDelegate;
    }

    /**
     * Creates a single destination SMS request.
     * @param recipient The single destination telephone number to send an SMS to.
     * @param message The text to send.
     * @return An SMS request ready for sending.
     */
    public static SmsRequest createSmsRequest(String recipient, String message) {
        return getSmsFactoryDelegate().getSmsRequest(recipient, message);
    }

    /**
     * Creates a multicast destination SMS request.
     * @param recipients List of destination telephone numbers to send an SMS to.
     * @param message The text to send.
     * @return An SMS request ready for sending.
     */
    public static SmsRequest createSmsRequest(List<String> recipients, String message) {
        // The check runs before the delegate is touched, so an oversized list never triggers
        // delegate creation; for example, 100 recipients pass and 101 throw.
        if (recipients.size() > SmsConstants.MAX_REQUESTS) {
            throw new IllegalArgumentException(SmsConstants.EXCEEDED_MAX_REQUESTS_ERROR_MESSAGE);
        }
        return getSmsFactoryDelegate().getSmsRequest(recipients, message);
    }

}
