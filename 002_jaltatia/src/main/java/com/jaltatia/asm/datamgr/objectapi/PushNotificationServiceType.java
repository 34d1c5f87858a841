package com.jaltatia.asm.datamgr.objectapi;

/**
 * A null service type given to PushNotificationClientInstance becomes APPLE.
 */
public enum PushNotificationServiceType {

	/**
	 * A service provider using the Apple push notification service    
	 */
	APPLE,

	/**
	 * A service provider using the Google push notification service    
	 */
	GOOGLE
}
