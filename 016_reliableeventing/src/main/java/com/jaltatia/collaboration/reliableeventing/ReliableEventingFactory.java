/*
 * Hands out ReliableEventHelper and DestinationNameBuilder instances by loading a delegate class
 * by name through reflection and caching one instance of it in a static field. getHelper() first
 * tries to learn the service name and version by reflectively calling a descriptor lookup. When
 * both come back as non-empty strings, it builds the delegate through a two-string constructor;
 * otherwise it uses the no-argument constructor. Whichever path creates the delegate first wins,
 * and every later call returns that cached instance whatever name and version it passes. Failures
 * to load or construct the delegate surface as the unchecked ProviderException.
 */
package com.jaltatia.collaboration.reliableeventing;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProviderException;

/**
 * Factory class to get your helper class implementation.
 *
 */
public final class ReliableEventingFactory
{

    /**
     * The single shared delegate is volatile, so a reference written inside the lock is seen by
     * other threads, and nothing here ever resets it once set.
     */
    private static volatile ReliableEventingFactoryDelegate reliableEventingFactoryDelegate;
    /**
     * Fully qualified name of the delegate class; the loaded class must implement
     * ReliableEventingFactoryDelegate, or the cast at creation throws a ClassCastException that
     * none of the catches wrap.
     */
    private static String reliableEventingFactoryImplName = "com.jaltatia.collaboration.reliableeventing.ReliableEventFactoryImpl";

    /**
     * Class and method names used for the optional reflective lookup of the service name and
     * version; when these classes are not on the classpath, the lookup yields nothing and no error
     * is raised.
     */
    private static String serviceUtilClassName = "com.jaltatia.zephyr.platform.dal.api.ServiceUtil";
    private static String serviceDescriptorClassName = "com.jaltatia.zephyr.platform.dal.api.ServiceDescriptor";
    private static String getServiceDescriptorMethodName = "getServiceDescriptor";
    private static String serviceNameMethodName = "getName";
    private static String serviceVersionMethodName = "getVersion";

    /**
     * Private constructor, since only static members are used.
     */
    private ReliableEventingFactory()
    {
        //Do nothing
    }

    /**
     * Lazily creates the delegate through its public no-argument constructor; because the lock is
     * taken on every call, creation happens at most once even when several threads make the first
     * call together.
     */
    private static ReliableEventingFactoryDelegate getReliableEventingFactoryDelegate()
    {
        synchronized(ReliableEventingFactory.class)
        {
            if (reliableEventingFactoryDelegate == null)
            {
                Class<?> clazz;
                try
                {
                	// Any Exception from loading the class, such as ClassNotFoundException, is
                	// wrapped in a ProviderException whose message names the class.
                	clazz = Class.forName(reliableEventingFactoryImplName);
                }
                catch( Exception e )
                {
                    throw new ProviderException("forName: Failed to find delegate class for ReliableEventingFactory ("
                                        + reliableEventingFactoryImplName + ") ", e);
                }

                Constructor <?> clazzConstructor;
                try
                {
                	// Requires a public no-argument constructor; NoSuchMethodException or
                	// SecurityException is wrapped.
                	clazzConstructor = clazz.getConstructor();
                }
                catch (Exception exception)
                {
                    throw new ProviderException("getConstructor: Failed to find delegate class for ReliableEventingFactory ("
                        + reliableEventingFactoryImplName + ") ", exception);
                }

                try
                {
                	// InvocationTargetException carries an exception thrown by the delegate's own
                	// constructor, and each reflective failure gets its own message prefix to show
                	// which step failed.
                	reliableEventingFactoryDelegate = (ReliableEventingFactoryDelegate) clazzConstructor.newInstance();
                }
                catch( InstantiationException exception )
                {
                    throw new ProviderException("newInstance(InstantiationException): Failed to find delegate class for ReliableEventingFactory ("
                                        + reliableEventingFactoryImplName + ") ", exception);
                }
                catch( IllegalAccessException exception )
                {
                    throw new ProviderException("newInstance(illegalAccessException): Failed to find delegate class for ReliableEventingFactory ("
                                        + reliableEventingFactoryImplName + ") ", exception);
                }
                catch( IllegalArgumentException exception )
                {
                    throw new ProviderException("newInstance(illegalArgumentException): Failed to find delegate class for ReliableEventingFactory ("
                                        + reliableEventingFactoryImplName + ") ", exception);
                }
                catch( InvocationTargetException exception )
                {
                    throw new ProviderException("newInstance(invocationTargetException): Failed to find delegate class for ReliableEventingFactory ("
                                        + reliableEventingFactoryImplName + ") ", exception);
                }

            }
        }
        return reliableEventingFactoryDelegate;
    }

