package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.collaboration.http.HttpFactory;
import com.jaltatia.collaboration.http.HttpProperties;
import com.jaltatia.collaboration.platformlistener.ClusterDbState;
import com.jaltatia.collaboration.platformlistener.DatagridState;
import com.jaltatia.collaboration.platformlistener.PlatformFactory;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProviderException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Proxy settings, platform state, and the factories' missing-delegate path. */
class HttpAndPlatformTest {

    @Test
    void proxySettingsFromPropertiesFile(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("proxy.properties"), "http.proxyHost=127.0.0.1\nhttp.proxyPort=3128\n");
        HttpProperties properties = HttpFactory.createHttpProperties();
        properties.setPropertiesFile(file.toString());
        assertEquals("127.0.0.1", properties.getHttpProxyHost());
        assertEquals(3128, properties.getHttpProxyPort());
        assertNull(properties.getHttpsProxyPort());
    }

    @Test
    void stateIsUpWhileServerListens() throws Exception {
        try (ServerSocket db = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            System.setProperty("platform.clusterDb", "127.0.0.1:" + db.getLocalPort());
            System.setProperty("platform.datagrid", "127.0.0.1:1");
            assertEquals(ClusterDbState.UP, PlatformFactory.getClusterDbState());
            assertEquals(DatagridState.DOWN, PlatformFactory.getDatagridState());
        }
    }

    @Test
    void missingDelegateGivesProviderException() throws Exception {
        expectProviderException(PlatformFactory.class, "platformFactoryImplName", "delegate",
                PlatformFactory::getClusterDbState);
        expectProviderException(HttpFactory.class, "httpFactoryImplName", "httpFactoryDelegate",
                HttpFactory::createHttpProperties);
    }

    private static void expectProviderException(Class<?> factory, String nameField, String delegateField,
            Executable call) throws Exception {
        Field name = factory.getDeclaredField(nameField);
        Field delegate = factory.getDeclaredField(delegateField);
        name.setAccessible(true);
        delegate.setAccessible(true);
        Object oldName = name.get(null);
        Object oldDelegate = delegate.get(null);
        name.set(null, "com.jaltatia.NoSuchImpl");
        delegate.set(null, null);
        try {
            assertThrows(ProviderException.class, call);
        } finally {
            name.set(null, oldName);
            delegate.set(null, oldDelegate);
        }
    }
}
