package com.jaltatia.collaboration.eventing;

import java.util.Map;

/**
 * This interface defines the structure of the 'meta data' sent along with
 * an event.
 *
 * The standard meta data items are accessible via their get...() methods:
 *
 *  - producerName (e.g. "CollabProv")
 *  - producerVersion (e.g. "1.0.0.0")
 *  - userId         "uid=jdoe@mail.example,o=Jaltatia,dc=ACP,dc=sysctl"
 *  - correlationId  "3a5812-7758"
 *
 * @see getProducerName(), getProducerVersion(),
 *      getUser(), getCorrelationId()
 */
public interface EventMetaData
{
    /**
     * Sets the user to be associated with an event.
     *
     * The user here should be a 'fully-qualified DN' matching the following pattern:
     *
     *      "uid=jdoe@mail.example,o=Jaltatia,dc=ACP,dc=sysctl"
     *
     * It is the responsibility of the caller to set the CURRENT user - that is the
     * user for which the event pertains.
     */
    public EventMetaData setUser(String fulluser);

    /**
     * Sets the correlation ID for the event.
     */
    public EventMetaData setCorrelationId(String correlationId);

    /**
     * Adds values to the meta data map.
     */
    public EventMetaData addValue(String key, String value);

    /**
     * Sets the name of the producer.
     */
    public EventMetaData setProducerName(String name);

    /**
     * Sets the version of the producer. This can be null.
     */
    public EventMetaData setProducerVersion(String version);

    /**
     * Gets the user that was set in the produced event.
     */
    public String getUser();

    /**
     * Gets the correlation ID that was set for the event.
     */
    public String getCorrelationId();


    /**
     * Gets the list of values from this meta data.
     */
    public Map<String, String> getValueMap();

    /**
     * Gets the name of the producer. For example 'RegistrationManager'
     */
    public String getProducerName();

    /**
     * Gets the version of the producer.
     */
    public String getProducerVersion();

}
