package com.jaltatia.asm.datamgr.datadistributionlayer;

/**
 * What a DDL member does for its users; sending to one member is done by each member type.
 */
public interface DataDistLayerInterface {

    void sendMessage(DataDistLayerMemberAddr member, DataDistLayerMessage message) throws DDLException;
}
