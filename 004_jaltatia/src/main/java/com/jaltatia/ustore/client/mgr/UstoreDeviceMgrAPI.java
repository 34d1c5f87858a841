package com.jaltatia.ustore.client.mgr;

/**
 * UstoreDeviceMgrAPI is a placeholder for device data related operations.
 *
 */
public class UstoreDeviceMgrAPI
{

}