    /**
     * Same lazy creation, but it passes the service name and version to a public (String, String)
     * constructor; if a delegate already exists, both arguments are ignored and the cached
     * instance is returned.
     */
    private static ReliableEventingFactoryDelegate getReliableEventingFactoryDelegate(String serviceName,
            String serviceVersion)
    {
        synchronized(ReliableEventingFactory.class)
        {
            if (reliableEventingFactoryDelegate == null)
            {
                Class<?> clazz;
                try
                {
                    clazz = Class.forName(reliableEventingFactoryImplName);
                }
                catch( Exception e )
                {
                    throw new ProviderException("forName: Failed to find delegate class for ReliableEventingFactory ("
                                        + reliableEventingFactoryImplName + ") " + "name/version=" + serviceName + "/" + serviceVersion, e);
                }

                Constructor <?> clazzConstructor;
                try
                {
                	// The delegate class must declare a public constructor taking two Strings for
                	// this path to succeed.
                	clazzConstructor = clazz.getConstructor(String.class, String.class);
                }
                catch (Exception exception)
                {
                    throw new ProviderException("getConstructor: Failed to find delegate class for ReliableEventingFactory ("
                        + reliableEventingFactoryImplName + ") " + "name/version=" + serviceName + "/" + serviceVersion, exception);
                }

                try
                {
                	// Arguments go in the order name, then version; nothing here checks them, so
                	// nulls from the public overload reach the constructor as they are.
                	reliableEventingFactoryDelegate = (ReliableEventingFactoryDelegate) clazzConstructor.newInstance(serviceName, serviceVersion);
                }
                catch( InstantiationException exception )
                {
                    throw new ProviderException("newInstance(InstantiationException): Failed to find delegate class for ReliableEventingFactory ("
                                        + reliableEventingFactoryImplName + ") " + "name/version=" + serviceName + "/" + serviceVersion + "\n" , exception);
                }
                catch( IllegalAccessException exception )
                {
                    throw new ProviderException("newInstance(illegalAccessException): Failed to find delegate class for ReliableEventingFactory ("
                                        + reliableEventingFactoryImplName + ") " + "name/version=" + serviceName + "/" + serviceVersion + "\n" , exception);
                }
                catch( IllegalArgumentException exception )
                {
                    throw new ProviderException("newInstance(illegalArgumentException): Failed to find delegate class for ReliableEventingFactory ("
                                        + reliableEventingFactoryImplName + ") " + "name/version=" + serviceName + "/" + serviceVersion + "\n" , exception);
                }
                catch( InvocationTargetException exception )
                {
                    throw new ProviderException("newInstance(invocationTargetException): Failed to find delegate class for ReliableEventingFactory ("
                                        + reliableEventingFactoryImplName + ") " + "name/version=" + serviceName + "/" + serviceVersion + "\n" , exception);
                }

            }
        }
        return reliableEventingFactoryDelegate;
    }
    /**
     * Gets an instance of a object that implements the {@link ReliableEventHelper} interface. The service name and version will be constructed
     * based on the DAL ServiceDescriptor getName() and getVersion() when available.
     *
     * @return ReliableEventHelper instance
     */
    public static ReliableEventHelper getHelper()
     {
      //Get from DAL
        StringBuffer serviceName = new StringBuffer();
        // The two StringBuffers act as out-parameters: the lookup appends to them and leaves them
        // empty when it finds nothing.
        StringBuffer serviceVersion = new StringBuffer();

       checkandObtainServiceNameVersionInfo(serviceName,serviceVersion);
       // Both values must be non-empty. For example, a descriptor returning name "orders" with a
       // null version appends nothing, so both buffers stay empty and the no-argument path is
       // taken.
       if(serviceName.length() != 0 && serviceVersion.length() != 0)
       {
           return getReliableEventingFactoryDelegate(serviceName.toString(), serviceVersion.toString()).getReliableEventHelper();
       }
       return getReliableEventingFactoryDelegate().getReliableEventHelper();
   }

