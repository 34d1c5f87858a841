package com.jaltatia.collaboration.businessdata.api;

import java.util.List;

/**
 * This interface provides the ability to retrieve the cluster and Profile Specific Global attribute values from business data component.
 *
 */
public interface SystemGlobalData
{

    /**
     * This method retrieves the value of the specified Global attribute name.
     * @param attributeName The name of the global attribute name whose value needs to be returned.
     * @return The value of the attribute. If the attribute is not found then the value will be null.
     * @throws NoAttributeFoundException Thrown when no value is found for the attribute.
     */
    public String getAttributeValue(final String attributeName) throws NoAttributeFoundException;

    /**
     * This method retrieves the values of all the global attribute names and returns it in a list.
     * @return The attribute names and its values that are stored in the list.
     */
    public List<String> getAttributeList();
}
