package com.jaltatia.asm.datamgr.objectapi;

/**
 * Any Object with a related database object that has a name field that can be used to create a user-friendly key.
 */
public interface NameableDBObject {

    /**
     * @return The unique ID for this object type, in that table.
     */
    public Long getId();

    /**
     * @return The table name for the object's related database object
     */
    public String getTableName();

    /**
     * @return The name field for the object's related database object
     */
    public String getFieldName();
}
