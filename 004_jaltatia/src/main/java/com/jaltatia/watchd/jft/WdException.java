package com.jaltatia.watchd.jft;

/**
 * Wd exception handling class.
 *
**/
public class WdException extends Exception  {

	private static final long serialVersionUID = 6149409959481125495L;
	/**
	 * Held here, not passed to super, so getCause() stays null; use getNestedException for the
	 * underlying failure.
	 */
	protected Throwable nestedException = null;
	private WdReturnCodesEnum returnCode;
	private WdReasonCodesEnum reasonCode;
	
	/**
	 * Exception with a return and reason code
	 * 
	 * @param retCode the return code
	 * @param reasCode the reason code
	 * @param exc the nested exception
	 */
	public WdException(WdReturnCodesEnum retCode, WdReasonCodesEnum reasCode, Throwable exc) {
		// No message is set, so getMessage() returns null and toString prints msg=null.
		this.returnCode = retCode;
		this.reasonCode = reasCode;
		this.nestedException = exc;
	}
	
	/**
	 * Exception with a return and reason code
	 * 
	 * @param msg a message for the exception
	 * @param retCode the return code
	 * @param reasCode the reason code
	 * @param exc the nested exception
	 */
	public WdException(String msg, WdReturnCodesEnum retCode, WdReasonCodesEnum reasCode, Throwable exc) {
		super(msg);
		this.returnCode = retCode;
		this.reasonCode = reasCode;
		nestedException = exc;
	}

	/**
	 * @return the returnCode
	 */
	public WdReturnCodesEnum getReturnCode() {
		return returnCode;
	}

	/**
	 * @return the reasonCode
	 */
	public WdReasonCodesEnum getReasonCode() {
		return reasonCode;
	}

	/**
	 * @return the nestedException
	 */
	public Throwable getNestedException() {
		return nestedException;
	}

	/**
	 * @param nestedException the nestedException to set
	 */
	public void setNestedException(Throwable nestedException) {
		this.nestedException = nestedException;
	}

	@Override
	public String toString() {
		// Throwable.printStackTrace starts with this text, so traces show the codes and nested
		// exception.
		return "WdException [msg=" + getMessage() + ", nestedException=" + nestedException + ", returnCode=" + returnCode
				+ ", reasonCode=" + reasonCode + "]";
	}
	
	
}
