/*
 * Stand-in for the platform's e-mail connector behind EmailFactory (loaded by name with the service's
 * name and version): send() hands the message to an SMTP server through Angus Mail, on another
 * thread, and answers the request's EmailListener with the EmailResponse status codes. The server is
 * set by the system properties email.smtp.host (default 127.0.0.1) and email.smtp.port (default 25).
 */
package com.jaltatia.collaboration.email;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

public class EmailFactoryImpl implements EmailFactoryDelegate {

    private final String serviceName;
    private final String serviceVersion;

    public EmailFactoryImpl(String serviceName, String serviceVersion) {
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
    }

    public EmailRequest getEmailRequest() {
        return new Request();
    }

    public EmailBodyPart getEmailBodyPart(ContentType type, String contentString) {
        return new EmailBodyPart() {
            public String getContent() {
                return contentString;
            }

            public ContentType getContentType() {
                return type;
            }
        };
    }

    private static List<String> addresses(Address[] addresses) {
        List<String> list = new ArrayList<String>();
        if (addresses != null) {
            for (Address a : addresses) {
                list.add(((InternetAddress) a).getAddress());
            }
        }
        return list;
    }

    private static EmailResponse response(int status, String detail, List<String> invalid, List<String> unsent, List<String> sent) {
        return new EmailResponse() {
            public int getStatus() {
                return status;
            }

            public String getDetail() {
                return detail;
            }

            public List<String> getInvalidAddresses() {
                return invalid;
            }

            public List<String> getValidUnsentAddresses() {
                return unsent;
            }

            public List<String> getValidSentAddresses() {
                return sent;
            }
        };
    }

    private final class Request implements EmailRequest {
        private final List<String> to = new ArrayList<String>();
        private final List<String> cc = new ArrayList<String>();
        private final List<String> bcc = new ArrayList<String>();
        private final List<EmailBodyPart> bodyParts = new ArrayList<EmailBodyPart>();
        private String from;
        private String replyTo;
        private String subject;
        private String textBody;
        private EmailListener listener;

        private EmailRequest add(List<String> list, String address) {
            if (to.size() + cc.size() + bcc.size() >= EmailConstants.MAX_REQUESTS) {
                throw new IllegalArgumentException(EmailConstants.EXCEEDED_MAX_REQUESTS_ERROR_MESSAGE);
            }
            list.add(address);
            return this;
        }

        public EmailRequest addBcc(String address) {
            return add(bcc, address);
        }

        public EmailRequest addCc(String address) {
            return add(cc, address);
        }

        public EmailRequest addTo(String address) {
            return add(to, address);
        }

        public String getTextBody() {
            return textBody;
        }

        public List<String> getBcc() {
            return bcc;
        }

        public List<String> getCc() {
            return cc;
        }

        public String getFrom() {
            return from;
        }

        public EmailListener getListener() {
            return listener;
        }

        public String getReplyTo() {
            return replyTo;
        }

        public String getSubject() {
            return subject;
        }

        public List<String> getTo() {
            return to;
        }

        public List<EmailBodyPart> getBodyParts() {
            return bodyParts;
        }

        public EmailRequest setFrom(String from) {
            this.from = from;
            return this;
        }

        public EmailRequest setListener(EmailListener listener) {
            this.listener = listener;
            return this;
        }

        public EmailRequest setReplyTo(String replyTo) {
            this.replyTo = replyTo;
            return this;
        }

        public EmailRequest setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public EmailRequest setTextBody(String textBody) {
            this.textBody = textBody;
            return this;
        }

        public EmailRequest addBodyPart(ContentType contentType, String content) {
            bodyParts.add(getEmailBodyPart(contentType, content));
            return this;
        }

        public void send() {
            CompletableFuture.runAsync(() -> {
                EmailResponse response = deliver();
                if (listener != null) {
                    listener.responseReceived(response);
                }
            });
        }

        private EmailResponse deliver() {
            List<String> all = new ArrayList<String>(to);
            all.addAll(cc);
            all.addAll(bcc);
            List<String> none = Collections.emptyList();
            if (from == null || all.isEmpty()) {
                return response(EmailResponse.EMAIL_BAD_REQUEST, "A sender and a recipient are required", none, none, none);
            }
            Properties props = new Properties();
            props.put("mail.smtp.host", System.getProperty("email.smtp.host", "127.0.0.1"));
            props.put("mail.smtp.port", System.getProperty("email.smtp.port", "25"));
            props.put("mail.smtp.sendpartial", "true");
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            try {
                message.setFrom(new InternetAddress(from));
                if (replyTo != null) {
                    message.setReplyTo(InternetAddress.parse(replyTo));
                }
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", to)));
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(String.join(",", cc)));
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(String.join(",", bcc)));
                message.setSubject(subject);
                message.setHeader("X-Mailer", serviceName + "-" + serviceVersion);
                if (bodyParts.isEmpty()) {
                    message.setText(textBody == null ? "" : textBody);
                } else {
                    MimeMultipart multipart = new MimeMultipart();
                    if (textBody != null) {
                        MimeBodyPart text = new MimeBodyPart();
                        text.setText(textBody);
                        multipart.addBodyPart(text);
                    }
                    for (EmailBodyPart part : bodyParts) {
                        MimeBodyPart mime = new MimeBodyPart();
                        mime.setContent(part.getContent(), part.getContentType() + "; charset=UTF-8");
                        multipart.addBodyPart(mime);
                    }
                    message.setContent(multipart);
                }
            } catch (MessagingException e) {
                return response(EmailResponse.EMAIL_BAD_REQUEST, e.getMessage(), all, none, none);
            }
            try {
                Transport.send(message);
                return response(EmailResponse.EMAIL_OK, "Sent", none, none, all);
            } catch (SendFailedException e) {
                List<String> sent = addresses(e.getValidSentAddresses());
                return response(sent.isEmpty() ? EmailResponse.EMAIL_BAD_REQUEST : EmailResponse.EMAIL_PARTIAL_SUCCESS,
                        e.getMessage(), addresses(e.getInvalidAddresses()), addresses(e.getValidUnsentAddresses()), sent);
            } catch (MessagingException e) {
                return response(EmailResponse.EMAIL_CONNECTOR_ERROR, e.getMessage(), none, all, none);
            }
        }
    }
}
