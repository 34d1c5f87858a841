package com.jaltatia.collaboration.conference.scheduled.scopia;

/**
 * <p>
 * This is the SchedConf library interface that directly calls the server's API with an input, and returns the raw XML as the response text.
 * This allows the application to test operations not yet incorporated into the SchedConf Library.
 * </p>
 * <p>
 * Generally obtained from SchedConfFactory.createScopiaRequest().
 * </p>
 */
public interface ScopiaRequest extends RawRequest {

	/**
	 * The input must be a complete XML input including the <pre> <?xml sentence;
	 * Otherwise it won't be successful.
	 */
  public String send(String clientRequest);

  /**
   * Same as send, but runs outside of any existing wrapping EJB transaction.
   */
  public String sendOutsideTransaction(String clientRequest);
}
