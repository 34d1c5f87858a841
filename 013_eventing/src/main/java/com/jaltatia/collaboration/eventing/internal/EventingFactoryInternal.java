package com.jaltatia.collaboration.eventing.internal;

import com.jaltatia.collaboration.util.logger.Logger;

import java.lang.reflect.Method;
import java.security.ProviderException;

/**
 * Factory class to access internal eventing interfaces.
 */
public final class EventingFactoryInternal
{

    /**
     * volatile, so a delegate assigned under the lock is visible to threads that read it through
     * the unlocked null check.
     */
    private static volatile EventingFactoryInternalDelegate eventingFactoryInternalDelegate;
    /**
     * Loaded by name at runtime. The class must expose a public static no-argument getInstance()
     * that returns an EventingFactoryInternalDelegate.
     */
    private static String eventingFactoryInternalImplName = "com.jaltatia.collaboration.eventing.internal.EventingFactoryInternalImpl";
    private final static Logger LOGGER = Logger.getLogger(EventingFactoryInternal.class);

    private EventingFactoryInternal()
    {
    }

    /**
     * Discovers and returns a concrete implementation of {@link EventingFactoryInternalDelegate}
     *
     * @return EventingFactoryInternalDelegate
     */
    private static EventingFactoryInternalDelegate getEventingFactoryInternalDelegate()
    {
        if (null == eventingFactoryInternalDelegate)
        {
            LOGGER.finest("EventingFactoryInternalDelegate Need to assign delegate");
            try
            {
                // There is no second null check inside the lock. Threads that pass the outer check
                // one after another each call getInstance, and the last assignment stands.
                synchronized (EventingFactoryInternal.class)
                {
                    Class<?> implClass = Class.forName(eventingFactoryInternalImplName);

                    Method getInstanceMethod = implClass.getMethod("getInstance");
                    // The target is null because getInstance is static.
                    eventingFactoryInternalDelegate = (EventingFactoryInternalDelegate) getInstanceMethod.invoke(null);
                }
            }
            catch (Exception e)
            {
                LOGGER.error("getEventingFactoryInternalDelegate Could not find delegate class for EventingFactoryInternal");
                // Any failure becomes an unchecked ProviderException: a missing class, a missing
                // method, a wrong return type, or getInstance throwing. Nothing is cached then, so
                // the next call tries again.
                throw new ProviderException("Failed to find delegate class for " + "EventingFactoryInternal", e);
            }
        }
        return eventingFactoryInternalDelegate;
    }

    /**
     * Creates an {@link EventExtended}
     *
     * @param family The {@code family} of the event.
     * @param name The {@code name} of the event.
     * @return An {@link EventExtended}
     */
    public static EventExtended createEventExtended(String family, String name)
    {
        return getEventingFactoryInternalDelegate().createEventExtended(family, name);
    }

    /**
     * Locates an {@link com.jaltatia.collaboration.eventing.EventListener}
     *
     * @return A {@link String} identifying the {@link com.jaltatia.collaboration.eventing.EventListener}
     */
    public static String findEventListener()
    {
        return getEventingFactoryInternalDelegate().findEventListener();
    }

    /**
     * Get a new instance of EventingServiceInternal
     *
     * @return An {@link EventingServiceInternal}
     */
    public static EventingServiceInternal createEventingServiceInternal()
    {
        return getEventingFactoryInternalDelegate().createEventingServiceInternal();
    }

    /**
     * Delegates to {@link EventingFactoryInternalDelegate#junit()}.
     *
     * @return The value returned by the delegate.
     */
    static String junit()
    {
        return getEventingFactoryInternalDelegate().junit();
    }

    /**
     * Override the clone method.
     *
     * @return An exception is always thrown here.
     * @throws CloneNotSupportedException An exception is always thrown here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Always throws; no copy of this factory is ever produced.
        throw new CloneNotSupportedException("Can't clone it");
    }
}
