package com.jaltatia.asm.core.exceptions;

public class CACCallDenialException extends CACBwLocException
{
    private static final long serialVersionUID = 1L;

    public CACCallDenialException(String msg, Long id, String name)
    {
        // Always passes failure type 6, so its event keys always end in "_6".
        super(msg, id, name, 6);
    }
}
