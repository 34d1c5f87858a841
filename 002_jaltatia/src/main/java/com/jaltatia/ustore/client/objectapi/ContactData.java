package com.jaltatia.ustore.client.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.helpers.ContactType;
import com.jaltatia.asm.datamgr.helpers.ContactUtils;
import com.jaltatia.asm.datamgr.helpers.PostgresConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.SipUriFormatter;
import com.jaltatia.asm.datamgr.helpers.UriUtils;
import com.jaltatia.asm.datamgr.helpers.XmppUriFormatter;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactAddress;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactAddressLists;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CommonDBUtils;
import com.jaltatia.ustore.objectapi.AddressData;
import com.jaltatia.ustore.objectapi.AddressDataDTO;
import com.jaltatia.ustore.objectapi.ContactListMemberData;
import com.jaltatia.ustore.objectapi.HandleData;
import com.jaltatia.ustore.objectapi.HandleDataKey;
import com.jaltatia.ustore.objectapi.StationData;
import com.jaltatia.ustore.objectapi.UserData;
import com.jaltatia.ustore.objectapi.UstoreContactRecord;
import com.jaltatia.ustore.smgr.common.NameValuePair;
import com.jaltatia.ustore.smgr.common.UStoreContactType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class that holds the contact data elements used by the SMGR API
 */
public class ContactData 
{
	
	private static final Logger log = AsmLogger.getLogger(ContactData.class);
	
	private String address = null;
	
	private String fullNameLocal = null;
	
	private String firstNameLocal = null;
	
	private String lastNameLocal = null;
	
	private String preferredLanguage = null;
	
	private String fullNameAscii = null;
	
	private String firstNameAscii = null;
	
	private String lastNameAscii = null;
	
	private String alias = null;
	
	private String contactId;
	
	private String contactGroup;
	
	private String emailAddress = null;
	
	private String imAddress = null;
	
	private String notes;
	
	private boolean isBuddy = false;
	
	private boolean videoCapable = false;
	
	private List<ContactPhoneData> contactPhonesList = new ArrayList<ContactPhoneData>();
	
	private List<NameValuePair> endpointDataList;
	
	private List<HandleInfo> handlesList = new ArrayList<HandleInfo>();
	
	private String manager = null;
	
	private String pictureUrl;
	
	private boolean favourite = false;
	
	private boolean instantConnection = false;
	
	private List<PostalAddress> addressList = new ArrayList<PostalAddress>();
	
	private List<NameValuePair> serviceDataList;
	
	private String smgrLoginName = null;

	/**
	 * This is shared by all instances and set by a constructor call that finds it or the type lists
	 * unset.
	 */
	static CommonDBUtils dbUtils = null;
	
	// Used to hold the dbId of the speed dial from the contactlistmember table if the current contact is a speed dial
	private Long clmCshandleId = null;
	private Long clmCscontactaddressId = null;
	private boolean clmIsSpeedDial = false;
	
	// Used for checking the various cpdTypeId's we are interested in
	private static List<Long> validPhoneAndSipCpdTypeIds;
	/**
	 * These strings are the type names init resolves to ids; sip, like email and im below, is also
	 * used for the handle type lookups.
	 */
	private static final String sip = "sip";
	private static final String phone = "phone";
	
	private static List<Long> validEmailCpdTypeIds;
	private static final String email = "smtp";
	
	private static List<Long>  validImCpdTypeIds;
	private static final String im = "xmpp";
	
    private static List<Long> validSipHandleTypeIds;
    private static List<Long> validEmailHandleTypeIds;
    private static List<Long> validImHandleTypeIds;

	/**
	 * This is the sentinel name that findMatchingAddressData returns and createContactData
	 * compares against, so both must use this constant.
	 */
	private static final String NO_MATCH_FOUND = "NoNatchFound";

	/**
	 * Initialization 
	 */
	public void init(PostgresConnectionInfo pConnInfo)
	{
		final String fcn_name = "init";
		
		try 
		{
			// dbUtils is assigned before the cache lookups. If a lookup below throws,
			// validSipHandleTypeIds, which is assigned last, stays null and the constructor calls
			// init again.
			dbUtils = new CommonDBUtils(pConnInfo);
			
			// Setup local caches for some of the more commonly used types/categories
			dbUtils.getSpecificCpdTypes("cscontacttypeenum ");
			dbUtils.getSpecificCpdTypes("cscontactcategoryenum ");
			dbUtils.getSpecificCpdTypes("cshandletypeenum ");
			dbUtils.getSpecificCpdTypes("cshandlesubtypeenum ");
			
			// Setup a local cache of some valid contactaddress and handle types
			List<String> validCpdTypesStrings = new ArrayList<String>();
			validCpdTypesStrings.add(sip);
			validCpdTypesStrings.add(phone);
			// Each list gets a fresh name list, so each id list holds only the ids for its own
			// names. This one covers both sip and phone.
			validPhoneAndSipCpdTypeIds = dbUtils.getSpecificCpdTypeIds(validCpdTypesStrings);
		
			validCpdTypesStrings = new ArrayList<String>();
			validCpdTypesStrings.add(email);
			validEmailCpdTypeIds = dbUtils.getSpecificCpdTypeIds(validCpdTypesStrings);
		
			validCpdTypesStrings = new ArrayList<String>();
			validCpdTypesStrings.add(im);
			validImCpdTypeIds = dbUtils.getSpecificCpdTypeIds(validCpdTypesStrings);
			
			List<String> validHandleTypesStrings = new ArrayList<String>();
		    validHandleTypesStrings.add(email);
		    validEmailHandleTypeIds = dbUtils.getSpecificHandleTypeIds(validHandleTypesStrings);
		    
		    validHandleTypesStrings = new ArrayList<String>();
		    validHandleTypesStrings.add(im);
		    validImHandleTypeIds = dbUtils.getSpecificHandleTypeIds(validHandleTypesStrings);
		    
		    validHandleTypesStrings = new ArrayList<String>();
		    validHandleTypesStrings.add(sip);
		    // Handle type ids come from a different lookup than contact address type ids, so the
		    // sip handle type id and the sip contact address type id need not be equal.
		    validSipHandleTypeIds = dbUtils.getSpecificHandleTypeIds(validHandleTypesStrings);

			// The toString calls require all four lists to be non-null at this point.
			log.info(fcn_name + ": " +
					"validPhoneAndSipCpdTypeIds: " + validPhoneAndSipCpdTypeIds.toString() + ": " +
					"validEmailCpdTypeIds: " + validEmailCpdTypeIds.toString() + ": " +
					"validImCpdTypeIds: " + validImCpdTypeIds.toString() + ": " +
					"validSipHandleTypeIds: " + validSipHandleTypeIds.toString()
					);
		}
		catch(SQLException sqle)
		{
			// The exception is only logged. init does not rethrow, so the constructor carries on
			// with whatever type-id lists were set before the failure.
			log.error(fcn_name + ": " + "SQL exception occurred during the type lists setup: " + sqle);
		}
		
	}
	
	/**
	 * Constructor
	 * 
	 * @param UstoreContactRecord uCR containing the contact data information
	 * @throws DMException 
	 */
	public ContactData(UstoreContactRecord uCR, PostgresConnectionInfo pConnInfo) throws DMException 
	{
		// dbUtils and the type lists are static, so only a constructor call that finds them unset
		// runs init with its pConnInfo. Later connection info is not used for the shared caches.
		if (dbUtils == null || validSipHandleTypeIds == null)
		{
			// Perform initialization here if needed.
			init(pConnInfo);
		}
		
		createContactData(uCR);
	}
	
