package com.jaltatia.collaboration.call.sip;

import com.jaltatia.collaboration.call.Participant;

/**
 * Class whose methods are invoked by the Platform whenever a SIP request or response is passed down from the Platform's
 * cross-platform API to an underlying stack.
 * <p>
 * In order to register/unregister methods in CallableServices, CallableServices must decorate an appropriately-annotated
 * CallPhase class with the {@link TheSipMessageListener} annotation.
 * 
 * @deprecated use either {@link IncomingSipMessageListener} or {@link OutgoingSipMessageListener} instead
 */
@Deprecated
public interface SipMessageListener {
    
    /**
     * Notification of a SIP response being sent out towards a call party.
     * 
     * @param response "Wrapped" response
     * @param targetParticipant Call party this response going to, or sending at the request of.
     * @see SipMessageListener#sendingOut(SipRequest, Participant)
     * @see SipRequest
     * @see SipResponse
     */
    void sendingOut(SipResponse response, Participant targetParticipant);
    
    /**
     * Notification of a SIP request being sent out towards a call party.
     * 
     * @param request "Wrapped" request
     * @param targetParticipant Call party this request going to, or sending at the request of.
     * @see SipMessageListener#sendingOut(SipResponse, Participant)
     * @see SipRequest
     * @see SipResponse
     */
    void sendingOut(SipRequest request, Participant targetParticipant);
    
}
