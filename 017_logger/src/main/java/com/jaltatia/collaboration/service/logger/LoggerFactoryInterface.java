/*
 * Contract that LoggerFactory forwards each static logger and marker request to, one method per
 * request kind.
 */
package com.jaltatia.collaboration.service.logger;

public interface LoggerFactoryInterface
{

	public Logger getLogger();

	public Logger getLogger(Class<?> classInstance);

	public Logger getLogger(String loggerName);

	public Logger getServiceLogger(String serviceName);

	public Marker getMarker(String markerName, Object... markerValues);
}
