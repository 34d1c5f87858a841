/*
 * Holds one static counter map for the whole process; the private constructor blocks
 * instantiation, so getActivityMap is the only access.
 */
package com.jaltatia.zephyr.platform.dao;

import com.google.common.util.concurrent.AtomicLongMap;

/**
 * 
 * Map having service-version to count details
 * 
 */

public final class AusServiceActivityMapDS {
	
	private static final com.google.common.util.concurrent.AtomicLongMap<String>
		ACTIVITY_MAP = AtomicLongMap.create();
	
	 private AusServiceActivityMapDS() {
		 // private constructor
	 }
	 
	 public static AtomicLongMap<String> getActivityMap(){
		 return ACTIVITY_MAP;
	 }
}