	//
	// Helper method used by the constructor
	//
	private void createContactData(UstoreContactRecord uCR)
	{
		// The stages run in a fixed order: names, alias, list-member flags, contact addresses,
		// handles, postal addresses, service data. Each stage catches and logs its own exceptions,
		// so a failure leaves that stage's fields at their defaults and the later stages still
		// run.
		final String fcn_name = "ContactData - createContactData";
		
		// Find out if tracing/logging has been enabled
		boolean isFiner = log.isFinerEnabled();
		// The trace levels are read once, so all trace checks in this call agree even if the level
		// changes meanwhile.
		boolean isFinest = log.isFinestEnabled();
		
		UserData userData = null; 
		StationData stationData = null;
		String extension = null;
		
		long nanos = 0;
		
		if (isFinest)
		{
			nanos = System.nanoTime();
		}
		
		try
		{
			// If it was found for an internal contact, get the user info from Postgresql
			if (uCR.getType().equals(UStoreContactType.INTERNAL.getUstoreContactType())) {
				// Internal contacts are looked up by csuserId and public ones by cscontactId. Any
				// other type gets no userData and uses only uCR values.
				userData = dbUtils.getCsUserInfo(uCR.getCsuserId());
				if (userData == null)
				{
					// This is most likely a 'hard' deleted user, which will not have a csuser table entry
					String msg = ": Internal contact, no userData was found for csuserId: " + uCR.getCsuserId() + " and contactId: " + uCR.getKey().getId() + ", this is most likely a 'hard' deleted Enterprise user.";
					log.warn(fcn_name + msg);
					// This returns before contactId, addresses, handles and postal addresses are
					// filled in, so the object holds only its field initializers.
					return;
				}
				else
				{
					if (userData.isUserIsDeleted())
					{
						// There really is a csuser table entry for this person, but this person has been soft deleted, and
						// this contact entry can safely be ignored. Setting the address to the empty string will filter this
						// entry out of the create contact list response
						address = "";
						String msg = ": Internal contact, userData found for csuserId: " + uCR.getCsuserId() + ": " + userData + ", but since this user is soft deleted, we set the address field to the empty string so it will be ignored.";
						if (isFiner)
						{
							log.finer(fcn_name + msg);
						}
						// Unlike the hard-deleted case, which returns with address still null,
						// this returns with address set to the empty string. In both cases every
						// other field, including contactId, keeps its initial value.
						return;
					}
					else if (isFinest)
					{
						log.finest(fcn_name + ": Internal contact, userData found for csuserId: " + uCR.getCsuserId() + ": " + userData);
					}
				}
								
				// Get the StationData too so we can get the station extension information
				stationData = dbUtils.getStationDataFromCsUserId(uCR.getCsuserId());

				if (isFinest)
				{
					log.finest(fcn_name + ": Internal contact, stationData found for csuserId: " + uCR.getCsuserId() + ": " + stationData);
				}
			}
			else if (uCR.getType().equals(UStoreContactType.PUBLIC.getUstoreContactType())) 
			{
				userData = dbUtils.getCsContactInfo(uCR.getCscontactId());

				if (isFinest)
				{
					log.finest(fcn_name + ": Public contact, userData found for cscontactId: " + uCR.getCscontactId() + ": " + userData);
				}
			}
			else
			{
				if (isFinest)
				{
					log.finest(fcn_name + ": External contact, no userData found.");
				}
			}
			
			// If userData was found, set some parameters from it
			if (userData != null)
			{
				// Each name takes the uCR value and falls back to userData only when uCR's is
				// null, so an empty string from uCR still wins. removeStubName is applied to
				// whichever value is chosen.
				fullNameLocal = ContactUtils.removeStubName(uCR.getDisplayNameLocal() == null ? userData.getDisplayName() : uCR.getDisplayNameLocal() );
				firstNameLocal = ContactUtils.removeStubName(uCR.getFirstNameLocal() == null ? userData.getGivenName() : uCR.getFirstNameLocal() );
				lastNameLocal = ContactUtils.removeStubName(uCR.getLastNameLocal() == null ? userData.getSurname() : uCR.getLastNameLocal() );
				preferredLanguage = uCR.getPreferredLanguage() == null ? userData.getPreferredLanguage() : uCR.getPreferredLanguage() ;
				fullNameAscii = ContactUtils.removeStubName(uCR.getDisplayNameAscii() == null ? userData.getDisplayNameAscii() : uCR.getDisplayNameAscii() );
				firstNameAscii = ContactUtils.removeStubName(uCR.getFirstNameAscii() == null ? userData.getGivenNameAscii() : uCR.getFirstNameAscii() );
				lastNameAscii = ContactUtils.removeStubName(uCR.getLastNameAscii() == null ? userData.getSurnameAscii() : uCR.getLastNameAscii() );
				manager = uCR.getManager() == null ? userData.getManagerName() : uCR.getManager();
				// smgrLoginName always comes from userData, never from uCR.
				smgrLoginName = userData.getSmgrLoginName();
			}
			else 
			{
				fullNameLocal = ContactUtils.removeStubName(uCR.getDisplayNameLocal());
				firstNameLocal = ContactUtils.removeStubName(uCR.getFirstNameLocal());
				lastNameLocal = ContactUtils.removeStubName(uCR.getLastNameLocal());
				preferredLanguage = uCR.getPreferredLanguage();
				fullNameAscii = ContactUtils.removeStubName(uCR.getDisplayNameAscii());
				firstNameAscii = ContactUtils.removeStubName(uCR.getFirstNameAscii());
				lastNameAscii = ContactUtils.removeStubName(uCR.getLastNameAscii());
				manager = uCR.getManager();
				smgrLoginName = null;
			}

		}
		catch(SQLException sqle)
		{
			// After a failure here the name fields stay null and stationData may be null, so
			// videoCapable and the station extension are never set.
			log.warn(fcn_name + ": " + "SQL exception occurred during retrieval of various contact data: " + sqle);
		}
		catch(DMException dme)
		{
			log.warn(fcn_name + ": " + "DataMgr exception occurred during retrieval of various contact data: " + dme);
		}
		
		try 
		{
			if (isFinest)
			{
				log.finest(fcn_name + ": " + "uCR.getAlias(): " + uCR.getAlias() + ", uCR.getCsuserId(): " + uCR.getCsuserId() + ", uCR.getCscontactId(): " + uCR.getCscontactId() + 
						(userData == null ? "" : ", userData.getPreferredGivenName(): " + userData.getPreferredGivenName()));
			}
			// Alias precedence: the alias on uCR first, then the private-contact alias keyed by
			// owner and csuserId, then the preferred given name for contacts with a cscontactId
			// and userData.
			if (uCR.getAlias() != null)
			{
				// Set the contact alias, in some case the manually entered alias that will have precedence over any
				// other alias that may have already been set.
				alias = uCR.getAlias();
			}
			if (alias == null && uCR.getCsuserId() != null)
			{
				// An alias is usually only set when a contact is added to an individual's clg
				// This code should be triggered in the case of a 'by group' operation where a group of contacts
				// is being added to the clg
				alias = dbUtils.getAliasFromCsPrivateContactInfo(uCR.getKey().getOwnerCsuserId(), uCR.getCsuserId());
			}
			if (alias == null && uCR.getCscontactId() != null && userData != null)
			{
				alias = userData.getPreferredGivenName();
			}
			if (isFinest)
			{
				log.finest(fcn_name + ": alias: " + alias);
			}
		}
		catch(SQLException sqle)
		{
			log.warn(fcn_name + ": " + "SQL exception occurred during retrieval of the contact's alias: " + sqle);
		}
		catch(DMException dme)
		{
			log.warn(fcn_name + ": " + "DataMgr exception occurred during retrieval of contact's alias: " + dme);
		}
		
		// getKey().getId() must be non-null. contactId is set only after the lookups, so the early
		// returns above leave it null.
		contactId = uCR.getKey().getId().toString();
		contactGroup = "N/A";
		notes = uCR.getNotes();
		
		// Get from the cscontactlistmember table some information
		try
		{
			ContactListMemberData clmData = dbUtils.getClmInfoForContact(uCR.getCscontactlistmemberId());
			
			if (clmData != null)
			{
				isBuddy = clmData.isIspresencebuddy();
				favourite = clmData.isIsfavourite();
				// These are read later in this same call by the speed-dial checks on contact
				// addresses and handles.
				clmCscontactaddressId = clmData.getCscontactaddressid();
				clmCshandleId = clmData.getCshandleid();
				clmIsSpeedDial = clmData.isIsspeeddial();
			}
		}
		catch(SQLException sqle)
		{
			log.warn(fcn_name + ": " + "A SQL exception occurred while retrieving the cscontactlistmember data: " + sqle);
		}
		catch(DMException dme)
		{
			log.warn(fcn_name + ": " + "DataMgr exception occurred retrieving the cscontactlistmember data: " + dme);
		}
		
		// videoCapable attribute is only relevant for internal contacts
		if (stationData != null)
		{
			videoCapable = stationData.isVideoCapable(); 
		}
		
		// Each list holds at most one id. When an id is null, an empty list is passed for it.
		List<Long> contactIdList = new ArrayList<Long>();
		List<Long> pciIdList = new ArrayList<Long>();
		
		if (uCR.getCscontactId() != null)
		{
			contactIdList.add(uCR.getCscontactId());
		}
		if (uCR.getCsprivatecontactinfoId() != null)
		{
			pciIdList.add(uCR.getCsprivatecontactinfoId());
		}
		
		// Starting from an empty instance means a SQLException leaves a non-null object, whose
		// getters are null-checked below.
		ContactAddressLists cALists = new ContactAddressLists();
		
		try 
		{
			// Get the contact addresses for all of the enterprise and private contacts who match the entries in the 
			// contactIdList and pciIdList lists.
			cALists = dbUtils.getAllContactAddressesForContact(contactIdList, pciIdList);
		}
		catch(SQLException sqle)
		{
			log.warn(fcn_name + ": " + "SQL exception occurred during the retrieving of contact addresses: " + sqle);
		}
		
		// Enterprise (cscontact) addresses are processed before private (pci) ones.
		// processContactAddressList searches for email and IM only while those fields are still
		// null, so the first list that yields one fixes it: enterprise wins over private, earlier
		// map entries win over later ones, and the handle loop below searches only if both are
		// still unset.
		if (cALists.getCscontactList() != null && !cALists.getCscontactList().isEmpty())
		{
			// Get a single Java List instance containing all of the address information from every retrieved contact data for this contact 
			Map<Long, List<ContactAddress>> contactAddressMap = cALists.getCscontactList();
			
			for (Map.Entry<Long, List<ContactAddress>> entry : contactAddressMap.entrySet())
			{
				List<ContactAddress> contactAddressList = entry.getValue();
				
				// Separate the telephone numbers, email addresses and IM addresses into separate lists
				processContactAddressList(contactAddressList, uCR);
			}
		}
		
		if (cALists.getPciList() != null && !cALists.getPciList().isEmpty())
		{
			// Get a single Java List instance containing all of the address information from every retrieved contact data for this contact 
			Map<Long, List<ContactAddress>> contactAddressMap = cALists.getPciList();
			
			for (Map.Entry<Long, List<ContactAddress>> entry : contactAddressMap.entrySet())
			{
				List<ContactAddress> contactAddressList = entry.getValue();
				
				// Separate the telephone numbers,email addresses and IM addresses into separate lists
				processContactAddressList(contactAddressList, uCR);
			}
		}
		
		// createDataList returns null for a null map, so endpointDataList can be null.
		endpointDataList = createDataList(uCR.getEndpointData());

		SipUriFormatter sipUriFormatter = null;
		
		String ppmAddress = uCR.getPpmAddress();
		
		if (isFinest)
		{
			log.finest(fcn_name + ": " + "uCR.getCsuserId: " + uCR.getCsuserId() + ", ppmAddress: " + ppmAddress);
		}
		
		// Note that this address could be a SIP or PHONE address
		address = ppmAddress;
		
		// Handles, and the email and IM found among them, are gathered only for contacts with a
		// csuserId.
		if (uCR.getCsuserId() != null)
		{
			List<CsHandle> handleDataListFromPostgres = new ArrayList<CsHandle>();
			
			boolean searchForEmailAddress = (emailAddress == null);
			// Starting at Long.MAX_VALUE means the first matching handle always wins the first
			// comparison; later ones replace it only with a lower database id.
			Long emailDbIndex = Long.MAX_VALUE;
			
			boolean searchForImAddress = (imAddress == null);
			Long imDbIndex = Long.MAX_VALUE;
			
			try
			{
				Map<Long, String> csDomains = dbUtils.getAllCsDomains();
				
				// Get all of the handle data associated with this contact's user
				handleDataListFromPostgres = dbUtils.getAllHandlesForContact( uCR.getCsuserId() );
				
				if (isFinest)
				{
					log.finest(fcn_name + ": " + "handleDataListFromPostgres: " + handleDataListFromPostgres.toString());
				}
				
				// Get all of the cassandra data associated with this contact
				Map<HandleDataKey, HandleData> handleDataMapFromCassandra = uCR.getHandleData();
				
				String domainForPpmAddress =  null;
				
				// Get the station extension to be used for telephone numbers
				if (stationData != null) 
				{
					extension = stationData.getStationExtension();
				}
				
				for ( CsHandle handleDataFromPostgres : handleDataListFromPostgres )
				{
					if (handleDataFromPostgres != null)
					{
						if ( isFinest )
						{
							log.finest( fcn_name + ": " + "handleDataFromPostgres: " + handleDataFromPostgres.toString() );
						}
						
						HandleInfo handleInfo = null;
						
						String handle = handleDataFromPostgres.getHandle();
						
						if ( ppmAddress != null && !ppmAddress.contains("@") && handle.equals( ppmAddress ) )
						{
							domainForPpmAddress = csDomains.get(handleDataFromPostgres.getCsDomainId());
						}
						
						sipUriFormatter = new SipUriFormatter(null, handle, handle.contains("@") && !((csDomains.get(Long.valueOf(handleDataFromPostgres.getCsDomainId())).equals("__foreign__")))? "__foreign__" : csDomains.get(Long.valueOf(handleDataFromPostgres.getCsDomainId())), null);
						
						
						// Only SIP-type handles become phone entries. Every handle, SIP or not, is
						// still added to handlesList below.
						if (validSipHandleTypeIds.contains(handleDataFromPostgres.getCsHandleTypeId())) 
						{
							UriUtils.normalizeSipURIWithoutScheme(sipUriFormatter,"__foreign__");
							HandleData handleDataValueFromCassandra = findMatchingHandleDataFromCassandra(handleDataFromPostgres.getId(), handleDataMapFromCassandra);
							
							Map<String, String> srvDataMap = null;
							String label1 = null;
							String label2 = null;
							Boolean speedDial = null;
							
							// speedDial is true only when the list member is flagged as a speed
							// dial and its cshandleid equals this handle's id; otherwise the entry
							// is built with false.
							if (clmIsSpeedDial && clmCshandleId != null && clmCshandleId.equals(handleDataFromPostgres.getId()))
							{
								speedDial = true;
							}
							
							if (handleDataValueFromCassandra != null)
							{
								srvDataMap = handleDataValueFromCassandra.getServiceData();
								label1 = handleDataValueFromCassandra.getLabel1();
								label2 = handleDataValueFromCassandra.getLabel2();
								
								if (isFinest)
								{
									log.finest(fcn_name + ": " + "handleDataValueFromCassandra: " + handleDataValueFromCassandra);
								}																											
							} 
							else 
							{
								if (isFinest)
								{
									log.finest(fcn_name + ": " + "handleDataValueFromCassandra: null ");
								}
							}
							
							String primaryNumber = uCR.getPrimaryNumber();
							SipUriFormatter primaryNumberURI= new SipUriFormatter(primaryNumber);
							
							boolean primaryNumberMatch = false;
							String category = null;
						    SipUriFormatter handleUri = new SipUriFormatter(handle);
						    
						    // A match is found when the primary number equals either the
						    // normalized handle or the raw handle as SIP URIs, or, failing that,
						    // when both strings pass isValidData and are equal.
						    if((UriUtils.equalSipURI(primaryNumberURI, sipUriFormatter ) )||(UriUtils.equalSipURI(primaryNumberURI, handleUri ) ))
						    {
						        primaryNumberMatch = true;
						    }
						    else if ((UriUtils.isValidData(primaryNumber)) && (UriUtils.isValidData(handle)) && (primaryNumber.equals(handle))) 
						    {
						        primaryNumberMatch = true;
						    }
							
							String phoneNumber	= sipUriFormatter.getUri();		
							// category holds the primary number string itself on a match and stays
							// null otherwise.
							if(primaryNumberMatch) category = primaryNumber;
							
							if ( isFinest )
							{
								log.finest( fcn_name + ": " + "phoneNumber: " + phoneNumber + ", primaryNumber: " +  primaryNumber);
							}
							
        					if ( isFinest)
                            {
                                log.finest( fcn_name + ": " + "handle type id: " +  handleDataFromPostgres.getCsHandleTypeId() + ", handle type name: " + dbUtils.getSpecificHandleTypeName(Long.valueOf(handleDataFromPostgres.getCsHandleTypeId())));
                            }

							ContactType contactType = ContactUtils.getContactType("",dbUtils.getSpecificHandleTypeName(handleDataFromPostgres.getCsHandleTypeId()));
							String type = null;
							// type stays null when getContactType returns null, so the phone entry
							// is still built with a null type.
							if (contactType != null)
							{
							    type = contactType.toString();
							}
							
							ContactPhoneData cPData = new ContactPhoneData
								(
									phoneNumber,
									label1 != null ? label1 :  null,
									label2 != null ? label2 :  null,
									category,
									type,
									 speedDial != null ? speedDial : false,
									createDataList(srvDataMap)
								);
							contactPhonesList.add(cPData);
							if ( isFinest )
							{
								log.finest( fcn_name + ": " + "handle data: " + cPData + " was added to the contactPhonesList" );
							}
							
							// Finally, we need to update the address URI for the user if the station extension is not the actual userid of the user.						
							if (extension != null && !extension.isEmpty() && !sipUriFormatter.getUser().equals(extension))
							{
								// This runs after phoneNumber was read from the formatter and
								// cPData was built, so the avext parameter reaches only the
								// handlesList URI, not the phone entry. For example, user "1234"
								// with extension "5678" gains "avext=5678"; if the user part is
								// already "5678", nothing is added.
								sipUriFormatter.setParameters("avext=" + extension);
							}
							
						} 
						else 
						{
						    UriUtils.normalizeURI(sipUriFormatter, "__foreign__");
						    if ( isFinest )
                            {
                                log.finest( fcn_name + ": " + "handle: " + handle + " was not added to the contactPhonesList");
                            }
						}
						
						// The URI stored here is read after normalization and after any avext
						// parameter was added.
						handleInfo = new HandleInfo(sipUriFormatter.getUri(), dbUtils.getSpecificHandleTypeName(handleDataFromPostgres.getCsHandleTypeId()), 
								dbUtils.getSpecificHandleSubtypeName(handleDataFromPostgres.getCsHandleSubTypeId()));
						
						if ( isFinest)
						{
							log.finest( fcn_name + ": " + "handleInfo: " + handleInfo + " was added to the handlesList" );
						}
						
						handlesList.add(handleInfo);
						
						// Look for the private email and/or IM addresses with the lowest database id values
						
						if (isFinest)
						{
							log.finest(fcn_name + ": " + "emailDbIndex: " + emailDbIndex + ", imDbIndex: " + imDbIndex);
						}
												
						// Check if this is an email address and if so, if it has a lower database id than previous email address
						if (searchForEmailAddress)
						{
							
							if (validEmailHandleTypeIds.contains(handleDataFromPostgres.getCsHandleTypeId()))
							{
								emailDbIndex = findAddressWithTheLowestDbId(sipUriFormatter.getUri(), emailDbIndex, "Email", handleDataFromPostgres.getId());
							}
							else
							{
								if (isFinest)
								{
									log.finest(fcn_name + ": " + "this handle is not an email address: " + handle);
								}
							}
						}
						
						// Check if this is an IM address and if so, if it has a lower database id than previous IM address
						if (searchForImAddress) 
						{
							// The IM address is stored without its scheme. The formatter is built
							// for every handle, even ones that turn out not to be IM.
							XmppUriFormatter xmppUriFormatter = new XmppUriFormatter(handle);
							xmppUriFormatter.setScheme(null);
							if (validImHandleTypeIds.contains(handleDataFromPostgres.getCsHandleTypeId()))
							{
							    imDbIndex = findAddressWithTheLowestDbId(xmppUriFormatter.getUri(), imDbIndex, "IM", handleDataFromPostgres.getId());
							}
							else
							{
								if (isFinest)
								{
									log.finest(fcn_name + ": " + "this handle is not an IM address: " + handle);
								}
							}
						}
						
					}
				}
				
				if (isFinest)
				{
					log.finest(fcn_name + ": " + "done searching for email and IM addresses ");
				}
				
			}
			catch(SQLException sqle)
			{
				log.warn(fcn_name + ": " + "A problem occurred while getting domains or handles: " + sqle);
			}
		}
		else
		{
			if (isFinest)
			{
				log.finest(fcn_name + ": " + "This is not an Enterprise user.");
			}
		}
		
		if (isFinest)
		{
			log.finest(fcn_name + ": " + "handlesList: " + handlesList.toString() + ", this.address: " + address);
		}
		
		pictureUrl = uCR.getPictureUrl();
		
		instantConnection = uCR.isInstantConnection();
		
		try
		{
			Map<String, AddressData> addressDataMapFromPostgres = null;
			
			// Get all of the address data associated with this contact
			
			if (uCR.getType().equals(UStoreContactType.INTERNAL.getUstoreContactType()))
			{
				// Internal contacts are keyed by csuserId with true, external and public ones by
				// cscontactId with false. Any other type leaves the Postgres map null.
				addressDataMapFromPostgres = dbUtils.getCsAddressInfo(uCR.getCsuserId(), true); 
			} 
			else if (uCR.getType().equals(UStoreContactType.EXTERNAL.getUstoreContactType()) || uCR.getType().equals(UStoreContactType.PUBLIC.getUstoreContactType()))
			{
				addressDataMapFromPostgres = dbUtils.getCsAddressInfo(uCR.getCscontactId(), false); 
			}
			
			Map<String, AddressData> addressDataMapFromCassandra = uCR.getAddressData();
			
			if (isFinest) 
			{
				// Both maps must be non-null for this trace.
				log.finest(fcn_name + ": " + "addressDataMapFromPostgres: " + addressDataMapFromPostgres.toString() + ": addressDataMapFromCassandra: " + addressDataMapFromCassandra.toString());
			}
			
			PostalAddress postalAddress = null;
			
			// Cassandra entries drive the list. A Cassandra field overrides the Postgres one only
			// when it is non-null.
			for ( String addressDataKeyFromCassandra : addressDataMapFromCassandra.keySet() )
			{
				AddressData addressDataValueFromCassandra = addressDataMapFromCassandra.get(addressDataKeyFromCassandra);
				
				if (addressDataValueFromCassandra == null)
				{
					if (isFinest)
					{
						log.finest(fcn_name + ": " + "addressDataValueFromCassandra was null ");
					}
					
					continue;
				}
				
				// This never returns null. With no match it returns NO_MATCH_FOUND as the name and
				// an all-null AddressData.
				AddressDataDTO addressDataFromPostgresDTO = findMatchingAddressData(addressDataValueFromCassandra.getCsaddressId(), addressDataMapFromPostgres);
				
				// Check to see that a Postgres record has been found for this cassandra data, otherwise there is only Cassandra data to use
				if (!addressDataFromPostgresDTO.getAddressName().equals(NO_MATCH_FOUND))
				{
					postalAddress = new PostalAddress
							(
									addressDataKeyFromCassandra !=  null ?
											addressDataKeyFromCassandra : addressDataFromPostgresDTO.getAddressName(), 
									addressDataValueFromCassandra.getStreetAddress() != null ? 
											addressDataValueFromCassandra.getStreetAddress() : addressDataFromPostgresDTO.getAddressData().getStreetAddress(), 
									addressDataValueFromCassandra.getCompany() != null ? 
											addressDataValueFromCassandra.getCompany() :  addressDataFromPostgresDTO.getAddressData().getCompany(), 
									addressDataValueFromCassandra.getLocation() != null ? 
											addressDataValueFromCassandra.getLocation() :  addressDataFromPostgresDTO.getAddressData().getLocation(), 
									addressDataValueFromCassandra.getCity() != null ?
											addressDataValueFromCassandra.getCity() : addressDataFromPostgresDTO.getAddressData().getCity(),
									addressDataValueFromCassandra.getState() != null ?
											addressDataValueFromCassandra.getState() : addressDataFromPostgresDTO.getAddressData().getState(),
									addressDataValueFromCassandra.getCountry() != null ?
											addressDataValueFromCassandra.getCountry() :  addressDataFromPostgresDTO.getAddressData().getCountry(),
									addressDataValueFromCassandra.getPostalCode() != null ? 
											addressDataValueFromCassandra.getPostalCode() :  addressDataFromPostgresDTO.getAddressData().getPostalCode(),
									addressDataValueFromCassandra.getDepartment() != null ? 
											addressDataValueFromCassandra.getDepartment() : addressDataFromPostgresDTO.getAddressData().getDepartment(),
									addressDataValueFromCassandra.getWorkRoomNo() != null ?
											addressDataValueFromCassandra.getWorkRoomNo() : addressDataFromPostgresDTO.getAddressData().getWorkRoomNo(),	
									createDataList(addressDataValueFromCassandra.getServiceData())
							);	
					
					// Postaladdress was found in both the postgres and cassandra data, so delete it from the postgres data
					// so that any 'leftover' address data in the postgres data can added to the address list later on
					addressDataMapFromPostgres.remove(addressDataFromPostgresDTO.getAddressName());
					
				}
				else 
				{

					postalAddress = new PostalAddress
							(
									addressDataKeyFromCassandra, 
									addressDataValueFromCassandra.getStreetAddress(), 
									addressDataValueFromCassandra.getCompany(), 
									addressDataValueFromCassandra.getLocation(), 
									addressDataValueFromCassandra.getCity(), 
									addressDataValueFromCassandra.getState(), 
									addressDataValueFromCassandra.getCountry(), 
									addressDataValueFromCassandra.getPostalCode(), 
									addressDataValueFromCassandra.getDepartment(), 
									addressDataValueFromCassandra.getWorkRoomNo(),	
									createDataList(addressDataValueFromCassandra.getServiceData())
							);	
				}
				
				// The resulting order is Cassandra entries in map iteration order, followed by the
				// leftover Postgres entries.
				addressList.add(postalAddress);	
			}
						
			// Account for any leftover postgres data that does not match any of the cassandra
			if (addressDataMapFromPostgres != null)
			{
				
				for ( String addressDataKeyFromPostgres : addressDataMapFromPostgres.keySet() )
				{		
					AddressData addressDataValueFromPostgres = addressDataMapFromPostgres.get(addressDataKeyFromPostgres);
					
					if (addressDataValueFromPostgres == null)
					{
						if (isFinest)
						{
							log.finest(fcn_name + ": " + "addressDataValueFromPostgres was null ");
						}
						continue;			
					}
					
					postalAddress = new PostalAddress
								(
										addressDataKeyFromPostgres, 
										addressDataValueFromPostgres.getStreetAddress(), 
										addressDataValueFromPostgres.getCompany(), 
										addressDataValueFromPostgres.getLocation(), 
										addressDataValueFromPostgres.getCity(), 
										addressDataValueFromPostgres.getState(), 
										addressDataValueFromPostgres.getCountry(), 
										addressDataValueFromPostgres.getPostalCode(), 
										addressDataValueFromPostgres.getDepartment(), 
										addressDataValueFromPostgres.getWorkRoomNo(),	
										createDataList(addressDataValueFromPostgres.getServiceData())
								);
					addressList.add(postalAddress);
				}
			}	
			
			if (isFinest)
			{
				log.finest(fcn_name + ": " + "addressList: " + addressList.toString());
			}
		}
		catch(SQLException sqle)
		{
			log.warn(fcn_name + ": " + "A problem occurred while getting the address data from Postgres: " + sqle);
			
		}
		
		serviceDataList = createDataList(uCR.getServiceData());
		
		if (isFinest)
		{
			// The elapsed nanoseconds are shown in milliseconds to three decimals; for example,
			// 2,345,678 ns prints "2.346". nanos is set only under the same finest flag, so its
			// zero start value never reaches this line.
			log.finest(fcn_name + ": " + "processing contactlistmemberid: " + uCR.getCscontactlistmemberId()  + " took " + String.format("%.3f", ((System.nanoTime() - nanos) / 1000000.0))  + " milliseconds");
		}
		
		// Finally, if tracing was enabled at the beginning of this method, trace the formatted data now being returned to the caller
		if (isFiner) 
		{
			log.finer(fcn_name + ": " + "leave with ContactData: " + this);
		}
		
	}

