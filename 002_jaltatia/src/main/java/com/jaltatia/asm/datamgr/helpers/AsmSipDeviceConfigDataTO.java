/*
 * Holds a SIP device's configuration as a version string plus an ordered list of parameters, and
 * converts it to and from XML with JAXB. One JAXB context is built lazily by initJaxbContext, and
 * marshallers and unmarshallers are borrowed from two static pools, then handed back in finally
 * blocks so each borrowed object is returned even when parsing or writing fails. Parsing runs the
 * input through a SAX filter that moves every element into one fixed namespace before the JAXB
 * handler sees it. The static getters and returners rely on initJaxbContext having run first,
 * since the pools are null until then.
 */
package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * 
 * This transfer object represents the configuration data of a SIP device.
 * Contains helper methods to convert instances to/from XML.
 * 
 * It is the responsibility of the object catching the thrown JAXBException to set the appropriate error message.
 */
@XmlRootElement(name = "ConfigData")
@XmlAccessorType(XmlAccessType.FIELD)
public final class AsmSipDeviceConfigDataTO implements Serializable
{
	private static final long serialVersionUID = -7885557865781995763L;

	private static final Logger log = AsmLogger.getLogger(AsmSipDeviceConfigDataTO.class);

	//
	// Data
	// -----------------------------------------------------------------------------
	// Note: This class violates the single-responsibility principle in that it both holds the data,
	// and to some extent transfers it to/from XML.
	//
	//

	private String version;

	/**
	 * Each list entry is written as its own repeated parameter element directly under the root, in
	 * list order.
	 */
	@XmlElement(name = "parameter")
	private List<Parameter> parameters;

	//
	// JAXB required code
	// -----------------------------------------------------------------------------
	//

	private static final Object MONITOR = new Object();

	/**
	 * Volatile so that the unsynchronized null check in initJaxbContext sees a context only after
	 * it and both pools are fully set.
	 */
	private static volatile JAXBContext jaxbContext;

	private static ObjectPool<Marshaller> marshallerPool;

	private static ObjectPool<Unmarshaller> unmarshallerPool;

	/**
	 * Null or empty input yields a fresh object with an empty version and an empty parameter list.
	 * A failure in getting an unmarshaller, parser or reader, or in parsing, is logged and gives
	 * null rather than an exception. A JAXBException can still escape from context creation or
	 * from reading the handler's result.
	 */
	public static AsmSipDeviceConfigDataTO fromXMLString(String deviceConfig) throws JAXBException
	{
		String fcn_name = "fromXMLString";

		initJaxbContext();

		// Handle provisioning case here
		if(deviceConfig == null || deviceConfig.isEmpty())
		{
			return new AsmSipDeviceConfigDataTO();
		}

		// A null here means the pool allocator failed and getUnmarshaller has already logged the
		// JAXBException.
		Unmarshaller unmarshaller = getUnmarshaller();
		if(unmarshaller == null)
		{
			log.error("fromXMLString: new unmarshaller was null");
			return null;
		}
		
    UnmarshallerHandler unmarshallerHandler = unmarshaller.getUnmarshallerHandler();
		AsmSipDeviceConfigDataTO deviceConfigDTO = null;
		SAXParser sp = null;
		try 
		{
			// The parser is taken before the main try, so each failure path up to here must hand
			// the unmarshaller back by hand.
			sp = ObjectPoolUtils.getSAXParser();
			if(sp == null)
			{
				log.error("fromXMLString: new SAXParser was null");
				returnUnmarshaller(unmarshaller);
				return null;
			}
		}
		catch(ParserConfigurationException | SAXException e)
		{
			log.error("fromXMLString: newSAXParser threw exception", e);
			returnUnmarshaller(unmarshaller);
			return null;
		}
		
		// Returns inside this block still run the finally, so the parser and the unmarshaller go
		// back to their pools on every exit path.
		try
		{
			XMLReader xr;
			try 
			{
				xr = sp.getXMLReader();
			} 
			catch (SAXException e) 
			{
				log.error("fromXMLString: getXMLReader threw exception", e);
				return null;
			}
			// The reader feeds SAX events to the filter, which rewrites each element's namespace
			// and passes the events on to the unmarshaller's handler.
			XMLFilter filter = new NamespaceFilter();
			filter.setParent(xr);
			filter.setContentHandler(unmarshallerHandler);
			StringReader sr = new StringReader(deviceConfig);
			InputSource is = new InputSource(sr);
			try 
			{
				filter.parse(is);
			} 
			catch (IOException | SAXException e) 
			{
				log.error("fromXMLString: filter.parse threw exception", e);
				return null;
			}
		
			// The handler has built the object from the events seen during parse; the cast assumes
			// the root element maps to this class.
			deviceConfigDTO = (AsmSipDeviceConfigDataTO)unmarshallerHandler.getResult();
		}
		finally
		{
			ObjectPoolUtils.returnSAXParser(sp);
			returnUnmarshaller(unmarshaller);
		}

		return deviceConfigDTO;
	}
	
