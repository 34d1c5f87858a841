package com.jaltatia.collaboration.sms;

import java.util.List;

/**
 * SmsFactoryDelegate interface.
 *
 */
public interface SmsFactoryDelegate {

    /**
     * Creates a single destination SMS request.
     * @param to The single destination telephone number to send SMS to.
     * @param text The text to send.
     * @return An SMS request to be sent.
     */
    SmsRequest getSmsRequest(String to, String text);

    /**
     * Creates a multicast SMS request.
     * @param to List of destination telephone numbers to send an SMS message to.
     * @param text The text to send.
     * @return An SMS request to be sent.
     */
    SmsRequest getSmsRequest(List<String> to, String text);

}
