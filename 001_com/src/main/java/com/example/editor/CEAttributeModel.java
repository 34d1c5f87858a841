/*
 * Holds one service-manager attribute entry as string fields, plus a sample XML fragment and a map
 * from field names to node paths. The class annotation gives the element locations. Each map key
 * matches a field name, and each value is a path relative to one attribute element, so a field can
 * be paired with its node. Both the XML and the map can be replaced through the overrides of the
 * abstract base.
 */
package com.example.editor;

import java.util.HashMap;
import java.util.Map;

@CEAttributeInfo(rootPath = "/service/smgr",
        basePath = "/service/smgr/attribute",
        attributeNamePath = "@name",
        attributeSearchPath = "/service/smgr/attribute[@name='{0}']"
)
public class CEAttributeModel extends CEBaseAttribute {


    @PrimaryKey
    private String name;
    private String displayName;
    private String helpInfo;
    private String global;
    private String validation;
    private String admin_visible;
    private String value;
    private String user_changeable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getHelpInfo() {
        return helpInfo;
    }

    public void setHelpInfo(String helpInfo) {
        this.helpInfo = helpInfo;
    }

    public String getGlobal() {
        return global;
    }

    public void setGlobal(String global) {
        this.global = global;
    }

    public String getValidation() {
        return validation;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public String getAdmin_visible() {
        return admin_visible;
    }

    public void setAdmin_visible(String admin_visible) {
        this.admin_visible = admin_visible;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUser_changeable() {
        return user_changeable;
    }

    public void setUser_changeable(String user_changeable) {
        this.user_changeable = user_changeable;
    }

    /**
     * Default fragment for a single attribute element; value and user_changeable are nested under
     * factory rather than sitting directly under attribute.
     */
    @Ignore
    private String xmlString = "\t\t\t\t<attribute name=\"displayString\">\n" +
            "\t\t\t\t<displayName>Display String</displayName>\n" +
            "\t\t\t\t<helpInfo>String used for caller's caller ID display</helpInfo>\n" +
            "\t\t\t\t<global>false</global>\n" +
            "\t\t\t\t<validation name=\"anyString\">\n" +
            "\t\t\t\t\t<type>STRING</type>\n" +
            "\t\t\t\t</validation>\n" +
            "\t\t\t\t<admin_visible>true</admin_visible>\n" +
            "\t\t\t\t<factory>\n" +
            "\t\t\t\t\t<value>Hello from CE</value>\n" +
            "\t\t\t\t\t<user_changeable>true</user_changeable>\n" +
            "\t\t\t\t</factory>\n" +
            "\t\t\t</attribute>\n\n";

    @Override
    public String getXmlString() {
        return xmlString;
    }

    @Override
    public void setXmlString(String s) {
        xmlString = s;
    }

    /**
     * Anonymous HashMap subclass filled by an instance initializer, so each model instance builds
     * its own mutable map.
     */
    @Ignore
    private Map<String, String> nodePathMap = new HashMap<String, String>(){
        {
            // Paths ending in text() read an element's text, while @name reads the XML attribute
            // on the attribute element itself.
            put("name", "@name");
            put("displayName", "displayName/text()");
            put("helpInfo", "helpInfo/text()");
            put("global", "global/text()");
            // Only the type text under validation is mapped, so the validation element's own name
            // attribute has no field.
            put("validation", "validation/type/text()");
            put("admin_visible", "admin_visible/text()");
            // Both factory paths go through the factory element, matching the nesting in the
            // default fragment.
            put("value", "factory/value/text()");
            put("user_changeable", "factory/user_changeable/text()");
        }
    };
    @Override
    public  Map<String, String> getNodePathMap(){
        return nodePathMap;
    }
    /**
     * Stores the given map itself, so later changes the caller makes to it also show up here.
     */
    @Override
    public void setNodePathMap(Map<String, String> m){
        nodePathMap = m;
    }


}
