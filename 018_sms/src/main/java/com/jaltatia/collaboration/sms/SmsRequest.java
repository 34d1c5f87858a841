package com.jaltatia.collaboration.sms;

import com.jaltatia.collaboration.bus.CollaborationBusException;

import java.util.List;

/**
 * Sends SMS' to a single recipient or multiple recipients.
 * 
 */
public interface SmsRequest {

    /**
     * Adds a recipient (telephone number) to the SMS request.
     * 
     * @param recipient
     *          The recipient phone number.
     * 
     * @return The SMS request.
     */
    SmsRequest addRecipient(String recipient);

    /**
     * Returns the list of recipients in the SMS request.
     * 
     * @return The list of recipients or empty.
     */
    List<String> getRecipients();

    /**
     * Sets the SMS text content.
     * 
     * @param text
     *          The SMS text.
     * 
     * @return The SMS request.
     */
    SmsRequest setText(String text);

    /**
     * Returns the SMS text content.
     * 
     * @return The text to be sent.
     */
    String getText();

    /**
     * Sets the sender of the SMS request.
     * 
     * @param sender
     *          The sender of the SMS.
     * @return The SMS request.
     */
    SmsRequest setSender(String sender);

    /**
     * Returns the sender of the SMS request.
     * 
     * @return The sender.
     */
    String getSender();

    /**
     * Sets the user name used for authentication.
     * 
     * @param userName
     *          The user name.
     * @return The SMS request.
     */
    SmsRequest setUserName(String userName);

    /**
     * Returns the user name used for authentication.
     * 
     * @return The authentication user name.
     */
    String getUserName();

    /**
     * Sets the password used for authentication.
     * 
     * @param password
     *          The password.
     * @return The SMS request.
     */
    SmsRequest setPassword(String password);

    /**
     * Returns the password used for authentication.
     * 
     * @return The authentication password.
     */
    String getPassword();

    /**
     * Sets the account id used for internal SMS service provider validations.
     * 
     * @param accountId
     *          The account id.
     * @return The SMS request.
     */
    SmsRequest setAccountId(String accountId);

    /**
     * Returns the account id used for internal SMS service provider validations.
     * 
     * @return The account id.
     */
    String getAccountId();

    /**
     * Sets a listener for responses.
     * 
     * @param listener
     *          The listener to be used.
     * 
     * @return The SMS request.
     */
    SmsRequest setListener(SmsListener listener);

    /**
     * Returns the listener for this SMS request.
     * 
     * @return The listener or {@code null} if this request has no associated listener.
     */
    SmsListener getListener();

    /**
     * Send the SMS request.
     * 
     * @throws CollaborationBusException
     *           When a bus provider error has occurred.
     */
    void send() throws CollaborationBusException;
}