	/**
	 * Returns null if no marshaller can be obtained; a null formatOutput fails when it is unboxed
	 * for getMarshaller.
	 */
	public String toXMLString(Boolean formatOutput) throws JAXBException
	{
		String fcn_name = "toXMLString";
		
		initJaxbContext();
		
		Marshaller marshaller = getMarshaller(formatOutput);
		
		if(marshaller == null)
		{
			log.error("toXMLString: new marshaller was null");
			return null;
		}
		
		String xmlStr = null;
		try
		{		
			StringWriter sw = new StringWriter();
			// Because the marshaller is in fragment mode, the written string has no leading XML
			// declaration.
			marshaller.marshal(this, sw);
			xmlStr = sw.toString();
		}	
		finally
		{
			returnMarshaller(marshaller);
		}
		
		return xmlStr;
	}

	//
	// Methods:
	// ---------------------------------------------------------------------------------------------------------
	//	
	
	public AsmSipDeviceConfigDataTO(String version,	List<Parameter> parameters) throws JAXBException
	{
		// The given list is stored as is, so later changes to it by the caller show up in this
		// object.
		this.version = version;		
		this.parameters = parameters;			
	}
	
	/**
	 * Also the object that fromXMLString returns for null or empty input.
	 */
	public AsmSipDeviceConfigDataTO() throws JAXBException
	{
		this.version = "";
		this.parameters = new ArrayList<Parameter>();
	}
	
	
	private static void initJaxbContext() throws JAXBException
	{
		if(jaxbContext == null)
		{
			synchronized (MONITOR) 
			{
				if(jaxbContext == null)
				{
					
					JAXBContext context = JAXBContext.newInstance(AsmSipDeviceConfigDataTO.class);
					
					// Creation of JAXBContexts is expensive. Reuse them - they're threadsafe.
					marshallerPool = new ObjectPool<>("Marshaller");
					unmarshallerPool = new ObjectPool<>("UnMarshaller");
					// The context is published last, after both pools exist, so a thread that
					// skips the lock on a non-null context never finds null pools.
					jaxbContext = context;
				}
			}
		}
	}

		
	public String getVersion() 
	{
		return version;
	}

	public void setVersion(String version) 
	{
		this.version = version;
	}


	public List<Parameter> getParameters()
	{
		return parameters;
	}

	public void setParameters(List<Parameter> paramMap)
	{
		this.parameters = paramMap;
	}
	
	/**
	 * Returns the first parameter whose name equals the argument, or a new empty Parameter when
	 * none matches, so a miss never yields null.
	 */
	public Parameter getParameter(String name)
	{
		Parameter retParm = new Parameter();
		
		ListIterator<Parameter> it = parameters.listIterator();
		while(it.hasNext())
		{
			Parameter currParm = it.next();
			
			if(currParm.getName().equals(name))
			{
				retParm = currParm;
				break;
			}
		}
		
		return retParm;	
	}	
	
