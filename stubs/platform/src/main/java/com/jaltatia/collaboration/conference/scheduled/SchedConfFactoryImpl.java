/*
 * Stand-in for the service platform's scheduled conference library and the conference connector
 * and server behind it (SchedConfFactoryDelegate): conferences are kept in memory, and a
 * ScopiaRequest is answered with the stored conferences. No EJB transactions here, so the
 * ...OutsideTransaction forms do the same as the plain ones.
 */
package com.jaltatia.collaboration.conference.scheduled;

import com.jaltatia.collaboration.conference.scheduled.scopia.ScopiaRequest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public enum SchedConfFactoryImpl implements SchedConfFactoryDelegate {
    INSTANCE;

    static final String STATUS_SCHEDULED = "Scheduled";
    static final String STATUS_CANCELLED = "Cancelled";

    private final Map<Integer, Conf> conferences = new ConcurrentSkipListMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public SchedConf createConf() {
        return new Conf();
    }

    public SchedConf retrieveConf(int confId) {
        return conferences.get(confId);
    }

    public SchedConf retrieveConfOutsideTransaction(int confId) {
        return retrieveConf(confId);
    }

    public List<SchedConf> retrieveListConf() {
        return new ArrayList<>(conferences.values());
    }

    public List<SchedConf> retrieveListConfOutsideTransaction() {
        return retrieveListConf();
    }

    public ScopiaRequest createScopiaRequest() {
        return new ScopiaRequest() {
            public String send(String clientRequest) {
                return answer(clientRequest);
            }

            public String sendOutsideTransaction(String clientRequest) {
                return answer(clientRequest);
            }
        };
    }

    /** The server's answer: the conferences it holds, or a parser error for input that is not a full XML document. */
    private String answer(String clientRequest) {
        String root;
        try {
            if (clientRequest == null || !clientRequest.trim().startsWith("<?xml")) {
                throw new IllegalArgumentException("missing XML declaration");
            }
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(clientRequest))).getDocumentElement().getTagName();
        } catch (Exception e) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><status>"
                    + SchedConfResultCode.XML_PARSER_ERROR_ON_SERVER + "</status></Response>";
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response request=\"")
                .append(escape(root)).append("\"><status>").append(SchedConfResultCode.OK).append("</status>");
        for (Conf c : conferences.values()) {
            xml.append("<conference id=\"").append(c.confId).append("\" number=\"").append(c.getNumberAsString())
                    .append("\" subject=\"").append(escape(c.subject)).append("\" status=\"").append(c.status)
                    .append("\"/>");
        }
        return xml.append("</Response>").toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Used by SchedConfOperationsImpl. */
    Conf find(int confId) {
        Conf conf = conferences.get(confId);
        if (conf == null) {
            throw new SchedConfException(SchedConfResultCode.CONFERENCE_NOT_FOUND);
        }
        return conf;
    }

    static final class Conf implements SchedConf {
        private int maxParticipants;
        private int moderatorPin;
        private int participantPin;
        private String subject;
        private String description;
        private Calendar startTime;
        private Duration duration;
        private int confId;
        String status;

        public SchedConf setMaxParticipants(int maxParticipants) {
            this.maxParticipants = maxParticipants;
            return this;
        }

        public int getMaxParticipants() {
            return maxParticipants;
        }

        public SchedConf setModeratorPin(int moderatorPin) {
            this.moderatorPin = moderatorPin;
            return this;
        }

        public int getModeratorPin() {
            return moderatorPin;
        }

        public SchedConf setParticipantPin(int participantPin) {
            this.participantPin = participantPin;
            return this;
        }

        public int getParticipantPin() {
            return participantPin;
        }

        public SchedConf setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public String getSubject() {
            return subject;
        }

        public SchedConf setDescription(String description) {
            this.description = description;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public SchedConf setStartTime(Calendar startTime) {
            this.startTime = startTime;
            return this;
        }

        public Calendar getStartTime() {
            return startTime;
        }

        public SchedConf setDuration(int hours, int minutes, int seconds) {
            try {
                return setDuration(DatatypeFactory.newInstance().newDurationDayTime(true, 0, hours, minutes, seconds));
            } catch (DatatypeConfigurationException e) {
                throw new SchedConfException(SchedConfResultCode.INITIALIZATION_ERROR, e);
            }
        }

        public SchedConf setDuration(Duration duration) {
            this.duration = duration;
            return this;
        }

        public Duration getDuration() {
            return duration;
        }

        public int getConfId() {
            return confId;
        }

        /** The server gives the conference id as its meet-me number. */
        public int getNumber() {
            return confId;
        }

        /** Padded to the meeting id length (7). */
        public String getNumberAsString() {
            return String.format("%07d", confId);
        }

        /** Checks the connector's limits, then stores the conference under a new id. */
        public void schedule() {
            if (confId != 0) {
                throw new SchedConfException(SchedConfResultCode.DUPLICATE_CONFERENCE);
            }
            if (startTime == null || duration == null) {
                throw new SchedConfException(SchedConfResultCode.UNEXPECTED_ERROR, "start time and duration are required");
            }
            SchedConfOperationsImpl ops = SchedConfOperationsImpl.INSTANCE;
            long millis = duration.getTimeInMillis(startTime);
            if (millis < ops.getMinDuration().getTimeInMillis(startTime)
                    || millis > ops.getMaxDuration().getTimeInMillis(startTime)) {
                throw new SchedConfException(SchedConfResultCode.UNEXPECTED_ERROR, "duration out of range");
            }
            if (description != null && !ops.isValidCharsInDescription(description)) {
                throw new SchedConfException(SchedConfResultCode.UNEXPECTED_ERROR, "invalid characters in description");
            }
            confId = INSTANCE.lastId.incrementAndGet();
            status = STATUS_SCHEDULED;
            INSTANCE.conferences.put(confId, this);
        }

        public void scheduleOutsideTransaction() {
            schedule();
        }

        public String getUrl() {
            return System.getProperty("schedconf.webrtcUrl", "https://127.0.0.1/meeting/") + scheduled().getNumberAsString();
        }

        public String getDialIn() {
            return scheduled().getNumberAsString();
        }

        public String getStatus() {
            return status;
        }

        private Conf scheduled() {
            if (confId == 0) {
                throw new SchedConfException(SchedConfResultCode.CONFERENCE_NOT_FOUND);
            }
            return this;
        }

        long endMillis() {
            return startTime.getTimeInMillis() + duration.getTimeInMillis(startTime);
        }
    }
}
