/*
 * Abstract base for typed value metadata: each subclass fixes the data type by passing one Types
 * constant, while the shared fields are set once and exposed through final getters.
 */
package com.jaltatia.ustore.client.objects;

public abstract class MetaData {
    
    protected enum Types { STRING, INTEGER, DOUBLE, JSON };
    
    private Types dataType;
    private String [] subnodes;
    private Integer maxSubnodes;
    private String ref;
    
    protected MetaData(Types dataType, String [] subnodes, Integer maxSubnodes, String ref) {
        this.dataType = dataType;
        this.subnodes = subnodes;
        this.maxSubnodes = maxSubnodes;
        this.ref = ref;
    }
    
    /**
     * Returns the enum constant name, for example JSON.
     */
    public final String getDataType() {
        return dataType.toString();
    }
    
    public final String [] getSubnodes() {
        return subnodes;
    }
    
    public final Integer getMaxSubnodes() {
        return maxSubnodes;
    }
    
    public final String getRef() {
        return ref;
    }

}
