package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods for contact processing.
 */
public class ContactUtils {
    private static final Logger log    = AsmLogger.getLogger(ContactUtils.class);

    // To deal with the stub objects, we arrange for them to be given a name (which is separate from their handle)
    // that shares a prefix. At runtime, we strip off that prefix (and what follows) making the stub object look like
    // any other contact object.
    static final String stubPrefix = "__ppm_";
    /**
     * Matches the prefix plus everything up to the next whitespace or comma. For example, "Desk
     * __ppm_12,Lab" becomes "Desk ,Lab"; the separator stays.
     */
    static Pattern stubNamePat = Pattern.compile(stubPrefix + "[^\\s,]*");

    /**
     * Return a Phone Manager PhoneType (used in UI) for the given contact category and type.
     * 
     * @param category the category of the contact entry in UDS
     * @param type the type of the entry in UDS
     * @return a Contact Type which is best equivalent of the SMGR triplet or null, if unrecognized.
     */
    public static ContactType getContactType(String category, String type) {
        @SuppressWarnings("unused")
        String fcn_name  = "getContactType";
        boolean isFiner  = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        ContactType contactType;

        if (isFiner) {
            log.finer("getContactType: enter, category=" + category + ", type=" + type);
        }

        SmgrContactEnums smgrContactEnums = new SmgrContactEnums(category, type);
        if (isFinest) {
            log.finest("getContactType: smgrContactEnums=" + smgrContactEnums);
        }

        contactType = contactEnumsToPhoneType(smgrContactEnums);

        if (isFiner) {
            log.finer("getContactType: leave, contactType=" + contactType);
        }

        return contactType;
    }

    /**
     * Converts SMGR type and category of SMGR contact to a contact type.
     * 
     * @param enums the SMGR category and type of the contact.
     * @return a contact type or null if not convertable.
     */
    public static ContactType contactEnumsToPhoneType(SmgrContactEnums enums) {
        String category = enums.getCategory();
        String type = enums.getType();

        // Type is checked before category. A "sip" entry in category "home" therefore becomes
        // HANDLE, and an "ibmsametime" entry yields null whatever its category.
        ContactType contactType = null;

        // Chat contacts.
        if ("ibmsametime".equals(type)) {
            // Just ignore IBM Sametime contacts.

        } else if ("sip".equals(type) || "msrtc".equals(type)) {
            contactType = ContactType.HANDLE;

        } else if ("smtp".equals(type)) {
            contactType = ContactType.EMAIL;

        } else if ("xmpp".equals(type)) {
            contactType = ContactType.XMPP;

        } else if ("office".equals(category)) {
            contactType = ContactType.WORK;

        } else if ("home".equals(category)) {
            contactType = ContactType.HOME;

        } else if ("mobile".equals(category)) {
            contactType = ContactType.MOBILE;

        } else if ("fax".equals(category)) {
            contactType = ContactType.FAX;

        } else if ("pager".equals(category)) {
            contactType = ContactType.PAGER;

        } else if (category.isEmpty()) {
            // No category is treated as a work number.
            contactType = ContactType.WORK;

        } else {
            // Just ignore the ones that we don't recognize.
        }

        return contactType;
    }

    /**
     * Remove any text that matches the stub-name pattern (the stub prefix and what follows it).
     * @param name 
     * @return name with stub-name text removed
     */
    public static String removeStubName(String name) {
        if (name == null) {
            return null;
        }
        Matcher matcher = stubNamePat.matcher(name);
        // Removes every occurrence, not just the first.
        return matcher.replaceAll("");
    }
}
