package com.jaltatia.collaboration.reliableeventing;

import java.util.List;

/**
 * Interface implemented by service to fetch the list of broker groups on which this service operates.
 *
 */
public interface ReliableEventHelper
{
    /**
     * Gets the list of broker groups which has messages destined for your service instance.
     *
     * @return List of broker groups for the service. Each element in the list specifies a broker group which contains publisher URL , subscriber URL list &amp;
     *         broker type defined in the broker group
     *
     * @throws ReliableEventingException
     *             issue occurs while fetching the broker groups for the service
    */
    public List<BrokerGroup> getMyBrokerGroupList() throws ReliableEventingException ;

    /**
     * Gets the attribute selector name to receive messages. To send a message, the message attribute is set with the selector name, field name and a selector
     * value. At the consumer, it is possible to filter the event in a destination, based on the field name and value. In order to receive events, subscriber
     * will use the attribute selector set
     *
     * @param attrSelector
     *            The selector whose attribute name is requested.
     * @return String The name of the attribute selector.
     */
    public String getSelectorAttributeName(Selectors attrSelector);
}
