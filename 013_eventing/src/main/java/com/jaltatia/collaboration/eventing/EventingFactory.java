package com.jaltatia.collaboration.eventing;

import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.commons.lang.ArgAssert;

import java.security.ProviderException;
import java.util.List;

/**
 * Factory to access the services provided by the Eventing Service. The methods here are intended
 * to be used by producers and listeners of events. The facilities offered in this class are:
 *
 * --Event Producer Services
 *   - To produce events
 *   - To create meta data to associate with events
 *   - To create event data filters
 *
 * --Listener and Subscription Services
 *   - To subscribe to one, or groups of events
 *   - To 'ack' received events
 * --Checking to determine whether the Eventing Service is ready to be used
 *
 */
public final class EventingFactory
{

    /**
     * Volatile so that a delegate stored by one thread is seen by other threads, which read this
     * field without taking the lock.
     */
    private static volatile EventingFactoryDelegate eventingFactoryDelegate = null;
    /**
     * The class named here must be on the classpath and have a public static no-argument
     * getInstance() that returns an EventingFactoryDelegate.
     */
    private static String eventingFactoryImplName = "com.jaltatia.collaboration.eventing.internal.EventingFactoryInternalImpl";
    private static final Logger LOGGER = Logger.getLogger(EventingFactory.class);

    // Static factory; not to be instantiated.
    private EventingFactory()
    {
    }

    /**
     * Every public factory method goes through here, so a missing or broken implementation shows
     * up on the first call, not when the class loads.
     */
    private static EventingFactoryDelegate getEventingFactoryDelegate()
    {

        // Fast path: once the delegate is set, later calls return it without locking or
        // reflection.
        if (eventingFactoryDelegate == null)
        {
            try
            {

                synchronized (EventingFactory.class)
                {

                    // The implementation is loaded reflectively via its static getInstance() method.
                    Class<?> clazz = Class.forName(eventingFactoryImplName);
                    // invoke(null) because getInstance is static. A missing class, missing method,
                    // exception from getInstance or wrong return type all land in the catch below.
                    eventingFactoryDelegate = (EventingFactoryDelegate) clazz.getMethod("getInstance").invoke(null);

                }

            }
            catch (Exception e)
            {
                LOGGER.error("getEventingFactoryDelegate Could not find delegate class for EventingFactory");
                // ProviderException is unchecked, so callers see the failure without declaring it;
                // the reflective error is kept as the cause.
                throw new ProviderException("Failed to find delegate class for EventingFactory", e);
            }

        }

        return eventingFactoryDelegate;

    }

    /**
     * Creates an event producer object associated with a family and type of Eventing Service event, the
     * EventMetaData to be set with the event, and the event body.
     *
     * @param family (mandatory) Family of the event to be produced (e.g. user, device, feature)
     * @param type (mandatory) Type of the event to be produced (e.g. UserCreated)
     * @param metaData Meta-data to be published with the event produced. Must not be null.
     * @param eventBody Structure defining the event data to be delivered with the event.
     * @param version The version of the event being delivered - indicated by version of schema the event body will
     * follow.
     * @return an <code>EventProducer</code> object.
     */
    public static EventProducer createEventProducer(String family, String type, EventMetaData metaData, String eventBody,
            String version)
    {
        // Checked before the delegate is looked up, so a null metaData fails here even when no
        // implementation can be loaded. The other arguments are passed through unchecked.
        ArgAssert.assertNotNull(metaData, "metaData");
        return getEventingFactoryDelegate().createEventProducer(family, type, metaData, eventBody, version);
    }

    /**
     * Return a EventSubscriptionAttributes object to the consumer so that it can create and set
     * the subscription attributes specific to the consumer. The same object must be passed in to the Eventing
     * Services subscribe() method.
     *
     * @param family The family of events to subscribe to.
     * @param type The particular type of event to subscribe to.
     *
     * @return an <code>EventSubscriptionAttributes</code> object.
     */
    public static EventSubscriptionAttributes createEventSubscriptionAttributes(String family, String type)
    {
        return getEventingFactoryDelegate().createEventSubscriptionAttributes(family, type);
    }

    /**
     * Return a EventSubscriptionAttributes object to the consumer so that it can create and set
     * the subscription attributes specific to the consumer. The same object must be passed in to the Eventing
     * Services subscribe() method. <br>
     *
     * @param family The family of events to subscribe to.
     * @param types The list of event types to subscribe to.
     * @return an EventSubscriptionAttributes.
     */

    public static EventSubscriptionAttributes createEventSubscriptionAttributes(String family, List<String> types)
    {
        return getEventingFactoryDelegate().createEventSubscriptionAttributes(family, types);
    }

    /**
     * Return a EventSubscriptionAttributes object to the consumer so that it can create and set
     * the subscription attributes specific to the consumer. The same object must be passed in to the Eventing
     * Services subscribe() method. <br>
     *
     * @param family The family of events to subscribe to.
     *
     * @return an EventSubscriptionAttributes.
     */

    public static EventSubscriptionAttributes createEventSubscriptionAttributes(String family)
    {
        return getEventingFactoryDelegate().createEventSubscriptionAttributes(family);
    }

    /**
     * A filter is used to refine a subscription, or group of events - for instance only for a particular user.
     * <p/>
     * EventFilter filter = EventingFactory.createEventFilter();<br> filter.addCriterion(key, value);
     *
     * @return an <code>EventFilter</code> object.
     */
    public static EventFilter createEventFilter()
    {
        return getEventingFactoryDelegate().createEventFilter();
    }

    /**
     * Creates a <code>SubscriptionSelectionFilter</code> object which can be used with EventingService.querySubscriptions()
     * to select which subscriptions should be returned by that method.
     *
     * @return the newly-created <code>SubscriptionSelectionFilter</code> object.
     */
    public static SubscriptionSelectionFilter createSubscriptionSelectionFilter()
    {
        return getEventingFactoryDelegate().createSubscriptionSelectionFilter();
    }

    /**
     * Creates a <code>EventMetaData</code> object for producer-consumer communication.
     *
     * @return the newly-created <code>EventMetaData</code> object.
     */
    public static EventMetaData createEventMetaData()
    {
        return getEventingFactoryDelegate().createEventMetaData();
    }

    /**
     * The main entry point to the eventing service used by event listeners.
     */
    public static EventingService createEventingService()
    {
        return getEventingFactoryDelegate().createEventingService();
    }

    /**
     * Returns a value indicating whether the Eventing Services are ready to run. This should be checked before calling
     * any other eventing service methods.
     */
    public static boolean isEventingReady()
    {
        // Loading the implementation can itself fail, so this check throws ProviderException
        // rather than returning false in that case.
        return getEventingFactoryDelegate().isEventingReady();
    }

    /**
     * JUnit variable. Only for use in tests.
     */
    static String junit()
    {
        // Package-private, so only code in this package can reach it.
        return getEventingFactoryDelegate().junit();
    }

    /**
     * Clone of this object is not allowed
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Always throws, whether or not the class is Cloneable.
        throw new CloneNotSupportedException("Can't clone it");
    }

}
