/*
 * Stand-in for the SIP servlet container that hosts a service's calls (the B2BUA): calls and
 * participants live in memory, the far end answers at once, and events reach the listeners the
 * service registered with start. start sets the delegates of CallFactory, ParticipantFactory,
 * IdentityFactory, MediaFactory, SpeechFactory and ServiceManager, as the platform does.
 * The SIP domain of bare handles is the system property sip.domain (default 127.0.0.1).
 */
package com.jaltatia.collaboration.call;

import com.jaltatia.collaboration.call.media.MediaFactoryImpl;
import com.jaltatia.collaboration.call.media.PreAnswerMediaState;
import com.jaltatia.collaboration.call.media.MediaServerInclusion;
import com.jaltatia.collaboration.call.sip.IncomingSipMessageListener;
import com.jaltatia.collaboration.call.sip.OutgoingSipMessageListener;
import com.jaltatia.collaboration.call.sip.SipMessageImpl;
import com.jaltatia.collaboration.call.sip.SipRequest;
import com.jaltatia.collaboration.call.speech.search.SpeechFactoryImpl;
import com.jaltatia.collaboration.service.ServiceLifeCycle;
import com.jaltatia.collaboration.service.ServiceManagerImpl;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class CallContainer implements CallFactoryInterface, ParticipantFactoryInterface {

    private static final CallContainer INSTANCE = new CallContainer();
    private static final List<Object> SERVICES = new CopyOnWriteArrayList<Object>();
    private static final Map<String, CallImpl> CALLS = new ConcurrentHashMap<String, CallImpl>();
    private static final AtomicLong UCIDS = new AtomicLong(System.currentTimeMillis());

    /** Deploys the service's listener objects and sets the SDK factories' delegates. */
    public static void start(Object... services) {
        SERVICES.addAll(Arrays.asList(services));
        CallFactory.setInstance(INSTANCE);
        ParticipantFactory.setInstance(INSTANCE);
        IdentityFactory.setInstance(new IdentityFactoryInterface() {
            public Identity create(String address) {
                return create(address, null);
            }

            public Identity create(String address, String displayName) {
                return new Identity() {
                    public String getAddress() {
                        return address;
                    }

                    public String getDisplayName() {
                        return displayName;
                    }
                };
            }
        });
        MediaFactoryImpl.start();
        SpeechFactoryImpl.start();
        ServiceManagerImpl.start();
        for (Object service : services) {
            if (service instanceof ServiceLifeCycle) {
                ((ServiceLifeCycle) service).init();
            }
        }
    }

    /** Undeploys all services. */
    public static void stop() {
        for (Object service : SERVICES) {
            if (service instanceof ServiceLifeCycle) {
                ((ServiceLifeCycle) service).destroy();
            }
        }
        SERVICES.clear();
        CALLS.clear();
    }

    /** The deployed listeners of a type. */
    public static <T> List<T> listeners(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Object service : SERVICES) {
            if (type.isInstance(service)) {
                found.add(type.cast(service));
            }
        }
        return found;
    }

    /** The network offers a call from one address to another; the service intercepts it. */
    public static Call offer(String from, String to) {
        CallImpl call = new CallImpl(INSTANCE.create(from), INSTANCE.create(to), null);
        call.callingPhase = true;
        call.serviceCalled = true;
        SipMessageImpl invite = call.invite();
        for (IncomingSipMessageListener l : listeners(IncomingSipMessageListener.class)) {
            l.requestReceived(invite, new HashMap<String, Object>());
        }
        for (CallListener l : listeners(CallListener.class)) {
            l.callIntercepted(call);
        }
        return call;
    }

    /** Whether the call is held here. */
    public static boolean hosts(Call call) {
        return call != null && CALLS.get(call.getId()) == call;
    }

    public Call getCall(String callID) {
        return CALLS.get(callID);
    }

    public Call create(Participant callingParticipant, String targetAddress) {
        return new CallImpl(callingParticipant, create(targetAddress), null);
    }

    public Call create(String callingParty, String targetAddress, Identity onBehalfOf) {
        return new CallImpl(create(callingParty, onBehalfOf), create(targetAddress), null);
    }

    public Call createMediaJoinableCall(Participant callingParticipant, String calleeAddress, Call relatedCall) {
        return new CallImpl(callingParticipant, create(calleeAddress), relatedCall);
    }

    public Call createMediaJoinableCall(String callingUserAddress, String calledUserAddress, Identity onBehalfOf, Call relatedCall) {
        return new CallImpl(create(callingUserAddress, onBehalfOf), create(calledUserAddress), relatedCall);
    }

    private ParticipantImpl create(String address, Identity onBehalfOf) {
        ParticipantImpl p = (ParticipantImpl) create(address);
        p.presentedDisplayName = onBehalfOf.getDisplayName();
        ParticipantImpl presented = (ParticipantImpl) create(onBehalfOf.getAddress());
        p.presentedHandle = presented.handle;
        p.presentedDomain = presented.domain;
        return p;
    }

    public Participant create(String address) {
        String a = address.replaceFirst("^sips?:", "");
        int at = a.indexOf('@');
        return at < 0 ? create(a, System.getProperty("sip.domain", "127.0.0.1"))
                : create(a.substring(0, at), a.substring(at + 1));
    }

    public Participant create(String handle, String domain) {
        return create(handle, domain, (String) null);
    }

    public Participant create(String handle, String domain, String displayName) {
        return new ParticipantImpl(handle, domain, displayName);
    }

    static final class ParticipantImpl implements Participant {
        final String handle;
        final String domain;
        final String displayName;
        String presentedHandle;
        String presentedDomain;
        String presentedDisplayName;
        volatile ParticipantState state = ParticipantState.IDLE;
        volatile CallImpl call;

        ParticipantImpl(String handle, String domain, String displayName) {
            this.handle = handle;
            this.domain = domain;
            this.displayName = displayName;
        }

        public String getAddress() {
            return "sip:" + handle + "@" + domain;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Call getCall() {
            return call;
        }

        public String getDomain() {
            return domain;
        }

        public String getHandle() {
            return handle;
        }

        public ProtocolType getType() {
            return ProtocolType.SIP;
        }

        public String getPresentedDisplayName() {
            return presentedDisplayName != null ? presentedDisplayName : displayName;
        }

        public String getPresentedDomain() {
            return presentedDomain != null ? presentedDomain : domain;
        }

        public String getPresentedHandle() {
            return presentedHandle != null ? presentedHandle : handle;
        }

        public Participant setPresentedDisplayName(String name) {
            presentedDisplayName = name;
            return this;
        }

        public Participant setPresentedDomain(String d) {
            presentedDomain = d;
            return this;
        }

        public Participant setPresentedHandle(String h) {
            presentedHandle = h;
            return this;
        }

        public ParticipantState getState() {
            return state;
        }

        public boolean hasIndicatedVideoSupport() {
            return false;
        }

        @Override
        public String toString() {
            return getAddress();
        }
    }

    static final class CallImpl implements Call, CallPolicies {
        private final String id = UUID.randomUUID().toString();
        private final String ucid = String.format("%020d", UCIDS.incrementAndGet());
        private final String parentUcid;
        private final ParticipantImpl calling;
        private volatile ParticipantImpl called;
        private final List<ParticipantImpl> parties = new CopyOnWriteArrayList<ParticipantImpl>();
        private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        volatile boolean callingPhase;
        volatile boolean serviceCalled;
        private volatile String contextId;
        private volatile String collectedDigits;
        private volatile CallTerminationPolicy terminationPolicy = CallTerminationPolicy.ONE_PARTICIPANT_REMAINS;
        private volatile PreAnswerMediaState preAnswerMediaState;
        private volatile MediaServerInclusion mediaServerInclusion = MediaServerInclusion.AS_NEEDED;

        CallImpl(Participant calling, Participant called, Call related) {
            this.calling = join((ParticipantImpl) calling);
            this.called = join((ParticipantImpl) called);
            this.parentUcid = related == null ? null : related.getUCID();
            CALLS.put(id, this);
        }

        private ParticipantImpl join(ParticipantImpl p) {
            p.call = this;
            return p;
        }

        SipMessageImpl invite() {
            SipMessageImpl invite = new SipMessageImpl("INVITE", called.getAddress());
            invite.setHeader("From", address(calling));
            invite.setHeader("To", address(called));
            invite.setHeader("Call-ID", id);
            return invite;
        }

        private static String address(ParticipantImpl p) {
            String name = p.getPresentedDisplayName();
            return (name == null ? "" : "\"" + name + "\" ") + "<" + p.getAddress() + ">";
        }

        /** Sends the INVITE towards a party, which rings and answers. */
        private void connect(ParticipantImpl target) {
            SipMessageImpl invite = invite();
            invite.setHeader("To", address(target));
            for (OutgoingSipMessageListener l : listeners(OutgoingSipMessageListener.class)) {
                l.sendingOut((SipRequest) invite, target);
            }
            target.state = ParticipantState.ALERTING;
            for (CallListener l : listeners(CallListener.class)) {
                l.callAlerting(target);
            }
            SipMessageImpl ok = new SipMessageImpl("INVITE", 200, "OK");
            ok.setHeader("From", address(calling));
            ok.setHeader("To", address(target));
            for (IncomingSipMessageListener l : listeners(IncomingSipMessageListener.class)) {
                l.responseReceived(ok, new HashMap<String, Object>());
            }
            target.state = ParticipantState.CONNECTED;
            calling.state = ParticipantState.CONNECTED;
            if (!parties.contains(calling)) {
                parties.add(calling);
            }
            parties.add(target);
            for (CallListener l : listeners(CallListener.class)) {
                l.callAnswered(this);
            }
        }

        private void end(CallTerminationCause cause) {
            if (CALLS.remove(id) == null) {
                return;
            }
            for (ParticipantImpl p : parties) {
                p.state = ParticipantState.IDLE;
            }
            parties.clear();
            for (CallListener l : listeners(CallListener.class)) {
                l.callTerminated(this, cause);
            }
        }

        public String getId() {
            return id;
        }

        public void allow() {
            connect(called);
        }

        public void drop() {
            end(CallTerminationCause.APPLICATION_DROPPED);
        }

        public void divertTo(String address) {
            called = join((ParticipantImpl) INSTANCE.create(address));
            connect(called);
        }

        public Participant getCallingParty() {
            return calling;
        }

        public Participant getCalledParty() {
            return called;
        }

        public List<Participant> getAlertingParties() {
            List<Participant> alerting = new ArrayList<Participant>();
            for (ParticipantImpl p : Arrays.asList(calling, called)) {
                if (p.state == ParticipantState.ALERTING) {
                    alerting.add(p);
                }
            }
            return alerting;
        }

        public Participant getAnsweringParty() {
            for (ParticipantImpl p : parties) {
                if (p != calling && p.state == ParticipantState.CONNECTED) {
                    return p;
                }
            }
            return null;
        }

        public List<Participant> getActiveParties() {
            return new ArrayList<Participant>(parties);
        }

        public Call setAttribute(String attributeName, Object attribute) {
            attributes.put(attributeName, attribute);
            return this;
        }

        public Object getAttribute(String attributeName) {
            return attributes.get(attributeName);
        }

        public Call setAttribute(String attributeName, Serializable attribute) {
            attributes.put(attributeName, attribute);
            return this;
        }

        public void suspend() {
            // The container keeps the call as it is until the service acts on it again.
        }

        public void initiate() {
            serviceCalled = true;
            for (CallListener l : listeners(CallListener.class)) {
                l.callOriginated(this);
            }
            connect(called);
        }

        public Boolean isCallingPhase() {
            return callingPhase;
        }

        public Boolean isCalledPhase() {
            return !callingPhase;
        }

        public boolean wasServiceCalled() {
            return serviceCalled;
        }

        public String getUCID() {
            return ucid;
        }

        public String getParentUCID() {
            return parentUcid;
        }

        public String getContextId() {
            return contextId;
        }

        public void setContextId(String contextId) {
            this.contextId = contextId;
        }

        public void addParticipant(Participant participant) {
            connect(join((ParticipantImpl) participant));
        }

        public void dropParticipant(Participant participant) {
            if (!parties.remove(participant)) {
                return;
            }
            ((ParticipantImpl) participant).state = ParticipantState.IDLE;
            for (CallListener l : listeners(CallListener.class)) {
                l.participantDropped(this, participant, CallTerminationCause.APPLICATION_DROPPED);
            }
            int left = terminationPolicy == CallTerminationPolicy.ONE_PARTICIPANT_REMAINS ? 1 : 0;
            if (parties.size() <= left) {
                end(CallTerminationCause.PARTICIPANT_DROPPED);
            }
        }

        public void enableMediaBeforeAnswer() {
            enableMediaBeforeAnswer(PreAnswerMediaState.EARLY);
        }

        public void enableMediaBeforeAnswer(PreAnswerMediaState state) {
            preAnswerMediaState = state;
        }

        public String getCollectedDigits() {
            return collectedDigits;
        }

        public void setCollectedDigits(String digits) {
            collectedDigits = digits;
        }

        public CallPolicies getCallPolicies() {
            return this;
        }

        public void setCallTerminationPolicy(CallTerminationPolicy policy) {
            terminationPolicy = policy;
        }

        public CallTerminationPolicy getCallTerminationPolicy() {
            return terminationPolicy;
        }

        public void setPreAnswerMediaState(PreAnswerMediaState state) {
            preAnswerMediaState = state;
        }

        public PreAnswerMediaState getPreAnswerMediaState() {
            return preAnswerMediaState;
        }

        public void setMediaServerInclusion(MediaServerInclusion inclusion) {
            mediaServerInclusion = inclusion;
        }

        public MediaServerInclusion getMediaServerInclusion() {
            return mediaServerInclusion;
        }
    }
}