	//
	// Helper method to sort and assign 'originList' type data to the correct object field
	//
	private void processContactAddressList(List<ContactAddress> contactAddressList, UstoreContactRecord uCR)
	{
		final String fcn_name = "processContactAddressList";

		boolean isFinest = log.isFinestEnabled();
		
		// The search flags and indexes are reset on every call, so each list is scanned
		// independently. Only whether emailAddress or imAddress is already set carries over
		// between calls.
		boolean searchForEmailAddress = (emailAddress == null);
		long emailDbIndex = Long.MAX_VALUE;
		
		boolean searchForImAddress = (imAddress == null);
		long imDbIndex = Long.MAX_VALUE;
		
		// Get all of the cassandra data associated with this contact
		Map<HandleDataKey, HandleData> handleDataMapFromCassandra = uCR.getHandleData();
		
		for (ContactAddress contactAddress : contactAddressList)
		{
			
			if (contactAddress == null)
			{
				continue;
			}
			
			if (isFinest)
			{
				log.finest(fcn_name + ": " + "contactAddress: " + contactAddress + ": validPhoneAndSipCpdTypeIds: " + validPhoneAndSipCpdTypeIds.toString());
			}
			
			HandleData handleDataValueFromCassandra = findMatchingContactAddressDataFromCassandra(contactAddress.getId(), handleDataMapFromCassandra);
			
			Map<String, String> srvDataMap = null;
			String label1 = null;
			String label2 = null;
			Boolean speedDial = null;
			
			// Same rule as in the handle loop, but matched on the cscontactaddressid of the list
			// member.
			if (clmIsSpeedDial && clmCscontactaddressId != null && clmCscontactaddressId.equals(contactAddress.getId()))
			{
				speedDial = true;
			}
			
			if (handleDataValueFromCassandra != null)
			{
				if (isFinest)
				{
					log.finest(fcn_name + ": " + "handleDataValueFromCassandra: " + handleDataValueFromCassandra);
				}
				srvDataMap = handleDataValueFromCassandra.getServiceData();
				label1 = handleDataValueFromCassandra.getLabel1();
				label2 = handleDataValueFromCassandra.getLabel2();
			} 
			else 
			{
				if (isFinest) {
					log.finest(fcn_name + ": " + "handleDataValueFromCassandra: null ");
				}
			}
			
			// The address is normalized without a scheme and with a null domain. The email value
			// below is read from this same formatter.
			SipUriFormatter sipUriFormatter = new SipUriFormatter(contactAddress.getAddress());
			
			UriUtils.normalizeSipURIWithoutScheme(sipUriFormatter,null);
			String phoneNumber = null;
			
			// getTypeid must be non-null for every address reaching this check.
			if (validPhoneAndSipCpdTypeIds.contains(contactAddress.getTypeid().longValue()))
			{
				phoneNumber = sipUriFormatter.getUri();
				String primaryNumber = uCR.getPrimaryNumber();
				SipUriFormatter primaryNumberURI= new SipUriFormatter(primaryNumber);
				UriUtils.normalizeSipURIWithoutScheme(primaryNumberURI, null);
						
				if(isFinest)
				{
					log.finest(fcn_name + ": " + "phoneNumber: " + phoneNumber + ", primaryNumber: " +  primaryNumber);
					
					if(isFinest)
					{
						log.finest(fcn_name + ": " + "phoneNumberURI: " + sipUriFormatter + ", primaryNumberURI: " +  primaryNumberURI);
					}
				}
				
				// Endpoint addresses are not dialable
				if(phoneNumber != null && phoneNumber.startsWith("ep__"))
				{
					log.finest(fcn_name + ": " + "Skip this phoneNumber because it starts with an ep__ and is not dialable.");
					// This skips the email and IM checks below for this address as well, not only
					// the phone entry.
					continue;
				}
				
				if (isFinest)
				{
					log.finest(fcn_name + ": " + "address type id: " +  contactAddress.getTypeid() + ", address type name: " +  dbUtils.getSpecificContactAddressTypeName(Long.valueOf(contactAddress.getTypeid().longValue())).toString());
				}
				
				boolean primaryNumberMatch = false;
				String category = null;
				
				if(UriUtils.equalSipURI(primaryNumberURI, sipUriFormatter))
				{
					primaryNumberMatch = true;
				}
				
				else if( (UriUtils.isValidData(primaryNumber)) && (UriUtils.isValidData(phoneNumber)) && (primaryNumber.equals(phoneNumber)))
				{
					primaryNumberMatch = true;
				}			
				
				if(primaryNumberMatch) category = primaryNumber;
					
				ContactPhoneData cPData = new ContactPhoneData
					(
						phoneNumber,
						label1 != null ? label1 : contactAddress.getLabel(),
						label2 != null ? label2 : contactAddress.getAltlabel(),
						category,
						ContactUtils.getContactType(dbUtils.getSpecificContactAddressCategoryName(contactAddress.getCategoryid().longValue()),dbUtils.getSpecificContactAddressTypeName(contactAddress.getTypeid().longValue())).toString(),
						speedDial != null ? speedDial : false,
						createDataList(srvDataMap)
						);
				contactPhonesList.add(cPData);
				if ( isFinest )
				{
					log.finest( fcn_name + ": " + "contact address: " + phoneNumber + " was added to the contactPhonesList as " + cPData);
				}
			}
			else 
			{
				if ( isFinest )
				{
					log.finest( fcn_name + ": " + "contact address: " + phoneNumber + " was not added to the contactPhonesList");
				}
			}
			
			// Look for the private email and/or IM addresses with the lowest database id values
			if (isFinest)
			{
				log.finest(fcn_name + ": " + "emailDbIndex: " + emailDbIndex + ", imDbIndex: " + imDbIndex);
			}
			
			if (searchForEmailAddress)
			{
				if (validEmailCpdTypeIds.contains(contactAddress.getTypeid().longValue()))
				{
					emailDbIndex = findAddressWithTheLowestDbId(sipUriFormatter.getUri(), emailDbIndex, "Email", contactAddress.getId());
				}
				else
				{
					if (isFinest)
					{
						log.finest(fcn_name + ": " + "this contact address is not an email address: " + phoneNumber);
					}
				}
			}
			
			if (searchForImAddress)
			{
				XmppUriFormatter xmppUriFormatter = new XmppUriFormatter(contactAddress.getAddress());
				xmppUriFormatter.setScheme(null);
				if (validImCpdTypeIds.contains(contactAddress.getTypeid().longValue()))
				{
				    imDbIndex = findAddressWithTheLowestDbId(xmppUriFormatter.getUri(), imDbIndex, "IM", contactAddress.getId());
				}
				else
				{
					if (isFinest)
					{
						log.finest(fcn_name + ": " + "this contact address is not an IM address: " + phoneNumber);
					}
				}
			}
		}
	}
	
