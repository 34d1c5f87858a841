package com.jaltatia.collaboration.conference.scheduled;

/**
 * Enumeration of the possible results of calling SchedConf.
 */
public enum SchedConfResultCode {
    /** Operation succeeded. */
    OK("Operation succeeded"),

    /** Conference not found. */
    CONFERENCE_NOT_FOUND("Conference not found."),

    /** Attempt to schedule a conference failed because a duplicate conference exists. */
    DUPLICATE_CONFERENCE("Attempt to schedule a conference failed because a duplicate conference exists."),

    /** Attempt to modify/cancel a conference failed because the conference has started. */
    CONFERENCE_STARTED("Attempt to modify/cancel a conference failed because the conference has started."),

    /** Attempt to modify/cancel a conference failed because the conference has finished. */
    CONFERENCE_FINISHED("Attempt to modify/cancel a conference failed because the conference has finished."),

    /** Conference already cancelled. */
    CONFERENCE_ALREADY_CANCELLED("Conference already cancelled."),

    /** The conference cannot be scheduled because the start time is too far in the future. */
    START_TIME_TOO_LATE("The conference cannot be scheduled because the start time is too far in the future."),

    /** Organization not found. */
    ORGANIZATION_NOT_FOUND("Organization not found."),

    /** Operation timed out. */
    TIMEOUT("Operation timed out."),

    /** Attempt to locate connector failed. This error may indicate that no conference connector -- like the Scopia Connector -- is installed, or (less likely) that its installation did not successfully complete. */
    CONNECTOR_NOT_FOUND(
            "Attempt to locate connector failed. This error may indicate that no conference connector -- like the Scopia Connector -- is installed, or (less likely) that its installation did not successfully complete."),

    /** Attempt to forward request to conference connector failed. */
    FORWARDING_ERROR("Attempt to forward request to conference connector failed."),

    /** An error occurred because the conference connector is configured for test mode. */
    TEST_MODE_ERROR("An error occurred because the conference connector is configured for test mode."),

    /** Communication with the server failed. */
    COMMUNICATION_ERROR("Communication with the server failed."),

    /** Server returned an unexpected response. */
    UNEXPECTED_SERVER_RESPONSE("Server returned an unexpected response."),

    /** The XML in the response could not be unmarshalled. */
    XML_UNMARSHALL_ERROR("The XML in the response could not be unmarshalled."),

    /** The conference service could not parse the XML that Jaltatia Breeze(TM) sent to it. **/
    XML_PARSER_ERROR_ON_SERVER("The conference service could not parse the XML that Jaltatia Breeze sent to it."),

    /** Server returned an unrecognized error response. */
    UNRECOGNIZED_SERVER_ERROR("Server returned an unrecognized error response."),

    /** Server returned a vague error response. One possible cause is that the Meeting ID Length configured for the Scopia Connector is less than the Minimum Meeting ID Length configured for the Scopia System. */
    GENERIC_SERVER_ERROR(
            "Server returned a vague error response. One possible cause is that the Meeting ID Length configured for the Scopia Connector is less than the Minimum Meeting ID Length configured for the Scopia System."),

    /** Initialization of the conference API has failed. */
    INITIALIZATION_ERROR("Initialization of the conference API has failed"),

    /** Unexpected error encountered. */
    UNEXPECTED_ERROR("Unexpected error encountered.");

    /**
     * Set once per constant and never changed. SchedConfException uses it as the message when it
     * is built from a result code alone, or from a code and a cause; getReasonDescription then
     * returns this text. When an explicit reason is passed, that reason becomes the message
     * instead, so the two can differ.
     */
    private final String description;

    /**
     * Each constant above passes its own literal text, so getDescription never returns null for
     * any of them. A new constant must supply a description too, because this is the only
     * constructor. Code that reports results should compare against the constants rather than this
     * text, since this text also serves as a message shown to people.
     */
    private SchedConfResultCode(String description) { this.description = description; }

    /** Returns a description of the result. */
    public String getDescription() { return description; }
}
