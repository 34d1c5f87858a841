package com.jaltatia.collaboration.businessdata.api;

import com.jaltatia.collaboration.data.api.AddressType;

import java.util.List;

/**
 * This interface provides the ability to retrieve the various attribute values from business data component.
 *
 */
public interface ServiceData
{

    /**
     * This API provides the ability to retrieve the value for the specified user Login Name and attribute name from database.
     * This method provides a generic capability to retrieve the value from the Service Profile of the user.By passing the login
     * name of the user and service name, this method internally uses user service profile ID to determine the service profile
     * to which the user belongs and retrieves the requested service attribute name.
     *
     * @param loginName The login name of the user.
     * @param attributeName The name of the attribute for which the value is required.
     * @return The value of the attribute.
     * @throws NoUserFoundException Thrown when the user login is not found.
     * @throws NoAttributeFoundException Thrown when no value is found for the attribute.
     * @throws ServiceNotFoundException Thrown when the service profile of the user does not contain the service to be queried.
     * @throws NoServiceProfileFoundException Thrown when the service profile is not found.
     */
    public String getServiceAttribute(final String loginName,
            final String attributeName)
            throws NoUserFoundException, NoAttributeFoundException, ServiceNotFoundException,
            NoServiceProfileFoundException;

    /**
     * This method provides the ability to retrieve the value for the Specified user login name, Address Name and attribute name
     * from database for a specific service.
     * This method provides a generic capability to retrieve the value from the Service Profile of the user.By passing the login
     * name of the user and service name, this method internally uses user service profile ID to determine the service profile
     * to which the user belongs and retrieves the requested service attribute name.
     * The getServiceAttribute() with the address type argument should be used when a service requires to modify the login name
     * based on some address type and it should not be used in other cases.If the combination of login name and address type are
     * not found then a NoUserFoundException will be thrown. Also the service profile should contain the 'TemplateLoginRule'
     * attribute for the service, if the attribute is not found then a NoAttributeFoundException will be thrown.
     *
     * @param loginName The login name of the user.
     * @param addressType The communication address type.
     * @param attributeName The name of the attribute for which the value is required.
     * @return The value of the attribute.
     * @throws NoUserFoundException Thrown when the user login is not found.
     * @throws NoAttributeFoundException Thrown when no value is found for the attribute.
     * @throws ServiceNotFoundException Thrown when the service profile of the user does not contain the service to be queried.
     * @throws NoServiceProfileFoundException Thrown when the service profile is not found.
     * @throws InvalidAddressTypeException Thrown when the address type is incorrect.
     */
    public String getServiceAttribute(final String loginName,
            final AddressType addressType,
            final String attributeName)
            throws NoUserFoundException, NoAttributeFoundException, ServiceNotFoundException,
            NoServiceProfileFoundException, InvalidAddressTypeException;

    /**
     * This method retrieves the value of the attribute name which is stored globally.
     * @param attributeName The name of the attribute for which the value is required.
     * @return The value of the attribute.
     * @throws NoAttributeFoundException Thrown when no value is found for the attribute.
     * @throws ServiceNotFoundException Thrown when the service profile of the user does not contain the service to be queried.
     * @deprecated method with param attributeName is to be used
     */
    @Deprecated
    public String getGlobalServiceAttribute(final String attributeName)
            throws NoAttributeFoundException, ServiceNotFoundException;

    /**
     * This method retrieves the value of the attribute name which is stored globally.
     * @param attributeName The name of the attribute for which the value is required.
     * @return The value of the attribute.
     * @throws NoAttributeFoundException Thrown when no value is found for the attribute.
     * @throws ServiceNotFoundException Thrown when the service profile of the user does not contain the service to be queried.
     */
    public String getServiceAttribute(final String attributeName) throws NoAttributeFoundException, ServiceNotFoundException;

    /**
     * This method retrieves the values of all the global attribute names and returns it in a list.
     * @return The attribute names and its values that are stored in the list.
     * @throws ServiceNotFoundException
     * @deprecated getServiceAttributeList is to be used
     */
    @Deprecated
    public List<String> getGlobalServiceAttributeList() throws ServiceNotFoundException;

    /**
     * This method retrieves the values of all the global attribute names and returns it in a list.
     * @return The attribute names and its values that are stored in the list.
     * @throws ServiceNotFoundException
     */
    public List<String> getServiceAttributeList() throws ServiceNotFoundException;

    /**
     * This method return an encrypted attribute value.
     * This method provides a generic capability to retrieve the encrypted value of an attribute.
     *
     * If the decyption of the attribute value fails due to invalid key/password, then an ecnrypted passpharse will not
     * be returned and an exception will be logged in service.log. The caller needs to consume this exception and send
     * an appropriate error message to the caller.
     *
     * @param attributeName The name of the attribute [Password or Key].
     * @return The decrypted value of the attribute in String format.
     * @throws NoAttributeFoundException Thrown when no value is found for the attribute.
     * @throws ServiceNotFoundException Thrown when the service profile of the user does not contain the service to be queried.
     * @deprecated method with param attributeName is to be used
     */
    @Deprecated
    public String getGlobalServiceEncryptedAttribute(final String attributeName) throws NoAttributeFoundException,
            ServiceNotFoundException;

    /**
     * This method return an encrypted attribute value.
     * This method provides a generic capability to retrieve the encrypted value of an attribute.
     *
     * If the decyption of the attribute value fails due to invalid key/password, then an ecnrypted passpharse will not
     * be returned and an exception will be logged in service.log. The caller needs to consume this exception and send
     * an appropriate error message to the caller.
     *
     * @param attributeName The name of the attribute [Password or Key].
     * @return The decrypted value of the attribute in String format.
     * @throws NoAttributeFoundException Thrown when no value is found for the attribute.
     * @throws ServiceNotFoundException Thrown when the service profile of the user does not contain the service to be queried.
     */
    public String getServiceEncryptedAttribute(final String attributeName) throws NoAttributeFoundException,
            ServiceNotFoundException;

    /**
     * This method checks whether the deployed service is signed or not
     *
     * @return The status of the deployed service
     * @throws ServiceNotFoundException if Service Profile is not found for this service
     */
    public boolean isSignedService() throws ServiceNotFoundException;

    /**
     * This method retrieves the supplier id of this service
     *
     * @return The supplier id of the deployed service
     * @throws ServiceNotFoundException if Service Profile is not found for this service
     * @throws NoAttributeFoundException if no supplier id is found
     */
    public String getSupplierId() throws ServiceNotFoundException, NoAttributeFoundException;

    /**
     * This method returns a factory to create the attribute.
     * Usage :
     *  ServiceData serviceData = DataFactory.createServiceData();
     *  Attribute attribute = serviceData.createAttribute();
     *  attribute.serviceName(<service name>).attributeName(<attribute name>) . scope(<scope name>). getValue();
     *
     * @return The factory to create Attribute .
     */
    public Attribute createAttribute();

}
