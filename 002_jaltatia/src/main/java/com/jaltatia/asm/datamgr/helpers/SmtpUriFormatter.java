package com.jaltatia.asm.datamgr.helpers;

/**
 * Representation for an SMTP URI in the form of an e-mail URI
 */
public class SmtpUriFormatter extends UriFormatter {

	/**
	 * Static and shared: getSchemes returns this array itself, so a change to it affects every
	 * SmtpUriFormatter.
	 */
	static String[] schemes = { "smtp" };
	@Override
	protected String[] getSchemes() {
		return schemes;
	}

	public SmtpUriFormatter() {}

	public SmtpUriFormatter(String uri) {
		super(uri);
	}

	public SmtpUriFormatter(String scheme, String user, String domain, String port) {
		super(scheme, user, domain, port);
	}

	/**
	 * Styled to work like ToStringBuilder
	 */
	@Override
	public String toString() {
		return "SmtpUriFormatter [user=" + user + ", scheme=" + scheme + ", domain=" + domain + ", port=" + port + ", parameters=" + parameters + "]";
	}
	
}
