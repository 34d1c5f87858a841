/*
 * Serves service-scoped configuration values from AusPlatformServiceDM, fetched through DMFactory
 * on every call. The constructor used fixes the service name and release; the no-argument
 * constructor leaves both null, and that null is passed straight to the data manager. Overloads
 * without a service-name parameter forward to the ones that take one and supply the stored name,
 * so per-user and service-wide lookups end in the explicit-name methods. Encrypted values are
 * decrypted here. Signature status and supplier ID are read with the stored name and release.
 */
package com.jaltatia.zephyr.platform.dal.api;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.collaboration.businessdata.api.Attribute;
import com.jaltatia.collaboration.businessdata.api.InvalidAddressTypeException;
import com.jaltatia.collaboration.businessdata.api.NoAttributeFoundException;
import com.jaltatia.collaboration.businessdata.api.NoServiceProfileFoundException;
import com.jaltatia.collaboration.businessdata.api.NoUserFoundException;
import com.jaltatia.collaboration.businessdata.api.ServiceData;
import com.jaltatia.collaboration.businessdata.api.ServiceNotFoundException;
import com.jaltatia.collaboration.data.api.AddressType;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.encrypt.EncryptDecrypt;
import com.jaltatia.zephyr.platform.dm.AusPlatformServiceDM;

import java.util.List;

public class ServiceDataImpl implements ServiceData {

    /**
     * The supplier id attribute name.
     */
    private static final String SUPPLIER_ID_ATTRIBUTE_NAME =
            "com.jaltatia.supplierId";

    /** Logger instance. */
    private Logger log = Logger.getLogger(ServiceDataImpl.class);
    
    /** Service Name. */
    private String serviceName = null;
    
    /** Service Release Version. */
    private String serviceRelease = null;
    
    /**
     * Constructor when service name is not defined.
     */
    public ServiceDataImpl()
    {
    }
    
    /**
     * Constructor when service name is defined only.
     * 
     * @param name
     */
    public ServiceDataImpl(String name)
    {
        // The release stays null, so isSignedService passes a null version to the data manager.
        serviceName = name;
    }
    
    /**
     * Constructor when both service name and release version are defined.
     * 
     * @param name
     * @param release
     */
    public ServiceDataImpl(String name, String release) 
    {
        serviceName = name;
        serviceRelease = release;
    }
    
    /**
     * The serviceName parameter shadows the field, so this overload reads the named service, not
     * the one this object was built for. A null attribute is returned as null and is logged only
     * at fine level.
     */
    public String getServiceAttribute(String userHandle,
                        String serviceName, String attrName)
                                throws NoUserFoundException,
                    ServiceNotFoundException, NoAttributeFoundException,
                    NoServiceProfileFoundException {
        
        AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(
                AusPlatformServiceDM.class);
        
        String attribute = dm.getServiceAttribute(userHandle, serviceName, attrName);
        if (log.isFinerEnabled()) {
            log.finer("Attribute: " + attribute);
        }

        if (attribute == null) {
            if (log.isFineEnabled()) {
                log.fine("Attribute:" + attrName + " not found.");
            }
            return null;
        }

        return attribute;
    }
    
    /**
     * The parameter shadows the field as in the three-argument overload. Here a missing attribute
     * is logged as a warning before null is returned.
     */
    public String getServiceAttribute(String userHandle, AddressType addressType,
                        String serviceName, String attrName)
                                throws NoUserFoundException,
                    ServiceNotFoundException, NoAttributeFoundException,
                    NoServiceProfileFoundException, InvalidAddressTypeException {

        AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(
                AusPlatformServiceDM.class);
        
        String attribute = dm.getServiceAttribute(userHandle, addressType, serviceName, attrName);
        if (log.isFineEnabled()) {
            log.finer("Attribute: " + attribute);
        }

        if (attribute == null) {
            log.warn("Attribute:" + attrName + " not found.");
            return null;
        }

        return attribute;
    }
    
    @Override
    public String getServiceAttribute(String userAddress, String attrName)
            throws NoUserFoundException, NoAttributeFoundException,
            ServiceNotFoundException, NoServiceProfileFoundException {

        // Supplies the service name fixed by the constructor to the explicit-name overload.
        return getServiceAttribute(userAddress, serviceName, attrName);
    }
    
    @Override
    public List<String> getServiceAttributeList() throws ServiceNotFoundException {
        
        AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(
                AusPlatformServiceDM.class);
        
        return dm.getServiceAttributeList(serviceName);

    }

