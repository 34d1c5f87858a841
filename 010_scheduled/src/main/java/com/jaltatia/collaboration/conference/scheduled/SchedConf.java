package com.jaltatia.collaboration.conference.scheduled;

import java.util.Calendar;

import javax.xml.datatype.Duration;

/**
 * <p>
 * Abstract representation of a scheduled conference.
 * </p>
 *
 * <p>
 * Generally obtained from SchedConfFactory.createConf, SchedConfFactory.retrieveConf(int), or SchedConfFactory.retrieveListConf.
 * </p>
 *
 * <p>
 * Generally modified via the SchedConf.setX methods.
 * </p>
 */
public interface SchedConf {

    /**
     * Sets the maximum number of participants allowed in conference.
     */
    SchedConf setMaxParticipants(int maxParticipants);

    /**
     * Returns the configured value of maximum participants.
     */
    int getMaxParticipants();

    /**
     * Sets the moderator's PIN.
     */
    SchedConf setModeratorPin(int moderatorPin);

    /**
     * Returns the moderator's PIN.
     */
    int getModeratorPin();

    /**
     * Sets the participant PIN.
     */
    SchedConf setParticipantPin(int participantPin);

    /**
     * Returns the participant PIN.
     */
    int getParticipantPin();

    /**
     * set the subject of the conference.
     */
    SchedConf setSubject(String subject);

    /**
     * returns the subject of the conference.
     */
    String getSubject();


    /**
    * Sets the description of the conference.
    * The description is limited to a specific set of characters.
    * There is an isValidCharsInDescription() method
    * in SchedConfOperations to verify if given description is
    * correctly formed.
    *
    * Use getCharsAllowedInDescription from SchedConfOperations
    * to find the allowed characters.
    */
    public SchedConf setDescription(String description);

    /**
     * returns the description of the conference.
     */
    public String getDescription();
    /**
     * Sets the start time of the scheduled conference.
     */
    SchedConf setStartTime(Calendar startTime);

    /**
     * Returns the start time of the scheduled conference.
     */
    Calendar getStartTime();

    /**
     * Sets the duration of the scheduled conference, expressed as hours, minutes and seconds. These values are
     * interpreted relative to the configured start time of the conference. Therefore, if the start time is 10 AM, and
     * the duration is set as 1 hour 20 minutes and 0 seconds, then the conference will be scheduled to end at 11:20
     * AM.
     */
    SchedConf setDuration(int hours, int minutes, int seconds);

    /**
     *
     * Sets the duration of the scheduled conference, expressed using the javax.xml.datatypes.Duration type.
     * These values are interpreted relative to the configured start time of the conference.
     * Therefore, if the start time is 10 AM, and the duration is set as 1 hour 20 minutes, then the conference
     * will be scheduled to end at 11:20 AM.
     */
    SchedConf setDuration(Duration duration);

    /**
     * Returns the configured duration of the conference.
     */
     Duration getDuration();

     /**
      * Returns the unique ID of the conference.
     * This is system-assigned, and does not necessarily correspond to
     * meet me conference number that endpoints such as phones will typically dial.
     * That meet me conference number is shown here as the "number".
      */
      int getConfId();

     /**
      * Returns the meet me conference number of the conference.
      */
      int getNumber();

     /**
      * Returns the meet me conference number of the conference, as a string. Generally
      * getNumber is preferable, but for cases like conference ID=0000123
      * the getNumber call loses the leading zeroes, returning "123", whereas here it returns "0000123"
      * and that can prove more useful if displaying a number for a person to dial.
      */
      String getNumberAsString();
     /*
      * Create the conference on the server. Fails if the conference already exists. The fields required to create a
      * conference are: Number (conference number) Start time Duration
      */
     void schedule();

    /**
    * To be called outside of any wrapping EJB transaction
    * that might exist in the context of your code.
    * This method will
    * force the schedule() API call to run outside of any
    * existing wrapping transaction.
    */
    void scheduleOutsideTransaction();

    /**
     * Returns the WebRTC URL of the conference on the server. Cannot be called unless the conference has been created
     * on the server. This is retrieved from the SCC.
     */
    String getUrl();

    /**
     * Returns the dial-in numbers of the conference on the server. Cannot be called unless the conference has been
     * created on the server. This is retrieved from the SCC. There may be more than one number.
     */
    String getDialIn();

    /**
     * Returns the status of the conference as reported by the SCC.
     */
    String getStatus();
}
