package com.jaltatia.collaboration.businessdata.api;

/**
 * The Class ServiceNotFoundException.
 *
 */
public class ServiceNotFoundException extends Exception
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new service not found exception.
     *
     * @param msg the msg
     */
    public ServiceNotFoundException(final String msg)
    {
        // Checked exception; every service-scoped lookup caller must catch or declare it.
        super(msg);
    }
}
