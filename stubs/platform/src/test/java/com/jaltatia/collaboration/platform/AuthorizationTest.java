package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.collaboration.authorization.AuthorizationHelperException;
import com.jaltatia.collaboration.authorization.client.AccessToken;
import com.jaltatia.collaboration.authorization.client.AuthorizationClientHelper;
import com.jaltatia.collaboration.authorization.client.HttpResponseException;
import com.jaltatia.collaboration.authorization.client.TokenAggregate;
import com.jaltatia.collaboration.authorization.resource.AuthorizationData;
import com.jaltatia.collaboration.authorization.resource.AuthorizationResourceHelper;

import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Client tokens and the resource-side check, through the SDK's helpers. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuthorizationTest {

    @Test
    @Order(1)
    void missingServiceAttributeFailsCreation() {
        System.clearProperty("jaltatia.oauth2.clientId");
        assertThrows(AuthorizationHelperException.class, AuthorizationClientHelper::getAccessToken);
    }

    @Test
    @Order(2)
    void clientTokenIsAcceptedWithSubjectAndScopes() throws Exception {
        System.setProperty("jaltatia.oauth2.clientId", "lottery-client");
        System.setProperty("jaltatia.oauth2.scopes", "call:read,call:write,sms");
        AccessToken token = AuthorizationClientHelper.getAccessToken(List.of("call:read", "sms"));
        AuthorizationData data = AuthorizationResourceHelper.getAuthorizationData(token.toString());
        assertEquals("lottery-client", data.getSubject());
        assertEquals("call", data.getClientScopeList().get(0).getFeatureName());
        assertEquals(List.of("read"), data.getClientScopeList().get(0).getFeatureValues());
        assertEquals("sms", data.getClientScopeList().get(1).getFeatureName());
        assertFalse(AuthorizationResourceHelper.isValid("unknown"));
        HttpResponseException e = assertThrows(HttpResponseException.class,
                () -> AuthorizationClientHelper.getAccessToken(List.of("admin")));
        assertEquals(400, e.getStatusCode());
    }

    @Test
    @Order(3)
    void userTokenRefreshesOnceAndExpires() throws Exception {
        System.setProperty("jaltatia.oauth2.user.alice", "secret");
        assertThrows(HttpResponseException.class, () -> AuthorizationClientHelper.getTokenAggregateForUser("alice", "wrong"));
        TokenAggregate first = AuthorizationClientHelper.getTokenAggregateForUser("alice", "secret");
        String refresh = first.getRefreshToken().toString();
        TokenAggregate second = AuthorizationClientHelper.getTokenAggregate(refresh);
        AuthorizationData data = AuthorizationResourceHelper.getAuthorizationData(second.getAccessToken().toString());
        assertEquals("alice", data.getSubject());
        assertEquals(2, data.getUserScopeList().size());
        assertThrows(HttpResponseException.class, () -> AuthorizationClientHelper.getTokenAggregate(refresh));
        assertFalse(AuthorizationResourceHelper.isValid(refresh));

        System.setProperty("jaltatia.oauth2.expiresIn", "0");
        try {
            AccessToken expired = AuthorizationClientHelper.getAccessToken();
            assertFalse(AuthorizationResourceHelper.isValid(expired.toString()));
            assertThrows(AuthorizationHelperException.class,
                    () -> AuthorizationResourceHelper.getAuthorizationData(expired.toString()));
        } finally {
            System.clearProperty("jaltatia.oauth2.expiresIn");
        }
        assertTrue(AuthorizationResourceHelper.isValid(first.getAccessToken().toString()));
    }
}
