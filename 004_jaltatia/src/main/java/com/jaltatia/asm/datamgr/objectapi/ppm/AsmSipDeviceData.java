package com.jaltatia.asm.datamgr.objectapi.ppm;

import com.jaltatia.asm.datamgr.helpers.StringArrayBytes;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Holds one category, name and value for the device given by device_id. All three strings live in
 * one encoded byte array.
 */
public class AsmSipDeviceData implements Serializable {

	private static final long serialVersionUID = -4030843143720240166L;
	private long id;
	private long device_id;
	private Timestamp updatedatetime;

    // Strings stored in encoded byte form
	private byte[ ] stringData;
    /**
     * The ordinals index both strArray and stringData, so the constant order fixes the encoded
     * layout.
     */
    enum StringIndex { DATACATEGORY, DATANAME, DATAVALUE }
	
	public AsmSipDeviceData(long id, long device_id, String datacategory,
			String dataName, Timestamp updatedatetime, String dataValue) {
		this.id = id;
		this.device_id = device_id;
		this.updatedatetime = updatedatetime;
        // The length must equal the number of StringIndex constants. Adding a constant without
        // growing this array throws ArrayIndexOutOfBoundsException below.
        String[ ] strArray = new String[3];
        strArray[StringIndex.DATACATEGORY.ordinal()] = datacategory;
        strArray[StringIndex.DATANAME.ordinal()] = dataName;
        strArray[StringIndex.DATAVALUE.ordinal()] = dataValue;
		// Each setter later rewrites only its own slot through setString and stores the array it
		// returns.
		this.stringData = StringArrayBytes.encode(strArray);
	}

	/**
	 * @return the id.
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set.
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the device_id.
	 */
	public long getDevice_id() {
		return device_id;
	}

	/**
	 * @param device_id the device_id to set.
	 */
	public void setDevice_id(long device_id) {
		this.device_id = device_id;
	}

	/**
	 * @return the datacategory.
	 */
	public String getDatacategory() {
	    return StringArrayBytes.getString(stringData, StringIndex.DATACATEGORY.ordinal());
	}

	/**
	 * @param datacategory the datacategory to set.
	 */
	public void setDatacategory(String datacategory) {
        this.stringData = StringArrayBytes.setString(stringData, datacategory, StringIndex.DATACATEGORY.ordinal());
	}

	/**
	 * @return the dataName.
	 */
	public String getDataname() {
	    return StringArrayBytes.getString(stringData, StringIndex.DATANAME.ordinal());
	}

	/**
	 * @param dataName the dataName to set.
	 */
	public void setDataname(String dataName) {
	    this.stringData = StringArrayBytes.setString(stringData, dataName, StringIndex.DATANAME.ordinal());
	}

	/**
	 * @return the updatedatetime.
	 */
	public Timestamp getUpdatedatetime() {
		return updatedatetime;
	}

	/**
	 * @param updatedatetime the updatedatetime to set.
	 */
	public void setUpdatedatetime(Timestamp updatedatetime) {
		this.updatedatetime = updatedatetime;
	}

	/**
	 * @return the dataValue.
	 */
	public String getDatavalue() {
	    return StringArrayBytes.getString(stringData, StringIndex.DATAVALUE.ordinal());
	}

	/**
	 * @param dataValue the dataValue to set.
	 */
	public void setDatavalue(String dataValue) {
	    this.stringData = StringArrayBytes.setString(stringData, dataValue, StringIndex.DATAVALUE.ordinal());
	}

	/**
	 * Every getter decodes from stringData, so this decodes three times.
	 */
	public String toString() {
		return "AsmSipDeviceData [id=" + id + ", datacategory="
				+ getDatacategory() + ", dataname=" + getDataname()
				+ ", datavalue=" + getDatavalue() + ", device_id="
				+ device_id + ", updatedatetime=" + updatedatetime
				+ "]";
	}
	
}
