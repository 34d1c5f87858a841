package com.jaltatia.collaboration.call;

/**
 * {@link Participant}s will traverse through these set of states during the call processing.
 *
 */
public enum ParticipantState {
    /**
     * The participant just exists.
     */
    IDLE,

    /**
     * The participant is originating the call.
     */
    ORIGINATING,

    /**
     * The participant is being alerted.
     */
    ALERTING,

    /**
     * The participant is connected to the {@link Call}.
     */
    CONNECTED
}
