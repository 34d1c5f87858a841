package com.jaltatia.asm.ppm.mega.common;

import com.jaltatia.asm.ppm.mega.model.ButtonConfig;
import com.jaltatia.asm.ppm.mega.model.DeviceDataByMacAddress;
import com.jaltatia.asm.ppm.mega.model.DeviceDataIdentityFields;
import com.jaltatia.asm.ppm.mega.model.DialPlanAnalysis;
import com.jaltatia.asm.ppm.mega.model.MegaGlobalConfiguration;
import com.jaltatia.asm.ppm.mega.model.MegaLocation;
import com.jaltatia.asm.ppm.mega.model.MegaOfficeLocation;
import com.jaltatia.asm.ppm.mega.model.MegaTerminalGroup;
import com.jaltatia.asm.ppm.mega.model.OneTouchDial;
import com.jaltatia.asm.ppm.mega.model.ProfileSetting;
import com.jaltatia.asm.ppm.mega.model.Station;
import com.jaltatia.asm.ppm.mega.model.VolumeSettings;
import com.jaltatia.asm.ppm.mega.model.restresp.CCSResourceInstance;
import com.jaltatia.asm.ppm.mega.model.restresp.CCSRestRequest;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.jboss.resteasy.plugins.providers.RegisterBuiltin;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * A CCSResource provides access to information about a specific kind of proprietary CCS REST API resource. 
 * This is substantially similar to the purpose of a standard resourceDAO.  This class can be used in several ways.<br/><br/>
 * 
 * <ul>
 *   <li>Specifying the name of the resource and the model (POJO) class will allow retrieval, creation, updating,
 *   and deleting Object Reference GETs and POSTs, while specifying generic types will allow retrieval of more complicated data. 
 *   <li><code>ArrayList<<CCSResourceInstance<T>>></code> indicate that a JSON response should be parsed into a list of those objects.</li>
 *   <li>Fields and methods are provided to establish Jackson ObjectReaders for converting JSON results to POJOs</li>
 *   <li>A class representing a response to a generic REST request is also provided as input to a POST.</li>
 *   </li>
 *   <li>MessageBodyReaders are automatically generated and registered with RESTEasy's ProviderFactory for converting JSON results to POJOs;
 *   their new types are set to the corresponding GenericType mappings when the CCSResource singleton is constructed.</li> 
 * <ul><br/>
 * 
 * <b>Note:</b> the CCSResource constructor is intentionally set to be private and should therefore only be called
 * within this class.
 *
 */
public class CCSResource<T> 
{	
	// We only want to create one ObjectMapper in PPM.  It is thread safe once set up, so it can be used as a singleton.
	private static ObjectMapper objMapper = new ObjectMapper();
	// We want to use the resteasy provider factory singleton so that all registration can occur there instead of having to use
	// multiple instances of the factory (we need to instantiate a RegisterBuiltin object mapper because we are outside
	// of a Resteasy servlet container, and this sets up several object mappers for json to java data translations)
	private static ResteasyProviderFactory providerFactoryInstance = ResteasyProviderFactory.getInstance();
	
	/**
	 * This block must stay above the resource constants. Static initializers run in textual order,
	 * so the built-in providers are registered before each constant's constructor registers its
	 * own readers and writer. Moving the constants above objMapper or providerFactoryInstance
	 * would make their constructors see null fields.
	 */
	static
	{
		RegisterBuiltin.register(providerFactoryInstance);
	}
	/**
	 * A helper for holding a single JavaType and corresponding GenericType for translating
	 * (deserializing) raw JSON responses to a POJO type, and a MessageBodyReader for performing the
	 * deserialization at the REST level
	 * 
	 */
	public static class DeserializerHelper<H> 
	{
		/**
		 * Each holder pairs the RESTEasy GenericType with the Jackson JavaType for the same shape,
		 * plus the reader that uses that JavaType.
		 */
		private GenericType<H> genericType;
		private JavaType javaType;
		private MessageBodyReader<H> messageBodyReader;
		
		public DeserializerHelper(GenericType<H> genericType, JavaType javaType, MessageBodyReader<H> messageBodyReader) 
		{
			this.genericType = genericType;
			this.javaType = javaType;
			this.messageBodyReader = messageBodyReader;
		}

		public GenericType<H> getGenericType() 
		{
			return genericType;
		}

		public JavaType getJavaType() 
		{
			return javaType;
		}

		public MessageBodyReader<H> getMessageBodyReader() 
		{
			return messageBodyReader;
		}

	}
		
