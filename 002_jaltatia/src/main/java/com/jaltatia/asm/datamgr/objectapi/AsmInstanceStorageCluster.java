/*
 * Immutable record linking a row id to an ASM instance id and a storage cluster id. Equality
 * requires all three longs to match exactly, and hashCode combines the same three values, so the
 * two stay consistent for use as map keys or set members.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class AsmInstanceStorageCluster {
   private final long id;
   private final long asmInstanceId;
   private final long storageClusterId;

   /**
    * Constructor.
    * 
    * @param id
    * @param asmInstanceId
    * @param storageClusterId
    */
   public AsmInstanceStorageCluster(long id, long asmInstanceId, long storageClusterId) {
      super();
      this.id = id;
      this.asmInstanceId = asmInstanceId;
      this.storageClusterId = storageClusterId;
   }

   /**
    * @return the id
    */
   public long getId() {
      return id;
   }

   /**
    * @return the asmInstanceId
    */
   public long getAsmInstanceId() {
      return asmInstanceId;
   }

   /**
    * @return the storageClusterId
    */
   public long getStorageClusterId() {
      return storageClusterId;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Each long is folded into an int by XOR-ing its upper 32 bits into its lower ones; for
      // example, 5 gives 5 ^ 0 = 5, and the running result becomes 31 * 1 + 5 = 36.
      result = prime * result + (int) (asmInstanceId ^ (asmInstanceId >>> 32));
      result = prime * result + (int) (id ^ (id >>> 32));
      result = prime * result + (int) (storageClusterId ^ (storageClusterId >>> 32));
      return result;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj) {
      // Null and any other class return false, and the three ids are then compared in the same
      // order as in hashCode.
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      AsmInstanceStorageCluster other = (AsmInstanceStorageCluster) obj;
      if (asmInstanceId != other.asmInstanceId)
         return false;
      if (id != other.id)
         return false;
      if (storageClusterId != other.storageClusterId)
         return false;
      return true;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Prints all three ids inside brackets, so two equal objects always produce the same text.
      StringBuilder builder = new StringBuilder();
      builder.append("AsmInstanceStorageCluster[");
      builder.append("id=");
      builder.append(id);
      builder.append(", asmInstanceId=");
      builder.append(asmInstanceId);
      builder.append(", storageClusterId=");
      builder.append(storageClusterId);
      builder.append("]");
      return builder.toString();
   }
}
