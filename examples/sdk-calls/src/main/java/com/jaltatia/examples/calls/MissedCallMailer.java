/*
 * Registers a call listener that diverts each intercepted call to a voicemail address and, when a
 * call ends, sends the called party an e-mail. main runs it against a local GreenMail SMTP server
 * with one call that is offered and then dropped. A static latch links the two halves: the e-mail
 * response listener counts it down, and main waits on it before reading the mailbox.
 */
package com.jaltatia.examples.calls;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jaltatia.collaboration.bus.CollaborationBusException;
import com.jaltatia.collaboration.call.Call;
import com.jaltatia.collaboration.call.CallContainer;
import com.jaltatia.collaboration.call.CallListenerAbstract;
import com.jaltatia.collaboration.call.CallTerminationCause;
import com.jaltatia.collaboration.call.TheCallListener;
import com.jaltatia.collaboration.email.EmailFactory;
import com.jaltatia.collaboration.util.logger.Logger;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A service that logs, diverts an intercepted call and mails the called party when the call ends. */
@TheCallListener
public final class MissedCallMailer extends CallListenerAbstract {
    private static final Logger LOG = Logger.getLogger(MissedCallMailer.class);
    /**
     * A count of one means main waits only for the first e-mail response.
     */
    private static final CountDownLatch MAILED = new CountDownLatch(1);

    @Override
    public void callIntercepted(Call call) {
        LOG.info("call from " + call.getCallingParty().getAddress() + ", diverting to voicemail");
        call.divertTo("sip:voicemail@example.com");
    }

    @Override
    public void callTerminated(Call call, CallTerminationCause cause) {
        LOG.logEvent("CALL_ENDED", call.getUCID(), cause);
        try {
            // The recipient is the called party's handle followed by @example.com.
            EmailFactory.createEmailRequest().setFrom("mailer@example.com").addTo(call.getCalledParty().getHandle() + "@example.com")
                    .setSubject("Call from " + call.getCallingParty().getHandle()).setTextBody("Ended: " + cause.getValue())
                    .setListener(response -> {
                        LOG.info("e-mail status " + response.getStatus() + " to " + response.getValidSentAddresses());
                        MAILED.countDown();
                    }).send();
        } catch (CollaborationBusException e) {
            // A failed send is only logged; the latch is then never counted down, and main waits
            // out its full 10 seconds.
            LOG.error("e-mail not sent", e);
        }
    }

    public static void main(String[] args) throws Exception {
        // The port comes from the email.smtp.port system property, defaulting to 3025, and the
        // server listens on loopback only.
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.getInteger("email.smtp.port", 3025), "127.0.0.1", "smtp"));
        smtp.start();
        CallContainer.start(new MissedCallMailer());
        CallContainer.offer("sip:alice@example.com", "sip:bob@example.com").drop();
        // The await result is ignored, so after 10 seconds without a response main goes on to read
        // the mailbox anyway.
        MAILED.await(10, TimeUnit.SECONDS);
        System.out.println("mailbox holds: " + smtp.getReceivedMessages()[0].getSubject());
        smtp.stop();
        System.exit(0); // the data layer behind the logger's deny-new-service check keeps its threads
    }
}
