package com.jaltatia.collaboration.authorization.resource;

import java.util.List;

/**
 * AuthorizationScope contains a feature name and a list of feature values.
 */
public interface AuthorizationScope
{

   /**
    * 
    * @return name of the feature 
    */
   String getFeatureName();
   
   /**
    * 
    * @return feature values
    */
   List<String> getFeatureValues();


}
