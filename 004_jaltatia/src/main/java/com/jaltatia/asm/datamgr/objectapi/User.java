/*
 * Serializable user record holding three numeric ids and nine strings. The strings all live in one
 * byte array produced by StringArrayBytes. Each getter decodes its string from that array by slot
 * index, and each setter swaps in the new array that StringArrayBytes returns. Equality and
 * hashing work on the raw bytes plus the ids. The password sits in the same array, so it is
 * serialized with the rest, but toString masks it.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.datamgr.helpers.StringArrayBytes;

import java.io.Serializable;
import java.util.Arrays;

public class User implements Serializable {
	private static final long serialVersionUID = 3388891661598369832L;
	private long id;
	private long defaultContactListId;
	private long defaultCommprofileSetId;
	/**
	 * Encoded form of all nine strings. It is the only place they are kept, so every read and
	 * write of a string goes through StringArrayBytes with a slot index.
	 */
	private byte[] stringData;

	/**
	 * A constant's ordinal is its slot in stringData, and the array size is the number of
	 * constants. Reordering or inserting constants moves the slot each string occupies.
	 */
	private enum StringIndex { LOGINNAME, PASSWORD, DISPLAYNAME, DISPLAYNAMEASCII, GIVENNAME, GIVENNAMEASCII,
							   SURNAME, SURNAMEASCII, PREFERREDLANGUAGE };

	/**
	 * All nine strings start empty, and both default ids keep Java's default of 0.
	 */
	public User( long id ) {
		this.id = id;
		// Every slot is filled before encoding, so each getter has a value to decode.
		String[] strArray = new String[StringIndex.values().length];
		strArray[StringIndex.LOGINNAME.ordinal()] = "";
		strArray[StringIndex.PASSWORD.ordinal()] = "";
		strArray[StringIndex.DISPLAYNAME.ordinal()] = "";
		strArray[StringIndex.DISPLAYNAMEASCII.ordinal()] = "";
		strArray[StringIndex.GIVENNAME.ordinal()] = "";
		strArray[StringIndex.GIVENNAMEASCII.ordinal()] = "";
		strArray[StringIndex.SURNAME.ordinal()] = "";
		strArray[StringIndex.SURNAMEASCII.ordinal()] = "";
		strArray[StringIndex.PREFERREDLANGUAGE.ordinal()] = "";
		stringData = StringArrayBytes.encode( strArray );
	}

	/**
	 * Copies id, the two default ids and all nine strings, re-encoding the strings.
	 */
	public User( User user ) {
		this.id = user.id;
		this.defaultContactListId = user.defaultContactListId;
		this.defaultCommprofileSetId = user.defaultCommprofileSetId;
		String[] strArray = new String[StringIndex.values().length];
		strArray[StringIndex.LOGINNAME.ordinal()] = user.getLoginName();
		strArray[StringIndex.PASSWORD.ordinal()] = user.getPassword();
		strArray[StringIndex.DISPLAYNAME.ordinal()] = user.getDisplayName();
		strArray[StringIndex.DISPLAYNAMEASCII.ordinal()] = user.getDisplayNameAscii();
		strArray[StringIndex.GIVENNAME.ordinal()] = user.getGivenName();
		strArray[StringIndex.GIVENNAMEASCII.ordinal()] = user.getGivenNameAscii();
		strArray[StringIndex.SURNAME.ordinal()] = user.getSurname();
		strArray[StringIndex.SURNAMEASCII.ordinal()] = user.getSurnameAscii();
		strArray[StringIndex.PREFERREDLANGUAGE.ordinal()] = user.getPreferredLanguage();
		stringData = StringArrayBytes.encode( strArray );
	}

	/**
	 * The strings are stored in slot order exactly as passed. Any handling of null values is left
	 * to StringArrayBytes.encode.
	 */
	public User( long id, String loginName, String password, String displayName, String displayNameAscii,
				 String givenName, String givenNameAscii, String surname, String surnameAscii,
				String preferredLanguage, long defaultContactListId, long defaultCommprofileSetId ) {
		this.id = id;
		this.defaultContactListId = defaultContactListId;
		this.defaultCommprofileSetId = defaultCommprofileSetId;
		String[] strArray = new String[StringIndex.values().length];
		strArray[StringIndex.LOGINNAME.ordinal()] = loginName;
		strArray[StringIndex.PASSWORD.ordinal()] = password;
		strArray[StringIndex.DISPLAYNAME.ordinal()] = displayName;
		strArray[StringIndex.DISPLAYNAMEASCII.ordinal()] = displayNameAscii;
		strArray[StringIndex.GIVENNAME.ordinal()] = givenName;
		strArray[StringIndex.GIVENNAMEASCII.ordinal()] = givenNameAscii;
		strArray[StringIndex.SURNAME.ordinal()] = surname;
		strArray[StringIndex.SURNAMEASCII.ordinal()] = surnameAscii;
		strArray[StringIndex.PREFERREDLANGUAGE.ordinal()] = preferredLanguage;
		stringData = StringArrayBytes.encode( strArray );
	}

	public long getId() {
		return id;
	}

	/**
	 * Changing id, or any string through a setter, changes hashCode. An instance should not be
	 * mutated while it sits in a hash-based collection.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public String getLoginName() {
		// Decodes on every call; nothing is cached outside stringData.
		return StringArrayBytes.getString( stringData, StringIndex.LOGINNAME.ordinal() );
	}

	public void setLoginName(String loginname) {
		// setString's result replaces stringData, so the change is kept only because of this
		// assignment.
		stringData = StringArrayBytes.setString( stringData, loginname, StringIndex.LOGINNAME.ordinal() );
	}

	/**
	 * Read from the same encoded array as the other strings, in the PASSWORD slot.
	 */
	public String getPassword() {
		return StringArrayBytes.getString( stringData, StringIndex.PASSWORD.ordinal() );
	}

	public long getDefaultContactListId() {
		return defaultContactListId;
	}

	public long getDefaultCommProfileSetId() {
		return this.defaultCommprofileSetId;
	}

	public String getDisplayName() {
		return StringArrayBytes.getString( stringData, StringIndex.DISPLAYNAME.ordinal() );
	}

	public void setDisplayName(String displayName) {
		stringData = StringArrayBytes.setString( stringData, displayName, StringIndex.DISPLAYNAME.ordinal() );
	}

	public String getDisplayNameAscii() {
		return StringArrayBytes.getString( stringData, StringIndex.DISPLAYNAMEASCII.ordinal() );
	}

	public void setDisplayNameAscii(String displaynameascii) {
		stringData = StringArrayBytes.setString( stringData, displaynameascii, StringIndex.DISPLAYNAMEASCII.ordinal() );
	}

	public String getGivenName() {
		return StringArrayBytes.getString( stringData, StringIndex.GIVENNAME.ordinal() );
	}

	public void setGivenName(String givenName) {
		stringData = StringArrayBytes.setString( stringData, givenName, StringIndex.GIVENNAME.ordinal() );
	}

	public String getGivenNameAscii() {
		return StringArrayBytes.getString( stringData, StringIndex.GIVENNAMEASCII.ordinal() );
	}

	public void setGivenNameAscii(String givenNameAscii) {
		stringData = StringArrayBytes.setString( stringData, givenNameAscii, StringIndex.GIVENNAMEASCII.ordinal() );
	}

	public String getSurname() {
		return StringArrayBytes.getString( stringData, StringIndex.SURNAME.ordinal() );
	}

	public void setSurname(String surname) {
		stringData = StringArrayBytes.setString( stringData, surname, StringIndex.SURNAME.ordinal() );
	}

	public String getSurnameAscii() {
		return StringArrayBytes.getString( stringData, StringIndex.SURNAMEASCII.ordinal() );
	}

	public void setSurnameAscii(String surnameAscii) {
		stringData = StringArrayBytes.setString( stringData, surnameAscii, StringIndex.SURNAMEASCII.ordinal() );
	}

	public String getPreferredLanguage() {
		return StringArrayBytes.getString( stringData, StringIndex.PREFERREDLANGUAGE.ordinal() );
	}

	public void setPreferredLanguage(String preferredLanguage) {
		stringData = StringArrayBytes.setString( stringData, preferredLanguage, StringIndex.PREFERREDLANGUAGE.ordinal() );
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (defaultCommprofileSetId ^ (defaultCommprofileSetId >>> 32));
		result = prime * result + (int) (defaultContactListId ^ (defaultContactListId >>> 32));
		result = prime * result + (int) (id ^ (id >>> 32));
		// Arrays.hashCode hashes the bytes' contents, not the array's identity, which keeps it
		// consistent with the Arrays.equals check in equals.
		result = prime * result + Arrays.hashCode(stringData);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (defaultCommprofileSetId != other.defaultCommprofileSetId)
			return false;
		if (defaultContactListId != other.defaultContactListId)
			return false;
		if (id != other.id)
			return false;
		// Strings are compared through their encodings, so two users match only if
		// StringArrayBytes produced identical bytes for them.
		if (!Arrays.equals(stringData, other.stringData))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The password is masked so it does not end up in logs
		return "CsUser[id=" + id + ", " +
				"loginName=" + getLoginName() + ", " +
				"password=****, " +
				"defaultContactListId=" + defaultContactListId + ", " +
				"defaultCommprofileSetId=" + defaultCommprofileSetId + ", " +
				"displayName=" + getDisplayName() + ", " +
				"displayNameAscii=" + getDisplayNameAscii() + ", " +
				"givenName=" + getGivenName() + ", " +
				"givenNameAscii=" + getGivenNameAscii() + ", " +
				"surname=" + getSurname() + ", " +
				"surnameAscii=" + getSurnameAscii() + ", " +
				"preferredlanguage=" + getPreferredLanguage() + "]";
	}
}
