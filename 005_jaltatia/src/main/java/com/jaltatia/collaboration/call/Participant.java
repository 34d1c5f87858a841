package com.jaltatia.collaboration.call;

/**
 * Defines how a call party is represented. The {@link Participant} can
 * be seen as telephony entities with corresponding signaling protocols.
 */
public interface Participant {

    /**
     * Retrieves the party address.
     *
     * @return (String) address
     */
    String getAddress();

    /**
     * Gets the parties display name.
     *
     * @return (String) display name
     */
    String getDisplayName();

    /**
     * Retrieves the parties call object.
     *
     * @return (Call) call object
     */
    Call getCall();

    /**
     * Gets the parties domain name.
     *
     * @return (String) domain
     */
    String getDomain();

    /**
     * Gets the parties handle. It is either their username or phone number.
     *
     * @return (String) handle
     */
    String getHandle();

    /**
     * Gets the signaling protocol type of this participant.
     *
     * @return {@link ProtocolType}
     */
    ProtocolType getType();

    /**
     * Retrieves the presented display name.
     *
     * @return (String) presented display name
     */
    String getPresentedDisplayName();

    /**
     * Retrieves the presented domain as set through {@link #setPresentedDomain(String)}.
     *
     * @return (String) presented domain
     */
    String getPresentedDomain();

    /**
     * Retrieves the presented handle.
     *
     * @return (String) presented handle
     */
    String getPresentedHandle();

    /**
     * Sets an identity replacing the display name part of the address.
     *
     * @param displayName
     *            (String) display name
     *
     * @return (Participant) participant object
     */
    Participant setPresentedDisplayName(String displayName);

    /**
     * Sets an identity replacing the domain part of the address.
     *
     * @param domain
     *            (String) domain
     *
     * @return (Participant) participant object
     */
    Participant setPresentedDomain(String domain);

    /**
     * Sets an identity replacing the handle part of the address.
     *
     * @param handle
     *            (String) handle
     *
     * @return (Participant) participant object
     */
    Participant setPresentedHandle(String handle);

    /**
     * Retrieves the current {@link ParticipantState} of this participant.
     *
     * @return {@link ParticipantState}
     *
     * @see Call#getActiveParties()
     * @see Call#getAlertingParties()
     * @see Call#getAnsweringParty()
     */
    ParticipantState getState();

    /**
     * Checks whether the participant has indicated support for video.
     *
     * @return True if the participant indicated video support.
     */
    boolean hasIndicatedVideoSupport();
}
