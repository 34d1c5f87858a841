package com.jaltatia.collaboration.eventing.internal;

import com.jaltatia.collaboration.eventing.Event;
import com.jaltatia.collaboration.eventing.EventMetaData;

/**
 * Interface defining internal methods for use with Events
 */
public interface EventExtended extends Event
{
	/**
     * Sets the payload
     *
     * @param payload
     * @return a reference to this to satisfy the Builder pattern
     */
	EventExtended setPayload(String payload);
    /**
     * Sets the version
     *
     * @param version
     * @return a reference to this to satisfy the Builder pattern
     */
	EventExtended setVersion(String version);
    /**
     * Sets the subscription ID
     *
     * @param subscriptionId
     * @return a reference to this to satisfy the Builder pattern
     */
	EventExtended setSubscriptionId(String subscriptionId);
    /**
     * Sets the publication ID
     *
     * @param publicationId
     * @return a reference to this to satisfy the Builder pattern
     */
	EventExtended setPublicationId(String publicationId);
    /**
     * Sets the consumer name
     *
     * @param consumerName
     * @return a reference to this to satisfy the Builder pattern
     */
	EventExtended setConsumerName(String consumerName);
    /**
     * Sets the consumer version
     *
     * @param consumerVersion
     * @return a reference to this to satisfy the Builder pattern
     */
	EventExtended setConsumerVersion(String consumerVersion);
    /**
     * Sets the meta data
     *
     * @param metaData
     * @return a reference to this to satisfy the Builder pattern
     */
	EventExtended setEventMetaData(EventMetaData metaData);
    /**
     * Sets the consumer private data
     *
     * @param consumerPrivateData
     * @return a reference to this to satisfy the Builder pattern
     */
	EventExtended setConsumerPrivateDataAsBytes(byte[] consumerPrivateData);

	/**
     * Sets the operation style of the event
     *
     * @param style
     * @return a reference to this to satisfy the Builder pattern
     */
	EventExtended setStyle(String style);

	/**
	 * Sets the Publication Timestamp 
	 * @param timestamp
	 * @return a reference to this to satisfy the Builder pattern
	 */
	EventExtended setPublicationTimestamp (long timestamp);
	/**
	 * Get the Publication ID for an event
	 * @return String publicationID
	 */
	String getPublicationId();
    /**
     * Get the event style for an event 
     * @return String eventStyle
     */
	String getStyle();
}
