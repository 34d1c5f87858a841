package com.jaltatia.collaboration.sms;

import java.util.List;

/**
 * SMS response with the status of the SMS requests;  exposes information about the status of the SMS' sent for each recipient.
 *
 */
public interface SmsResponse {

    /**
     * Returns a status code indicating the result of the SMS sending attempt.
     * @return The status code.
     */
    int getStatus();

    /**
     * Returns details about the status.
     * @return The status details.
     */
    String getDetail();

    /**
     * Returns the recipients to whom the responses were successfully delivered.
     * @return The delivered recipients or empty.
     */
    List<String> getDeliveredRecipients();

    /**
     * Returns the recipients whose deliveries are still pending.
     * @return The pending recipients or empty.
     */
    List<String> getPendingRecipients();

    /**
     * Returns the recipients to whom the responses were unsuccessfully delivered.
     * @return The failed recipients or empty.
     */
    List<String> getFailedRecipients();

}