	/**
	 * When names repeat, the later parameter in the list replaces the earlier one under that key.
	 */
	public Map<String, Parameter> getParametersAsMap()
	{
		Map<String, Parameter> retMap = new HashMap<String, Parameter>();
		
		ListIterator<Parameter> it = parameters.listIterator();
		while(it.hasNext())
		{
			Parameter currParm = it.next();
			String key = currParm.getName();			
			retMap.put(key, currParm);
		}
		
		return retMap;	
	}	

	/**
	 * Built from the same two fields that equals compares, so equal objects share a hash; since
	 * parameters is a list, its order affects both.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
		{
			return true;
		}
		if(!(obj instanceof AsmSipDeviceConfigDataTO))
		{
			return false;
		}
		AsmSipDeviceConfigDataTO other = (AsmSipDeviceConfigDataTO) obj;
		if(parameters == null)
		{
			if(other.parameters != null)
			{
				return false;
			}
		}
		else if(!parameters.equals(other.parameters))
		{
			return false;
		}
		if(version == null)
		{
			if(other.version != null)
			{
				return false;
			}
		}
		else if(!version.equals(other.version))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "AsmSipDeviceConfigDataTO [version=" + version + ", parameters=" + parameters + "]";		
	}
	

	// ////////////////////////////////////////////////////////////////////////////////////////
	// InnerClasses
	// //////////////////////////////////////////////////////////////////////////

	/** Forces every element into the endpoint API namespace while parsing. */
	private static class NamespaceFilter extends XMLFilterImpl 
	{
		//
		// Fields
		// -----------------------------------------------------------------------------
		//
		private static final String NAMESPACE = "http://xml.jaltatia.com/endpointAPI";

		//
		// Public Methods
		// -----------------------------------------------------------------------------
		//

		// From XMLFilterImpl:
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			// Every start and end tag is reported with the fixed namespace in place of its own, so
			// documents with no namespace or another one still bind to the JAXB mapping.
			super.endElement(NAMESPACE, localName, qName);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
		{
			super.startElement(NAMESPACE, localName, qName, atts);
		}
	}

	/**
	 * Logs and returns null on a JAXBException. The allocator passed to the pool creates a
	 * marshaller from the shared context with fragment output on.
	 */
	public static Marshaller getMarshaller(final boolean formatOutput)
	{
		String fcn_name = "getMarshaller";
		
		Marshaller marshaller = null;
		try
		{
			marshaller = marshallerPool.get(new ObjectPool.ObjectAllocator<Marshaller, JAXBException>()
			{
				@Override
				public Marshaller allocate() throws JAXBException
				{
					// JAXB_FRAGMENT stops the marshaller writing an XML declaration. Formatting is
					// set again each time a marshaller is taken from the pool.
					Marshaller marshaller = jaxbContext.createMarshaller();
					marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
					marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatOutput);
					return marshaller;
				}
			});
			// Set again after get because a pooled marshaller may still carry the formatting flag
			// of an earlier caller.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatOutput);
		}
		catch(JAXBException e)
		{
			log.error("getMarshaller: JAXBException caught creating a Marshaller", e);
		}

		return marshaller;
	}

	public static void returnMarshaller(Marshaller marshaller)
	{
		marshallerPool.release(marshaller);
	}
	
	/**
	 * Returns null after logging if creating an unmarshaller fails; no extra properties are set on
	 * it.
	 */
	public static Unmarshaller getUnmarshaller()
	{
		String fcn_name = "getUnmarshaller";
		
		Unmarshaller unmarshaller = null;
		
		try
		{
			unmarshaller = unmarshallerPool.get(new ObjectPool.ObjectAllocator<Unmarshaller, JAXBException>()
			{
				@Override
				public Unmarshaller allocate() throws JAXBException
				{
					return jaxbContext.createUnmarshaller();
				}
			});
		}
		catch(JAXBException e)
		{
			log.error("getUnmarshaller: JAXBException caught creating a Unmarshaller", e);
		}

		return unmarshaller;
	}

	/**
	 * Called from fromXMLString on every path after a successful get, including the early parser
	 * failures.
	 */
	public static void returnUnmarshaller(Unmarshaller unmarshaller)
	{
		unmarshallerPool.release(unmarshaller);
	}

}
