package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.collaboration.conference.scheduled.SchedConf;
import com.jaltatia.collaboration.conference.scheduled.SchedConfException;
import com.jaltatia.collaboration.conference.scheduled.SchedConfFactory;
import com.jaltatia.collaboration.conference.scheduled.SchedConfOperations;
import com.jaltatia.collaboration.conference.scheduled.SchedConfResultCode;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** Scheduled conferences through SchedConfFactory and SchedConfOperations. */
class SchedConfTest {

    private static SchedConf conf(int startOffsetHours, int hours, String description) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR, startOffsetHours);
        return SchedConfFactory.createConf().setSubject("Weekly & sync").setDescription(description)
                .setStartTime(start).setDuration(hours, 0, 0);
    }

    @Test
    void scheduleRetrieveListQueryAndCancel() {
        SchedConf conf = conf(1, 1, "Team call");
        conf.schedule();
        int id = conf.getConfId();
        assertEquals("Weekly & sync", SchedConfFactory.retrieveConf(id).getSubject());
        assertTrue(SchedConfFactory.retrieveListConf().contains(conf));
        String answer = SchedConfFactory.createScopiaRequest()
                .send("<?xml version=\"1.0\"?><Search/>");
        assertTrue(answer.contains("number=\"" + conf.getNumberAsString() + "\" subject=\"Weekly &amp; sync\""), answer);
        SchedConfOperations.cancelConf(id);
        assertEquals("Cancelled", SchedConfFactory.retrieveConf(id).getStatus());
        SchedConfException e = assertThrows(SchedConfException.class, () -> SchedConfOperations.cancelConf(id));
        assertEquals(SchedConfResultCode.CONFERENCE_ALREADY_CANCELLED, e.getReason());
    }

    @Test
    void limitsAndErrors() {
        assertThrows(SchedConfException.class, () -> conf(1, 25, "long").schedule());
        assertThrows(SchedConfException.class, () -> conf(1, 1, "bad<chars>").schedule());
        SchedConf ended = conf(-3, 1, null);
        ended.schedule();
        assertEquals(SchedConfResultCode.CONFERENCE_FINISHED,
                assertThrows(SchedConfException.class, () -> SchedConfOperations.cancelConf(ended.getConfId())).getReason());
        assertEquals(SchedConfResultCode.CONFERENCE_NOT_FOUND,
                assertThrows(SchedConfException.class, () -> SchedConfOperations.cancelConf(-1)).getReason());
        assertTrue(SchedConfFactory.createScopiaRequest().send("<Search/>").contains("XML_PARSER_ERROR_ON_SERVER"));
    }
}
