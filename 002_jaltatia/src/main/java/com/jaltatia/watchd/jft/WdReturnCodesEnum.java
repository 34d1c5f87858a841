package com.jaltatia.watchd.jft;

/**
 * Outcome classes of a watchdog call.
 */
public enum WdReturnCodesEnum {
	WD_COMMUNICATION_ERROR
}
