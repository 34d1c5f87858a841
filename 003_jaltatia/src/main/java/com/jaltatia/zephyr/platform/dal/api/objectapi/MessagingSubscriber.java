/*
 * Serializable, mutable record of one messaging subscriber: its id, a numeric mailbox number, a
 * mail id String, and the id of its server. Here the mailbox number is a Long, while
 * MailboxDetails keeps it as a String. Moving a value between the two classes needs a conversion,
 * and leading zeros do not survive on the Long side.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

public class MessagingSubscriber implements Serializable {

    private static final long serialVersionUID = 4364768604966514728L;
    private Long id;
    private Long mailBoxNumber;
    private String mailId;
    private Long serverId;

    /**
     * No argument is checked, so each field may be null. The toString below prints such fields as
     * "null".
     */
    public MessagingSubscriber(final Long id, final Long mailBoxNumber, final String mailId, final Long serverId) {
        this.id = id;
        this.mailBoxNumber = mailBoxNumber;
        this.mailId = mailId;
        this.serverId = serverId;
    }

    public final Long getId() {
        return id;
    }

    public final void setId(final Long id) {
        this.id = id;
    }

    public final Long getMailBoxNumber() {
        return mailBoxNumber;
    }

    public final void setMailBoxNumber(final Long mailBoxNumber) {
        this.mailBoxNumber = mailBoxNumber;
    }

    public final String getMailId() {
        return mailId;
    }

    public final void setMailId(final String mailId) {
        this.mailId = mailId;
    }

    public final Long getServerId() {
        return serverId;
    }

    public final void setServerId(final Long serverId) {
        this.serverId = serverId;
    }

    /**
     * Lists all four fields. The class has no equals or hashCode override, so instances with the
     * same text are still different objects to collections.
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MessagingSubscriber [id=").append(id).append(", mailBoxNumber=").append(mailBoxNumber)
                .append(", mailId=").append(mailId).append(", serverId=").append(serverId).append("]");
        return builder.toString();
    }

}
