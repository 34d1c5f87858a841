/*
 * Checked exception holding the user, domain and date given at construction; getDomain returns the
 * value stored as host.
 */
package com.jaltatia.asm.core.exceptions;

import java.util.Date;

public class URERegAuthException extends Exception implements ExceptionParameters {
	
	private static final long serialVersionUID = -4032559166142787422L;
	
	private String user;
	private String host;
	private Date date;

	public URERegAuthException(String msg, String user, String domain, Date d) {
        super(msg);
        this.user = user;		
        this.host = domain;
        this.date = d;
    }

    public String getUser() {		
        return user;
    }

    public String getDomain() {
        return host;
    }

    public Date getDate() {
        return date;
    }
    
    /**
     * Example: user "u2" with domain "d2" yields "_u2@d2"; a null user or domain appears as the
     * text "null", and the date is ignored.
     */
    public String getExtraEventKeyParams() {
		return "_" + user + "@" + host;
	}
}
