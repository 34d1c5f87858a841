/*
 * Maps three constants to the user-defined type names returned by getTypeName; for example,
 * HANDLE_DATA_TYPE gives "handledata".
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public enum ContactUserDefinedType  implements UserTypeName
{
    ADDRESS_DATA_TYPE ("addressdata"),
    HANDLE_DATA_KEY_TYPE ("handledatakey"),
    HANDLE_DATA_TYPE ("handledata");
    
    private String typeName;
    
    @Override
    public String getTypeName() {
        return typeName;
    }
    
    private ContactUserDefinedType(String typeName)
    {
        this.typeName = typeName;
    }

}
