/*
 * Detects whether a project's properties or alarms file has changed by comparing its MD5 with a
 * value kept in the server configuration Properties, under projectName plus a suffix. When a file
 * has changed, its new checksum is put back into that Properties object, and updatePropertyValue()
 * then hands off to PropertyWindowEditor.updateProperties. The model built in the constructor
 * supplies both file paths.
 */
package com.jaltatia.eclipse.plugin.operation;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.CEProjectModel;
import com.jaltatia.eclipse.plugin.CEProjectUtils;
import com.jaltatia.eclipse.plugin.PropertyWindowEditor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;

public class FileChecksumStatus 
{	
	public IProject project = null;
	public CEProjectModel ceModelP = null;
	public String projectName = null;
	public static final String PROPERTIES_MD5 = "propertiesmd5";
	public static final String ALARMS_MD5 = "alarmsmd5";
	
	/**
	 * project must be non-null, because getName and getLocation are called on it directly.
	 */
	public FileChecksumStatus(IProject project)
	{
		this.project = project;
		this.projectName = project.getName();	
		ceModelP = CEProjectUtils.evaluateAsCEProject(project.getLocation().toFile());
	}
	
	public boolean isChecksumChangedForPropertyOrAlarm()
	{
		// Both checks run rather than short-circuiting, so each file's stored checksum is
		// refreshed even when the first check already reports a change.
		boolean checksumStatus = isPropertiesFileChecksumChanged();
		if(checksumStatus)
		{
			isAlarmFileChecksumChanged();
		}
		else
		{
			checksumStatus = isAlarmFileChecksumChanged();
		}
		return checksumStatus;
	}
	
	public boolean isPropertiesFileChecksumChanged()
	{
		// Keys are joined without a separator, so project "demo" reads the key
		// "demopropertiesmd5".
		String oldFileChecksum = getPropertyValue(projectName+PROPERTIES_MD5);
		Activator.log(IStatus.INFO, "Old "+projectName+PROPERTIES_MD5+" MD5 checksum : "+oldFileChecksum);
		String filePath = ceModelP.getAbsolutePathToProperties();
		boolean isChecksumChanged = isFileChecksumChanged(oldFileChecksum, filePath);
		if(isChecksumChanged)
		{
			// The file is hashed a second time to get the value to store; an unreadable file
			// yields null, which updatePropertyValue ignores.
			updatePropertyValue(projectName+PROPERTIES_MD5, getFileChecksum(filePath));
		}
		return isChecksumChanged;
	}
	
	public boolean isAlarmFileChecksumChanged()
	{
		String oldFileChecksum = getPropertyValue(projectName+ALARMS_MD5);
		Activator.log(IStatus.INFO, "Old "+projectName+ALARMS_MD5+" MD5 checksum : "+oldFileChecksum);
		String filePath = ceModelP.getAbsolutePathToAlarms();
		boolean isChecksumChanged = isFileChecksumChanged(oldFileChecksum, filePath);
		if(isChecksumChanged)
		{
			updatePropertyValue(projectName+ALARMS_MD5, getFileChecksum(filePath));
		}
		return isChecksumChanged;
	}

	/**
	 * Returns null when no server configuration is loaded or when the key is absent.
	 */
	public String getPropertyValue(String property)
	{
		Properties serverConf = PropertyWindowEditor.getServerConfProperties();	
		if(serverConf != null)
		{
			return (serverConf.getProperty(property));
		}
		return null;
	}
	
	public void updatePropertyValue(String property, String value)
	{
		Properties serverConf = PropertyWindowEditor.getServerConfProperties();
		// A null value is skipped, since Properties.put throws on null.
		if(serverConf != null && value != null)
		{
			serverConf.put(property, value);
		}
	}
	
	public void updatePropertyValue()
	{
		PropertyWindowEditor.updateProperties();
	}
	
	/**
	 * A missing or blank old checksum counts as changed whenever a non-blank path is given, even
	 * if the file cannot be read. Otherwise it counts as changed only when the file hashes and the
	 * result differs after trimming; an unreadable file or a blank path returns false.
	 */
	public boolean isFileChecksumChanged(String oldChecksum, String filePath)
	{	
		boolean isChecksumChanged = false;
		if(oldChecksum == null || "".equals(oldChecksum.trim()))
		{
			if(filePath != null && !"".equals(filePath.trim()))
			{
				isChecksumChanged = true;
			}
		}		
		else
		{
			if(filePath != null && !"".equals(filePath.trim()))
			{
				String fileChecksum = getFileChecksum(filePath);
				if(fileChecksum != null && !oldChecksum.trim().equals(fileChecksum.trim()))
				{
					isChecksumChanged = true;
				}
			}			
		}
		return isChecksumChanged;
	}
	
	/**
	 * Opens the stream here and always closes it; read errors are logged and give null.
	 */
	public String getFileChecksum(String filePath)
	{
		String fileChecksum = null;		
		if(filePath != null)
		{
			InputStream inputStream = null;
			try 
			{
				inputStream = new FileInputStream(filePath);
				fileChecksum = getFileChecksum(inputStream);
				
			} 
			catch (IOException ex) 
			{
				Activator.log(IStatus.ERROR, IStatus.OK, "Error getting file checksum", ex);
			} 
			finally 
			{
				if(inputStream != null)
				{
					try 
					{
						inputStream.close();
					} 
					catch (IOException e) 
					{
						Activator.log(IStatus.ERROR, IStatus.OK, "Error closing input stream", e);
					}
				}
			} 
		}
		return fileChecksum;
	}
	
	/**
	 * Reads 1024-byte chunks until read returns 0 or -1, and leaves closing the stream to the
	 * caller. Returns null for a null stream or for any read or algorithm error.
	 */
	public String getFileChecksum(InputStream inputStream)
	{		
        String fileChecksum = null;
        if(inputStream != null)
        {	        
        	try 
        	{
	            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
  
	            byte[] buffer = new byte[1024];
	            int numOfBytes = 0;
	  
	            while ((numOfBytes = inputStream.read(buffer)) > 0) 
	            {
	                messageDigest.update(buffer, 0, numOfBytes);
	            }
	  
	            byte[] hashByte = messageDigest.digest(); 	          
	            // Signum 1 keeps the value positive, and BigInteger.toString drops leading zeros,
	            // so the string can be shorter than 32 characters.
	            if(hashByte != null && hashByte.length > 0)
	            {
	            	// Radix is the digest length (16 for MD5), giving a hex string
	            	fileChecksum = new BigInteger(1, hashByte).toString(hashByte.length);
	            }	  
            } 
        	catch (IOException ex) 
            {
            	Activator.log(IStatus.ERROR, IStatus.OK, "Error getting file checksum", ex);
            } 
            catch (NoSuchAlgorithmException ex) 
            {
            	Activator.log(IStatus.ERROR, IStatus.OK, "Error: MD5 not supported!", ex);
            } 
        } 
        return fileChecksum;
	}
			
}
