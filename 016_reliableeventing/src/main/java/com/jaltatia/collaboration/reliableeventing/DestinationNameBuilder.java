package com.jaltatia.collaboration.reliableeventing;

/**
 * Interface implemented by service to provide details on how to determine the name of destination for a particular message group. This information is used to
 * publish/consume messages to/from a particular destination within a message group.
 *
 */
public interface DestinationNameBuilder
{
    /**
     * Allow producers to find the destination name to use when producing messages for given a service, broker group and destination type.
     *
     * @param serviceName
     *            The service name of the consuming service.
     * @param serviceVersion
     *            The service version of the consuming service.
     * @param brokerGroupName
     *            The broker group name.
     * @param destinationName
     *            The destination name.
     * @param destinationType
     *            Is the destination of type Topic, VirtualTopic, or Queue.
     * @return The name of the destination.
     */
    public String getDestinationNameForProducer(String serviceName, String serviceVersion, String brokerGroupName, String destinationName,
            DestinationType destinationType);

    /**
     * Allow consumers to find the destination name to consume messages given a service, broker group and destination type.
     *
     * @param serviceName
     *            The service name of the consuming service.
     * @param serviceVersion
     *            The service version of the consuming service.
     * @param brokerGroupName
     *            The broker group name.
     * @param destinationName
     *            The destination name.
     * @param destinationType
     *            The type of destination.
     * @return The name of the destination.
     */
    public String getDestinationNameForConsumer(String serviceName, String serviceVersion, String brokerGroupName, String destinationName,
            DestinationType destinationType);
}
