package com.jaltatia.collaboration.eventing;

import java.util.List;
import java.util.Set;

/**
 * This interface is what listeners use to obtain information about events, and to manage their subscriptions.
 *
 */
public interface EventingService
{
    /**
     * <b>Definition of Eventing meta constructs:</b><br> Family - Lower case unique name for an aspect of a domain
     * (e.g. document, user)<br> Type - The name of an event that could occur for a family (e.g. UserCreated,
     * UserDeleted).<br>
     *
     * This method returns the list of the supported events.
     *
     * @return A list of ID objects pairing a family and a type
     *
     */
    public List<EventId> getEventList();

    /**
     * This method is used to return the event definitions of a family.
     *
     * @param family The name of the family.
     *
     * @return a list of lists of event definitions.
     *
     */
    public List<List<EventDefinition>> getEventDefinitions(String family);

    /**
     * This method returns the event definitions of all versions of an event type from a family.
     *
     * @param family The name of the family.
     * @param eventType The name of the event type.
     * @deprecated
     *
     * @return A list of event definitions.
     */
    @Deprecated
    public List<EventDefinition> getEventDefinition(String family, String eventType);

    /**
     * This method returns a list of families that are supported.
     *
     */
    public List<String> getFamilies();

    /**
     * This method returns a list of all the event types of a family.
     *
     */
    public List<String> getEventTypesByFamily(String family);

    /**
     * This method returns the event versions.
     *
     * @param family The family of the type.
     * @param eventType The name of the event type.
     *
     * @return a list of the versions of the event of the requested type.
     *
     */
    public List<String> getEventVersionsByFamilyType(String family, String eventType);

    /**
     * This method returns the schema for an event of a given type.
     *
     * @param family The family of the type.
     * @param eventType The name of the event type.
     * @param eventVersion The version of the event type.
     *
     * @return a String representing the schema of the request event type.
     *
     */
    public String getSchemaByFamilyTypeVersion(String family, String eventType, String eventVersion);

    /**
     * Subscribes for a set of events for a consumer. Note that the passed in EventSubscriptionAttributes object must
     * be the same object obtained from the EventingFactory.createEventSubscriptionAttributes() method.
     *
     * @param subscription The EventSubscriptionAttributes object that contains the subscription parameters.
     * @return a String representing the subscription ID.
     *
     */
    public String subscribe(EventSubscriptionAttributes subscription);

    /**
     * Retrieves the current set of event subscriptions that match the specified criteria.
     *
     * @param subscriptionSelectionFilter The criteria which are to be used to select the subscriptions to be returned.
     *
     * @return a Set of event subscription objects that match the specified criteria.
     *
     */
    public Set<EventSubscription> querySubscriptions(SubscriptionSelectionFilter subscriptionSelectionFilter);

    /**
     * Used to renew a subscription.
     *
     * @param subscriptionId Subscription ID to renew.
     *
     */
    public void renewSubscription(String subscriptionId);

    /**
     * Unsubscribes for a particular event subscription.
     *
     * @param subscriptionId The ID of the subscription to unsubscribe.
     *
     */
    public void unsubscribe(String subscriptionId);

    /**
     * Unsubscribes for all event subscriptions associated with this consumer.
     *
     */
    public void unsubscribeAll();

    /**
     * Acknowledge the event.
     *
     * @param event an Event.
     * @param token a String.
     *
     */
    public void ack(Event event, String token);


}
