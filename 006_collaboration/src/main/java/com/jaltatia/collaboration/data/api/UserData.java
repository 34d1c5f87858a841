package com.jaltatia.collaboration.data.api;

import java.util.List;
import java.util.Map;

/*
 * This interface is used to retrieve and update the values for the various attributes for the Users stored in Business data component.
 */
public interface UserData
{

    /**
     * This API retrieves the dialable e.164 numbers of the specified user.
     *
     * @param loginName The login name of the user.
     * @return Returns the e.164 numbers of the user in a Map. Keys being protocol and values being the e.164 numbers.
     */
    Map<String, List<String>> getPhoneNumbers(final String loginName);

    /**
     * This API will return the configured E-mails of the user.
     *
     * @param loginName The user id of the user.
     * @return The E-mail list of the user.
     */
    Map<String, Map<EmailType, List<String>>> getEmails(final String loginName);

    /**
     * This API will return the configured Mobile numbers of the user.
     *
     * <b>Note:</b> This Mobile number is associated for the mobility-enabled user. The configured Mobile number will be used when a mobility-enabled user sa work assignment.
     *
     * @param loginName The user id of the user. If user id is not valid, it will return <b>an empty List</b>
     * @return The Mobile numbers of the user.
     */
    Map<MobileType, List<String>> getMobileNumbers(final String loginName);

    /**
     * This API retrieves the TenantID of user based on the loginname.
     *
     * If the user is not found in the database, Null will be returned. The exceptions will be logged, and NPE will be thrown in case of connection issues.
     *
     * @param loginName The login name of the user whose TenantId needs to be retrieved.
     * @return The TenantID.
     */
    String getTenantID(final String loginName);

    /**
     * This API retrieves the user's login name based on the name or number given in the available parameter. This can be extended to any other context type. It appends a domain id to the user's login if needed.
     *
     * @param available The string having either the name of the user, or the number of the user prefixed with a prefix.
     * @return The logic name constructed along with the domain id.
     */
    String getLoginNameByPhoneNumber(final String available);

    /**
     * This API retrieves user's login name based on the name or number given in the available parameter. Supported participant types are e164 number or a SIP user name. This can be extended to any other context type. It appends a domain id to the user's login if needed.
     *
     * @param participantID Participant identifier.
     * @param participantType The participant type (deprecated).
     * @return The logic name constructed along with the domain id.
     */
    String getLoginNameByParticipant(final String participantID, final String participantType);

    /**
     * This API retrieves all communication addresses of a given user.
     *
     * @param loginName User login name.
     * @return Returns all communication addresses in a Map. Keys being address types and values being communication addresses.
     */
    Map<String, Map<AddressType, List<String>>> getAllCommunicationAddresses(final String loginName);

}
