package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.datamgr.dao.ppm.ContactOnDemandDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.CmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.ContactRecords;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.asm.datamgr.objectapi.User;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactAddress;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactListMember;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class PPMContactDataMgrUtils.
 */
public class PPMContactDataMgrUtils
{
    /**
     * Held while createEndpointAgentDMInstance checks and creates the shared instance, so
     * concurrent first calls build only one EndpointAgentDM.
     */
    static Object               mutex                    = new Object();

    /** The endpoint agent dm. */
    private static EndpointAgentDM    endpointAgentDM    = null;

    /**
     * Sets the endpoint agent dm.
     *
     * @param eaDM the ea dm
     */
    public static void setEndpointAgentDM( EndpointAgentDM eaDM )
        {
            // Replaces the shared instance used by every helper here. Passing null makes the next
            // helper call create a fresh EndpointAgentDM.
            endpointAgentDM    = eaDM;
        }


    /**
     * Creates the endpoint agent dm instance.
     *
     * @return the endpoint agent dm
     */
    public static EndpointAgentDM createEndpointAgentDMInstance( )
        {
            // Checking and creating under one lock stops two threads from each building an
            // instance. Whichever instance exists, set or created, is returned.
            synchronized (mutex) {
                if (endpointAgentDM == null)
                    endpointAgentDM = new EndpointAgentDM(); }

            return endpointAgentDM;
        }


    /**
     * Gets the endpoint agent dm instance.
     *
     * @return the endpoint agent dm instance
     */
    private static EndpointAgentDM getEndpointAgentDMInstance( )
        {
            // Every EndpointAgentDM-backed helper goes through here, so the instance is built on
            // first use.
            return(createEndpointAgentDMInstance());
        }


