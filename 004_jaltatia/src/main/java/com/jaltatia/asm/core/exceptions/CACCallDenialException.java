/*
 * Location bandwidth exception whose failure type is always the call-denial constant, so the
 * inherited toString and event key parameters report that type.
 */
package com.jaltatia.asm.core.exceptions;

import com.jaltatia.asm.datamgr.DMConstants;

public class CACCallDenialException extends CACBwLocException
{
    private static final long serialVersionUID = 1L;

    public CACCallDenialException(String msg, Long id, String name)
    {
        super(msg, id, name, DMConstants.CacConstants.CALL_DENIAL);
    }
}
