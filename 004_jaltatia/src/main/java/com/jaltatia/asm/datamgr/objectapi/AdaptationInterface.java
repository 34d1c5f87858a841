package com.jaltatia.asm.datamgr.objectapi;

import javax.servlet.sip.SipServletMessage;

/**
 * This interface provides the mechanism for adapting or converting an original
 * Sip header (from or to) to or from another format.
 */
public interface AdaptationInterface {
    /**
     * Perform a adaptation or conversion for an origination trunk against an
     * ingress message.
     * 
     * @param address
     *            the adaptation address
     * @return the converted address or null if there is no conversion available
     * @throws UnsupportedOperationException
     *             if this adaptation is not implemented
     */
    String ingressOriginationAdapt(String address)
            throws UnsupportedOperationException;

    /**
     * Perform a adaptation or conversion for a destination trunk against an
     * ingress message.
     * 
     * @param address
     *            the adaptation address
     * @return the converted address or null if there is no conversion available
     * @throws UnsupportedOperationException
     *             if this adaptation is not implemented
     */
    String ingressDestinationAdapt(String address)
            throws UnsupportedOperationException;

    /**
     * Perform a adaptation or conversion for an origination trunk against an
     * egress message.
     * 
     * @param address
     *            the adaptation address
     * @return the converted address or null if there is no conversion available
     * @throws UnsupportedOperationException
     *             if this adaptation is not implemented
     */
    String egressOriginationAdapt(String address)
            throws UnsupportedOperationException;

    /**
     * Perform a adaptation or conversion for a destination trunk against an
     * egress message.
     * 
     * @param address
     *            the adaptation address
     * @return the converted address or null if there is no conversion available
     * @throws UnsupportedOperationException
     *             if this adaptation is not implemented
     */
    String egressDestinationAdapt(String address)
            throws UnsupportedOperationException;

    /**
     * Perform a adaptation or conversion for an origination trunk against an
     * ingress message retrieving additional data.
     * 
     * @param address
     *            the adaptation address
     * @return the additional data created or null if there is no data
     *         conversion available
     * @throws UnsupportedOperationException
     *             if this adaptation is not implemented
     */
    String ingressOriginationGetAdditionalData(String address)
            throws UnsupportedOperationException;

    /**
     * Perform a adaptation or conversion for a destination trunk against an
     * ingress message retrieving additional data.
     * 
     * @param address
     *            the adaptation address
     * @return the additional data created or null if there is no data
     *         conversion available
     * @throws UnsupportedOperationException
     *             if this adaptation is not implemented
     */
    String ingressDestinationGetAdditionalData(String address)
            throws UnsupportedOperationException;

    /**
     * Perform a adaptation or conversion for an origination trunk against an
     * egress message retrieving additional data.
     * 
     * @param address
     *            the adaptation address
     * @return the additional data created or null if there is no data
     *         conversion available
     * @throws UnsupportedOperationException
     *             if this adaptation is not implemented
     */
    String egressOriginationGetAdditionalData(String address)
            throws UnsupportedOperationException;

    /**
     * Perform a adaptation or conversion for a destination trunk against an
     * egress message retrieving additional data.
     * 
     * @param address
     *            the adaptation address
     * @return the additional data created or null if there is no data
     *         conversion available
     * @throws UnsupportedOperationException
     *             if this adaptation is not implemented
     */
    String egressDestinationGetAdditionalData(String address)
            throws UnsupportedOperationException;

    /**
     * Returns the URI parameters for the outgoing trunk if configured.
     * 
     * @return the URI parameters or null if none are configured
     */
    String getEgressURIParameters();

    /**
     * Returns the header to be removed for the ingress message or null if no
     * header is to be removed.
     * 
     * 
     * @return the header to be removed or null
     */
    String headerRemoved();

    /**
     * Performs regular expression adaptation on fields from the Sip message for
     * the ingress message.
     * 
     * @param message
     *            the Sip message
     */
    void ingressRegExAdapt(SipServletMessage message);

    /**
     * Performs regular expression adaptation on fields from the Sip message for
     * the egress message.
     * 
     * @param message
     *            the Sip message
     */
    void egressRegExAdapt(SipServletMessage message);
}
