/*
 * Keeps one pool of SAXParsers and one of Transformers, each filled from a static factory that the
 * static block sets up once to refuse external entities, DTDs and stylesheets. Callers take an
 * object with a get method, which reuses a pooled one or creates one when the pool is empty, and
 * hand it back with the matching return method. init changes the limit of both pools. Parser
 * creation errors are wrapped in SAXParserException so they fit the allocator's single exception
 * type, then unwrapped and rethrown as their original types. A Transformer that cannot be created
 * is logged and returned as null.
 */
package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.SAXException;

/**
 * Static Pooling methods for SAXParsers and XML Transformers.
 * Pooling is for the API code, NOT for the returned object itself
 */
public class ObjectPoolUtils {
	private static final Logger log = AsmLogger.getLogger(ObjectPoolUtils.class);
	
	/**
	 * Maximum size of each pool
	 */
	public static int POOL_SIZE = 25;
	
	/**
	 * Every pooled parser comes from this factory, so the features set on it in the static block
	 * apply to each parser it creates.
	 */
	private static SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	/**
	 * The one-argument constructor takes its limit from POOL_SIZE, which is already 25 here
	 * because static fields are initialized in the order they appear.
	 */
	private static ObjectPool<SAXParser> saxParserPool = new ObjectPool<SAXParser>("SAXParser");

	private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
	private static ObjectPool<Transformer> transformerPool = new ObjectPool<Transformer>("Transformer");

	static {
		// Keep parsed documents from pulling in external entities or DTDs
		try {
			// All three calls share one try, so if one fails, the features after it are left
			// unset.
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException | ParserConfigurationException e) {
			log.warn("ObjectPoolUtils: could not disable external entities on SAXParserFactory");
		}
		try {
			// Factories that do not support these attributes throw IllegalArgumentException. It is
			// caught, so the class still loads.
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (IllegalArgumentException e) {
			log.warn("ObjectPoolUtils: could not restrict external access on TransformerFactory");
		}
	}

	public static void init(int maxPoolSize) {
		// Updating POOL_SIZE affects pools built later with the default size. The two existing
		// pools are changed through setMaxPoolSize.
		POOL_SIZE = maxPoolSize;
		saxParserPool.setMaxPoolSize(maxPoolSize);
		transformerPool.setMaxPoolSize(maxPoolSize);
}

	/**
	 * Custom Exception to deal with wrapped SAXParsers
	 */
	static class SAXParserException extends Exception {
		private static final long serialVersionUID = 7550394448610873170L;
		
		/**
		 * The allocator fills in exactly one of these two fields before each throw.
		 */
		SAXException saxE = null;
		ParserConfigurationException pcE = null;
	}

	/**
	 * Get a "cheaper" reusable SAXParser
	 */
	public static SAXParser getSAXParser()
			throws SAXException, ParserConfigurationException {
		try {
			return getFromPool();
		} catch (SAXParserException e) {
			if(e.saxE != null) {
				throw e.saxE;
			} else if(e.pcE != null) {
				throw e.pcE;
			}
			// Reached only if neither wrapped exception is set.
			return null;
		}
	}

	private static SAXParser getFromPool() throws SAXParserException {
		// ObjectPool.get runs this allocator only when the pool is empty, and it runs while the
		// pool's lock is held.
		return saxParserPool.get(
				new ObjectPool.ObjectAllocator<SAXParser, SAXParserException>() {
					@Override
					public SAXParser allocate() throws SAXParserException {
						SAXParser newParser = null;
						try {
							newParser = saxParserFactory.newSAXParser();
						}
						catch(SAXException e) {
							SAXParserException e1 = new SAXParserException();
							e1.saxE = e;
							throw e1;
						} catch (ParserConfigurationException e) {
							SAXParserException e1 = new SAXParserException();
							e1.pcE = e;
							throw e1;
						}
						return newParser;
					}
	
				  } );
	}
		
	/**
	 * Return/add an already created SAXParser to the pool
	 */
	public static void returnSAXParser(SAXParser parser)
	{
		// release throws IllegalArgumentException on null, ignores an object that is already
		// pooled, and drops the object when the pool is full.
		saxParserPool.release(parser);
	}

	/**
	 * Get a "cheaper" reusable XML Transformer
	 */
	public static Transformer getXMLTransformer() {
		final String fcn_name = "getXMLTransformer";

		Transformer transformer = null;
		try {
			// The allocator's exception type is TransformerConfigurationException, so the catch
			// below handles creation failures directly, without wrapping.
			transformer = transformerPool.get(
					new ObjectPool.ObjectAllocator<Transformer, TransformerConfigurationException>() {
						@Override
						public Transformer allocate() throws TransformerConfigurationException {
							return transformerFactory.newTransformer();
						}
					} );
		} catch (TransformerConfigurationException e) {
			log.error(fcn_name + ": " + "TransformerException caught creating a Transformer", e);
		}
		 
		// Null when creation failed, so callers must check before using the result.
		return transformer;
	}
		
	/**
	 * Return/add an already created Transformer to the pool
	 */
	public static void returnXMLTransformer(Transformer transformer)
	{
		// The same release rules apply: a null object throws, a duplicate is ignored, and an
		// object offered to a full pool is dropped.
		transformerPool.release(transformer);
	}

	
}
