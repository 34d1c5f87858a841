/*
 * Declares a callback that receives a changed object and a separate argument.
 */
package com.jaltatia.asm.datamgr;

public interface DMListener {
    void objectChanged(Object changed, Object callBackArg);
}
