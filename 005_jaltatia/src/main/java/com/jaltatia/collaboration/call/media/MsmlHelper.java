package com.jaltatia.collaboration.call.media;

import com.jaltatia.collaboration.call.Call;
import com.jaltatia.collaboration.call.Participant;

/**
 * This is a singleton enum class provides functions for getting the ids applications use for multiplexing MSML dialogs.
 * It delegates to the first constant of the enum named MsmlHelperSingleton in this package, loaded by name.
 */
public enum MsmlHelper implements MsmlHelperInterface {
	/** Singleton Helper */
	INSTANCE;
	private MsmlHelperInterface instance;
	
	private MsmlHelper() {
		// Builds the target name by textual replacement, so
		// com.jaltatia.collaboration.call.media.MsmlHelper becomes
		// com.jaltatia.collaboration.call.media.MsmlHelperSingleton; renaming either class breaks the
		// lookup.
		String msmlHelperSingletonClassName = MsmlHelper.class.getCanonicalName().replace("MsmlHelper", "MsmlHelperSingleton");
		Class<?> msmlHelperSingletonClass ;
		try {
			msmlHelperSingletonClass = Class.forName(msmlHelperSingletonClassName);
		} catch (ClassNotFoundException cnfe) {
			// Rethrown unchecked, so the enum fails to initialize and every later use of INSTANCE
			// errors as well.
			throw new RuntimeException(cnfe);
		}
		// The loaded class must be an enum whose first constant implements MsmlHelperInterface, or
		// this throws.
		instance = (MsmlHelperInterface)msmlHelperSingletonClass.getEnumConstants()[0];
	}
	
	/**
	 * Gets msml id for the given call. This will be used in the MSML command.
	 * @param call the call
	 * @return the msml id
	 */
	@Override
	public String getMsmlId(Call call)
	{
		return this.instance.getMsmlId(call);
	}
	
	/**
	 * Gets msml id for the given participant. This will be used in the MSML command.
	 * @param participant the participant
	 * @return the msml id
	 */
	@Override
	public String getMsmlId(Participant participant)
	{
		return this.instance.getMsmlId(participant);
	}
}
