/*
 * Mutable holder that links a messaging subscriber id, a mailbox number kept as a String, and a
 * user id. Every field has a setter, and none of the values is checked.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public final class MailboxDetails {

    /** The messagingSubId. */
    private Long messagingSubId;

    /** The MailboxNumber. */
    private String mailboxNumber;

    /** The userId. */
    private Long userId;

    public MailboxDetails(final Long messagingSubId, final String mailboxNumber, final Long userId) {
        super();
        this.messagingSubId = messagingSubId;
        this.mailboxNumber = mailboxNumber;
        this.userId = userId;
    }

    public Long getMessagingSubId() {
        return messagingSubId;
    }

    public void setMessagingSubId(final Long messagingSubId) {
        this.messagingSubId = messagingSubId;
    }

    public String getMailboxNumber() {
        return mailboxNumber;
    }

    public void setMailboxNumber(final String mailboxNumber) {
        this.mailboxNumber = mailboxNumber;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Prints only the mailbox number, so instances with different subscriber or user ids can
        // produce the same text. There is no equals override, so two instances compare by
        // identity.
        return "MailboxDetails: [ Mail box Number: " + this.mailboxNumber + " ]";
    }

}
