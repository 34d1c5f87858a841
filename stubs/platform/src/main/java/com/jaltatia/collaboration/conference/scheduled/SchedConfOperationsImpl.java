/*
 * Stand-in for the service platform's scheduled conference operations (SchedConfOperationsDelegate)
 * over the in-memory conferences of SchedConfFactoryImpl. The connector's limits are system
 * properties: schedconf.minDuration, schedconf.maxDuration (xs:duration, default PT5M and PT24H),
 * schedconf.descriptionChars (regex character class body, default A-Za-z0-9 .,_-).
 */
package com.jaltatia.collaboration.conference.scheduled;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

public enum SchedConfOperationsImpl implements SchedConfOperationsDelegate {
    INSTANCE;

    /** A conference that has not ended is cancelled. */
    public void cancelConf(int confId) {
        SchedConfFactoryImpl.Conf conf = SchedConfFactoryImpl.INSTANCE.find(confId);
        if (SchedConfFactoryImpl.STATUS_CANCELLED.equals(conf.status)) {
            throw new SchedConfException(SchedConfResultCode.CONFERENCE_ALREADY_CANCELLED);
        }
        if (conf.endMillis() <= System.currentTimeMillis()) {
            throw new SchedConfException(SchedConfResultCode.CONFERENCE_FINISHED);
        }
        conf.status = SchedConfFactoryImpl.STATUS_CANCELLED;
    }

    public void cancelConfOutsideTransaction(int confId) {
        cancelConf(confId);
    }

    public Duration getMaxDuration() {
        return duration("schedconf.maxDuration", "PT24H");
    }

    public Duration getMinDuration() {
        return duration("schedconf.minDuration", "PT5M");
    }

    public String getCharsAllowedInDescription() {
        return System.getProperty("schedconf.descriptionChars", "A-Za-z0-9 .,_-");
    }

    public boolean isValidCharsInDescription(String description) {
        return description.matches("[" + getCharsAllowedInDescription() + "]*");
    }

    private static Duration duration(String property, String defaultValue) {
        try {
            return DatatypeFactory.newInstance().newDuration(System.getProperty(property, defaultValue));
        } catch (DatatypeConfigurationException e) {
            throw new SchedConfException(SchedConfResultCode.INITIALIZATION_ERROR, e);
        }
    }
}