	/**
	 * A MessageBodyReader used by CCSResource for deserializing individual CCSResourceInstance instances
	 * from raw JSON responses
	 * 
	 *
	 * @param <K> The generic type contained by the CCSResourceInstance used for deserialization
	 */
	public class CCSResourceInstanceMessageBodyReader<K> implements MessageBodyReader<CCSResourceInstance <K>>
	{
		/**
		 * Being an inner class, this reader is bound to one CCSResource. It claims only
		 * CCSResourceInstance whose single type argument is that resource's modelClass, so readers
		 * registered by different constants do not overlap.
		 */
		public boolean isReadable (Class<?> cls, Type type, Annotation[] annotations, MediaType mediaType) 
		{	
			if (!cls.equals(CCSResourceInstance. class))
				return false;
			
			if (!isExpectedParameterizedModelClass(CCSResourceInstance.class, type)) 
				return false;
			
			return true;
		}

		@SuppressWarnings ("unchecked")
		@Override 
		public CCSResourceInstance<K> readFrom (Class cls, Type type, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap httpHeaders, InputStream is) throws IOException, WebApplicationException
		{
			// This uses the enclosing resource's JavaType, so the model type comes from the
			// resource that registered the reader, not from the type argument passed in.
			return (CCSResourceInstance <K>) objMapper.readValue (is, singleDeserializer.getJavaType());
		}
	}
	
	/**
	 * A MessageBodyReader used by CCSResource for deserializing ArrayLists of individual CCSResourceInstance instances
	 * from raw JSON responses
	 * 
	 *
	 * @param <K> The generic type contained by each CCSResourceInstance in the list used for deserialization
	 */
	public class CCSResourceInstanceListMessageBodyReader<K> implements MessageBodyReader<ArrayList<CCSResourceInstance <K>>>
	{
		/**
		 * Accepts only ArrayList<CCSResourceInstance<modelClass>>, for example
		 * ArrayList<CCSResourceInstance<Station>> for STATION. Any other element type is left to
		 * other providers.
		 */
		public boolean isReadable (Class<?> cls, Type type, Annotation[] annotations, MediaType mediaType) 
		{

			if (!cls.equals(ArrayList.class))
				return false;

			if (!(type instanceof ParameterizedType)) 
				return false;

			ParameterizedType pType = (ParameterizedType) type;

			if (!pType.getRawType().equals(ArrayList.class)) 
				return false;

			Type[] typeArgs = pType.getActualTypeArguments();

			if (typeArgs == null || typeArgs.length != 1) 
				return false;

			// Reuses the parameter to hold the element type for the shared check below.
			type = typeArgs[0];
			
			if (!isExpectedParameterizedModelClass(CCSResourceInstance.class, type)) 
				return false;

			return true;
		}

		@SuppressWarnings ("unchecked")
		@Override 
		public ArrayList<CCSResourceInstance<K>> readFrom (Class cls, Type type, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap httpHeaders, InputStream is) throws IOException, WebApplicationException
		{
			// The list JavaType is built in the constructor from the single-instance JavaType, so
			// this reader exists only when both are set.
			return (ArrayList <CCSResourceInstance <K>>) objMapper.readValue (is, arrayListDeserializer.getJavaType());
		}
	}
	
	/**
	 * A MessageBodyWriter used by CCSResource for serializing CCSRestRequests into raw JSON entities
	 * for REST clients
	 *
	 * @param <K> The type used by the CCSRestRequests for payload contents
	 */
	public class CCSRestRequestMessageBodyWriter<K> implements MessageBodyWriter<CCSRestRequest <K>>
	{
		
		@Override 
		public boolean isWriteable (Class<?> cls, Type type, Annotation[] annotations, MediaType mediaType)
		{

			// Any CCSRestRequest is accepted whatever its payload type, because writing goes
			// through the shared mapper and does not depend on K.
			if (!cls.equals(CCSRestRequest. class))
				return (false);

			return true;
		}
		
		@Override 
		public long getSize (CCSRestRequest <K> ccsRequest, Class<?> cls, Type type, Annotation[] annotations, MediaType mediaType) 
		{
			// Returning -1 tells JAX-RS the length is not known in advance.
			return -1;
		}
		
		@Override
		public void writeTo (CCSRestRequest <K> ccsRequest, Class<?> cls, Type type, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream os) throws IOException, WebApplicationException
		{
			objMapper.writeValue (os, ccsRequest);
		}
	}
	
	/**
	 * Readable resources need both generic types. Anonymous subclasses keep the full type
	 * arguments available at runtime for RESTEasy.
	 */
	public static final CCSResource<Station> STATION = new CCSResource<Station> (
		"station", 
		Station.class,
		new GenericType<CCSResourceInstance<Station>>(){},
		new GenericType <ArrayList<CCSResourceInstance<Station>>> () {});

	public static final CCSResource<DialPlanAnalysis> DIALPLAN = new CCSResource<DialPlanAnalysis> (
		"dialPlanAnalysis", 
		DialPlanAnalysis.class,
		new GenericType<CCSResourceInstance<DialPlanAnalysis>>(){},
		new GenericType <ArrayList<CCSResourceInstance<DialPlanAnalysis>>> () {});

