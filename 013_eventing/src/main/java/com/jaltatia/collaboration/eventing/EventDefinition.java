package com.jaltatia.collaboration.eventing;

/**
 * A class representing an event identifier and its schema
 *
 */

public interface EventDefinition {

    /**
     * Gets the family of the event's schema.
     *
     * @return The family of the event schema.
     */

    public String getFamily();

    /**
     * Gets the name of the event type defined by the schema.
     *
     * @return The name of the event type defined by this schema.
     */

    public String getType();

    /**
     * Gets the version of the schema's event type (e.g. "1", "2", "3")
     */

    public String getVersion();

    /**
     * Gets the schema defining the structure of the event type as a string.
     *
     * @return The schema defining the structure of the event type as a string.
     */

    public String getSchema();

    /**
     * Gets the type of schema that this event is based on.
     */

    public String getSchemaType();

    /**
     * Gets the formal, display-name of the event's family. For example, if getFamily() returned "user" this method might return "User".
     *
     * @return The formatted display-name of the event type's family.
     */

    public String getFamilyDisplay();

    /**
     * Gets the formal, display-name of the event type. For example, if getType() returned "DeviceCreatedEvent" then this method might return "Device Created Event".
     *
     * @return The formatted display-name of the event type.
     */

    public String getTypeDisplay();
}
