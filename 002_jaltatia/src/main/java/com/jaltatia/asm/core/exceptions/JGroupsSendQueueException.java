/*
 * Exception that keeps the DDLProcessingThread given at construction and reports that thread's
 * toString() through getExtraEventKeyParams, the ExceptionParameters method.
 */
package com.jaltatia.asm.core.exceptions;

import com.jaltatia.asm.datamgr.datadistributionlayer.DDLProcessingThread;

public class JGroupsSendQueueException extends Exception implements
		ExceptionParameters {

	private static final long serialVersionUID = -4734787128661373545L;
	private DDLProcessingThread<?> sendingThread;
	
	public JGroupsSendQueueException( DDLProcessingThread<?> sendingThread){
		 this.setSendingThread(sendingThread);
	}

	@Override
	public String getExtraEventKeyParams() {
		// The constructor needs a non-null thread, or this call throws NullPointerException.
		return sendingThread.toString();
	}

	public DDLProcessingThread<?> getSendingThread() {
		return sendingThread;
	}

	private void setSendingThread(DDLProcessingThread<?> sendingThread) {
		this.sendingThread = sendingThread;
	}

}
