/*
 * Service interface behind AuthorizationClientHelper, which loads one fixed implementation class
 * by name through its public no-argument constructor, caches that single instance under a lock,
 * and forwards each static call to the matching method here. Methods returning AccessToken give
 * only the access token, while the TokenAggregate variants also carry a refresh token.
 */
package com.jaltatia.collaboration.authorization.spi;

import com.jaltatia.collaboration.authorization.AuthorizationHelperException;
import com.jaltatia.collaboration.authorization.client.AccessToken;
import com.jaltatia.collaboration.authorization.client.HttpResponseException;
import com.jaltatia.collaboration.authorization.client.TokenAggregate;

import java.util.List;

import javax.servlet.ServletRequest;

public interface AccessTokenProvider
{

    AccessToken getAccessToken(List<String> requestedScopes)
         throws AuthorizationHelperException, HttpResponseException;

	AccessToken getAccessTokenForUser(ServletRequest request)
			throws AuthorizationHelperException, HttpResponseException;

    AccessToken getAccessTokenForUser(String userId, String password)
            throws AuthorizationHelperException, HttpResponseException;

	AccessToken getAccessTokenForUser(String userId, String password,
			List<String> requestedScopes) throws AuthorizationHelperException,
            HttpResponseException;

	TokenAggregate getTokenAggregateForUser(ServletRequest request)
			throws AuthorizationHelperException, HttpResponseException;
	TokenAggregate getTokenAggregateForUser(String userId, String password)
            throws AuthorizationHelperException, HttpResponseException;
	TokenAggregate getTokenAggregateForUser(String userId, String password,
			List<String> requestedScopes) throws AuthorizationHelperException, HttpResponseException;
	TokenAggregate getTokenAggregate() throws AuthorizationHelperException, HttpResponseException;
	TokenAggregate getTokenAggregate(List<String> requestedScopes)
			throws AuthorizationHelperException, HttpResponseException;
	/**
	 * Exchanges a refresh token from an earlier TokenAggregate for new tokens.
	 */
	TokenAggregate getTokenAggregate(String refreshToken)
			throws AuthorizationHelperException, HttpResponseException;
	/**
	 * AuthorizationClientHelper.shutdown calls this only if the provider was already created, so
	 * shutting down never builds one.
	 */
	void shutDown();

	/**
	 * Builds the URL where an end user logs in to get an authorization code; unlike the token
	 * methods, it declares no HttpResponseException.
	 */
	String getAuthorizationEndpoint(ServletRequest request)
   			throws AuthorizationHelperException;
	String getAuthorizationEndpoint(ServletRequest request, List<String> requestedScopes)
   			throws AuthorizationHelperException;
	AccessToken getAccessToken()
			throws AuthorizationHelperException, HttpResponseException;
}
