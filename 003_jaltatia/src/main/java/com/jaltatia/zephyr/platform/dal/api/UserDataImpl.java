/*
 * Declares an empty public class with no fields or methods.
 */
package com.jaltatia.zephyr.platform.dal.api;

public class UserDataImpl 
{	
}
