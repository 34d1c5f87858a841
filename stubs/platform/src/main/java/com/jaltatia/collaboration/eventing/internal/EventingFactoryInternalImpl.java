/*
 * Stand-in for the platform's eventing service (pub/sub on a data grid), loaded by name by
 * EventingFactory and EventingFactoryInternal: subscriptions live in memory; a published event goes,
 * in order on one delivery thread, to the EventListener deployed for each subscription's consumer
 * whose family, type and filter match. Consumer private data is kept serialized, as the grid does.
 * Subscribe and unsubscribe are published as Eventing:SUBSCRIPTION_OPERATION events (payload: the
 * subscription ID; meta data "operation" and "family").
 */
package com.jaltatia.collaboration.eventing.internal;

import com.jaltatia.collaboration.eventing.Event;
import com.jaltatia.collaboration.eventing.EventDefinition;
import com.jaltatia.collaboration.eventing.EventFilter;
import com.jaltatia.collaboration.eventing.EventId;
import com.jaltatia.collaboration.eventing.EventListener;
import com.jaltatia.collaboration.eventing.EventMetaData;
import com.jaltatia.collaboration.eventing.EventProducer;
import com.jaltatia.collaboration.eventing.EventSubscription;
import com.jaltatia.collaboration.eventing.EventSubscriptionAttributes;
import com.jaltatia.collaboration.eventing.EventingException;
import com.jaltatia.collaboration.eventing.EventingResultCode;
import com.jaltatia.collaboration.eventing.EventingService;
import com.jaltatia.collaboration.eventing.SubscriptionSelectionFilter;
import com.jaltatia.collaboration.eventing.families.EventFamilyEventing;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventingFactoryInternalImpl implements EventingFactoryInternalDelegate, EventingServiceInternal {

    private static final EventingFactoryInternalImpl INSTANCE = new EventingFactoryInternalImpl();
    private static final Map<String, EventListener> LISTENERS = new ConcurrentHashMap<String, EventListener>();
    private static final Map<String, Subscription> SUBSCRIPTIONS = new ConcurrentHashMap<String, Subscription>();
    private static final Map<String, Set<String>> TYPES = new ConcurrentHashMap<String, Set<String>>();
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "eventing-delivery");
        t.setDaemon(true);
        return t;
    });

    public static EventingFactoryInternalImpl getInstance() {
        return INSTANCE;
    }

    /** The container deploys a service's @TheEventListener for its consumer name. */
    public static void deploy(String consumerName, EventListener listener) {
        LISTENERS.put(consumerName, listener);
    }

    // ---- factory ----

    public EventProducer createEventProducer(String family, String type, EventMetaData metaData, String eventBody, String version) {
        return () -> publish(family, type, metaData, eventBody, version);
    }

    public EventSubscriptionAttributes createEventSubscriptionAttributes(String family, String type) {
        return new Attributes(family).addEventType(type);
    }

    public EventSubscriptionAttributes createEventSubscriptionAttributes(String family, List<String> types) {
        Attributes attributes = new Attributes(family);
        attributes.types.addAll(types);
        return attributes;
    }

    public EventSubscriptionAttributes createEventSubscriptionAttributes(String family) {
        return new Attributes(family);
    }

    public EventFilter createEventFilter() {
        return new Filter();
    }

    public SubscriptionSelectionFilter createSubscriptionSelectionFilter() {
        return new Selection();
    }

    public EventMetaData createEventMetaData() {
        return new MetaData();
    }

    public EventingService createEventingService() {
        return this;
    }

    public boolean isEventingReady() {
        return true;
    }

    public String junit() {
        return getClass().getName();
    }

    public EventExtended createEventExtended(String family, String name) {
        return new EventImpl(family, name);
    }

    public String findEventListener() {
        if (LISTENERS.isEmpty()) {
            throw new EventingException(EventingResultCode.LISTENER_NOT_FOUND);
        }
        return LISTENERS.values().iterator().next().getClass().getName();
    }

    public EventingServiceInternal createEventingServiceInternal() {
        return this;
    }

    // ---- service ----

    private void publish(String family, String type, EventMetaData metaData, String body, String version) {
        TYPES.computeIfAbsent(family, f -> ConcurrentHashMap.newKeySet()).add(type);
        String publicationId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        for (Subscription s : SUBSCRIPTIONS.values()) {
            if (!s.family.equals(family) || !s.types.contains(type) || !matches(s.filter, metaData)) {
                continue;
            }
            EventListener listener = LISTENERS.get(s.consumerName);
            if (listener == null) {
                continue;
            }
            EventImpl event = new EventImpl(family, type);
            event.setPayload(body).setVersion(version).setSubscriptionId(s.id).setPublicationId(publicationId)
                    .setConsumerName(s.consumerName).setConsumerVersion(s.consumerVersion).setEventMetaData(metaData)
                    .setConsumerPrivateDataAsBytes(s.privateData).setPublicationTimestamp(now);
            DELIVERY.execute(() -> listener.eventReceived(event));
        }
    }

    private static boolean matches(EventFilter filter, EventMetaData metaData) {
        if (filter == null) {
            return true;
        }
        Map<String, String> values = metaData.getValueMap();
        if (filter.getUser() != null && !filter.getUser().equals(metaData.getUser())
                || filter.getCorrelationId() != null && !filter.getCorrelationId().equals(metaData.getCorrelationId())
                || filter.getServiceProfile() != null && !filter.getServiceProfile().equals(values.get("serviceProfile"))) {
            return false;
        }
        for (Map.Entry<String, String> c : filter.getCriterionMap().entrySet()) {
            if (!c.getValue().equals(values.get(c.getKey()))) {
                return false;
            }
        }
        for (Map.Entry<String, String> c : filter.getCriterionIgnoreCaseMap().entrySet()) {
            if (!c.getValue().equalsIgnoreCase(values.get(c.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public List<EventId> getEventList() {
        List<EventId> ids = new ArrayList<EventId>();
        TYPES.forEach((family, types) -> types.forEach(type -> ids.add(new EventId() {
            public String getFamily() {
                return family;
            }

            public String getType() {
                return type;
            }
        })));
        return ids;
    }

    public List<List<EventDefinition>> getEventDefinitions(String family) {
        List<List<EventDefinition>> all = new ArrayList<List<EventDefinition>>();
        for (String type : getEventTypesByFamily(family)) {
            all.add(getEventDefinition(family, type));
        }
        return all;
    }

    public List<EventDefinition> getEventDefinition(String family, String eventType) {
        // Only the names of published events are known here; their versions and schemas are not.
        return new ArrayList<EventDefinition>();
    }

    public List<String> getFamilies() {
        return new ArrayList<String>(TYPES.keySet());
    }

    public List<String> getEventTypesByFamily(String family) {
        return new ArrayList<String>(TYPES.getOrDefault(family, new HashSet<String>()));
    }

    public List<String> getEventVersionsByFamilyType(String family, String eventType) {
        return new ArrayList<String>();
    }

    public String getSchemaByFamilyTypeVersion(String family, String eventType, String eventVersion) {
        return null;
    }

    public String subscribe(EventSubscriptionAttributes attributes) {
        if (!(attributes instanceof Attributes) || attributes.getEventTypeList().isEmpty()
                || attributes.getConsumerName() == null || attributes.getConsumerVersion() == null) {
            throw new EventingException(EventingResultCode.INVALID_COMBINATION_OF_SUBSCRIPTION_ATTRIBUTES);
        }
        if (!LISTENERS.containsKey(attributes.getConsumerName())) {
            throw new EventingException(EventingResultCode.LISTENER_NOT_FOUND);
        }
        Subscription s = new Subscription((Attributes) attributes);
        SUBSCRIPTIONS.put(s.id, s);
        operation("subscribe", s);
        return s.id;
    }

    private void operation(String operation, Subscription s) {
        if (!EventFamilyEventing.FAMILY_NAME.equals(s.family)) {
            publish(EventFamilyEventing.FAMILY_NAME, EventFamilyEventingInternal.EVENT_SUBSCRIPTION_OPERATION,
                    new MetaData().addValue("operation", operation).addValue("family", s.family), s.id, "1.0");
        }
    }

    public Set<EventSubscription> querySubscriptions(SubscriptionSelectionFilter f) {
        Set<EventSubscription> found = new HashSet<EventSubscription>();
        for (Subscription s : SUBSCRIPTIONS.values()) {
            if ((f.getSubscriptionId() == null || f.getSubscriptionId().equals(s.id))
                    && (f.getFamily() == null || f.getFamily().equals(s.family))
                    && (f.getEventType() == null || s.types.contains(f.getEventType()))
                    && (f.getConsumerName() == null || f.getConsumerName().equals(s.consumerName))
                    && (f.getConsumerVersion() == null || f.getConsumerVersion().equals(s.consumerVersion))) {
                found.add(s);
            }
        }
        return found;
    }

    public void renewSubscription(String subscriptionId) {
        if (!SUBSCRIPTIONS.containsKey(subscriptionId)) {
            throw new EventingException(EventingResultCode.RESOURCE_ERROR, "No subscription " + subscriptionId);
        }
    }

    public void unsubscribe(String subscriptionId) {
        Subscription s = SUBSCRIPTIONS.remove(subscriptionId);
        if (s != null) {
            operation("unsubscribe", s);
        }
    }

    public void unsubscribeAll() {
        for (String id : new ArrayList<String>(SUBSCRIPTIONS.keySet())) {
            unsubscribe(id);
        }
    }

    public void ack(Event event, String token) {
        // Each event is delivered once; there is nothing to redeliver.
    }

    public boolean subscriptionsExistForFamily(String family) {
        return SUBSCRIPTIONS.values().stream().anyMatch(s -> s.family.equals(family));
    }

    public String subscribeForSubscriptionOperations(EventSubscriptionAttributes attributes) {
        attributes.addEventType(EventFamilyEventingInternal.EVENT_SUBSCRIPTION_OPERATION);
        return subscribe(attributes);
    }

    public void unsubscribeFromSubscriptionOperations(String eventSubscriptionId) {
        unsubscribe(eventSubscriptionId);
    }

    // ---- values ----

    private static byte[] serialize(Serializable data) {
        if (data == null) {
            return null;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
            out.flush();
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new EventingException(EventingResultCode.SERIALIZATION_FAILURE, e);
        }
    }

    private static final class Subscription implements EventSubscription {
        final String id = UUID.randomUUID().toString();
        final String family;
        final List<String> types;
        final EventFilter filter;
        final String consumerName;
        final String consumerVersion;
        final byte[] privateData;
        final Attributes attributes;

        Subscription(Attributes a) {
            family = a.getFamily();
            types = new ArrayList<String>(a.types);
            filter = a.getFilter();
            consumerName = a.getConsumerName();
            consumerVersion = a.getConsumerVersion();
            privateData = serialize(a.getConsumerPrivateData());
            attributes = a;
        }

        public String getSubscriptionId() {
            return id;
        }

        public String getFamily() {
            return family;
        }

        public List<String> getEventTypeList() {
            return types;
        }

        public EventFilter getFilter() {
            return filter;
        }

        public String getConsumerName() {
            return consumerName;
        }

        public String getConsumerVersion() {
            return consumerVersion;
        }

        public boolean isDeliverToPreferredVersion() {
            return attributes.deliverToPreferredVersion;
        }

        public boolean isPopulateConsumerPreferredVersion() {
            return attributes.populatePreferredVersion;
        }

        public boolean isMatchConsumerToUserViaServiceProfile() {
            return attributes.matchViaServiceProfile;
        }

        public Object getConsumerPrivateData() {
            return attributes.getConsumerPrivateData();
        }
    }

    private static final class Attributes implements EventSubscriptionAttributesExtended {
        final String family;
        final List<String> types = new ArrayList<String>();
        Serializable privateData;
        EventFilter filter;
        String consumerName;
        String consumerVersion;
        boolean deliverToPreferredVersion;
        boolean populatePreferredVersion;
        boolean matchViaServiceProfile;
        boolean unifiedVersion;
        SubscriptionSelectionFilter selectionFilter;

        Attributes(String family) {
            this.family = family;
        }

        public EventSubscriptionAttributes addEventType(String type) {
            types.add(type);
            return this;
        }

        public List<String> getEventTypeList() {
            return types;
        }

        public EventSubscriptionAttributes setConsumerPrivateData(Serializable data) {
            privateData = data;
            return this;
        }

        public EventSubscriptionAttributes setFilter(EventFilter f) {
            filter = f;
            return this;
        }

        public EventSubscriptionAttributes setConsumerName(String name) {
            consumerName = name;
            return this;
        }

        public EventSubscriptionAttributes setConsumerVersion(String version) {
            consumerVersion = version;
            return this;
        }

        public EventSubscriptionAttributes setDeliverToPreferredVersion() {
            deliverToPreferredVersion = true;
            return this;
        }

        public EventSubscriptionAttributes clearDeliverToPreferredVersion() {
            deliverToPreferredVersion = false;
            return this;
        }

        public EventSubscriptionAttributes setPopulateConsumerPreferredVersion() {
            populatePreferredVersion = true;
            return this;
        }

        public EventSubscriptionAttributes clearPopulateConsumerPreferredVersion() {
            populatePreferredVersion = false;
            return this;
        }

        public EventSubscriptionAttributes setMatchConsumerToUserViaServiceProfile() {
            matchViaServiceProfile = true;
            return this;
        }

        public EventSubscriptionAttributes clearMatchConsumerToUserViaServiceProfile() {
            matchViaServiceProfile = false;
            return this;
        }

        public String getFamily() {
            return family;
        }

        public Serializable getConsumerPrivateData() {
            return privateData;
        }

        public EventFilter getFilter() {
            return filter;
        }

        public String getConsumerName() {
            return consumerName;
        }

        public String getConsumerVersion() {
            return consumerVersion;
        }

        public boolean isDeliverToPreferredVersion() {
            return deliverToPreferredVersion;
        }

        public boolean isPopulateConsumerPreferredVersion() {
            return populatePreferredVersion;
        }

        public boolean isMatchConsumerToUserViaServiceProfile() {
            return matchViaServiceProfile;
        }

        public EventSubscriptionAttributesExtended setSubscriptionSelectionFilter(SubscriptionSelectionFilter f) {
            selectionFilter = f;
            return this;
        }

        public SubscriptionSelectionFilter getSubscriptionSelectionFilter() {
            return selectionFilter;
        }

        public EventSubscriptionAttributesExtended setUnifiedVersion() {
            unifiedVersion = true;
            return this;
        }

        public EventSubscriptionAttributesExtended clearUnifiedVersion() {
            unifiedVersion = false;
            return this;
        }

        public boolean isUnifiedVersion() {
            return unifiedVersion;
        }
    }

    private static final class Filter implements EventFilter {
        private String user;
        private String serviceProfile;
        private String correlationId;
        private final Map<String, String> criteria = new LinkedHashMap<String, String>();
        private final Map<String, String> criteriaIgnoreCase = new LinkedHashMap<String, String>();

        public EventFilter setUser(String u) {
            if (serviceProfile != null) {
                throw new EventingException(EventingResultCode.MULTIPLE_FILTER_TYPES_SPECIFIED);
            }
            user = u;
            return this;
        }

        public EventFilter setServiceProfile(String p) {
            if (user != null) {
                throw new EventingException(EventingResultCode.MULTIPLE_FILTER_TYPES_SPECIFIED);
            }
            serviceProfile = p;
            return this;
        }

        public EventFilter setCorrelationId(String c) {
            correlationId = c;
            return this;
        }

        public EventFilter addCriterion(String key, String value) {
            criteria.put(key, value);
            return this;
        }

        public EventFilter addCriterionIgnoreCase(String key, String value) {
            criteriaIgnoreCase.put(key, value);
            return this;
        }

        public String getUser() {
            return user;
        }

        public String getServiceProfile() {
            return serviceProfile;
        }

        public String getCorrelationId() {
            return correlationId;
        }

        public Map<String, String> getCriterionMap() {
            return criteria;
        }

        public Map<String, String> getCriterionIgnoreCaseMap() {
            return criteriaIgnoreCase;
        }
    }

    private static final class Selection implements SubscriptionSelectionFilterInternal {
        private String subscriptionId;
        private String family;
        private String eventType;
        private String consumerName;
        private String consumerVersion;
        private String globalSubscriptionId;

        public SubscriptionSelectionFilter setSubscriptionId(String id) {
            subscriptionId = id;
            return this;
        }

        public SubscriptionSelectionFilter setFamily(String f) {
            family = f;
            return this;
        }

        public SubscriptionSelectionFilter setEventType(String t) {
            eventType = t;
            return this;
        }

        public SubscriptionSelectionFilter setConsumerName(String n) {
            consumerName = n;
            return this;
        }

        public SubscriptionSelectionFilter setConsumerVersion(String v) {
            consumerVersion = v;
            return this;
        }

        public String getSubscriptionId() {
            return subscriptionId;
        }

        public String getFamily() {
            return family;
        }

        public String getEventType() {
            return eventType;
        }

        public String getConsumerName() {
            return consumerName;
        }

        public String getConsumerVersion() {
            return consumerVersion;
        }

        public String getGlobalSubscriptionId() {
            return globalSubscriptionId;
        }

        public SubscriptionSelectionFilterInternal setGlobalSubscriptionId(String id) {
            globalSubscriptionId = id;
            return this;
        }

        public boolean isSubscriptionGloballyVisible() {
            // One JVM holds every subscription.
            return false;
        }
    }

    private static final class MetaData implements EventMetaData, Serializable {
        private static final long serialVersionUID = 1L;
        private String user;
        private String correlationId;
        private String producerName;
        private String producerVersion;
        private final Map<String, String> values = new HashMap<String, String>();

        public EventMetaData setUser(String u) {
            user = u;
            return this;
        }

        public EventMetaData setCorrelationId(String c) {
            correlationId = c;
            return this;
        }

        public EventMetaData addValue(String key, String value) {
            values.put(key, value);
            return this;
        }

        public EventMetaData setProducerName(String n) {
            producerName = n;
            return this;
        }

        public EventMetaData setProducerVersion(String v) {
            producerVersion = v;
            return this;
        }

        public String getUser() {
            return user;
        }

        public String getCorrelationId() {
            return correlationId;
        }

        public Map<String, String> getValueMap() {
            return values;
        }

        public String getProducerName() {
            return producerName;
        }

        public String getProducerVersion() {
            return producerVersion;
        }
    }

    private static final class EventImpl implements EventExtended {
        private final String family;
        private final String type;
        private String payload;
        private String version;
        private String subscriptionId;
        private String publicationId;
        private String consumerName;
        private String consumerVersion;
        private EventMetaData metaData;
        private byte[] privateData;
        private String style;
        private long timestamp;

        EventImpl(String family, String type) {
            this.family = family;
            this.type = type;
        }

        public EventExtended setPayload(String p) {
            payload = p;
            return this;
        }

        public EventExtended setVersion(String v) {
            version = v;
            return this;
        }

        public EventExtended setSubscriptionId(String id) {
            subscriptionId = id;
            return this;
        }

        public EventExtended setPublicationId(String id) {
            publicationId = id;
            return this;
        }

        public EventExtended setConsumerName(String n) {
            consumerName = n;
            return this;
        }

        public EventExtended setConsumerVersion(String v) {
            consumerVersion = v;
            return this;
        }

        public EventExtended setEventMetaData(EventMetaData m) {
            metaData = m;
            return this;
        }

        public EventExtended setConsumerPrivateDataAsBytes(byte[] data) {
            privateData = data == null ? null : Arrays.copyOf(data, data.length);
            return this;
        }

        public EventExtended setStyle(String s) {
            style = s;
            return this;
        }

        public EventExtended setPublicationTimestamp(long t) {
            timestamp = t;
            return this;
        }

        public String getPublicationId() {
            return publicationId;
        }

        public String getStyle() {
            return style;
        }

        public String getFamily() {
            return family;
        }

        public String getType() {
            return type;
        }

        public String getTypeQualified() {
            return family + ":" + type;
        }

        public String getPayload() {
            return payload;
        }

        public String getVersion() {
            return version;
        }

        public String getEventId() {
            return publicationId;
        }

        public String getSubscriptionId() {
            return subscriptionId;
        }

        public String getProducerName() {
            return metaData == null ? null : metaData.getProducerName();
        }

        public String getProducerVersion() {
            return metaData == null ? null : metaData.getProducerVersion();
        }

        public String getConsumerName() {
            return consumerName;
        }

        public String getConsumerVersion() {
            return consumerVersion;
        }

        public EventMetaData getEventMetaData() {
            return metaData;
        }

        public Object getConsumerPrivateData() {
            if (privateData == null) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(privateData))) {
                return in.readObject();
            } catch (Exception e) {
                throw new EventingException(EventingResultCode.DESERIALIZATION_FAILURE, e);
            }
        }

        public long getPublicationTimestamp() {
            return timestamp;
        }
    }
}
