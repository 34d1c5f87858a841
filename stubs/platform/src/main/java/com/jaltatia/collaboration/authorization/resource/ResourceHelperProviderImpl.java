/*
 * Stand-in for the service platform's resource-side token check (ResourceHelperProvider): asks the
 * in-memory authorization server of AccessTokenProviderImpl about a token instead of the real
 * server. Scopes "feature:value" are grouped by feature.
 */
package com.jaltatia.collaboration.authorization.resource;

import com.jaltatia.collaboration.authorization.AuthorizationHelperException;
import com.jaltatia.collaboration.authorization.client.AccessTokenProviderImpl;
import com.jaltatia.collaboration.authorization.spi.ResourceHelperProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResourceHelperProviderImpl implements ResourceHelperProvider
{
   public boolean isValid(String accessToken) throws AuthorizationHelperException
   {
      return AccessTokenProviderImpl.lookup(accessToken) != null;
   }

   public AuthorizationData getAuthorizationData(String accessToken) throws AuthorizationHelperException
   {
      AccessTokenProviderImpl.Issued token = AccessTokenProviderImpl.lookup(accessToken);
      if (token == null)
      {
         throw new AuthorizationHelperException("invalid or expired access token");
      }
      List<AuthorizationScope> scopes = toScopes(token.getScopes());
      List<AuthorizationScope> client = token.isUser() ? List.of() : scopes;
      List<AuthorizationScope> user = token.isUser() ? scopes : List.of();
      return new AuthorizationData()
      {
         public List<AuthorizationScope> getClientScopeList()
         {
            return client;
         }

         public List<AuthorizationScope> getUserScopeList()
         {
            return user;
         }

         public String getSubject()
         {
            return token.getSubject();
         }
      };
   }

   private static List<AuthorizationScope> toScopes(List<String> scopes)
   {
      Map<String, List<String>> byFeature = new LinkedHashMap<>();
      for (String scope : scopes)
      {
         int colon = scope.indexOf(':');
         List<String> values = byFeature.computeIfAbsent(colon < 0 ? scope : scope.substring(0, colon),
               k -> new ArrayList<>());
         if (colon >= 0)
         {
            values.add(scope.substring(colon + 1));
         }
      }
      List<AuthorizationScope> result = new ArrayList<>();
      byFeature.forEach((name, values) -> result.add(new AuthorizationScope()
      {
         public String getFeatureName()
         {
            return name;
         }

         public List<String> getFeatureValues()
         {
            return values;
         }
      }));
      return result;
   }
}
