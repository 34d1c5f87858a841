package com.jaltatia.asm.datamgr.objectapi;

/**
 * An ASM assignment policy domain object.
 */
public class AsmAssignPolicy {
    /**
     * Values for the {@code AsmAssignPolicy.policyClass} field.
     */
    public static class AsmAssignPolicyClass {
        /** This type of policy applies to communication profiles. */
        public static final String COMMPROFILE = "commprofile";

        /** This type of policy applies to applications. */
        public static final String APPLICATION = "application";
    }

    /**
     * Values for the {@code AsmAssignPolicy.policyType} field.
     */
    public static class AsmAssignPolicyType {
        /**
         * equals compares the string text, so a policy built from a differently spelled literal is
         * a different policy.
         */
        public static final String FIXED = "fixed";

        public static final String FIXED_REGION = "fixed-region";

        public static final String LOCATION_REGION = "location-region";

        public static final String HOME_LOCATION_REGION
                = "home-location-region";
    }

    // The ID of the assignment policy.
   private final long id;

   // The policy class.
   private final String policyClass;

   // The policy type.
   private final String policyType;

   /**
    * Constructor.
    *
    * @param id The ID of the policy.
    * @param policyClass The class of the policy.
    * @param policyType The policy subtype.
    */
   public AsmAssignPolicy(final long id,
                          final String policyClass,
                          final String policyType) {
       // Class and type are not checked against the AsmAssignPolicyClass or AsmAssignPolicyType
       // constants. Any string, or null, is accepted, and equals and hashCode both handle null.
       this.id = id;
       this.policyClass = policyClass;
       this.policyType = policyType;
   }

   /**
    * Returns the ID of the assignment policy.
    *
    * @return The ID of the policy.
    */
   public long getId() {
       return id;
   }

   /**
    * Returns the policy class of this policy.
    *
    * @return A String representing the class of this policy.
    */
   public String getPolicyClass() {
       return policyClass;
   }

   /**
    * Returns the policy type of this policy.
    *
    * @return A String representing the type of this policy.
    */
   public String getPolicyType() {
       return policyType;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode() {
       final int prime = 31;
       int result = 1;
       // Folds the 64-bit id into 32 bits by XOR of its two halves. For example, ids 1 and
       // 4294967296 both yield 1.
       result = prime * result + (int) (id ^ (id >>> 32));
       result = prime * result + ((policyClass == null) ? 0 : policyClass.hashCode());
       result = prime * result + ((policyType == null) ? 0 : policyType.hashCode());
       return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals(Object obj) {
       if (this == obj) {
           return true;
       }
       if (obj == null) {
           return false;
       }
       // An exact class match rather than instanceof keeps equals symmetric if a subclass is ever
       // added.
       if (getClass() != obj.getClass()) {
           return false;
       }
       AsmAssignPolicy other = (AsmAssignPolicy)obj;
       if (id != other.id) {
           return false;
       }
       if (policyClass == null) {
           if (other.policyClass != null) {
               return false;
           }
       } else if (!policyClass.equals(other.policyClass)) {
           return false;
       }
       if (policyType == null) {
           if (other.policyType != null) {
               return false;
           }
       } else if (!policyType.equals(other.policyType)) {
           return false;
       }
       return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
       return "AsmAssignPolicy[id=" + id + ", policyClass=" + policyClass + ", policyType="
               + policyType + "]";
   }
}
