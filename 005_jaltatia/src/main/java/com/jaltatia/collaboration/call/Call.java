package com.jaltatia.collaboration.call;

import com.jaltatia.collaboration.call.media.PreAnswerMediaState;

import java.io.Serializable;
import java.util.List;

/**
 * The Call interface represents one call leg. Therefore, for a caller-callee
 * scenario with a snap-in in between, two {@link Call} instances exist:
 * <pre>
 * +---------+        +-----------+        +---------+
 * |         | call 1 |           | call 2 |         |
 * |  Caller |<------>|  Snap-In  |<------>|  Callee |
 * |         |        |           |        |         |
 * +---------+        +-----------+        +---------+
 * </pre>
 * Snap-In &lt;---&gt; Caller is "call 1", Snap-In &lt;---&gt; Callee is "call 2".
 * <p>
 * The Snap-In is located in between acting as B2BUA (Back To Back User Agent)
 * for both sides.
 * <p>
 * Typically, {@link Call} instances are obtained via call back methods of
 * a listener. See the javadoc of {@link CallListener} for more details.
 *
 */
public interface Call {

    /**
     * Returns an ID of the call instance
     * @return (String) call ID
     */
    String getId();

    /**
     * Allows the call.
     */
    void allow();

    /**
     * Drops the call.
     */
    void drop();

    /**
     * Diverts the once received {@link Call} to the given target address.
     *
     * @param address
     *            (String) SIP address to divert the initial call to.
     */
    void divertTo(String address);

    /**
     * Return the caller {@link Participant} for this {@link Call}
     * @return Calling Participant
     */
    Participant getCallingParty();

    /**
     * Return the called {@link Participant} for this {@link Call}
     * @return Called Participant
     */
    Participant getCalledParty();

    /**
     * Gets the {@link Participant}s for this {@link Call} that have been alerted.
     *
     * @return List of alerting parties
     */
    List< Participant > getAlertingParties();

    /**
     *
     * @return The {@link Participant} who has the connected {@link ParticipantState}.
     */
    Participant getAnsweringParty();

    /**
     * Get all active {@link Participant}s for this {@link Call}.
     * @return List of {@link Participant}s.
     */
    List< Participant > getActiveParties();

    /**
     * Sets a custom attribute.
     *
     * @param attributeName
     *            (String) attribute name
     * @param attribute
     *            (Object) attribute object
     * @deprecated use {@link #setAttribute(String, Serializable)}
     *
     * @return (Call) call object
     */
    @Deprecated
    Call setAttribute(String attributeName, Object attribute);

    /**
     * Returns a custom attribute.
     *
     * @param attributeName
     *            (String) attribute name
     *
     * @return (Object) attribute object
     */
    Object getAttribute(String attributeName);

    /**
     * Sets a custom serializable attribute for this call.
     *
     * @param attributeName
     *            (String) attribute name
     * @param attribute
     *            (Serializable) attribute
     *
     * @return (Call) call object
     */
    Call setAttribute(String attributeName, Serializable attribute);

    /**
     * Suspends the call.
     */
    void suspend();

    /**
     * Initiates the call.
     */
    void initiate();

    /**
     * Returns true if the {@link #getCallingParty()} is the one which raised
     * this {@link Call} object.
     *
     * @return (Boolean) call in calling phase
     */
    Boolean isCallingPhase();

    /**
     * Returns true if the {@link #getCalledParty()} is the one which raised this
     * {@link Call} object.
     * @return (Boolean) call in called phase
     */
    Boolean isCalledPhase();

    /**
     * @return (boolean) A service has already been invoked for this call.
     */
    boolean wasServiceCalled();

    /**
     * Function returns the UCID of the call (i.e, UCID of the calling leg)
     * @return (String) UCID
     */
    String getUCID();

    /**
     * Function to return the Parent UCID of the Call (i.e , the parent UCID of the 'Calling' leg)
     * @return (String) ParentUCID
     */
    String getParentUCID();

    /**
     * Function to return the Context Id associated with the Call
     * @return (String) Context Id
     */
    String getContextId();

    /**
     * Method to set the context Id of the Call
     * @param contextId
     *          (java.lang.String) A String representation of the context Id
     */
    void setContextId(String contextId);

    /**
     * Adds the specified {@link Participant} to an existing call.
     * <p>
     * Progress of this action will be notified via the regular
     * {@link CallListener#callAlerting(Participant)} or
     * {@link CallListener#callAnswered(Call)} method as well as via the
     * {@link CallListener#addParticipantFailed(Call, Participant, CallTerminationCause)} method.
     *
     * @param participant
     *            (Participant) participant to be added
     */
    void addParticipant(Participant participant);

    /**
     * Drops the specified {@link Participant} from the call.
     * <p>
     * An application can specify {@link CallTerminationPolicy} for the Multipoint call to manage scenarios where
     * some or all participant drop from the call.
     *
     * @param participant
     *            (Participant) participant to be dropped
     * @see CallPolicies#setCallTerminationPolicy(CallTerminationPolicy)
     */
    void dropParticipant(Participant participant);

    /**
     * Instructs the call to enable media even before an answer message has been sent.
     *
     * @see CallPolicies#setPreAnswerMediaState(PreAnswerMediaState)
     */
    @Deprecated
    void enableMediaBeforeAnswer();

    /**
     * Instructs the call component to exert the required signaling steps such that the mentioned state is reached.
     *
     * @param preAnswerMediaState
     *            (PreAnswerMediaState) pre-answer media state
     *
     * @see CallPolicies#setPreAnswerMediaState(PreAnswerMediaState)
     */
    @Deprecated
    void enableMediaBeforeAnswer(PreAnswerMediaState preAnswerMediaState);

    /**
     * Returns the collected digits of this {@link Call}.
     *
     * @return (String) collected digits
     */
    String getCollectedDigits();

    /**
     * Initialize collected digits
     *
     * @param digits
     *            (String) collected digits
     */
    void setCollectedDigits(String digits);

    /**
     * Call Policies allowed to be used by application developer, includes methods to decide:<br>
     * For multi-point, termination policy decides when to terminate the call when participants leave the call.<br>
     * Pre-answer enablement to decide, if media should be negotiated even if call is not answered.<br>
     * Media server support to decide include or exclude media server in the call flow.
     *
     * @return (CallPolicies) instance for {@link CallPolicies}
     */
    CallPolicies getCallPolicies();

}
