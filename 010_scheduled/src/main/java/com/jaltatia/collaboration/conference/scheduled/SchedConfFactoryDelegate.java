/*
 * Contract that each static method of SchedConfFactory forwards to, once that factory has loaded
 * the implementing class by reflection, read its static INSTANCE field and cached it for the JVM.
 */
package com.jaltatia.collaboration.conference.scheduled;

import com.jaltatia.collaboration.conference.scheduled.scopia.ScopiaRequest;

import java.util.List;

interface SchedConfFactoryDelegate {
    public SchedConf createConf();

    public SchedConf retrieveConf(int confId);

    public SchedConf retrieveConfOutsideTransaction(int confId);

    public List<SchedConf> retrieveListConf();

    public List<SchedConf> retrieveListConfOutsideTransaction();

    public ScopiaRequest createScopiaRequest();

}
