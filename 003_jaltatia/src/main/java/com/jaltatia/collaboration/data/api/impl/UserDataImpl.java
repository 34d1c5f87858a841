package com.jaltatia.collaboration.data.api.impl;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.collaboration.data.api.AddressType;
import com.jaltatia.collaboration.data.api.EmailType;
import com.jaltatia.collaboration.data.api.MobileType;
import com.jaltatia.collaboration.data.api.UserData;
import com.jaltatia.collaboration.data.dao.UserDataDAO;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;

import java.util.List;
import java.util.Map;

/**
 * Implements methods exposed by UserData Common API.
 *
 */
public class UserDataImpl implements UserData {

	private Logger log = Logger.getLogger(UserDataImpl.class);

	/**
	 * Looks up the ZephyrDM data manager on every call instead of holding it, so each request uses
	 * whatever instance DMFactory currently returns. Being protected, a subclass can supply its
	 * own DAO.
	 */
	protected UserDataDAO getUserDataDAO()
	{
		ZephyrDM dm = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
		return dm.getUserDataDAO();
	}

    /**
     * Provides the map of phone-numbers and its attributes belonged to the user
     * identified by an enterprise-ID
     * 
     * @param enterpriseId
     *            enterprise-ID belonged to the user
     * 
     * @return Map<String, List<String>> representing phoneNumber to a list of
     *         attributes (usage/infoSource etc)
     *         
     * @throws
     *             IllegalArgumentException - if enterpriseId is null or empty
     */
    public Map<String, List<String>> getPhoneNumbers (String enterpriseId)
    {
        // The check runs before logging and before the DAO lookup, so a null or empty ID never
        // reaches the data manager.
        if (enterpriseId == null || enterpriseId.isEmpty())
        {
            throw new IllegalArgumentException ("Invalid argument : enterpriseId cannot be null or empty");
        }

        log.fine ("Requesting phone numbers linked to the user : " + enterpriseId);

        // The map is returned exactly as the DAO built it. No copy is made here, and for an
        // unknown user the caller gets whatever the DAO returns.
        return getUserDataDAO ().getPhoneNumbersByLoginName (enterpriseId);
    }

    /**
     * Provides the map of email-address and its attributes belonged to the user
     * identified by an enterprise-ID
     * 
     * @param enterpriseId
     *            enterprise-ID belonged to the user
     * 
     * @return Map<String, Map<EmailType, List<String>>> representing the emails
     *         linked to the user
     *         
     * @throws
     *             IllegalArgumentException - if enterpriseId is null or empty
     */
    public Map<String, Map<EmailType, List<String>>> getEmails (String enterpriseId)
    {
        if (enterpriseId == null || enterpriseId.isEmpty())
        {
            throw new IllegalArgumentException ("Invalid argument : enterpriseId cannot be null or empty");
        }

        log.fine ("Requesting email addresses linked to the user : " + enterpriseId);

        return getUserDataDAO ().getEmailsByLoginName (enterpriseId);
    }
    
  
    /**
     * Provides the map of mobile-number and its attributes belonged to the user
     * identified by an enterprise-ID
     * 
     * @param enterpriseId
     *            enterprise-ID belonged to the user
     * 
     * @return Map<MobileType, List<String>> representing mobile type to a list of
     *         mobile numbers
     *         
     * @throws
     *             IllegalArgumentException - if enterpriseId is null or empty
     */
    public Map<MobileType, List<String>> getMobileNumbers(String enterpriseId)
    {
    	// Same argument rule as the other enterpriseId lookups. Unlike them, this method logs
    	// nothing before calling the DAO.
    	if(enterpriseId == null || enterpriseId.isEmpty())
    	{
    		throw new IllegalArgumentException("Invalid argument : enterpriseId cannot be null or empty");
    	}
    	
    	return getUserDataDAO().getMobileNumbers(enterpriseId);
    }

    /**
     * 
     * @param enterpriseId
     *            enterprise-ID belonged to a user
     * 
     * @return tenantId
     *            tenantId belonged to a user
     *            
     * @throws
     *             IllegalArgumentException - if enterpriseId is null or empty
     */
    public String getTenantID (String enterpriseId)
    {
        if (enterpriseId == null || enterpriseId.isEmpty())
        {
            throw new IllegalArgumentException ("Invalid argument : enterpriseId cannot be null or empty");
        }

        log.fine ("Requesting tenant id belonged to the user : " + enterpriseId);

        return getUserDataDAO ().getTenantID (enterpriseId);
    }

	/**
	 * No argument check is made here. The phone number, null or empty included, is logged and
	 * passed to the DAO as given.
	 */
	public String getLoginNameByPhoneNumber(String phoneNumber) {
        log.fine ("Searching login name for the phone number  : " + phoneNumber);

		return getUserDataDAO().getLoginNameByPhoneNumber(phoneNumber);
	}

	/**
	 * Only the handle is logged. The domain goes to the DAO unchecked along with it.
	 */
	public String getLoginNameByParticipant(String participantHandle, String participantDomain) {
        log.fine ("Requesting login name for the participant : " + participantHandle);

		return getUserDataDAO().getLoginNameByParticipant(participantHandle, participantDomain);
	}

        /**
         * Provides the map of communication addresses and its attributes belonged to the user
         * identified by an enterprise-ID
         *
         * @param enterpriseId
         *            enterprise-ID belonged to the user
         *
         * @return Map<String, Map<AddressType, List<String>>> representing the communication
         *            addresses of the user
         *
         * @throws
         *             IllegalArgumentException - if enterpriseId is null or empty
         */
        @Override
        public Map<String, Map<AddressType, List<String>>> getAllCommunicationAddresses(String enterpriseId) {
            // Rejects null or empty IDs before any logging or data-manager lookup, matching the
            // other enterpriseId methods.
            if (enterpriseId == null || enterpriseId.isEmpty())
            {
                throw new IllegalArgumentException ("Invalid argument : enterpriseId cannot be null or empty");
            }

            log.fine ("Requesting all communication addresses belonged to the user : " + enterpriseId);

            return getUserDataDAO().getAllCommunicationAddresses(enterpriseId);
        }
}
