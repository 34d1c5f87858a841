/*
 * Lets an enum constant give the name of the Cassandra user-defined type it stands for.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public interface UserTypeName
{
    public String getTypeName();
}