    /**
     * Gets an instance of a object that implements the {@link ReliableEventHelper} interface.
     *
     * @param serviceName The name of your service
     * @param serviceVersion The version of your service
     * @return ReliableEventHelper instance
    */
    public static ReliableEventHelper getHelper(String serviceName, String serviceVersion)
    {
        // Uses the caller's values directly, with no descriptor lookup; they are ignored if the
        // delegate was already created.
        return getReliableEventingFactoryDelegate(serviceName, serviceVersion).getReliableEventHelper();
    }
    /**
     * Gets a DestinationNameBuilder
     *
     * @return DestinationNameBuilder instance
    */
    public static DestinationNameBuilder getDestinationNameBuilder()
    {
        // Always goes through the no-argument path, so if this is called first, the cached
        // delegate is one built without a service name or version.
        return getReliableEventingFactoryDelegate().getNameBuilder();
    }

    /**
     * Loads both descriptor classes by name; if either is missing, the buffers are left untouched
     * and the caller falls back to the no-argument path.
     */
    private static void checkandObtainServiceNameVersionInfo(StringBuffer serviceName, StringBuffer serviceVersion)
    {
        Class serviceUtilClass = null;
        Class serviceDescriptorClass = null;

        try {
            serviceUtilClass = Class.forName(serviceUtilClassName);
            serviceDescriptorClass = Class.forName(serviceDescriptorClassName);
        } catch (ClassNotFoundException clnfException) {
            // DAL classes are not on the classpath; leave name and version empty
            serviceUtilClass = null;
            serviceDescriptorClass = null;
        }

        if (serviceUtilClass != null && serviceDescriptorClass != null) {
            invokeserviceDescriptorMethods(serviceUtilClass, serviceDescriptorClass,serviceName,serviceVersion);
        }
    }

    private static void invokeserviceDescriptorMethods(Class serviceUtilClass , Class serviceDescriptorClass,
            StringBuffer serviceName, StringBuffer serviceVersion) {

        Object objserviceName;
        Object objserviceVersion;
        Object serviceDescriptor;
        Method serviceDescriptorMethod;
        Method serviceNameMethod;
        Method serviceVersionMethod;
        try {
            // Finds the public no-argument descriptor lookup on the utility class and invokes it;
            // a null descriptor skips the rest and leaves the buffers empty.
            serviceDescriptorMethod = serviceUtilClass.getMethod(getServiceDescriptorMethodName, null);
            serviceDescriptor = serviceDescriptorMethod.invoke(serviceUtilClass , null);
            if (serviceDescriptor != null) {
                // The name and version getters are looked up on the descriptor class by name, not
                // on the runtime class of the returned object.
                serviceNameMethod = serviceDescriptorClass.getMethod(serviceNameMethodName, null);
                objserviceName = serviceNameMethod.invoke(serviceDescriptor, null);

                serviceVersionMethod = serviceDescriptorClass.getMethod(serviceVersionMethodName, null);
                objserviceVersion = serviceVersionMethod.invoke(serviceDescriptor, null);
                // Any reflective failure in the steps above lands in the catch below and is
                // dropped, so the caller simply sees empty buffers.
                checkAndUpdateServiceVersionDetails(objserviceName,objserviceVersion,serviceName,serviceVersion);
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException |
                 IllegalArgumentException | InvocationTargetException ex) {
            // Descriptor lookup failed; leave name and version empty
        }
    }

    private static void checkAndUpdateServiceVersionDetails(Object objserviceName, Object objserviceVersion,
            StringBuffer serviceName, StringBuffer serviceVersion) {

        // Appends only when both values are Strings, so name and version are either set together
        // or not at all; an empty string is still appended but later fails the length check in
        // getHelper().
        if(objserviceName != null && objserviceVersion != null && objserviceName instanceof String && objserviceVersion instanceof String)
        {
            serviceName.append((String) objserviceName);
            serviceVersion.append((String) objserviceVersion);
        }
    }
}
