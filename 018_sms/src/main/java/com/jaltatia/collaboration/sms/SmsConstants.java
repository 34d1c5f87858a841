package com.jaltatia.collaboration.sms;

/**
 * SMS constants.
 *
 */
final class SmsConstants {
    /**
     * The error message includes this limit.
     */
    static final int MAX_REQUESTS = 100;
    static final String EXCEEDED_MAX_REQUESTS_ERROR_MESSAGE = "Exceeded maximum number of SMS recipients (" + MAX_REQUESTS + ")";
    /**
     * Hiding the default constructor.
     */
    private SmsConstants() {
    }
}
