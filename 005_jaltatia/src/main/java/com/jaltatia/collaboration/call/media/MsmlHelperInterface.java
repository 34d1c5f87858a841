package com.jaltatia.collaboration.call.media;

import com.jaltatia.collaboration.call.Call;
import com.jaltatia.collaboration.call.Participant;

/**
 * This is an interface class provides functions for getting the ids applications use for multiplexing MSML dialogs.
 */
public interface MsmlHelperInterface {

	/**
	 * Gets msml id for the given call. This will be used in the MSML command.
	 * @param call the call
	 * @return the msml id
	 */
	public String getMsmlId(Call call);
	
	/**
	 * Gets msml id for the given participant. This will be used in the MSML command.
	 * @param participant the participant
	 * @return the msml id
	 */
	public String getMsmlId(Participant participant);
}
