/*
 * JSON-typed metadata; its protected constructor limits creation to package code and subclasses.
 */
package com.jaltatia.ustore.client.objects;

public class JSONMetaData extends MetaData {

    protected JSONMetaData(String [] subnodes, Integer maxSubnodes, String ref) {
        super(Types.JSON, subnodes, maxSubnodes, ref);
    }
}