	// createDataList
	//
	// Helper method to take a simple Map data structure containing name-value pairs which each represent
	// a DataItem and return a list of the same name-value pairs
	//
	private List<NameValuePair> createDataList(Map<String, String> dataMap)
	{
		// Returns null for a null map and an empty list for an empty map.
		List<NameValuePair> dataList = null;
		
		if (dataMap != null)
		{
			NameValuePair nVP = new NameValuePair();
			dataList = new ArrayList<NameValuePair>();
			for (Iterator<Map.Entry<String, String>> dataEntries = dataMap.entrySet().iterator(); dataEntries.hasNext();)
			{
				Map.Entry<String, String> entry = dataEntries.next();
				nVP.setName(entry.getKey());
				nVP.setValue(entry.getValue());
				dataList.add(nVP);
				// A new pair is created after each add, so every list element is a distinct
				// object.
				nVP = new NameValuePair();
			}
		}
		
		return dataList;
	}
	
	//
	// Helper method to match a cshandleId from Postgres to a HandleData object from Cassandra based on the HandleData cshandleId field
	//
	private HandleData findMatchingHandleDataFromCassandra(long cshandleIdFromPostgres, Map<HandleDataKey, HandleData> handleDataMapFromCassandra)
	{
		final String fcn_name = "findMatchingHandleDataFromCassandra";
		
		boolean isFinest = log.isFinestEnabled();
		
		// This is a linear scan that returns the first match in map iteration order. Values with a
		// null cshandleId are never matched.
		for (HandleDataKey handleDataKeyFromCassandra : handleDataMapFromCassandra.keySet())
		{
			HandleData handleDataValueFromCassandra = handleDataMapFromCassandra.get(handleDataKeyFromCassandra);			
			
			if (handleDataValueFromCassandra != null)
			{
				if (isFinest)
				{
					log.finest(fcn_name + ": " + "handleDataValueFromCassandra.getCshandleId(): " + handleDataValueFromCassandra.getCshandleId() + ", " +
							"cshandleIdFromPostgres: " + cshandleIdFromPostgres);
				}
				
				Long csHandleId = handleDataValueFromCassandra.getCshandleId();
				if (csHandleId != null && csHandleId.equals(cshandleIdFromPostgres))
				{
					if (isFinest)
					{
						log.finest(fcn_name + ": " + "returning handleDataValueFromCassandra ");
					}
					return handleDataValueFromCassandra;
				}
				
			}
		}
		return null;
	}
	
