package com.jaltatia.collaboration.reliableeventing;

/**
 * Defines type of JMS destination used on broker group.
 *
 */
public enum DestinationType
{
    /**
     * Uses topic with a prefix ( "VirtualTopic." )
     */
    VIRTUALTOPIC("VirtualTopic"),
    /**
     * Uses topic.
     */
    TOPIC("Topic"),
    /**
     * Uses queue.
     */
    QUEUE("Queue");

    /**
     * asName returns the constructor argument, e.g. VIRTUALTOPIC gives "VirtualTopic", not the
     * constant name.
     */
    private String name;

    DestinationType(String name)
    {
        this.name = name;
    }
    
    /**
     * Provides string representation of this object.
     *
     * @return String
     */
    public String asName() {
        return name;
    }
};
