package com.jaltatia.collaboration.call;

/**
 * Provides a simple implementation of the {@link CallListener} interface,
 * in case you're interested in only a couple of the event methods.
 * You can extend this class and override only the method(s) of interest
 * and get notified when these events happen.
 */

public abstract class CallListenerAbstract implements CallListener {

    /**
     * Protected constructor, use this within your class constructor
     *
     * <PRE>
     * public SamplePlanListener() {
     *     super();
     *  }
     *  </PRE>
     */
    protected CallListenerAbstract() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void callOriginated(Call call) {
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void callAlerting(Participant alertingParty) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void callAnswered(Call call) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void callTerminated(Call call, CallTerminationCause cause) {
    }

    /**
     * callIntercepted is the one CallListener method without an empty body here, so every concrete
     * subclass must implement it. The empty bodies below let subclasses ignore these events.
     */
    @Override
    public void addParticipantFailed(Call call, Participant failedParticipant, CallTerminationCause cause) {
    }

    @Override
    public void mediaDetected(Participant partySendingMedia, MediaType mediaTypeDetected) {
    }

    @Override
    public void participantDropped(Call call, Participant droppedParticipant, CallTerminationCause cause) {
    }

}
