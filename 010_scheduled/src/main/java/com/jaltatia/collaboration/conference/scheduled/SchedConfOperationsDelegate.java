/*
 * Package-private contract behind SchedConfOperations, whose static methods forward here after
 * loading the implementation by reflection from its static INSTANCE field.
 */
package com.jaltatia.collaboration.conference.scheduled;

import javax.xml.datatype.Duration;

interface SchedConfOperationsDelegate {


     public void cancelConf(int confId);

     public void cancelConfOutsideTransaction(int confId);

     public Duration getMaxDuration();

     public Duration getMinDuration();

     public String getCharsAllowedInDescription();

     public boolean isValidCharsInDescription(String description);
}
