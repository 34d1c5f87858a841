package com.jaltatia.watchd.jft;

/**
 * Reasons behind a failed watchdog call.
 */
public enum WdReasonCodesEnum {
	WD_SOCKET_ERROR
}