	// USED FOR GETTING DEFAULT LOCAL ROUTE USED FOR CUSTOMER COUNTRY
	public static final CCSResource<MegaLocation> LOCATION = new CCSResource<MegaLocation>(
		"megaLocation", 
		MegaLocation.class,
		new GenericType<CCSResourceInstance<MegaLocation>>(){},
		new GenericType <ArrayList<CCSResourceInstance<MegaLocation>>> () {});

	// USED FOR GETTING OFFICE ID
	public static final CCSResource<MegaOfficeLocation> OFFICELOCATION = new CCSResource<MegaOfficeLocation>(
		"megaOfficeLocation", 
		MegaOfficeLocation.class,
		new GenericType<CCSResourceInstance<MegaOfficeLocation>>(){},
		new GenericType <ArrayList<CCSResourceInstance<MegaOfficeLocation>>> () {});
	
	// USED FOR GETTING DEFAULT TERMINALGROUP PARAMETERS (MOH, GOS)
	public static final CCSResource<MegaTerminalGroup> TERMINALGROUP = new CCSResource<MegaTerminalGroup>(
		"megaTerminalGroup", 
		MegaTerminalGroup.class,
		new GenericType<CCSResourceInstance<MegaTerminalGroup>>(){},
		new GenericType <ArrayList<CCSResourceInstance<MegaTerminalGroup>>> () {});
	
	// USED FOR GETTING DEFAULT GLOBAL PARAMETERS (External Prefix Setting)
	public static final CCSResource<MegaGlobalConfiguration> GLOBALCONFIG = new CCSResource<MegaGlobalConfiguration>(
	    "megaGlobalConfiguration", 
	    MegaGlobalConfiguration.class,
	    new GenericType<CCSResourceInstance<MegaGlobalConfiguration>>(){},
	    new GenericType <ArrayList<CCSResourceInstance<MegaGlobalConfiguration>>> () {});
	
	// USED FOR CONFIGURING MAC ADDRESS DEVICE DATA ASSOCIATED WITH USER TERMINAL (TELMAN SETTINGS)
	public static final CCSResource<DeviceDataByMacAddress> MACDEVDATA = new CCSResource<DeviceDataByMacAddress>(
		"DeviceDataByMacAddress", 
		DeviceDataByMacAddress.class,
		null,	// for write-only resources the generic type is null, otherwise, it must be set! (for GET only REST operations)
		null);
	
    // USED FOR CONFIGURING A ONE-TOUCH DIAL ATTACHED TO A STATION
    public static final CCSResource<OneTouchDial> ONETOUCHDIAL = new CCSResource<OneTouchDial>(
            "oneTouchDial", 
            OneTouchDial.class,
            null,   // for write-only resources the generic type is null, otherwise, it must be set! (for GET only REST operations)
            null);
    
    // USED FOR ATTACHING A BUTTON CONFIG WITH DEFAULT SETTINGS TO STATION
    public static final CCSResource<ButtonConfig> BUTTONCONFIG = new CCSResource<ButtonConfig>(
        "buttonConfig", 
        ButtonConfig.class,
        null,   // for write-only resources the generic type is null, otherwise, it must be set! (for GET only REST operations)
        null);
    
    // USED FOR CONFIGURING DEVICE DATA IDENTITY FIELDS ASSOCIATED WITH USER TERMINAL
    public static final CCSResource<DeviceDataIdentityFields> DEVICEDATA_IDENTITY = new CCSResource<DeviceDataIdentityFields>(
        "deviceDataIdentityFields", 
        DeviceDataIdentityFields.class,
        null,   // for write-only resources the generic type is null, otherwise, it must be set! (for GET only REST operations)
        null);
    
    // USED FOR CONFIGURING PROFILE SETTINGS ASSOCIATED WITH USER TERMINAL
    public static final CCSResource<ProfileSetting> PROFILESETTING = new CCSResource<ProfileSetting>(
        "profileSetting", 
        ProfileSetting.class,
        null,   // for write-only resources the generic type is null, otherwise, it must be set! (for GET only REST operations)
        null);
    
    // USED FOR CONFIGURING VOLUME SETTINGS ASSOCIATED WITH USER TERMINAL
    public static final CCSResource<VolumeSettings> VOLUMESETTINGS = new CCSResource<VolumeSettings>(
        "volumeSettings", 
        VolumeSettings.class,
        null,   // for write-only resources the generic type is null, otherwise, it must be set! (for GET only REST operations)
        null);