    @Override
    public String 
        getGlobalServiceAttribute(String attrName)
                                throws NoAttributeFoundException, 
                            ServiceNotFoundException {

        AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(
                AusPlatformServiceDM.class);

        // No user handle is involved, so the value is the service-wide one for the stored name.
        String attribute = dm.getServiceAttribute(getServiceName(), attrName);
        if (log.isFinerEnabled()) {
            log.finer("Attribute: " + attribute);
        }

        if (attribute == null) {
            if (log.isFineEnabled()) {
                log.fine("Attribute:" + attrName + " not found.");
            }
            return null;
        }

        return attribute;

    }

    @Override
    public String getServiceAttribute(String attrName)
            throws NoAttributeFoundException, ServiceNotFoundException {
       
        // Identical to getGlobalServiceAttribute; both names reach the same lookup.
        return getGlobalServiceAttribute(attrName);
    }

    public String getServiceName() throws ServiceNotFoundException {
        
        return serviceName;
    }

    public String getServiceVersion() throws ServiceNotFoundException {
     
        return serviceRelease;
    }

    @Override
    public List<String> getGlobalServiceAttributeList() throws ServiceNotFoundException {
        // Not implemented; always returns null.
        return null;
    }

    @Override
    public String 
        getGlobalServiceEncryptedAttribute(String attrName) 
                                throws NoAttributeFoundException, 
                            ServiceNotFoundException {
        String attrValue = null;

        AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(
                AusPlatformServiceDM.class);

        // A missing value returns null before decryption, so decrypt only ever receives a non-null
        // string.
        String encryptedAttr = dm.getEncryptedServiceAttribute(serviceName, attrName);

        if (encryptedAttr == null) {
            if (log.isFineEnabled()) {
                log.fine("Encrypted Attribute: " + attrName + " not found.");
            }
            return null;
        }
        if (log.isFineEnabled())
            log.fine("Encrypted Attribute: " + attrName + " of Service: "
                    + serviceName);

        // A decryption failure is logged and raised as an unchecked exception, so callers can tell
        // it apart from a missing attribute.
        try {
            // The stored service name is passed as the second argument to decrypt; with the
            // no-argument constructor that argument is null.
            attrValue = EncryptDecrypt.decrypt(encryptedAttr, serviceName);
        } catch (Exception e) {
            log.error("Error while Decrypting attribute", e);
            throw new IllegalStateException("Error while Decrypting attribute: " + attrName, e);
        }

        return attrValue;
    }

    @Override
    public String getServiceEncryptedAttribute(String attrName)
            throws NoAttributeFoundException, ServiceNotFoundException {

        return getGlobalServiceEncryptedAttribute(attrName);
    }

    @Override
    public String getServiceAttribute(String userAddress,
            AddressType addressType, String attrName)
            throws NoUserFoundException, NoAttributeFoundException,
            ServiceNotFoundException, NoServiceProfileFoundException,
            InvalidAddressTypeException {

        // Forwards the stored service name to the four-argument overload, whose parameter then
        // shadows the field.
        return getServiceAttribute(userAddress, addressType, serviceName, attrName);
    }

    @Override
    public final boolean isSignedService() throws ServiceNotFoundException {
        // Get Signature Status for the given service and version
        
        AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(
                AusPlatformServiceDM.class);
        boolean signedStatus = false;
        // Both arguments come from constructor state, so the result depends on the release given
        // at construction.
        signedStatus = dm.getServiceTrustStatus(getServiceName(), getServiceVersion());
        return signedStatus;
    }

    @Override
    public final String getSupplierId() throws ServiceNotFoundException, 
            NoAttributeFoundException {
        AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(
                AusPlatformServiceDM.class);
        // The supplier ID is read as an ordinary service attribute under
        // SUPPLIER_ID_ATTRIBUTE_NAME.
        String supplierId = dm.getServiceAttribute(getServiceName(), 
                SUPPLIER_ID_ATTRIBUTE_NAME);
        // A missing supplier ID is reported as ServiceNotFoundException naming the stored service,
        // not as NoAttributeFoundException.
        if (supplierId == null) {
            throw new ServiceNotFoundException(
                    "No Service found with name = " + getServiceName());
        }
        return supplierId;
    }

    @Override public Attribute createAttribute() 
    {
        // Returns a new AttributeImpl on every call; this object keeps no reference to it.
        return new AttributeImpl();
    }

}
