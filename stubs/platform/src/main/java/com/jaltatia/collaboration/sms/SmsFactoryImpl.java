/*
 * Stand-in for the platform's SMS connector behind SmsFactory (loaded by name with the service's
 * name and version); the SMS gateway is not rebuilt. A request takes up to the code's limit of
 * recipients; send() answers the SmsListener on another thread: recipients that are telephone
 * numbers ("+" and 3 to 15 digits) are delivered, others failed; status 200 when all are delivered,
 * 206 when some are, 400 when none are or the text is empty.
 */
package com.jaltatia.collaboration.sms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SmsFactoryImpl implements SmsFactoryDelegate {

    private final String serviceName;
    private final String serviceVersion;

    public SmsFactoryImpl(String serviceName, String serviceVersion) {
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
    }

    public SmsRequest getSmsRequest(String to, String text) {
        return new Request(text).addRecipient(to);
    }

    public SmsRequest getSmsRequest(List<String> to, String text) {
        Request request = new Request(text);
        for (String recipient : to) {
            request.addRecipient(recipient);
        }
        return request;
    }

    private final class Request implements SmsRequest {
        private final List<String> recipients = new ArrayList<String>();
        private String text;
        private String sender = serviceName + "-" + serviceVersion;
        private String userName;
        private String password;
        private String accountId;
        private SmsListener listener;

        Request(String text) {
            this.text = text;
        }

        public SmsRequest addRecipient(String recipient) {
            if (recipients.size() >= SmsConstants.MAX_REQUESTS) {
                throw new IllegalArgumentException(SmsConstants.EXCEEDED_MAX_REQUESTS_ERROR_MESSAGE);
            }
            recipients.add(recipient);
            return this;
        }

        public List<String> getRecipients() {
            return recipients;
        }

        public SmsRequest setText(String text) {
            this.text = text;
            return this;
        }

        public String getText() {
            return text;
        }

        public SmsRequest setSender(String sender) {
            this.sender = sender;
            return this;
        }

        public String getSender() {
            return sender;
        }

        public SmsRequest setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public String getUserName() {
            return userName;
        }

        public SmsRequest setPassword(String password) {
            this.password = password;
            return this;
        }

        public String getPassword() {
            return password;
        }

        public SmsRequest setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public String getAccountId() {
            return accountId;
        }

        public SmsRequest setListener(SmsListener listener) {
            this.listener = listener;
            return this;
        }

        public SmsListener getListener() {
            return listener;
        }

        public void send() {
            List<String> delivered = new ArrayList<String>();
            List<String> failed = new ArrayList<String>();
            for (String recipient : recipients) {
                (text != null && !text.isEmpty() && recipient.matches("\\+?[0-9]{3,15}") ? delivered : failed).add(recipient);
            }
            int status = failed.isEmpty() ? 200 : delivered.isEmpty() ? 400 : 206;
            if (listener != null) {
                CompletableFuture.runAsync(() -> listener.responseReceived(new SmsResponse() {
                    public int getStatus() {
                        return status;
                    }

                    public String getDetail() {
                        return delivered.size() + " delivered, " + failed.size() + " failed";
                    }

                    public List<String> getDeliveredRecipients() {
                        return delivered;
                    }

                    public List<String> getPendingRecipients() {
                        return Collections.emptyList();
                    }

                    public List<String> getFailedRecipients() {
                        return failed;
                    }
                }));
            }
        }
    }
}
