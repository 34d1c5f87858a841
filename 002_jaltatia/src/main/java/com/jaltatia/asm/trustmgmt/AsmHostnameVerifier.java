/*
 * Decides whether a TLS peer's leaf certificate names the host it was reached as. verify walks the
 * subjectAltName entries first and falls back to the subject CN only when no DNS-type entry
 * exists. It passes each DNS name or CN to matches, which handles the wildcard form. Any failure
 * to obtain or parse the certificate data ends in false, never an exception.
 */
package com.jaltatia.asm.trustmgmt;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Accepts a peer whose certificate names the host: a subjectAltName DNS entry (a leading "*."
 * covers one label) or IP entry, or, without DNS entries, the subject CN.
 */
public class AsmHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		try {
			Certificate[] chain = session.getPeerCertificates();
			// An empty chain or a non-X.509 leaf cannot be checked, so it is refused.
			if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
				return false;
			}
			X509Certificate cert = (X509Certificate) chain[0];
			boolean hasDns = false;
			Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
			if (altNames != null) {
				for (List<?> entry : altNames) {
					// Each alt-name entry is a two-element list: the X.509 general-name tag (2 =
					// dNSName, 7 = iPAddress) and its value.
					int type = (Integer) entry.get(0);
					String name = String.valueOf(entry.get(1));
					if (type == 2) {
						// Set even when this name fails, so a certificate with any DNS entry never
						// falls back to the CN.
						hasDns = true;
						if (matches(hostname, name)) {
							return true;
						}
					} else if (type == 7 && name.equalsIgnoreCase(hostname)) {
						// IP entries are compared as text, with no wildcard form.
						return true;
					}
				}
			}
			if (!hasDns) {
				// Every CN in the RFC 2253 subject is tried, so a DN with two CNs matches on
				// either.
				LdapName dn = new LdapName(cert.getSubjectX500Principal().getName(X500Principal.RFC2253));
				for (Rdn rdn : dn.getRdns()) {
					if ("CN".equalsIgnoreCase(rdn.getType()) && matches(hostname, String.valueOf(rdn.getValue()))) {
						return true;
					}
				}
			}
		} catch (SSLPeerUnverifiedException | CertificateParsingException | javax.naming.InvalidNameException e) {
			return false;
		}
		return false;
	}

	/**
	 * Example: "*.example.com" matches "a.example.com", because the text after its first dot is
	 * "example.com". It rejects "a.b.example.com" and the bare "example.com": there is no dot, so
	 * dot is -1.
	 */
	private static boolean matches(String hostname, String name) {
		if (name.startsWith("*.")) {
			int dot = hostname.indexOf('.');
			return dot > 0 && hostname.substring(dot + 1).equalsIgnoreCase(name.substring(2));
		}
		return hostname.equalsIgnoreCase(name);
	}
}
