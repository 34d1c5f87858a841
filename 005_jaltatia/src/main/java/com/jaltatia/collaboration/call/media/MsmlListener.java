package com.jaltatia.collaboration.call.media;

/**
 * This is an interface class for listening to the MSML dialog responses.
 */
public interface MsmlListener {
	/**
	 * Listens to the async response received for the MSML sent.
	 * @param status is the status received.
	 * @param reason is the reason received.
	 * @param msmlId is the MsmlId used in the MSML dialog sent.
	 * @param response is the msml dialog received.
	 */
	public void msmlResponse(int status, String reason, String msmlId, Object response);

	/**
	 * Listens to the MSML events received.
	 * @param event is the name of the event associated with the msml.
	 * @param eventDetails is the content of the event.
	 * @return is whether msml can be listened further.
	 */
	public boolean msmlEventReceived(String event, Object eventDetails);
}
