/*
 * String-typed metadata that also carries a regular expression, stored as given and returned by
 * getRegExp.
 */
package com.jaltatia.ustore.client.objects;

public class StringMetaData extends MetaData {
    
    private String regExp;

    public StringMetaData(String [] subnodes, Integer maxSubnodes, String ref, String regExp) {
        super(Types.STRING, subnodes, maxSubnodes, ref);
        this.regExp = regExp;
    }
    
    public String getRegExp() {
        return regExp;
    }

}
