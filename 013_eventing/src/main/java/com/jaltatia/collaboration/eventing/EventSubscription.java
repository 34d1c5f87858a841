package com.jaltatia.collaboration.eventing;

import java.util.List;

/**
 * A subscription identifies a group of events, based on the following criteria:
 *  - Event Types
 *  - Filtering Criterion
 *
 */

public interface EventSubscription
{
    /**
     * A read-only view of a subscription, as returned by EventingService.querySubscriptions; it
     * offers getters only.
     */
    public String getSubscriptionId();

    public String getFamily();

    public List<String> getEventTypeList();

    public EventFilter getFilter();

    public String getConsumerName();

    public String getConsumerVersion();

    public boolean isDeliverToPreferredVersion();

    public boolean isPopulateConsumerPreferredVersion();

    public boolean isMatchConsumerToUserViaServiceProfile();

    public Object getConsumerPrivateData();

}
