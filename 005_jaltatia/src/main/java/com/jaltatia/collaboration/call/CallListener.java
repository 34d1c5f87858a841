package com.jaltatia.collaboration.call;

/**
 * Defines the {@link CallListener}. CallListener event methods
 * are invoked with instances of the {@link Call} interface
 * corresponding to a leg of the call.
 */
public interface CallListener {

    /**
     * Gets notified when a new call has been received.
     *
     * @param call
     *            (Call) object
     */
    void callOriginated(Call call);

    /**
     * Intercepts a new call received
     * @param call
     *          (Call) object
     */
    void callIntercepted(Call call);

    /**
     * Gets notified when the given participant is alerted for the call.
     *
     * @param participant
     *            (Participant) participant object
     * @see Participant
     */
    void callAlerting(Participant participant);

    /**
     * Gets notified when the given call is answered.
     *
     * @param call
     *            (Call) call object
     */
    void callAnswered(Call call);

    /**
     * Gets notified when the given call is terminated.
     * @param call
     *            (Call) call object
     * @param terminationCause
     *            {@link CallTerminationCause} object
     */
    void callTerminated(Call call, CallTerminationCause terminationCause);

    /**
     * Gets notified if there was a failure when a participant was added via
     * {@link Call#addParticipant(Participant)}.
     *
     * @param call
     *            (Call) call object
     * @param failedParticipant
     *            (Participant) participant object
     * @param cause
     *            {@link CallTerminationCause} object
     */
    void addParticipantFailed(Call call, Participant failedParticipant, CallTerminationCause cause);

    /**
     * Called when media is detected/received on participant end.
     * @param participant
     *          (Participant) participant object
     * @param mediaType
     *          {@link MediaType} object
     */
    void mediaDetected(Participant participant, MediaType mediaType);

    /**
     * Gets notified when a participant drops from a call.
     * @param call
     *          (Call) call object
     * @param droppedParticipant
     *          (Participant) participant who dropped
     * @param terminationCause
     *          {@link CallTerminationCause} object
     */
    void participantDropped(Call call, Participant droppedParticipant, CallTerminationCause terminationCause);
}
