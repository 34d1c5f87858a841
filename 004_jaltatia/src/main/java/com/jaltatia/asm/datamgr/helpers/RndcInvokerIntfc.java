package com.jaltatia.asm.datamgr.helpers;

import java.io.IOException;

/**
 * Interface to manage BIND RNDC service requests.  As operations are completed
 * by the {@link RndcInvoker} class they are buffered by the internal stream
 * fos. 
 * @see {@link RndcInvoker} for the specific implementation.
 * <p>Example:<br>
 * 
 *   The following Java code will accomplish the operations specified in the
 *   methods below.
 *   <p><br>
 *   <pre>
 *   {@code 
 *    rndc.addzone(newDomain);
 *    rndc.delzone(oldDomain);
 *    rndc.reload();
 *  }
 *  </pre>
 *  </p>
 */
public interface RndcInvokerIntfc {
    /**
     * Adds a zone.
     * @param domain Domain to add
     * @throws IOException This exception is thrown in the event of an I/O error.
     */
    public void addzone(String domain) throws IOException;
    
    /**
     * Deletes a zone for a given domain.
     * @param domain Domain to delete
     * @throws IOException This exception is thrown in the event of an I/O error.
     */
    public void delzone(String domain) throws IOException;
    
    /**
     * Reloads BIND.
     * @throws IOException This exception is thrown in the event of an I/O error.
     */
    public void reload() throws IOException;
}
