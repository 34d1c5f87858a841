/*
 * Stand-in for the service platform's OAuth2 client (AccessTokenProvider) together with the token
 * issuing side of the authorization server, which is not rebuilt: tokens are issued and kept in
 * memory, and ResourceHelperProviderImpl accepts exactly these. Settings (the service attributes)
 * are system properties: jaltatia.oauth2.clientId (required), jaltatia.oauth2.scopes (the client's
 * registered scopes, comma separated, "feature:value"), jaltatia.oauth2.user.<id>=<password>,
 * jaltatia.oauth2.expiresIn (seconds, default 3600), jaltatia.oauth2.authorizationEndpoint.
 * AccessToken has no getter for the token text, so toString() gives it.
 */
package com.jaltatia.collaboration.authorization.client;

import com.jaltatia.collaboration.authorization.AuthorizationHelperException;
import com.jaltatia.collaboration.authorization.spi.AccessTokenProvider;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;

public class AccessTokenProviderImpl implements AccessTokenProvider
{
   private static final int REFRESH_EXPIRES_IN = 86400;
   private static final Map<String, Issued> ISSUED = new ConcurrentHashMap<>();

   private final String clientId;
   private final List<String> clientScopes;

   public AccessTokenProviderImpl()
   {
      clientId = System.getProperty("jaltatia.oauth2.clientId");
      if (clientId == null)
      {
         throw new IllegalStateException("service attribute jaltatia.oauth2.clientId is not set");
      }
      String scopes = System.getProperty("jaltatia.oauth2.scopes", "").trim();
      clientScopes = scopes.isEmpty() ? List.of() : Arrays.asList(scopes.split("\\s*,\\s*"));
   }

   /** An issued access token, or null when unknown or expired (the server's token check). */
   public static Issued lookup(String token)
   {
      Issued issued = token == null ? null : ISSUED.get(token);
      return issued == null || issued.expiresAt <= System.currentTimeMillis() || issued.refresh ? null : issued;
   }

   public AccessToken getAccessToken() throws AuthorizationHelperException, HttpResponseException
   {
      return getTokenAggregate().getAccessToken();
   }

   public AccessToken getAccessToken(List<String> requestedScopes)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getTokenAggregate(requestedScopes).getAccessToken();
   }

   public AccessToken getAccessTokenForUser(ServletRequest request)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getTokenAggregateForUser(request).getAccessToken();
   }

   public AccessToken getAccessTokenForUser(String userId, String password)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getTokenAggregateForUser(userId, password, null).getAccessToken();
   }

   public AccessToken getAccessTokenForUser(String userId, String password, List<String> requestedScopes)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getTokenAggregateForUser(userId, password, requestedScopes).getAccessToken();
   }

   /** The login form's fields: username, password and an optional space separated scope. */
   public TokenAggregate getTokenAggregateForUser(ServletRequest request)
         throws AuthorizationHelperException, HttpResponseException
   {
      String scope = request.getParameter("scope");
      return getTokenAggregateForUser(request.getParameter("username"), request.getParameter("password"),
            scope == null ? null : Arrays.asList(scope.trim().split("\\s+")));
   }

   public TokenAggregate getTokenAggregateForUser(String userId, String password)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getTokenAggregateForUser(userId, password, null);
   }

   public TokenAggregate getTokenAggregateForUser(String userId, String password, List<String> requestedScopes)
         throws AuthorizationHelperException, HttpResponseException
   {
      String known = userId == null ? null : System.getProperty("jaltatia.oauth2.user." + userId);
      if (known == null || !known.equals(password))
      {
         throw new HttpResponseException(400, "invalid_grant");
      }
      return issue(userId, true, granted(requestedScopes));
   }

   public TokenAggregate getTokenAggregate() throws AuthorizationHelperException, HttpResponseException
   {
      return getTokenAggregate((List<String>) null);
   }

   public TokenAggregate getTokenAggregate(List<String> requestedScopes)
         throws AuthorizationHelperException, HttpResponseException
   {
      return issue(clientId, false, granted(requestedScopes));
   }

   public TokenAggregate getTokenAggregate(String refreshToken)
         throws AuthorizationHelperException, HttpResponseException
   {
      Issued old = refreshToken == null ? null : ISSUED.get(refreshToken);
      if (old == null || !old.refresh || old.expiresAt <= System.currentTimeMillis())
      {
         throw new HttpResponseException(400, "invalid_grant");
      }
      ISSUED.remove(refreshToken);
      return issue(old.subject, old.user, old.scopes);
   }

   /** Nothing is held open here. */
   public void shutDown()
   {
   }

   public String getAuthorizationEndpoint(ServletRequest request) throws AuthorizationHelperException
   {
      return getAuthorizationEndpoint(request, clientScopes);
   }

   public String getAuthorizationEndpoint(ServletRequest request, List<String> requestedScopes)
         throws AuthorizationHelperException
   {
      String redirect = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
      return System.getProperty("jaltatia.oauth2.authorizationEndpoint", "http://127.0.0.1:8080/oauth2/authorize")
            + "?response_type=code&client_id=" + encode(clientId) + "&scope=" + encode(String.join(" ", requestedScopes))
            + "&redirect_uri=" + encode(redirect);
   }

   private static String encode(String s)
   {
      return URLEncoder.encode(s, StandardCharsets.UTF_8);
   }

   /** Requested scopes must be registered for the client; none requested gives all registered. */
   private List<String> granted(List<String> requested) throws HttpResponseException
   {
      if (requested == null || requested.isEmpty())
      {
         return clientScopes;
      }
      if (!clientScopes.containsAll(requested))
      {
         throw new HttpResponseException(400, "invalid_scope");
      }
      return requested;
   }

   private TokenAggregate issue(String subject, boolean user, List<String> scopes)
   {
      int expiresIn = Integer.getInteger("jaltatia.oauth2.expiresIn", 3600);
      Issued access = new Issued(subject, user, scopes, false, expiresIn);
      Issued refresh = new Issued(subject, user, scopes, true, REFRESH_EXPIRES_IN);
      ISSUED.put(access.token, access);
      ISSUED.put(refresh.token, refresh);
      return new TokenAggregate()
      {
         public AccessToken getAccessToken()
         {
            return access;
         }

         public RefreshToken getRefreshToken()
         {
            return refresh;
         }
      };
   }

   /** An issued access or refresh token. */
   public static final class Issued implements AccessToken, RefreshToken
   {
      private final String token = UUID.randomUUID().toString();
      private final String subject;
      private final boolean user;
      private final List<String> scopes;
      private final boolean refresh;
      private final int expiresIn;
      private final long expiresAt;

      Issued(String subject, boolean user, List<String> scopes, boolean refresh, int expiresIn)
      {
         this.subject = subject;
         this.user = user;
         this.scopes = List.copyOf(scopes);
         this.refresh = refresh;
         this.expiresIn = expiresIn;
         this.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
      }

      public String getSubject()
      {
         return subject;
      }

      public List<String> getScopes()
      {
         return scopes;
      }

      public String getTokenType()
      {
         return "Bearer";
      }

      public int getExpiresIn()
      {
         return expiresIn;
      }

      public int getRefreshExpiresIn()
      {
         return expiresIn;
      }

      /** True for a token issued to a user rather than to the client. */
      public boolean isUser()
      {
         return user;
      }

      public String toString()
      {
         return token;
      }
   }
}
