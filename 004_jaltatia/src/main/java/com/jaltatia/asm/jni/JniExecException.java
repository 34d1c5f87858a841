/*
 * Checked exception for the native exec calls, with an optional reason message.
 */
package com.jaltatia.asm.jni;

public class JniExecException extends Exception
{
	private static final long serialVersionUID = -128872639164870746L;

	public JniExecException()
    throws JniExecException
    {
    }


    public JniExecException(String reasonStr)
    throws JniExecException
    {
        super(reasonStr);
    }
}
