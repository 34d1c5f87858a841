/*
 * Reads the configured core config server URL once at construction and splits it into scheme, host
 * name or IP, and port, which the getters then expose; setters can later overwrite any single part
 * without updating ccsHost or the other parts. When the configured value is null the object is
 * left with null strings and port 0, and when it cannot be parsed as a URL the constructor throws.
 */
package com.jaltatia.asm.ppm.mega.model;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.common.logging.client.Logger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helper class to keep track of host specific data 
 */
public class Host {
private        String scheme;
	private String ccsHost;
	private String ccsIpOrFQDN;
	private int ccsPort;
		
	protected final Logger log = AsmLogger.getLogger(getClass());
//////////Constructors://////////

	/** New Host Constructor
	 * @throws MalformedURLException 
	 */
	public Host() throws MalformedURLException {
		setCcsHostVariables();
	}

//////////Getters and Setters://////////
	
	public String getCcsHost() {
		return ccsHost;
	}

	public void setCcsHost(String host) {
		this.ccsHost = host;
	}
	
	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getCcsIpOrFQDN() {
		return ccsIpOrFQDN;
	}

	public void setCcsIpOrFQDN(String ipOrFQDN) {
		this.ccsIpOrFQDN = ipOrFQDN;
	}

	public int getCcsPort() {
		return ccsPort;
	}

	public void setCcsPort(int ccsPort) {
		this.ccsPort = ccsPort;
	}

	private void setCcsHostVariables() throws MalformedURLException {
		String fcn_name = "setCcsHostVariables";
		boolean isFinest = log.isFinestEnabled();
		URL url = null;

		ccsHost = DMUtilities.getMegaCoreConfigServerUrl();
		if ( ccsHost == null ) {
			log.error(fcn_name + ": DMUtilities.getMegaCoreConfigServerUrl() returned null, cannot invoke Mega REST API SW"); 
			return;
		}

		
		// The configured URL may come wrapped in quotes; keep only the part inside them
		if ( ccsHost.contains("\"") ) {
			if ( isFinest ) log.finest("Still need to delete quotes. ccsHost=["+ccsHost+"]");
			// A quoted value splits into an empty leading piece and then the quoted text, so index
			// 1 holds the text between the first two quotes.
			String [] subdivide = ccsHost.split("\"");
			ccsHost=subdivide[1];
		}
		
		url = null;
		try { 
             url = new URL(ccsHost);
             scheme = url.getProtocol();
             ccsIpOrFQDN = url.getHost();
             // java.net.URL reports -1 here when the URL names no explicit port.
             ccsPort = url.getPort();
		} catch (MalformedURLException e) {
             log.error(fcn_name + ": exception thrown parsing " + ccsHost, e);
             ccsHost = null;
             throw e;
		}
	  }
	
		@Override
		public String toString() {
			return "Host [scheme=" + scheme + ", ccsHost=" + ccsHost
					+ ", ccsIpOrFQDN=" + ccsIpOrFQDN + ", ccsPort=" + ccsPort
					+ "]";
		}

}
