package com.jaltatia.ustore.client.objectapi;

import java.util.List;

/**
 *  The ContactList class holds a list of contacts together with
 *  the time the list was last updated.
 */
public class ContactList {
    
    private Long lastTimeContactListUpdated = null;
    /**
     * Both fields may be null and are kept as given. The list is not copied, so later changes to
     * the caller's list show through getContactList and change equality and hash.
     */
    private List<ContactData> contactList = null;

    /**
     * Constructs a new ContactList
     * 
     * @param lastTimeContactListUpdated    Time of the last contact list update (null is allowed)
     * @param contactList                   The list of contacts (null is allowed)
     */
    public ContactList(Long lastTimeContactListUpdated, List<ContactData> contactList) {
        this.lastTimeContactListUpdated = lastTimeContactListUpdated;
        this.contactList = contactList;
    }

    /**
     * @return the lastTimeContactListUpdated
     */
    public Long getLastTimeContactListUpdated() {
        return lastTimeContactListUpdated;
    }

    /**
     * @return the contactList
     */
    public List<ContactData> getContactList() {
        return contactList;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With both fields null this gives 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((contactList == null) ? 0 : contactList.hashCode());
        result = prime * result + ((lastTimeContactListUpdated == null) ? 0 : lastTimeContactListUpdated.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactList other = (ContactList) obj;
        // Null equals only null here, so a null list and an empty list are not equal.
        if (contactList == null) {
            if (other.contactList != null)
                return false;
        } else if (!contactList.equals(other.contactList))
            return false;
        if (lastTimeContactListUpdated == null) {
            if (other.lastTimeContactListUpdated != null)
                return false;
        } else if (!lastTimeContactListUpdated.equals(other.lastTimeContactListUpdated))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ContactList [lastTimeContactListUpdated=" + lastTimeContactListUpdated + ", contactList="
                + contactList + "]";
    }

}
