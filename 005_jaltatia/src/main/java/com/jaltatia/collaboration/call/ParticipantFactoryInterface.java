package com.jaltatia.collaboration.call;

/**
 * Package-private, so only classes in this package can implement or call it. ParticipantFactory
 * forwards to an instance of it after checking the arguments. The single-argument create receives
 * the handle, even though the parameter is named address.
 */
interface ParticipantFactoryInterface {

	/**
	 * Creates a {@link Participant} based on a handle.
	 *
	 * @param address
	 *            (String) handle
	 *
	 * @return (Participant) participant object
	 *
	 * @see Participant
	 */
	Participant create(String address);

	/**
	 * Creates a {@link Participant} based on a handle and the domain it belongs
	 * to.
	 *
	 * @param handle
	 *            (String) handle
	 * @param domain
	 *            (String) domain
	 *
	 * @return (Participant) participant object
	 *
	 * @see Participant
	 */
	Participant create(String handle, String domain);

	/**
	 * Creates a {@link Participant} based on a handle, the domain it belongs
	 * to and a display name.
	 *
	 * @param handle
	 *            (String) handle
	 * @param domain
	 *            (String) domain
	 * @param displayName
	 *            (String) display name
	 *
	 * @return (Participant) participant object
	 */
	Participant create(String handle, String domain, String displayName);

}