    /**
     * Gets the contact address category name.
     *
     * @param categoryId the category id
     * @return the contact address category name
     */
    public static String getContactAddressCategoryName( long categoryId )
        {
            // Each helper fetches the shared instance on every call, so a later setEndpointAgentDM
            // takes effect at once.
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getContactAddressCategoryName(categoryId));
        }


    /**
     * Gets the contact address type name.
     *
     * @param typeId the type id
     * @return the contact address type name
     */
    public static String getContactAddressTypeName( int typeId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getContactAddressTypeName(typeId));
        }


    /**
     * Gets the contact address list.
     *
     * @param contactId the contact id
     * @param csPrivContInfoId the cs priv cont info id
     * @return the contact address list
     */
    public static List<ContactAddress> getContactAddressList( Long contactId, Long csPrivContInfoId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getContactAddressList(contactId, csPrivContInfoId));
        }


    /**
     * Gets the contact address from contact address id.
     *
     * @param contactAddrId the contact addr id
     * @return the contact address from contact address id
     */
    public static ContactAddress getContactAddressFromContactAddressId( long contactAddrId )
        {
            // Calls the static ContactOnDemandDAO method directly, so this does not create the
            // EndpointAgentDM.
            return(ContactOnDemandDAO.loadContactAddress(contactAddrId));
        }


    /**
     * Gets the handle domain name.
     *
     * @param id the id
     * @return the handle domain name
     */
    public static String getHandleDomainName( long id )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getHandleDomainName(id));
        }


    /**
     * Gets the domain name.
     *
     * @param domainId the domain id
     * @return the domain name
     */
    public static String getDomainName( Long domainId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getDomainName(domainId));
        }


    /**
     * Gets the cm comm profile by set id.
     *
     * @param setId the set id
     * @return the cm comm profile by set id
     */
    public static CmCommProfile getCmCommProfileBySetId( long setId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getCmCommProfileBySetId(setId));
        }


    /**
     * Checks if is user video enabled.
     *
     * @param csUserId the cs user id
     * @return the boolean
     */
    public static Boolean isUserVideoEnabled( long csUserId )
        {
            // Like getContactAddressFromContactAddressId, this, loadContacts and
            // getCsUserIdFromClmId go straight to ContactOnDemandDAO.
            return(ContactOnDemandDAO.isUserVideoEnabled(csUserId));
        }


    /**
     * Load contacts.
     *
     * @param defaultContactListId the default contact list id
     * @return the contact records
     */
    public static ContactRecords loadContacts( long defaultContactListId )
        {
            return(ContactOnDemandDAO.loadContacts(defaultContactListId));
        }


    /**
     * Gets the cs user id from clm id.
     *
     * @param csContactListMemberId the cs contact list member id
     * @return the cs user id from clm id
     */
    public static Long getCsUserIdFromClmId( Long csContactListMemberId )
        {
            return(ContactOnDemandDAO.getCsUserIdFromClmId(csContactListMemberId));
        }


    /**
     * Gets the cs user from contact list id.
     *
     * @param csContactListId the cs contact list id
     * @return the cs user from contact list id
     */
    public static User getCsUserFromContactListId( Long csContactListId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getCsUserFromContactListId(csContactListId));
        }


    /**
     * Gets the cs user from user id.
     *
     * @param userId the user id
     * @return the cs user from user id
     */
    public static User getCsUserFromUserId( Long userId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getCsUserFromUserId(userId));
        }


    /**
     * Gets the asm instances for cs user id.
     *
     * @param csUserId the cs user id
     * @return the asm instances for cs user id
     */
    public static List<AsmInstance> getAsmInstancesForCsUserId( Long csUserId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getAsmInstancesForCsUserId(csUserId));
        }


    /**
     * Gets the clm from event.
     *
     * @param event the event
     * @return the clm from event
     */
    public static ContactListMember getCLMFromEvent( DAOTableEvent event )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getCLMFromEvent(event));
        }


    /**
     * Gets the user.
     *
     * @param ownerCsUserId the owner cs user id
     * @return the user
     */
    public static User getUser( Long ownerCsUserId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getUser(ownerCsUserId));
        }


    /**
     * Gets the handles.
     *
     * @param setId the set id
     * @return the handles
     */
    public static Set<CsHandle> getHandles( Long setId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getHandles(setId));
        }


    /**
     * Gets the cs domain.
     *
     * @param domainId the domain id
     * @return the cs domain
     */
    public static String getCsDomain( Long domainId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getCsDomain(domainId));
        }


    /**
     * Gets the asm instance.
     *
     * @param asmInstanceId the asm instance id
     * @return the asm instance
     */
    public static AsmInstance getAsmInstance( Long asmInstanceId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getAsmInstance(asmInstanceId));
        }


    /**
     * Gets the all contact list ids.
     *
     * @return the all contact list ids
     */
    public static Set<Long> getAllContactListIds( )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getAllContactListIds());
        }


    /**
     * Gets the all contact list members.
     *
     * @param csContactListId the cs contact list id
     * @return the all contact list members
     */
    public static List<ContactListMember> getAllContactListMembers( Long csContactListId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getAllContactListMembers(csContactListId));
        }


    /**
     * Gets the user id to contact list id map.
     *
     * @return the user id to contact list id map
     */
    public static Map<Long, Long> getUserIdToContactListIdMap( )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getUserIdToContactListIdMap());
        }


    /**
     * Gets the list of community ids associated with asm instance id.
     *
     * @param asmInstanceId the asm instance id
     * @return the list of community ids associated with asm instance id
     */
    public static List<Long> getListOfCommunityIdsAssociatedWithAsmInstanceId( long asmInstanceId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getListOfCommunityIdsAssociatedWithAsmInstanceId(asmInstanceId));
        }


    /**
     * Gets the user il data list for community id.
     *
     * @param communityId the community id
     * @return the user il data list for community id
     */
    public static List<ContactOnDemandDAO.UserInitialLoadData> getUserILDataListForCommunityId( long communityId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getUserILDataListForCommunityId(communityId));
        }


    /**
     * Gets the handle type name.
     *
     * @param typeId the type id
     * @return the handle type name
     */
    public static String getHandleTypeName( long typeId )
        {
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getHandleTypeName(typeId));
        }


    /**
     * Gets the handle sub type name.
     *
     * @param subTypeId the sub type id
     * @return the handle sub type name
     */
    public String getHandleSubTypeName( Integer subTypeId )
        {
            // Unlike the other helpers this is an instance method, so callers need an object of
            // this class. It still uses the shared static EndpointAgentDM.
            EndpointAgentDM    endpointAgentDM    = getEndpointAgentDMInstance();

            return(endpointAgentDM.getHandleSubTypeName(subTypeId));
        }
}