	//
	// Helper method to match a cscontactaddressId from Postgres to a HandleData object from Cassandra based on the HandleData cscontactaddressId field
	//
	private HandleData findMatchingContactAddressDataFromCassandra(long cscontactaddressIdFromPostgres, Map<HandleDataKey, HandleData> handleDataMapFromCassandra)
	{
		final String fcn_name = "findMatchingContactAddressDataFromCassandra";
		
		boolean isFinest = log.isFinestEnabled();
		
		// Same scan as for handles, but keyed on cscontactaddressId.
		for (HandleDataKey handleDataKeyFromCassandra : handleDataMapFromCassandra.keySet())
		{
			HandleData handleDataValueFromCassandra = handleDataMapFromCassandra.get(handleDataKeyFromCassandra);			
			
			if (handleDataValueFromCassandra != null)
			{
				if (isFinest)
				{
					log.finest(fcn_name + ": " + "handleDataValueFromCassandra.getCscontactaddressId(): " + handleDataValueFromCassandra.getCscontactaddressId() + ", " +
							"cscontactaddressIdFromPostgres: " + cscontactaddressIdFromPostgres);
				}
				
				Long cscontactaddressId = handleDataValueFromCassandra.getCscontactaddressId();
				if (cscontactaddressId != null && cscontactaddressId.equals(cscontactaddressIdFromPostgres))
				{
					if (isFinest)
					{
						log.finest(fcn_name + ": " + "returning handleDataValueFromCassandra ");
					}
					return handleDataValueFromCassandra;
				}				
				
			}
		}
		return null;
	}
	
	
	//
	// Helper method to match a csaddressId from cassandra to the csaddressId in the AddressData DTO
	//
	private AddressDataDTO findMatchingAddressData(long csaddressIdFromCassandra, Map<String, AddressData> addressDataMapFromPostgres)
	{
		// The map must be non-null and hold no null values, because getCsaddressId is called on
		// each one. The first match in iteration order is returned.
		for (String addressDataKeyFromPostgres : addressDataMapFromPostgres.keySet())
		{
			AddressData addressDataValueFromPostgres = addressDataMapFromPostgres.get(addressDataKeyFromPostgres);	
			if (addressDataValueFromPostgres.getCsaddressId() == csaddressIdFromCassandra)
			{
				return new AddressDataDTO(addressDataKeyFromPostgres, addressDataValueFromPostgres);
			}
		}
		return new AddressDataDTO(NO_MATCH_FOUND, new AddressData(null, null, null, null, null, null, null, null, null, null, null) );
	}
	
