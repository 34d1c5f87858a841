/*
 * Supplies the init() step that a connection pool initializer runs and retries.
 */
package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.exceptions.ConnectionPoolInitializerException;

public interface ConnectionPoolInitializerClient {
    public void init() throws ConnectionPoolInitializerException;
}
