package com.jaltatia.collaboration.call.sip;

import java.util.Map;

/**
 * Class whose methods are invoked by the Platform whenever a SIP request or response is passed up to the Platform's
 * cross-platform API layer from an underlying stack.
 * <p>
 * In order to register/unregister methods in CallableServices, CallableServices must decorate an appropriately-annotated
 * CallPhase class with the {@link IncomingMessageListener} annotation.
 * 
 */
public interface IncomingSipMessageListener {
    
    /**
     * Notification of a SIP request having been received.
     * 
     * @param request "Wrapped" request
     * @param context Context specified in the receive request call
     * @see #responseReceived
     * @see SipRequest
     * @see SipResponse
     */
    void requestReceived(SipRequest request, Map<String, Object> context);
    
    /**
     * Notification of a SIP response having been received.
     * 
     * @param response "Wrapped" response
     * @param context Context specified in the receive request call
     * @see #requestReceived
     * @see SipRequest
     * @see SipResponse
     */
    void responseReceived(SipResponse response, Map<String, Object> context);
    
}
