package com.jaltatia.collaboration.reliableeventing;

import java.util.List;

/**
 * Interface implemented by service to provide details on the message grouping.
 *
 */
public interface BrokerGroup
{
    /**
     * Gets the list of broker URLs.
     *
     * @return List of broker URLs
     */
    public List<String> getBrokerUrlList();

    /**
     * Gets the name of the broker group.
     *
     * @return String The name of the broker group.
     */
    public String getBrokerGroupName();

    /**
     * Gets the broker group type.
     *
     * @return String The broker group type.
     */
    public String getBrokerGroupType();
}
