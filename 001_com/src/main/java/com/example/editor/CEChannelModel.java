/*
 * Holds one message channel entry with name, type and listener class, plus a sample XML fragment
 * and a map from field names to paths relative to a channel element. Unlike the attribute model, a
 * channel is found through the text of its name child element, and the annotation sets
 * getParentAsBase to true.
 */
package com.example.editor;

import java.util.HashMap;
import java.util.Map;

/**
 * Channels sit one level under message, so rootPath is the parent of basePath, and the search path
 * matches the name child's text against {0}.
 */
@CEAttributeInfo(rootPath = "/service/smgr/message",
                basePath = "/service/smgr/message/channel",
                attributeNamePath = "name/text()",
                attributeSearchPath = "/service/smgr/message/channel[name='{0}']",
                getParentAsBase = true
)
public class CEChannelModel extends CEBaseAttribute {

    @PrimaryKey
    private String name;
    private String type;
    private String listenerClass;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getListenerClass() {
        return listenerClass;
    }

    public void setListenerClass(String listenerClass) {
        this.listenerClass = listenerClass;
    }

    @Ignore
    private String xmlString = "\t\t\t\t<channel>\n" +
            "\t\t\t\t<name>test-channel</name>\n" +
            "\t\t\t\t<type>ptop-single</type>\n" +
            "\t\t\t\t<listener-class>false</listener-class>\n" +
            "\t\t\t</channel>\n\n";

    @Override
    public String getXmlString() {
        return xmlString;

    }

    @Override
    public void setXmlString(String s) {
        xmlString = s;
    }

    @Ignore
    private Map<String, String> nodePathMap = new HashMap<String, String>(){
        {
            put("name", "name/text()");
            // The key listenerClass maps to the hyphenated listener-class element, so keys follow
            // field names, not element names.
            put("listenerClass", "listener-class/text()");
            put("type", "type/text()");
        }
    };

    @Override
    public  Map<String, String> getNodePathMap(){
        return nodePathMap;
    }
    @Override
    public void setNodePathMap(Map<String, String> m){
        nodePathMap = m;
    }


}
