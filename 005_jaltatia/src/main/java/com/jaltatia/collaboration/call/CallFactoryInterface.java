package com.jaltatia.collaboration.call;

/**
 * The CallFactory obtains {@link Call} objects from implementations at the backend. These methods should never be called
 * by a snap-in. To obtain the instance, {@link CallFactory} must be used.
 *
 */
interface CallFactoryInterface {

    /**
     * Returns a stored {@link Call} instance based on the given call ID.
     *
     * @param callID
     *            (String) call ID
     *
     * @return (Call) call object
     */
    Call getCall(String callID);

    /**
     * Creates a call from a given {@link Participant} to a provided
     * address.
     *
     * @param callingParticipant
     *            (Participant) calling party object
     *
     * @param targetAddress
     *            (String) address
     *
     * @return (Call) call object
     *
     * @see Call
     */
    Call create(Participant callingParticipant, String targetAddress);

    /**
     * Creates and returns a call from the given address to a provided target
     * address on behalf of the given identity.
     *
     * @param callingParty
     *            (String) calling address
     * @param targetAddress
     *            (String) target address
     * @param onBehalfOf
     *            (Identity) identity the call is made on behalf of
     *
     * @return (Call) call object
     *
     * @see Identity
     * @see Call
     */
    Call create(String callingParty, String targetAddress, Identity onBehalfOf);

    /**
     * Creates a call with Participant as calling party to the given callee address, whose media
     * can be joined with the given related call.
     *
     * @param callingParticipant
     *          (Participant) calling party
     * @param calleeAddress
     *          (String) callee address string
     * @param relatedCall
     *          (Call) related call
     * @return (Call) {@link Call} object
     */
    Call createMediaJoinableCall(Participant callingParticipant, String calleeAddress, Call relatedCall);

    /**
     * Creates a call by specifying calling user address, called user address, on behalf of user and related call.
     *
     * @param callingUserAddress
     *          (String) calling address
     * @param calledUserAddress
     *          (String) callee address string
     * @param onBehalfOf
     *          (Identity) identity object of the caller
     * @param relatedCall
     *          (Call) related call
     *
     * @return (Call) {@link Call} object
     */
    Call createMediaJoinableCall(String callingUserAddress, String calledUserAddress, Identity onBehalfOf, Call relatedCall);
}