	//
	// Helper method to keep the email or IM address with the lowest database id seen so far
	//
	private Long findAddressWithTheLowestDbId(String address, long currentLowestDBId, String addressType, long dbIdForAddress)
	{
		// Replaces the address only when the id is strictly lower, so an equal id keeps the
		// earlier address. It sets imAddress when addressType is "IM" and emailAddress for any
		// other value. For example, with a current lowest of Long.MAX_VALUE, id 42 is taken and 42
		// is returned; a later id 57 is ignored and 42 is returned again.
		final String fcn_name = "findAddressWithTheLowestDbId";
		
		// Find out if tracing/logging has been enabled
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		
		if (isFiner)
		{
			log.finer(fcn_name + ": " + "entered with " + addressType + " address: " + address + ", the current lowest DB id: " + currentLowestDBId + ", the DB id for this address: " + dbIdForAddress);
		}
		
		if (dbIdForAddress < currentLowestDBId)
		{
			if (addressType.equals("IM"))
			{
				imAddress = address;
			} else {
				emailAddress = address;
			}
			currentLowestDBId = dbIdForAddress;		
			
			if (isFinest)
			{
				log.finest(fcn_name + ": " + "this address is the lowest DB id " + addressType + " address: " + address + " so far. ");
			}
			
			if (isFinest)
			{
				log.finest(fcn_name + ": " + addressType + "DbIndex" + " will be updated to: " + currentLowestDBId);
			}
		}
		else
		{
			if (isFinest)
			{
				log.finest(fcn_name + ": " + "this address is not the lowest DB id " + addressType + " address: " + address + " so far. ");
			}
		}
			
		if (isFiner)
		{
			log.finer(fcn_name + ": " + "leave");
		}
		
		// Callers must assign this back to their running index, since the long parameter is a
		// copy.
		return currentLowestDBId;
	}
	
	

	/**
	 * Method to get address
	 * 
	 * @return String representing address
	 * 
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Method to set address
	 * 
	 * @param address
	 *            String representing address
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Method to get full name in local language of contact
	 * 
	 * @return String representing full name in local language of contact
	 */
	public String getFullNameLocal() {
		return fullNameLocal;
	}

