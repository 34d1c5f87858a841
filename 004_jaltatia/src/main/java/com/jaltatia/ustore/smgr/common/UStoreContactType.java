/*
 * Binds each of three contact kinds to a distinct one-letter code, which the getter returns.
 */
package com.jaltatia.ustore.smgr.common;

public enum UStoreContactType {

	INTERNAL("I"), EXTERNAL("E"), PUBLIC("P");

	String ustoreContactType;

	private UStoreContactType(String ustoreContactType) {
		this.ustoreContactType = ustoreContactType;
	}

	public String getUstoreContactType() {
		return ustoreContactType;
	}

}
