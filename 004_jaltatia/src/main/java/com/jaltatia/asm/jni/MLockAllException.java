/*
 * Checked exception for the native memory-locking calls, with an optional reason message.
 */
package com.jaltatia.asm.jni;

public class MLockAllException extends Exception
{
	private static final long serialVersionUID = 5892098549446018470L;

	public MLockAllException()
    {
    }


    public MLockAllException(String reasonStr)
    {
        super(reasonStr);
    }
}
