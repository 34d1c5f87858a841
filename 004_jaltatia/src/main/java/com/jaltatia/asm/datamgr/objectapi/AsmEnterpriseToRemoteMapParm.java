/*
 * Holds one mapping between an enterprise address and a remote address as a mutable, serializable
 * parameter object. It also records the address family as a string, the id of the mapping group
 * and the id of the enterprise-side instance. It can be built from explicit values, with the
 * family defaulted to the IPv4 name, or copied from another instance; setters then allow any field
 * to change.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Does not override equals or hashCode, so two objects holding the same values are still unequal
 * unless they are the same reference.
 */
public class AsmEnterpriseToRemoteMapParm implements Serializable{
   private static final long serialVersionUID = 3598183014679100459L;


   private Long id;
   private String enterpriseAddress;
   private String remoteAddress;    
   private String ipaddrFamily;
   private Long addressMappingGroupId;
   private Long enterpriseAsmInstanceId; 
   
   /**
    * Stores the family string exactly as given, with no check that it names a known family.
    */
   public AsmEnterpriseToRemoteMapParm(Long id, String enterpriseAddress, String remoteAddress,
           String family, Long groupId, Long enterpriseAsmInstanceId) {
	   
	   this.id = id;
	   this.enterpriseAddress = enterpriseAddress;
       this.remoteAddress = remoteAddress;       
       this.ipaddrFamily = family;
       this.addressMappingGroupId=groupId;
       this.enterpriseAsmInstanceId = enterpriseAsmInstanceId;
   }
   
   /**
    * For callers that have no family.
    */
   public AsmEnterpriseToRemoteMapParm(Long id, String enterpriseAddress, String remoteAddress,
	        Long groupId, Long enterpriseAsmInstanceId) {
	   
	   this.id = id;
	   this.enterpriseAddress = enterpriseAddress;
	   this.remoteAddress = remoteAddress;
	   // Default address family is IPv4
	   this.ipaddrFamily=IPAddress.IPAddressFamily.IPV4.toString();
       this.addressMappingGroupId=groupId;
       this.enterpriseAsmInstanceId =enterpriseAsmInstanceId;
	}   
   
   /**
    * Copies field by field. The Strings and Longs it shares are immutable, so later setter calls
    * on either object leave the other unchanged.
    */
   public AsmEnterpriseToRemoteMapParm(AsmEnterpriseToRemoteMapParm parm)
   {
	   this.id= parm.id;	   
	   this.enterpriseAddress = parm.enterpriseAddress;	   
	   this.remoteAddress = parm.remoteAddress;
	   this.ipaddrFamily = parm.ipaddrFamily;
	   this.addressMappingGroupId=parm.addressMappingGroupId;
	   this.enterpriseAsmInstanceId =parm.enterpriseAsmInstanceId;
   }
   
   public Long getId()
   {
       return id;
   }
   
   public String getEnterpriseAddress()
   {
       return enterpriseAddress;
   }
   
   public String getRemoteAddress()
   {
       return remoteAddress;
   }
   
   public String getIpaddrFamily()
   {
       return ipaddrFamily;
   }
   
   public Long getAddressMappingGroupId()
   {
       return addressMappingGroupId;
   }
   
   public Long getEnterpriseAsmInstanceId()
   {
       return enterpriseAsmInstanceId;
   }
   
   /**
    * Setters replace a value without validation and accept null.
    */
   public void setId(Long id)
   {
	   this.id= id;
   }
   public void setEnterpriseAddress(String enterAddress)
   {
	   this.enterpriseAddress= enterAddress;
   }
   public void setRemoteAddress(String remoteAddress)
   {
	   this.remoteAddress= remoteAddress;
   }
   public void setIpaddrFamily(String ipaddrFamily)
   {
	   this.ipaddrFamily= ipaddrFamily;
   }
   public void setAddressMappingGroupId(Long groupId)
   {
	   this.addressMappingGroupId= groupId;
   }
   public void setEnterpriseAsmInstanceId(Long enterpriseAsmInstanceId)
   {
	   this.enterpriseAsmInstanceId =enterpriseAsmInstanceId;
   }
   
   
   /**
    * Builds the whole text in one concatenation before wrapping it in a StringBuffer. Null fields
    * print as "null".
    */
   @Override
   public String toString () {
       
       StringBuffer buf = new StringBuffer("AsmEnterpriseToRemoteMapParm[" +
                                           "id ="+id +
					                       ", Enterprise Address ="+enterpriseAddress+
					                       ", remoteAddress ="+remoteAddress+
					                       ", ipaddrFamily ="+ipaddrFamily+
               				               ", groupId ="+addressMappingGroupId+
               				               ", enterpriseAsmInstanceId ="+enterpriseAsmInstanceId);
       return buf.toString();
   }
	
}
