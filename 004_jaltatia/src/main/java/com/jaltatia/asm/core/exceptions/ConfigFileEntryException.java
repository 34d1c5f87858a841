/*
 * Checked exception that tags a configuration-file error with an eType value. Each eType bundles
 * an alarm event code, a clearing event code and the name of the property it concerns, so a
 * handler can raise the alarm and later clear it with the matching code.
 */
package com.jaltatia.asm.core.exceptions;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.helper.EventCode;

public class ConfigFileEntryException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Two kinds concern the "Release" property and two the "InstallType" property; in each
	 * constant the first code is the alarm and the second the clear.
	 */
	public static enum eType {
		VersionNotFound(AsmLogger.OP_CSVH58003, AsmLogger.OP_CSVH58002, "Release"),
		VersionFormatError(AsmLogger.OP_CSVH58005, AsmLogger.OP_CSVH58004, "Release"),
		ProductTypeNotFound(AsmLogger.OP_CSVH58007, AsmLogger.OP_CSVH58006, "InstallType"),
		ProductTypeInvalidValue(AsmLogger.OP_CSVH58009, AsmLogger.OP_CSVH58008, "InstallType");
		
		private final EventCode eventAlarm;
		private final EventCode eventClear;
		private final String property;
		
		eType(EventCode alarm, EventCode clear, String name) {
			eventAlarm = alarm;
			eventClear = clear;
			property = name;
		}
		
		/**
		 * @return the eventAlarm
		 */
		public EventCode getEventAlarm() {
			return eventAlarm;
		}
		/**
		 * @return the eventClear
		 */
		public EventCode getEventClear() {
			return eventClear;
		}
		/**
		 * @return the property
		 */
		public String getProperty() {
			return property;
		}
	}
			
	private final eType type;

	public eType getType() {
		return type;
	}

	/**
	 * The type is final and set only here; it is not checked for null.
	 */
	public ConfigFileEntryException(eType errtype, String msg) {
		super(msg);
		this.type = errtype;
	}
}
