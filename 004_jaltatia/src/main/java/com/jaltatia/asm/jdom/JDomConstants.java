/*
 * Holds the nil attribute name and the XML Schema instance namespace URI.
 */
package com.jaltatia.asm.jdom;

/**
 * Places for JDom-related constants.
 */
public class JDomConstants {
    
	public static final String NIL = "nil";
	public static final String XMLSchema_Instance =
		"http://www.w3.org/2001/XMLSchema-instance";
}
