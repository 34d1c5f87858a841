package com.jaltatia.collaboration.call.sip;

import com.jaltatia.collaboration.call.Participant;

/**
 * Base class for {@link SipMessageListener} implementations that only need request notifications.
 * Outgoing responses are ignored.
 * 
 * @deprecated use either {@link IncomingSipMessageListener} or {@link OutgoingSipMessageListener} instead
 */
@Deprecated
public 
abstract class SipMessageListenerAbstract implements SipMessageListener
{
   /**
   * Notification of a SIP response being sent out towards a call party. Does nothing.
   * 
   * @param response "Wrapped" response
   * @param targetParticipant Call party this response going to, or sending at the request of.
   * @see SipMessageListener#sendingOut(SipResponse, Participant)
   * @see SipRequest
   * @see SipResponse
   */
   @Override
   public void sendingOut(SipResponse response, Participant targetParticipant)
   {
   }
}
