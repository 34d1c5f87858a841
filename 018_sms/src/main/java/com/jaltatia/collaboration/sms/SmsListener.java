package com.jaltatia.collaboration.sms;

/**
 * Allows a client application to get event notifications when using asynchronous interfaces.
 *
 */
public interface SmsListener {

    /**
     * Will be called when a response is received.
     * @param response The SMS response.
     */
    void responseReceived(SmsResponse response);

}
