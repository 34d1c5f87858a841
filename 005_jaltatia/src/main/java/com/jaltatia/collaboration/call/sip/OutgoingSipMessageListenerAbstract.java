package com.jaltatia.collaboration.call.sip;

import com.jaltatia.collaboration.call.Participant;

/**
 * Base class for {@link OutgoingSipMessageListener} implementations that only need request notifications.
 * Outgoing responses are ignored.
 */
public 
abstract class OutgoingSipMessageListenerAbstract implements OutgoingSipMessageListener{

	 /**
	 * Notification of a SIP response being sent out towards a call party. Does nothing.
	 * 
	 * @param response "Wrapped" response
	 * @param targetParticipant Call party this response going to, or sending at the request of.
	 * @see OutgoingSipMessageListener#sendingOut(SipResponse, Participant)
	 * @see SipRequest
	 * @see SipResponse
	 */
	@Override
	public void sendingOut(SipResponse response, Participant targetParticipant) {
	}
}
