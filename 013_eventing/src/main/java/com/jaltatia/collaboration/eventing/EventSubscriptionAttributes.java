package com.jaltatia.collaboration.eventing;

import java.io.Serializable;
import java.util.List;

/**
 * Subscriptions can be placed for set of related events of a family (e.g. all 'user' lifecycle events).
 * <br> An <code>EventSubscriptionAttributes</code> object is used to represent the attributes of a subscription. This
 * object is passed in to the <code>EventingService.subscribe()</code> method and returned by <code>EventingFactory.createEventSubscriptionAttributes()</code>.
 * <br> The following must be set for any subscription:
 * <ul>
 * <li>At least one event type must be added using <code>addEventType()</code>.
 * <li>A consumer name and version must be set using <code>setConsumerName()</code> and <code>setConsumerVersion()</code>.
 * </ul>
 * Other attributes can be set optionally, and are as follows:
 * <ul>
 * <li>Event filter, set using <code>setFilter()</code>.
 * <li>Private data to be associated with the subscription (e.g. used for a unique ID for the subscription).
 * </ul>
 *
 */
public interface EventSubscriptionAttributes
{
    /**
     * Adds a type to the set of events for this subscription.
     *
     * @param type
     * The event type to add.
     * @return The EventSubscriptionAttributes object.
     */
    public EventSubscriptionAttributes addEventType(String type);

    /**
     * Gets the list of event types of this subscription.
     *
     * @return A collection of the types of events being subscribed for.
     */
    public List<String> getEventTypeList();

    /**
     * Subscription specific data. Used to 'tag' the subscription and its events with the subscription-
     * private data. This can be any serializable object.
     *
     * @param privateData Developer specific object that is used to tag the subscription and event with matching key
     * values.
     *
     */
    public EventSubscriptionAttributes setConsumerPrivateData(Serializable privateData);

    /**
     * Sets the event filter for the subscription.
     *
     * @param eventfilter The EventFilter object. Note that the eventfilter specified here must have the criterion information set in it before calling this
     * method.
     */
    public EventSubscriptionAttributes setFilter(EventFilter eventfilter);

    /**
     * The consumer name is required for every subscription. Preferred-version delivery and
     * population also use it to pick the event shape.
     */
    public EventSubscriptionAttributes setConsumerName(String consumerName);

    /**
     * The version is required even when only population in the preferred version is requested.
     */
    public EventSubscriptionAttributes setConsumerVersion(String consumerVersion);

    /**
     * Marks this subscription to indicate that published events need not come back in their originally published
     * 'version shape' but should be delivered in 'preferred version' shape, as per that defined by the
     * {@link #setConsumerName setConsumerName()} and {@link #setConsumerVersion setConsumerVersion()} methods.
     *
     * @return this
     */
    public EventSubscriptionAttributes setDeliverToPreferredVersion();

    /**
     * Marks this subscription as not doing a preferred version delivery. Events will be delivered as per the version
     * as they were published.
     *
     * @return this
     */
    public EventSubscriptionAttributes clearDeliverToPreferredVersion();

    /**
     * Marks this subscription to indicate that published events need not come back in their originally published
     * 'version shape' but should be populated in 'preferred version' shape, as per that defined by the
     * {@link #setConsumerName setConsumerName()} and {@link #setConsumerVersion setConsumerVersion(String version)} methods.
     *
     * Note: Marking a subscription for preferred version population still requires the consumer to set the consumer
     * version.
     *
     * @return this
     */
    public EventSubscriptionAttributes setPopulateConsumerPreferredVersion();

    /**
     * Marks this subscription as not doing a preferred version population. Events will be delivered as per the version
     * as they were published.
     *
     * @return this
     */
    public EventSubscriptionAttributes clearPopulateConsumerPreferredVersion();

    /**
     * Marks this subscription to indicate that event delivery should be based on matching the
     * <b>user service profile family ID</b> instead of the <b>user family ID</b>.
     *
     * @return this
     */
    public EventSubscriptionAttributes setMatchConsumerToUserViaServiceProfile();

    /**
     * Marks this subscription to indicate that event delivery should be based on matching the <b>user family ID</b >
     * instead of the <b>user service profile family ID</b>.
     *
     * @return this
     */
    public EventSubscriptionAttributes clearMatchConsumerToUserViaServiceProfile();

    /**
     *
     * @return the family for the subscription object
     */
    public String getFamily();

    /**
     * Returns what setConsumerPrivateData stored. Its serialized form has a maximum size, and
     * exceeding it is reported as CONSUMER_PRIVATE_DATA_TOO_LARGE.
     */
    public Serializable getConsumerPrivateData();

    /**
     * Criteria must already be set on the filter before setFilter is called; only one filter type
     * is allowed per subscription.
     */
    public EventFilter getFilter();

    public String getConsumerName();

    public String getConsumerVersion();

    /**
     * Toggled by setDeliverToPreferredVersion and clearDeliverToPreferredVersion; when false,
     * events arrive in their published version.
     */
    public boolean isDeliverToPreferredVersion();

    /**
     * Toggled by the populate set and clear pair; true still needs a consumer version.
     */
    public boolean isPopulateConsumerPreferredVersion();

    /**
     * When true, delivery matches on the user service profile family ID instead of the user family
     * ID.
     */
    public boolean isMatchConsumerToUserViaServiceProfile();
}
