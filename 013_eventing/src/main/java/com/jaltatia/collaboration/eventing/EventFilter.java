package com.jaltatia.collaboration.eventing;

import java.util.Map;

/**
 * This interface provides methods for adding filters to event subscriptions. A filter to
 * be applied to a subscription must be constructed using the eventing factory's createEventFilter
 * method, then criteria can be added with the set- and add-type methods.
 */
public interface EventFilter {
    /**
     * Adds the filtering criteria for a user subscription. Only 1 user can be specified.
     * @param user The user to watch.
     * @return The eventfilter.
     */
    public EventFilter setUser(String user);

    /**
     * Adds the filtering criteria for a user subscription. Only 1 user service profile can be specified.
     * @param serviceProfile The service profile to watch.
     * @return The eventfilter.
     */
    public EventFilter setServiceProfile(String serviceProfile);

    /**
     * Adds filtering criteria for events generated for a particular scenario within an overall transaction. Setting
     * a correlation ID is essentially about logically grouping related events together such that consumers of events
     * can infer that such grouped events are related.
     *
     * @param correlationId The correlation ID to match.
     * @return The eventfilter.
     */
    public EventFilter setCorrelationId(String correlationId);

    /**
     * Adds a filtering criterion to a subscription.
     * @param key The meta-data key.
     * @param value The value to match.
     * @return The eventfilter.
     */
    public EventFilter addCriterion(String key, String value);

    /**
     * Adds a filtering criterion to a subscription.
     *
     * The comparison with the event's meta-data is to be made without respect to case. Therefore the
     * filter "name=jdoe" would match the meta-data value "name=JDoe".
     *
     * @param key The meta-data key.
     * @param value The value to match, ignoring case.
     * @return The eventfilter.
     */
    public EventFilter addCriterionIgnoreCase(String key, String value);

    /**
     * Gets the user from the filter.
     * @return The user from the filter.
     */
    public String getUser();

    /**
     * Gets the service profile from the filter.
     * @return The service profile from the filter.
     */
    public String getServiceProfile();

    /**
     * Gets the correlation ID of the filter.
     */
    public String getCorrelationId();

    /**
     * Gets the filter criterion map.
     */
    public Map<String, String> getCriterionMap();

    /**
     * Gets the filter case-insensitive criterion map.
     */
    public Map<String, String> getCriterionIgnoreCaseMap();


}
