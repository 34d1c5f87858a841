package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static methods for Contact related activities
 */
public class ContactUtils {
	private static final Logger log = AsmLogger.getLogger(ContactUtils.class);

	static final String stubPrefix = "__ppm_";
	/**
	 * Matches the prefix and everything up to the next whitespace or comma, so "Ann __ppm_x1, Bo"
	 * becomes "Ann , Bo" and the separators stay.
	 */
	static Pattern stubNamePat = Pattern.compile(stubPrefix + "[^\\s,]*");

	static String regexChars = ".^$*+?|";
	/**
	 * A character class of the characters in regexChars plus brackets, braces, parentheses and
	 * backslash, each match captured as group 1.
	 */
	static Pattern regexCharsPat = Pattern.compile("([" + regexChars + "\\[\\]\\\\(){}])");
	
	/**
	 * Translate an SMGR subcategory & Type to a corresponding AADS Contact type
	 */
	public static ContactType getContactType(String category, String type) {
		String fcn_name = "getContactType";
		final boolean isFiner = log.isFinerEnabled();
		final boolean isFinest = log.isFinestEnabled();
		
		if(isFiner) log.finer(fcn_name + ": enter" + ", category=" + category + ", type=" + type);
		
		SmgrContactEnums smgrContactEnums = new SmgrContactEnums(category, type);
		if(isFinest) log.finest(fcn_name + ": smgrContactEnums=" + smgrContactEnums);
		ContactType contactType = contactEnumsToPhoneType(smgrContactEnums);
		
		if(isFiner) log.finer(fcn_name + ": leave" + ", contactType=" + contactType);
		return contactType;
	}

	/**
	 * Translate SMGR type/category enums to SM ContactType (may return null)
	 * An empty category is treated as work
	 */
	public static ContactType contactEnumsToPhoneType(SmgrContactEnums enums) {
		ContactType work = ContactType.WORK;
		ContactType home = ContactType.HOME;

		String category = enums.getCategory();
		String type		= enums.getType();
		
		// ibmsametime maps to null whatever its category.
		if(!"ibmsametime".equals(type)) {
			// The type decides first; category is consulted only for types not listed here.
			if("sip".equals(type) || "msrtc".equals(type)) {
				return ContactType.HANDLE;
			} else if("smtp".equals(type)) {
				return ContactType.EMAIL;
			} else if("xmpp".equals(type)) {
				return ContactType.XMPP;
			}

			if("office".equals(category)) 			return work;
			else if("home".equals(category))		return home;
			else if("mobile".equals(category))		return ContactType.MOBILE;
			else if("fax".equals(category)) 		return ContactType.FAX;
			else if("pager".equals(category))		return ContactType.PAGER;
			else if(category.isEmpty()) 			return work;
		}
		
		return null;
	}

	/**
	 * Remove stub names (words starting with the stub prefix)
	 */
	public static String removeStubName(String name) {
		if(name == null) return null;
		Matcher matcher = stubNamePat.matcher(name);
		return matcher.replaceAll("");
	}

	/**
	 * Escape any meta characters meaningful to RegEx pattern processing. 
	 */
	public static String escapeRegExChars(String str) {
		// str must be non-null.
		Matcher m = regexCharsPat.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// The source literal is \\$1 to the matcher: a literal backslash then the captured
			// character, so "a.b" becomes "a\.b".
			m.appendReplacement(sb, "\\\\$1");
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
};
