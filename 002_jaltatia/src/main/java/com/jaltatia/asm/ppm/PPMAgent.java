package com.jaltatia.asm.ppm;

import com.jaltatia.ustore.objectapi.DeviceDataRecord;

import java.util.List;
import java.util.Map;

/**
 * Defines the standard functionality of a PPM Agent
 * The functionality includes: 
 * <ul>
 * <li> Storing and retrieving 
 * <ul>
 * <li>base device data using POJOs </li>
 * <li>raw device data attributes and data values as Strings</li>
 * </ul>
 * </li>
 * <li> Executing an audit </li>
 * </ul> 
 * Each PPM Agent implementation can determine the way in which its base device data POJO is serializaed and deserialized. 
 * <br/><br/>
 * Furthermore, the following rules apply to all PPM Agent implementations:
 * <ul>
 *   <li>When inserting or updating base device data the PPM Agent should optionally create xref entries for the 
 *   devices' UDIDs, extensions, and IP address
 *   <li>if <code>setDeviceData()</code> fails to insert or update device data it should return <code>false<code></li>. 
 *   All details of such a failure should be logged.
 *   <li>calls to <code>setDeviceData()</code>
 * should be idempotent and have no additional side effects 
 *  <li>inserting or updating device data and the execution of an audit and 
 *  attribute updates should all occur asynchronously.
 *  <li>the latest base device data insert or update should be ignored if it has a timestamp that is older than the data already present in the store. 
 *  The exceptions to this rule are if the data in the request has a timestamp of zero OR if <code>null</code> is used for the timestamp (<code>? extends java.util.Date&nbsp;</code>)
 *   <li>if a null value is used for the <code>? extends java.util.Date&nbsp;</code>used as the timestamp for setting base device data OR
 *          if a null or '*' parameter is used for the device attribute when setting device data, then the device data will be stored but will 
 *          not be indexed and thus will not be included in an audit. If an attempt is made to use the data value itself as a key within a transform
 *          then an exception will be thrown as this data will be indecipherable.<br/><br/>
 *   </li>
 * </ul><br/>
 *
 */
public interface PPMAgent 
{
	/**
	 * Client notification call
	 */
	void ppmNotify(PPMNotification ppmNotify);
	
    /**
     * Stores device data for the given device.
     * @param deviceUDID the ID of the device being modified
     * @param fcnName Function name (e.g. Station, Phone, etc.)
     * @param methodName Class name (e.g. ProfileSetting, Password, etc.)
     * @param attributeValue (Translation/UDID name)
     * @param pojoAsString The POJO serialized as a string using the serialization form expected by the PPM Agent.
     * @return true indicates that the call into the backend was successful (this doesn't mean that it actually made it to the XDB), false, indicates
     * either an error or the value was not stored because it is older than the existing data.
     */
	boolean setDeviceData(final long deviceUDID, 
			              final String fcnName, 
			              final String methodName, 
			              final String attributeValue, 
			              final String pojoAsString);
	
    /**
     * This call from the client deletes the entry from the PPM agent if it exists.
     * A response of "true" indicates a successful delete or a no-op on the back-end (e.g. entry did not exist)
     * Only returns false on some back-end error on attempting the delete.   
     * @param deviceUDID the ID of the device being modified
     * @param fcnName Function name (e.g. Station, Phone, etc.)
     * @param methodName Class name (e.g. ProfileSetting, Password, etc.)
     * @param attributeValue (Translation/UDID name)
     * @return true if successfully deleted (or did not exist on back end), false if the back-end indicates an error
     */
	boolean deleteDeviceData(final long deviceUDID, 
							 final String fcnName, 
							 final String methodName, 
							 final String attributeValue);
	
	/**
	 * Gets data records from the MD redis DB.
	 * This call in MD should return a list of POJO strings as requested
	 * @param deviceUDID the Device UDID
	 * @param fcnName Function name (e.g. Station, Phone, etc.)
	 * @param methodName Class name (e.g. ProfileSetting, Password, etc.)
	 * @param attributeValue (Translation/UDID name)
	 * 
	 * @return List of DeviceDataRecord objects; may be empty, but not null.
	 */
	List<DeviceDataRecord> getDeviceData(final long deviceUDID,
										 final String fcnName,
										 final String methodName,
										 final String attributeValue);
	
	/**
	 * Gets data from the ACC device data 
	 * for a list of model ids.  This call in MD should return a Map of 
	 * DEVICE_MODEL_ID to list of POJO strings as requested.
	 * An empty map goes back to the ACC if nothing is found.
	 * @param modelList List of Device Model IDs (if empty, return all model entries).
	 * @param fcnName Class name (e.g. Station, Phone, etc.)
	 * @param methodName Function name (e.g. ProfileSetting, Password, etc.)
	 * 
	 * @return Map of Device Model ID to list of POJO strings
	 */
	Map<Long, List<String>> getDeviceModelData(final List<Long> modelList,
											   final String fcnName,
										 	   final String methodName);	
	
	/**
	 * Runs an audit on all records (or only a subset) by the PPMNotification data type in the JSON POJO.
	 * @param doFullAudit if true, will scan all entries, else will only run against those enabled in the DB index.
	 */
	void executeAudit(boolean doFullAudit);	
}
