/*
 * Produces time-based UUIDs through the DataStax driver's UUIDs helper.
 */
package com.jaltatia.ustore;

import com.datastax.driver.core.utils.UUIDs;

import java.util.UUID;

public class CassandraUtils {

	public static UUID genTimeUUID(){
		return UUIDs.timeBased();
	}
	
}
