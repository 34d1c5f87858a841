/*
 * Groups an application name with an SDK version and build, as three strings set once by the
 * constructor. It defines no equals or hashCode of its own, so instances compare by identity.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class AusServiceSdk {
	private String applicationName;
	private String sdkVersion;
	private String sdkBuild;

	public AusServiceSdk(String applicationName, String sdkVersion, String sdkBuild){
		this.applicationName = applicationName;
		this.sdkVersion = sdkVersion;
		this.sdkBuild = sdkBuild;
		}

	public String getapplicationName() {
		return this.applicationName;
	}

	public String getsdkVersion(){
		return this.sdkVersion;
	}

	public String getsdkBuild() {
		return this.sdkBuild;
	}

	@Override
	public String toString() {
 		// Values are appended with no comma between them.
 		return "AusServiceSdk [ " + "applicationName = " + applicationName + "sdkVersion = " + sdkVersion + "sdkBuild = "
 +sdkBuild +"]";
 	}
}
