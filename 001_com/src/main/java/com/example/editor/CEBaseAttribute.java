/*
 * Abstract contract for XML-backed models, each supplying a replaceable XML fragment and a
 * field-to-path map.
 */
package com.example.editor;

import java.util.Map;

public abstract class CEBaseAttribute {

    public abstract String getXmlString();
    public abstract void setXmlString(String s);
    public abstract  Map<String, String> getNodePathMap();
    public abstract void setNodePathMap(Map<String, String> m);

}
