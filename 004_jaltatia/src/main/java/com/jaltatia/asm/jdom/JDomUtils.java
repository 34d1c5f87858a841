package com.jaltatia.asm.jdom;

import java.io.IOException;
import java.io.StringWriter;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class JDomUtils {
	
	/**
	 * Checks weather "nil" attribute is present, if so
	 * returns true if its value is "true", otherwise returns false.
	 * If "nil" attribute is not present, returns null.
	 * 
	 * @param elem	Element to search thru
	 * @return Boolean	Boolean object reflecting value of "nil" attribute or null
	 */
	public static Boolean isNilAttribute (Element elem) {
		Boolean rc = null;
    	// Only nil in the XML Schema instance namespace counts. An unqualified nil, or one in
    	// another namespace, yields null.
    	String elemAttribute = elem.getAttributeValue ("nil",
    			                                       Namespace.getNamespace (JDomConstants.XMLSchema_Instance));
    	if (elemAttribute != null) {
    		// The comparison is exact and case-sensitive, so any value other than "true", for
    		// example "TRUE", yields false.
    		rc = "true".equals (elemAttribute);
    	}
    	return rc;
	}

		/**
		 * Writes the given element to a string using the given format.
		 *
		 * @param rootElem : Root element for xml
		 * @param  fmt : JDOM format that we generate (raw, pretty, etc.)
		 * @return : String representation of whole xml, or an empty string
		 *           if writing failed.
		 */
		public static String xmlWriter(Element rootElem, Format fmt) {

			XMLOutputter xmlOutput = new XMLOutputter(fmt);
			StringWriter strOut = new StringWriter();

			// An empty result therefore signals failure, because a written element is never empty.
			try {
				xmlOutput.output(rootElem, strOut);
			} catch (IOException ioExc) {
				// not expected when writing to a StringWriter
				return "";
			}
			return strOut.toString();
		}
}
