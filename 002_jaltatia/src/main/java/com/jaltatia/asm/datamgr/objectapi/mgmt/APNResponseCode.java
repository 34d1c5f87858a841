package com.jaltatia.asm.datamgr.objectapi.mgmt;

/*
 * A message is either sent if an error has occurred in routing the notification or if a response message is received
 * from APNS indicating a failure.
 * <ul>
 * <li><b>SUCCESS</b> when the individual device notification was successful or when the notification
 * was sent to all device and no failures were reported.</li>
 * <li><b>CONNECTION_FAILURE</b> when ASM is unable to connect to the APNS gateway.</li>
 * <li><b>ERROR_RESPONSE</b> when an unexpected response was received from the APNS gateway.</li>
 * <li><b>SSL_HANDSHAKE_FAILURE</b> when there ASM could not complete the SSL handshake requried to connect to the
 * APNS gateway.</li>
 * <li><b>APP_NOT_CONFIGURED</b> when the application specified with the notification is not configured in ASM.</li>
 * <li><b>BAD_DEVICE_TOKEN</b> when the device token specified with the notification is not valid.</li>
 * <li><b>UNKNOWN_FAILURE</b> when ASM could not route the notification and it is unknown why.
 * Please see logs for help.</li>
 * </ul>
 */
public enum APNResponseCode {
	/**
	 * Each status value is given explicitly rather than taken from the ordinal. Reordering or
	 * inserting constants therefore leaves existing codes unchanged, but each new constant needs
	 * its own distinct number.
	 */
	SUCCESS (0),
	CONNECTION_FAILURE (1),
	ERROR_RESPONSE (2),
	SSL_HANDSHAKE_FAILURE (3),
	APP_NOT_CONFIGURED (4),
	BAD_DEVICE_TOKEN (5),
	UNKNOWN_FAILURE (6);


	private int code;

	private APNResponseCode(final int code){
		this.code = code;

	}

	/**
	 * Get the status code value.
	 *
	 * @return the status code value.
	 */
	public int getStatus(){
		// There is no reverse lookup from an int back to a constant here. Callers holding a stored
		// code must map it themselves.
		return code;
	}
}
