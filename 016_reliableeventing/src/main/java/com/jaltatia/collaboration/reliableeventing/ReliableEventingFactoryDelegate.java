package com.jaltatia.collaboration.reliableeventing;

/**
 * The interface used to create an implementation of {@link ReliableEventHelper}.
 *
 */
public interface ReliableEventingFactoryDelegate
{
    /**
     * Gets an instance of a object that implements {@link ReliableEventHelper}
     *
     * @return instance of {@link ReliableEventHelper}
     */
    public ReliableEventHelper getReliableEventHelper();

    /**
     * Gets an instance of a object that implements {@link DestinationNameBuilder}.
     *
     * @return instance of {@link DestinationNameBuilder}
    */
    public DestinationNameBuilder getNameBuilder();
}
