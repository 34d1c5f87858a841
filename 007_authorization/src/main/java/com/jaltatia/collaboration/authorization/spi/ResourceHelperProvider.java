/*
 * Service interface behind AuthorizationResourceHelper, which instantiates one implementation
 * reflectively and forwards its isValid and getAuthorizationData calls here.
 */
package com.jaltatia.collaboration.authorization.spi;

import com.jaltatia.collaboration.authorization.AuthorizationHelperException;
import com.jaltatia.collaboration.authorization.resource.AuthorizationData;

public interface ResourceHelperProvider
{

   boolean isValid(String accessToken)
         throws AuthorizationHelperException;

   AuthorizationData getAuthorizationData(String accessToken)
         throws AuthorizationHelperException;

}
