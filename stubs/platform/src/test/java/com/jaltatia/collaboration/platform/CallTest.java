package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.collaboration.call.Call;
import com.jaltatia.collaboration.call.CallContainer;
import com.jaltatia.collaboration.call.CallFactory;
import com.jaltatia.collaboration.call.CallListenerAbstract;
import com.jaltatia.collaboration.call.CallProperties;
import com.jaltatia.collaboration.call.CallTerminationCause;
import com.jaltatia.collaboration.call.Participant;
import com.jaltatia.collaboration.call.ParticipantFactory;
import com.jaltatia.collaboration.call.media.DigitCollectorOperationCause;
import com.jaltatia.collaboration.call.media.MediaFactory;
import com.jaltatia.collaboration.call.media.MediaFactoryImpl;
import com.jaltatia.collaboration.call.media.MediaListenerAbstract;
import com.jaltatia.collaboration.call.sip.IncomingMessageListener;
import com.jaltatia.collaboration.call.sip.IncomingSipMessageListener;
import com.jaltatia.collaboration.call.sip.OutgoingMessageListener;
import com.jaltatia.collaboration.call.sip.OutgoingSipMessageListenerAbstract;
import com.jaltatia.collaboration.call.sip.SipRequest;
import com.jaltatia.collaboration.call.sip.SipResponse;
import com.jaltatia.collaboration.call.speech.voicexml.sample.SampleVoiceXMLDialog;
import com.jaltatia.collaboration.service.ServiceListener;
import com.jaltatia.collaboration.service.ServiceManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A service's calls, media, SIP hooks, VoiceXML dialog and removal from a call. */
class CallTest {

    static class Recorder extends CallListenerAbstract implements ServiceListener {
        final List<String> events = new CopyOnWriteArrayList<String>();
        final CountDownLatch answered = new CountDownLatch(1);

        @Override
        public void callIntercepted(Call call) {
            events.add("intercepted");
        }

        @Override
        public void callOriginated(Call call) {
            events.add("originated");
        }

        @Override
        public void callAlerting(Participant p) {
            events.add("alerting " + p.getHandle());
        }

        @Override
        public void callAnswered(Call call) {
            events.add("answered");
            answered.countDown();
        }

        @Override
        public void callTerminated(Call call, CallTerminationCause cause) {
            events.add("terminated " + cause);
        }

        public void removeServiceFromCallSucceeded(Call call) {
            events.add("removed");
        }

        public void removeServiceFromCallFailed(Call call, String errorMsg) {
            events.add("remove failed");
        }
    }

    @AfterEach
    void undeploy() {
        CallContainer.stop();
    }

    @Test
    void serviceMakesAndDropsCall() {
        Recorder service = new Recorder();
        CallContainer.start(service);
        Call call = CallFactory.create(ParticipantFactory.create("alice", "example.com"), "sip:bob@example.com");
        call.initiate();
        assertSame(call, CallFactory.getCall(call.getId()));
        assertEquals("bob", call.getAnsweringParty().getHandle());
        assertTrue(CallProperties.isHostedOnLocalNode(call));
        call.drop();
        assertFalse(CallProperties.isHostedOnLocalNode(call));
        assertEquals(List.of("originated", "alerting bob", "answered", "terminated APPLICATION_DROPPED"), service.events);
    }

    @Test
    void promptAndCollectEndsOnTerminationKey() throws Exception {
        CallContainer.start();
        Call call = CallContainer.offer("sip:alice@example.com", "sip:bob@example.com");
        call.allow();
        CountDownLatch collected = new CountDownLatch(1);
        List<String> results = new CopyOnWriteArrayList<String>();
        MediaListenerAbstract listener = new MediaListenerAbstract() {
            @Override
            public void digitsCollected(UUID id, String digits, DigitCollectorOperationCause cause) {
                results.add(digits + " " + cause);
                collected.countDown();
            }
        };
        Participant caller = call.getCallingParty();
        MediaFactory.createMediaService().promptAndCollect(caller,
                MediaFactory.createPlayItem().setSource("file:///prompts/pin.wav"),
                MediaFactory.createDigitOptions().setNumberOfDigits(4), listener);
        MediaFactoryImpl.dtmf(caller, "12#");
        assertTrue(collected.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("12 TERMINATION_KEY"), results);
    }

    @IncomingMessageListener
    @OutgoingMessageListener
    static class SipHooks extends OutgoingSipMessageListenerAbstract implements IncomingSipMessageListener {
        final List<String> seen = new CopyOnWriteArrayList<String>();

        public void requestReceived(SipRequest request, Map<String, Object> context) {
            seen.add("in " + request.getMethod() + " from " + request.getFrom().getURI().getUser());
        }

        public void responseReceived(SipResponse response, Map<String, Object> context) {
            seen.add("in " + response.getStatus());
        }

        public void sendingOut(SipRequest request, Participant target) {
            seen.add("out " + request.getMethod() + " to " + request.getTo().getURI().getHost());
        }
    }

    @Test
    void sipHooksSeeInviteAndAnswer() {
        SipHooks hooks = new SipHooks();
        CallContainer.start(hooks);
        CallContainer.offer("sip:alice@example.com", "sip:bob@example.org").allow();
        assertEquals(List.of("in INVITE from alice", "out INVITE to example.org", "in 200"), hooks.seen);
    }

    @Test
    void sampleVoiceXMLDialogAllowsCallWhenDialogEnds() throws Exception {
        Recorder recorder = new Recorder();
        CallContainer.start(new SampleVoiceXMLDialog(), recorder);
        CallContainer.offer("sip:alice@example.com", "sip:bob@example.com");
        assertTrue(recorder.answered.await(5, TimeUnit.SECONDS));
    }

    @Test
    void serviceLeavesActiveCallOnly() {
        Recorder service = new Recorder();
        CallContainer.start(service);
        Call call = CallContainer.offer("sip:alice@example.com", "sip:bob@example.com");
        call.allow();
        ServiceManager.removeServiceFromCall(call);
        call.drop();
        ServiceManager.removeServiceFromCall(call);
        assertEquals("removed", service.events.get(3));
        assertEquals("remove failed", service.events.get(5));
    }
}
