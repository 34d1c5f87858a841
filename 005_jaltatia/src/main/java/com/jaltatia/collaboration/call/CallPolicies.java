package com.jaltatia.collaboration.call;

import com.jaltatia.collaboration.call.media.MediaServerInclusion;
import com.jaltatia.collaboration.call.media.PreAnswerMediaState;

/**
 * This class represents the call policies of a single-point or multi-point call.
 * <p>
 * A single point call has only two participants, while a multi point call has multiple participants. When a participant
 * is added via {@link Call#addParticipant(Participant)} the call becomes a multi-point call.
 *
 */
public interface CallPolicies {

    /**
     * Set the {@link CallTerminationPolicy} for this {@link Call} only.
     * <p>
     * If application developer wants the call to be terminated when there is just one participant remaining in call,
     * then {@link CallTerminationPolicy#ONE_PARTICIPANT_REMAINS} can be set.
     * @param policy
     *          {@link CallTerminationPolicy} that application want to set
     */
    void setCallTerminationPolicy(CallTerminationPolicy policy);

    /**
     * Get the currently set {@link CallTerminationPolicy}.
     * @return
     *          {@link CallTerminationPolicy} that will be followed when participants drop from the call
     */
    CallTerminationPolicy getCallTerminationPolicy();

    /**
     * Set the media state before receiving an Answer from the called party.
     *
     * @param preAnswerMediaState
     *          (PreAnswerMediaState) pre-answer media state
     */
    void setPreAnswerMediaState(PreAnswerMediaState preAnswerMediaState);

    /**
     * @return the currently set {@link PreAnswerMediaState}
     */
    PreAnswerMediaState getPreAnswerMediaState();

    /**
     * Sets whether the media server is included in the call flow.
     *
     * @param mediaServerInclusion
     *          (MediaServerInclusion) media server inclusion
     */
    void setMediaServerInclusion(MediaServerInclusion mediaServerInclusion);

    /**
     * @return the currently set {@link MediaServerInclusion}
     */
    MediaServerInclusion getMediaServerInclusion();
}
