/*
 * Checks that DefaultUStoreNodeIdentifier writes and reads user data over HTTP through a REST
 * client loaded by UserStoreClientClassLoader. An in-process HttpServer on a free loopback port
 * keeps a map from request path to body. It stores PUT bodies, returns them for other methods on
 * known paths, and answers 404 otherwise. Its port reaches the client through
 * userstore.connection.http.port.local. The test writes one value, checks the exact path it landed
 * on, reads it back, and checks that a missing user reads as null.
 */
package com.jaltatia.ustore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jaltatia.asm.datamgr.DefaultUStoreNodeIdentifier;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * The client UserStoreFactory loads from the httpclient folder (.ci/install-ustore-client) stores
 * and reads user data on a local user-store HTTP server.
 */
class UserStoreFactoryTest {

    @Test
    void userDataGoesThroughTheLoadedRestClient() throws Exception {
        // Path to the last body PUT there; concurrent because the handler runs on the server's
        // threads.
        Map<String, String> store = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String key = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("PUT")) {
                store.put(key, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // -1 as response length means no body.
                ex.sendResponseHeaders(204, -1);
            } else if (store.containsKey(key)) {
                byte[] body = store.get(key).getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, which can differ from the character count.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response so the client is not left waiting.
            ex.close();
        });
        server.start();
        // Set before the identifier makes its first call; the finally stops the server and clears
        // the property.
        System.setProperty("userstore.connection.http.port.local", String.valueOf(server.getAddress().getPort()));
        try {
            DefaultUStoreNodeIdentifier dm = new DefaultUStoreNodeIdentifier();
            dm.setUserStoreData("alice", "example.com", "displayName", "Alice A");

            // Map equality means exactly one PUT was made, under
            // /ustore/<user>@<domain>/<attribute>.
            assertEquals(Map.of("/ustore/alice@example.com/displayName", "Alice A"), store);
            assertEquals("Alice A", dm.getUserStoreData("alice", "example.com", "displayName"));
            // The server's 404 for an unknown path comes back as null.
            assertNull(dm.getUserStoreData("bob", "example.com", "displayName"));
            assertInstanceOf(UserStoreClientClassLoader.class,
                    UserStoreFactory.getUserStoreRESTClient().getClass().getClassLoader());
        } finally {
            server.stop(0);
            System.clearProperty("userstore.connection.http.port.local");
        }
    }
}
