/*
 * Stand-in for the user-store product's HTTP client com.jaltatia.ustore.client.UserStoreRESTClient,
 * which UserStoreFactory loads by name from /opt/Jaltatia/CommonServerPlatform/lib/httpclient/.
 * Data goes to http://<node>:<port>/<db>/<dataDomainName>/<aor>/<path...> on the nodes the node
 * identifier names, in their order; settings (UserStoreClientConstants.PROPS) come from system
 * properties, else ustoreclient.properties, else the defaults there.
 */
package com.jaltatia.ustore.client;

import com.jaltatia.ustore.client.UserStoreClientConstants.PROPS;
import com.jaltatia.ustore.client.objects.MetaData;
import com.jaltatia.ustore.client.objects.UserStoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.util.Properties;

public class UserStoreRESTClient implements UserStoreClient {

    private final Properties settings = new Properties();
    private final HttpClient http = HttpClient.newHttpClient();
    private UStoreNodeIdentifier nodeIdentifier = new DefaultUStoreNodeIdentifier();

    public UserStoreRESTClient() {
        File config = new File(UserStoreClientConstants.USTORE_CONFIG);
        if (config.isFile()) {
            try (InputStream in = new FileInputStream(config)) {
                settings.load(in);
            } catch (IOException e) {
                System.err.println("UserStoreRESTClient: cannot read " + config + ": " + e);
            }
        }
    }

    private String setting(String name, Object dflt) {
        return System.getProperty(name, settings.getProperty(name, String.valueOf(dflt)));
    }

    @Override
    public <E> E getData(Class<E> c, String dataDomainName, String aor, String... path) throws UserStoreException {
        HttpResponse<String> rsp = send("GET", HttpRequest.BodyPublishers.noBody(), null, dataDomainName, aor, path);
        // missing data reads as null
        return rsp.statusCode() == 404 ? null : c.cast(rsp.body());
    }

    @Override
    public void storeData(String dataDomainName, String aor, Object dataToStore, String... path) throws UserStoreException {
        send("PUT", HttpRequest.BodyPublishers.ofString(String.valueOf(dataToStore), charset()),
                UserStoreClientConstants.CONTENT_PLAIN_TEXT, dataDomainName, aor, path);
    }

    /** Tries each node of the aor in order; the first that answers gives the result. */
    private HttpResponse<String> send(String method, HttpRequest.BodyPublisher body, String type,
            String dataDomainName, String aor, String... path) throws UserStoreException {
        boolean secure = Boolean.parseBoolean(setting(PROPS.PROP_SECURE, PROPS.SECURE));
        IOException last = null;
        for (String node : nodeIdentifier.getOrderedUStoreIPs(aor, null)) {
            try {
                String port = secure ? setting(PROPS.PROP_USTORE_HTTPS_PORT, PROPS.USTORE_HTTPS_PORT)
                        : InetAddress.getByName(node).isLoopbackAddress()
                        ? setting(PROPS.PROP_USTORE_HTTP_PORT_LOCAL, PROPS.USTORE_HTTP_PORT_LOCAL)
                        : setting(PROPS.PROP_USTORE_HTTP_PORT_REMOTE, PROPS.USTORE_HTTP_PORT_REMOTE);
                StringBuilder uri = new StringBuilder(secure ? "https://" : "http://").append(node).append(':').append(port)
                        .append('/').append(setting(PROPS.PROP_USTORE_DB, PROPS.USTORE_DB));
                for (String segment : segments(dataDomainName, aor, path)) {
                    uri.append('/').append(URLEncoder.encode(segment, charset()).replace("+", "%20"));
                }
                HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(uri.toString())).method(method, body);
                if (type != null) {
                    req.header("Content-Type", type);
                }
                HttpResponse<String> rsp = http.send(req.build(), HttpResponse.BodyHandlers.ofString(charset()));
                if (rsp.statusCode() / 100 != 2 && !(rsp.statusCode() == 404 && method.equals("GET"))) {
                    throw new UserStoreException(method + " " + uri + ": " + rsp.body(), rsp.statusCode());
                }
                return rsp;
            } catch (IOException e) {
                last = e;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new UserStoreException(method + " interrupted", e);
            }
        }
        throw new UserStoreException("No user store node reachable for " + aor, last);
    }

    private static String[] segments(String dataDomainName, String aor, String... path) {
        java.util.List<String> all = new java.util.ArrayList<String>();
        all.add(dataDomainName);
        if (aor != null) {
            all.add(aor);
        }
        for (String p : path) {
            if (p != null && !p.isEmpty()) {
                all.add(p);
            }
        }
        return all.toArray(new String[0]);
    }

    private Charset charset() {
        return Charset.forName(setting(PROPS.PROP_ENCODING, PROPS.CHAR_ENCODING));
    }

    /** Nothing to release: java.net.http.HttpClient holds no closable resources on Java 17. */
    @Override
    public void destroy() {
    }

    @Override
    public UserStoreClient setNodeIdentifier(UStoreNodeIdentifier ustoreNodeIdentifier) {
        if (ustoreNodeIdentifier != null) {
            nodeIdentifier = ustoreNodeIdentifier;
        }
        return this;
    }

    // Not called by the project.

    @Override
    public void removeData(String dataDomainName, String aor, boolean recursive, String... path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MetaData getMetaData(String dataDomainName, String... path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeMetaData(String dataDomainName, MetaData meta, String... path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeMetaData(String dataDomainName, String... path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void doDelete(URI path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object doGet(URI path, String type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void doPost(URI path, String type, String entity, String responseType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void doPut(URI path, String type, String entity, String responseType) {
        throw new UnsupportedOperationException();
    }
}
