/*
 * Holds one remote client address entry: an id, an address pattern, the id of the group it maps
 * to, a proxy type and a securable flag. The object is serializable and can be changed through
 * setters for every field except the securable flag, which only the constructors set. The second
 * constructor copies another instance field by field, sharing the same String and Long references.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/*
 * The class represents the AsmRemoteClientAddress record.
 */

public class AsmRemoteClientAddressParm implements Serializable {

    private static final long serialVersionUID = 7692588728917063637L;
    
    /**
     * ID of the record 
     */
    private Long id;

    /**
     * Pattern of the address
     */
    private String pattern;

    /**
     * group ID the address belongs to.
     */
    private Long addressMappingGroupId;

    /**
     * proxy type of the address
     */
    private String proxy_type;
    
    /**
     * whether the address is securable
     */
    private boolean isSecurable;

    /**
     * The groupId argument fills addressMappingGroupId, and no argument is checked for null.
     */
    public AsmRemoteClientAddressParm(Long id, String pattern, Long groupId,
                                      String proxy_type, boolean isSecurable) {
        this.id = id;
        this.pattern = pattern;
        this.addressMappingGroupId = groupId;
        this.proxy_type = proxy_type;
        this.isSecurable = isSecurable;
    }

    /**
     * Copy constructor, note that it's a shallow copy
     */
    public AsmRemoteClientAddressParm(AsmRemoteClientAddressParm address) {
        // Reads the other instance's fields directly, so a null argument throws
        // NullPointerException before any field is assigned.
        this.id = address.id;
        this.pattern = address.pattern;
        this.addressMappingGroupId = address.addressMappingGroupId;
        this.proxy_type = address.proxy_type;
        this.isSecurable = address.isSecurable;
    }

    public Long getId() {
        return this.id;
    }

    public String getPattern() {
        return this.pattern;
    }

    public Long getAddressMappingGroupId() {
        return this.addressMappingGroupId;
    }

    public String getProxyType() {
        return this.proxy_type;
    }

    public boolean isSecurable() {
        return this.isSecurable;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setAddressMappingGroupId(Long groupId) {
        this.addressMappingGroupId = groupId;
    }

    public void setProxyType(String type) {
        this.proxy_type = type;
    }

    /**
     * The group id prints under the label groupId, and null fields print as null.
     */
    public String toString() {

        StringBuffer buf = new StringBuffer(
        "AsmRemoteClientAddressParm[" + "id =" + this.id
                + ", pattern =" + this.pattern
                + ", groupId =" + this.addressMappingGroupId
                + ", proxy_type=" + this.proxy_type
                + ", isSecurable=" + this.isSecurable);

        return buf.toString();
    }

}