	/**
	 * Method to set full name in local language of contact
	 * 
	 * @param fullNameLocal
	 *            String representing full name in local language of contact
	 */
	public void setFullNameLocal(String fullNameLocal) {
		this.fullNameLocal = fullNameLocal;
	}

	/**
	 * Method to get first name in local language of contact
	 * 
	 * @return String representing first name in local language of contact
	 */
	public String getFirstNameLocal() {
		return firstNameLocal;
	}

	/**
	 * Method to set first name in local language of contact
	 * 
	 * @param firstNameLocal
	 *            String representing first name in local language of contact
	 */
	public void setFirstNameLocal(String firstNameLocal) {
		this.firstNameLocal = firstNameLocal;
	}

	/**
	 * Method to get last name in local language of contact
	 * 
	 * @return String representing last name in local language of contact
	 */
	public String getLastNameLocal() {
		return lastNameLocal;
	}

	/**
	 * Method to set last name in local language of contact
	 * 
	 * @param lastNameLocal
	 *            String representing last name in local language of contact
	 */
	public void setLastNameLocal(String lastNameLocal) {
		this.lastNameLocal = lastNameLocal;
	}

	/**
	 * Method to get preferred language of contact
	 * 
	 * @return String representing preferred language of contact
	 */
	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	/**
	 * Method to set preferred language of contact
	 * 
	 * @param preferredLanguage
	 *            String representing preferred language of contact
	 */
	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	/**
	 * Method to get full name in transliterated ascii language of contact
	 * 
	 * @return String representing full name in transliterated ascii language of
	 *         contact
	 */
	public String getFullNameAscii() {
		return fullNameAscii;
	}

	/**
	 * Method to set full name in transliterated ascii language of contact
	 * 
	 * @param fullNameAscii
	 *            String representing full name in transliterated ascii language
	 *            of contact
	 */
	public void setFullNameAscii(String fullNameAscii) {
		this.fullNameAscii = fullNameAscii;
	}

	/**
	 * Method to get first name in transliterated ascii language of contact
	 * 
	 * @return String representing first name in transliterated ascii language
	 *         of contact
	 */
	public String getFirstNameAscii() {
		return firstNameAscii;
	}

	/**
	 * Method to set first name in transliterated ascii language of contact
	 * 
	 * @param firstNameAscii
	 *            String representing first name in transliterated ascii
	 *            language of contact
	 */
	public void setFirstNameAscii(String firstNameAscii) {
		this.firstNameAscii = firstNameAscii;
	}

	/**
	 * Method to get last name in transliterated ascii language of contact
	 * 
	 * @return String representing last name in transliterated ascii language of
	 *         contact
	 */
	public String getLastNameAscii() {
		return lastNameAscii;
	}

	/**
	 * Method to set last name in transliterated ascii language of contact
	 * 
	 * @param lastNameAscii
	 *            String representing last name in transliterated ascii language
	 *            of contact
	 */
	public void setLastNameAscii(String lastNameAscii) {
		this.lastNameAscii = lastNameAscii;
	}

	/**
	 * Method to get an alias name for contact
	 * 
	 * @return String representing an alias name for contact
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Method to set an alias name for contact
	 * 
	 * @param alias
	 *            String representing an alias name for contact
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Method to get unique identifier for contact
	 * 
	 * @return String representing unique identifier for contact
	 */
	public String getContactId() {
		return contactId;
	}

	/**
	 * Method to set unique identifier for contact
	 * 
	 * @param contactId
	 *            String representing unique identifier for contact
	 */
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	/**
	 * Method to get group name that contact belongs to
	 * 
	 * @return String representing group name that contact belongs to
	 */
	public String getContactGroup() {
		return contactGroup;
	}

	/**
	 * Method to set group name that contact belongs to
	 * 
	 * @param contactGroup
	 *            String representing group name that contact belongs to
	 */
	public void setContactGroup(String contactGroup) {
		this.contactGroup = contactGroup;
	}

	/**
	 * Method to get contact's email address
	 * 
	 * @return String representing contact's email address
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * Method to set contact's email address
	 * 
	 * @param emailAddress
	 *            String representing contact's email address
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * Method to get contact's instant messenger address
	 * 
	 * @return String representing contact's instant messenger address
	 */
	public String getImAddress() {
		return imAddress;
	}

	/**
	 * Method to set contact's instant messenger address
	 * 
	 * @param imAddress
	 *            String representing contact's instant messenger address
	 */
	public void setImAddress(String imAddress) {
		this.imAddress = imAddress;
	}

	/**
	 * Method to get notes on contact
	 * 
	 * @return String representing notes on contact
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * Method to set notes on contact
	 * 
	 * @param notes
	 *            String representing notes on contact
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Method to indicate level of presence/contact
	 * 
	 * @return boolean representing level of presence/contact
	 */
	public boolean isBuddy() {
		return isBuddy;
	}

	/**
	 * Method to set indication of level of presence/contact
	 * 
	 * @param isBuddy
	 *            boolean representing level of presence/contact
	 */
	public void setBuddy(boolean isBuddy) {
		this.isBuddy = isBuddy;
	}

	/**
	 * Method to indicate if contact is video capable
	 * 
	 * @return boolean representing if contact is video capable
	 */
	public boolean isVideoCapable() {
		return videoCapable;
	}

	/**
	 * Method to set indication of if contact is video capable
	 * 
	 * @param videoCapable
	 *            boolean representing if contact is video capable
	 */
	public void setVideoCapable(boolean videoCapable) {
		this.videoCapable = videoCapable;
	}

	/**
	 * Method to get list of phone types associated with contact
	 * 
	 * @return list of phone types associated with contact
	 */
	public List<ContactPhoneData> getContactPhonesList() {
		return contactPhonesList;
	}

	/**
	 * Method to set the list of phone types associated with contact
	 * 
	 * @param contactPhonesList
	 *            - the list of phone types associated with contact
	 */
	public void setContactPhonesList(List<ContactPhoneData> contactPhonesList) {
		this.contactPhonesList = contactPhonesList;
	}

	/**
	 * Method to get end point data or key/value pairs in the form of
	 * NameValuePairs
	 * 
	 * @return contact end point data
	 */
	public List<NameValuePair> getEndpointDataList() {
		return endpointDataList;
	}

	/**
	 * Method to set the list of end point data or key/value pairs in the form of
	 * NameValuePairs
	 * 
	 * @param endpointDataList
	 *            - the contact end point data
	 */
	public void setEndpointDataList(List<NameValuePair> endpointDataList) {
		this.endpointDataList = endpointDataList;
	}

	/**
	 * Method to get address uri format list data
	 * 
	 * @return list of handles data
	 */
	public List<HandleInfo> getHandlesList() {
		return handlesList;
	}

	/**
	 * Method to set the list address uri format list data
	 * 
	 * @param handlesList
	 *            - address uri data
	 */
	public void setHandlesList(List<HandleInfo> handlesList) {
		this.handlesList = handlesList;
	}

	/**
	 * Method to get contact's manager
	 * 
	 * @return String representing contact's manager
	 */
	public String getManager() {
		return manager;
	}

	/**
	 * Method to set contact's manager
	 * 
	 * @param manager
	 *            String representing contact's manager
	 */
	public void setManager(String manager) {
		this.manager = manager;
	}

	/**
	 * Method to get url where the image of contact can be found
	 * 
	 * @return String representing url where the image of contact can be found
	 */
	public String getPictureUrl() {
		return pictureUrl;
	}

	/**
	 * Method to set url where the image of contact can be found
	 * 
	 * @param pictureUrl
	 *            String representing url where the image of contact can be
	 *            found
	 */
	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	/**
	 * Method to indicate if contact is a favorite
	 * 
	 * @return boolean representing if contact is a favorite
	 */
	public boolean isFavourite() {
		return favourite;
	}

	/**
	 * Method to set indication of if contact is a favorite
	 * 
	 * @param favourite
	 *            indication of if contact is a favorite
	 */
	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	/**
	 * Method to indicate if contact is an instant connection
	 * 
	 * @return boolean representing if contact is an instant connection
	 */
	public boolean isInstantConnection() {
		return instantConnection;
	}

	/**
	 * Method to set indication of if contact is an instant connection
	 * 
	 * @param instantConnection
	 *            indication of if contact is a instant connection
	 */
	public void setInstantConnection(boolean instantConnection) {
		this.instantConnection = instantConnection;
	}

	/**
	 * Method to get contact's address list
	 * 
	 * @return contact's address list
	 */
	public List<PostalAddress> getAddressList() {
		return addressList;
	}