	/**
	 * For write-only resources created with null generic types, singleDeserializer and
	 * arrayListDeserializer stay null.
	 */
	private String resourceName;
	private Class<T> modelClass;
	private ObjectReader modelObjectReader;
	private DeserializerHelper<CCSResourceInstance <T>> singleDeserializer;
	private DeserializerHelper<ArrayList<CCSResourceInstance<T>>> arrayListDeserializer;
	
	/**
	 * Every construction registers providers on the process-wide factory, which is why the
	 * constructor stays private and is reached only through the static constants.
	 */
	private CCSResource(
		String resourceName, 
		Class<T> modelClass,
		// 'responseGenericType' and 'listResponseGenericType' are intentionally defined as GenericType<CCSResourceInstance <T>>
		// and GenericType <ArrayList<CCSResourceInstance<T>>> for use by RESTEasy response data deserializers
		GenericType<CCSResourceInstance<T>> responseGenericType,
		GenericType <ArrayList<CCSResourceInstance<T>>> listResponseGenericType) 
	{
		this.resourceName = resourceName;
		
		this.modelClass = modelClass;
		modelObjectReader = objMapper.readerFor(modelClass);

		TypeFactory typeFactory = objMapper.getTypeFactory();
		// The following are constructed against CCSResourceInstance <T> and ArrayList <CCSResourceInstance <T>>
		// for compatibility with Jacksons serialization methods
		
		if ((responseGenericType != null) || (listResponseGenericType != null))
		{
			// The single helper is built when either generic type is given, even if
			// responseGenericType is null. The list helper needs its JavaType as the element type.
			singleDeserializer = new DeserializerHelper<CCSResourceInstance <T>>(
				responseGenericType, 
				typeFactory.constructParametricType(CCSResourceInstance.class, modelClass),
				new CCSResourceInstanceMessageBodyReader<T>());
			providerFactoryInstance.register(singleDeserializer.getMessageBodyReader());
		}
		// singleDeserializer is never null here, because a non-null listResponseGenericType also
		// satisfied the check above.
		if (listResponseGenericType != null)
		{
			arrayListDeserializer = new DeserializerHelper<ArrayList<CCSResourceInstance <T>>>(
				listResponseGenericType,
				typeFactory.constructCollectionType(ArrayList.class, singleDeserializer.getJavaType()),
				new CCSResourceInstanceListMessageBodyReader<T>());
			providerFactoryInstance.register(arrayListDeserializer.getMessageBodyReader());
		} 
		// A writer is registered for every resource, including write-only ones, so each constant
		// adds one more writer instance to the factory.
		providerFactoryInstance.register(new CCSRestRequestMessageBodyWriter<T>());
	}

	public static ObjectMapper getObjMapper() 
	{
		return objMapper;
	}

	public String getResourceName() 
	{
		return resourceName;
	}

	public Class<?> getModelClass() 
	{
		return modelClass;
	}

	public ObjectReader getModelObjectReader() 
	{
		return modelObjectReader;
	}

	/**
	 * Returns null for resources constructed with both generic types null.
	 */
	public DeserializerHelper<CCSResourceInstance <T>> getSingleDeserializer() 
	{
		return singleDeserializer;
	}

	/**
	 * Returns null unless a list generic type was supplied.
	 */
	public DeserializerHelper<ArrayList<CCSResourceInstance<T>>> getArrayListDeserializer() 
	{
		return arrayListDeserializer;
	}

	/**
	 * True only for cls<X> with exactly one type argument equal to modelClass. A nested
	 * parameterized argument never equals a Class, so it is always rejected.
	 */
	private boolean isExpectedParameterizedModelClass(Class<?> cls, Type type)
	{
		if (!(type instanceof ParameterizedType)) 
			return false;

		ParameterizedType pType = (ParameterizedType) type;

		if (!pType.getRawType().equals(cls)) 
			return false;

		Type[] typeArgs = pType.getActualTypeArguments();
		if (typeArgs == null || typeArgs.length != 1)
			return false;

		type = typeArgs[0];
		if (type == null)
			return false;
		
		if (!type.equals(modelClass))
			return false;

		return true;
	}
	
	@Override
	public String toString() 
	{
		return "CCSResource [resourceName=" + resourceName + ", modelClass=" + modelClass + "]";
	}

	/**
	 * Hashing uses only resourceName, to stay consistent with equals. Two resources with the same
	 * name but different model classes are equal.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((resourceName == null) ? 0 : resourceName.hashCode());
		return result;
	}

	@Override
	public boolean equals (final Object obj) 
	{
		if (this == obj) 
			return (true);
		if (obj == null) 
			return (false);
		if (getClass() != obj.getClass()) 
			return (false);
		@SuppressWarnings ("rawtypes")
		CCSResource other = (CCSResource) obj;
		if (resourceName == null) 
		{
			if (other.resourceName != null) 
				return (false);
		} 
		else
			if (!resourceName.equals(other.resourceName))
				return (false);
		return (true);
	}

}