	/**
	 * Method to set contact's address list
	 * 
	 * @param addressList
	 *            List representing contact's address list
	 */
	public void setAddressList(List<PostalAddress> addressList) {
		this.addressList = addressList;
	}

	/**
	 * Method to get contact's data or key/value pairs in the form of
	 * NameValuePairs
	 * 
	 * @return contact data
	 */
	public List<NameValuePair> getServiceDataList() {
		return serviceDataList;
	}

	/**
	 * Method to set the list of contact data or key/value pairs in the form of
	 * NameValuePairs
	 * 
	 * @param serviceDataList
	 *            - the contact data
	 */
	public void setServiceDataList(List<NameValuePair> serviceDataList) {
		this.serviceDataList = serviceDataList;
	}

	/**
	 * Method to get contact's smgr login name
	 * 
	 * @return String representing contact's smgr login name
	 */
	public String getSmgrLoginName() {
		return smgrLoginName;
	}

	/**
	 * Method to set contact's smgr login name
	 * 
	 * @param smgrLoginName
	 *            String representing contact's smgr login name
	 */
	public void setSmgrLoginName(String smgrLoginName) {
		this.smgrLoginName = smgrLoginName;
	}

	/**
	 * hashCode
	 */
	@Override
	public int hashCode() {
		// This covers the same fields as equals; the two must change together.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((address == null) ? 0 : address.hashCode());
		result = prime * result
				+ ((addressList == null) ? 0 : addressList.hashCode());
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result
				+ ((contactGroup == null) ? 0 : contactGroup.hashCode());
		result = prime * result
				+ ((contactId == null) ? 0 : contactId.hashCode());
		result = prime
				* result
				+ ((contactPhonesList == null) ? 0 : contactPhonesList
						.hashCode());
		result = prime * result
				+ ((emailAddress == null) ? 0 : emailAddress.hashCode());
		result = prime
				* result
				+ ((endpointDataList == null) ? 0 : endpointDataList.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (favourite ? 1231 : 1237);
		result = prime * result
				+ ((firstNameAscii == null) ? 0 : firstNameAscii.hashCode());
		result = prime * result
				+ ((firstNameLocal == null) ? 0 : firstNameLocal.hashCode());
		result = prime * result
				+ ((fullNameAscii == null) ? 0 : fullNameAscii.hashCode());
		result = prime * result
				+ ((fullNameLocal == null) ? 0 : fullNameLocal.hashCode());
		result = prime * result
				+ ((handlesList == null) ? 0 : handlesList.hashCode());
		result = prime * result
				+ ((imAddress == null) ? 0 : imAddress.hashCode());
		result = prime * result + (instantConnection ? 1231 : 1237);
		result = prime * result + (isBuddy ? 1231 : 1237);
		result = prime * result
				+ ((lastNameAscii == null) ? 0 : lastNameAscii.hashCode());
		result = prime * result
				+ ((lastNameLocal == null) ? 0 : lastNameLocal.hashCode());
		result = prime * result + ((manager == null) ? 0 : manager.hashCode());
		result = prime * result + ((notes == null) ? 0 : notes.hashCode());
		result = prime * result
				+ ((pictureUrl == null) ? 0 : pictureUrl.hashCode());
		result = prime
				* result
				+ ((preferredLanguage == null) ? 0 : preferredLanguage
						.hashCode());
		result = prime
				* result
				+ ((serviceDataList == null) ? 0 : serviceDataList.hashCode());
		result = prime * result
				+ ((smgrLoginName == null) ? 0 : smgrLoginName.hashCode());
		result = prime * result + (videoCapable ? 1231 : 1237);
		return result;
	}

	/**
	 * equals method to determine if ContactData have the same values
	 */
	@Override
	public boolean equals(Object obj) {
		// Every instance field compared here is also hashed in hashCode; nulls compare equal only
		// to nulls.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContactData other = (ContactData) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (addressList == null) {
			if (other.addressList != null)
				return false;
		} else if (!addressList.equals(other.addressList))
			return false;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (contactGroup == null) {
			if (other.contactGroup != null)
				return false;
		} else if (!contactGroup.equals(other.contactGroup))
			return false;
		if (contactId == null) {
			if (other.contactId != null)
				return false;
		} else if (!contactId.equals(other.contactId))
			return false;
		if (contactPhonesList == null) {
			if (other.contactPhonesList != null)
				return false;
		} else if (!contactPhonesList.equals(other.contactPhonesList))
			return false;
		if (emailAddress == null) {
			if (other.emailAddress != null)
				return false;
		} else if (!emailAddress.equals(other.emailAddress))
			return false;
		if (endpointDataList == null) {
			if (other.endpointDataList != null)
				return false;
		} else if (!endpointDataList.equals(other.endpointDataList))
			return false;
		if (favourite != other.favourite)
			return false;
		if (firstNameAscii == null) {
			if (other.firstNameAscii != null)
				return false;
		} else if (!firstNameAscii.equals(other.firstNameAscii))
			return false;
		if (firstNameLocal == null) {
			if (other.firstNameLocal != null)
				return false;
		} else if (!firstNameLocal.equals(other.firstNameLocal))
			return false;
		if (fullNameAscii == null) {
			if (other.fullNameAscii != null)
				return false;
		} else if (!fullNameAscii.equals(other.fullNameAscii))
			return false;
		if (fullNameLocal == null) {
			if (other.fullNameLocal != null)
				return false;
		} else if (!fullNameLocal.equals(other.fullNameLocal))
			return false;
		if (handlesList == null) {
			if (other.handlesList != null)
				return false;
		} else if (!handlesList.equals(other.handlesList))
			return false;
		if (imAddress == null) {
			if (other.imAddress != null)
				return false;
		} else if (!imAddress.equals(other.imAddress))
			return false;
		if (instantConnection != other.instantConnection)
			return false;
		if (isBuddy != other.isBuddy)
			return false;
		if (lastNameAscii == null) {
			if (other.lastNameAscii != null)
				return false;
		} else if (!lastNameAscii.equals(other.lastNameAscii))
			return false;
		if (lastNameLocal == null) {
			if (other.lastNameLocal != null)
				return false;
		} else if (!lastNameLocal.equals(other.lastNameLocal))
			return false;
		if (manager == null) {
			if (other.manager != null)
				return false;
		} else if (!manager.equals(other.manager))
			return false;
		if (notes == null) {
			if (other.notes != null)
				return false;
		} else if (!notes.equals(other.notes))
			return false;
		if (pictureUrl == null) {
			if (other.pictureUrl != null)
				return false;
		} else if (!pictureUrl.equals(other.pictureUrl))
			return false;
		if (preferredLanguage == null) {
			if (other.preferredLanguage != null)
				return false;
		} else if (!preferredLanguage.equals(other.preferredLanguage))
			return false;
		if (serviceDataList == null) {
			if (other.serviceDataList != null)
				return false;
		} else if (!serviceDataList.equals(other.serviceDataList))
			return false;
		if (smgrLoginName == null) {
			if (other.smgrLoginName != null)
				return false;
		} else if (!smgrLoginName.equals(other.smgrLoginName))
			return false;
		if (videoCapable != other.videoCapable)
			return false;
		return true;
	}

	/**
	 * Method to return all available attributes values of ContactData as a
	 * string
	 * 
	 * @return String representing all available attributes values of
	 *         ContactData
	 */
	@Override
	public String toString() {
		// This lists every instance field. createContactData logs it at finer level on exit.
		return "ContactData [address=" + address 
				+ ", fullNameLocal=" + fullNameLocal
				+ ", firstNameLocal=" + firstNameLocal + ", lastNameLocal="
				+ lastNameLocal + ", preferredLanguage=" + preferredLanguage
				+ ", fullNameAscii=" + fullNameAscii + ", firstNameAscii="
				+ firstNameAscii + ", lastNameAscii=" + lastNameAscii
				+ ", alias=" + alias + ", contactId=" + contactId
				+ ", contactGroup=" + contactGroup + ", emailAddress="
				+ emailAddress + ", imAddress=" + imAddress + ", notes="
				+ notes + ", isBuddy=" + isBuddy + ", videoCapable="
				+  videoCapable + ", contactPhonesList="
				+ contactPhonesList + ", endpointDataList="
				+ endpointDataList + ", handlesList=" + handlesList
				+ ", manager=" + manager + ", pictureUrl=" + pictureUrl
				+ ", favourite=" + favourite + ", instantConnection="
				+ instantConnection + ", addressList=" + addressList
				+ ", serviceDataList=" + serviceDataList + ", smgrLoginName="
				+ smgrLoginName + "]";
	}
	
}
