/*
 * Round-trips the station and location models through the JSON readers and writers that
 * CCSResource registers in RESTEasy. Data is written by wrapping it in a CCSRestRequest and using
 * the factory's writer for that class. It is read back either with the factory's reader for
 * CCSResourceInstance or with the reader a CCSResource deserializer hands out, using the generic
 * type that deserializer reports. The assertions check that nested lists and objects come back
 * unchanged.
 */
package com.jaltatia.asm.ppm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.ppm.mega.common.CCSResource;
import com.jaltatia.asm.ppm.mega.model.MegaLocation;
import com.jaltatia.asm.ppm.mega.model.Station;
import com.jaltatia.asm.ppm.mega.model.restresp.CCSResourceInstance;
import com.jaltatia.asm.ppm.mega.model.restresp.CCSRestRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.junit.jupiter.api.Test;

/** The mega model goes through the readers and writers CCSResource registers in RESTEasy. */
@SuppressWarnings({ "rawtypes", "unchecked" })
class CCSResourceTest {

    // Every provider call passes these empty annotations and the JSON media type, with null for
    // the headers.
    private static final Annotation[] NONE = new Annotation[0];
    private static final MediaType JSON = MediaType.APPLICATION_JSON_TYPE;

    private static Object read(MessageBodyReader reader, Class<?> cls, Type type, byte[] json) throws Exception {
        return reader.readFrom(cls, type, NONE, JSON, null, new ByteArrayInputStream(json));
    }

    // Wraps the data in a CCSRestRequest, the class the writer is looked up for, and returns the
    // written bytes as UTF-8 text.
    private static String write(Object data) throws Exception {
        CCSRestRequest<Object> request = new CCSRestRequest<>();
        request.setData(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageBodyWriter writer = ResteasyProviderFactory.getInstance()
                .getMessageBodyWriter(CCSRestRequest.class, CCSRestRequest.class, NONE, JSON);
        writer.writeTo(request, CCSRestRequest.class, CCSRestRequest.class, NONE, JSON, null, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void stationRequestReadsBackAsInstanceAndLocationsAsList() throws Exception {
        String buttons = "\"buttonConfig\":[{\"button\":1,\"feature\":\"call-appr\"}]";
        String dials = "\"oneTouchDialList\":[{\"label\":\"Desk\",\"destination\":\"4712\"}]";
        // notInModel is not a Station field, and the read still succeeds.
        Station station = CCSResource.STATION.getModelObjectReader().readValue("{\"id\":\"st-1\",\"number\":\"4711\","
                + "\"name\":\"Lobby\",\"isactive\":true,\"notInModel\":1," + buttons + "," + dials + "}");
        String json = write(station);
        // Passing json as the message prints the written text if the check fails.
        assertTrue(json.contains(buttons) && json.contains(dials), json);

        // The generic type from STATION's single deserializer makes the reader build a
        // CCSResourceInstance<Station>.
        Type stationType = CCSResource.STATION.getSingleDeserializer().getGenericType().getType();
        CCSResourceInstance<Station> back = (CCSResourceInstance<Station>) read(ResteasyProviderFactory.getInstance()
                .getMessageBodyReader(CCSResourceInstance.class, stationType, NONE, JSON),
                CCSResourceInstance.class, stationType, json.getBytes(StandardCharsets.UTF_8));
        assertEquals(station, back.getData());
        // The JSON field number comes back through getExtension.
        assertEquals("4711", back.getData().getExtension());

        // RESTEasy keeps one provider instance per class (the first resource's, STATION's): the other
        // resources' readers are used as CCSResource hands them out
        String ipMap = "\"ipAddressMap\":[{\"startIp\":\"10.0.0.1\",\"endIp\":\"10.0.0.99\"}]";
        String vlan = "\"vlanParameters\":{\"vlanNumber\":12,\"vlanTest\":true}";
        // Each list entry wraps its location in a data object; the first carries the nested VLAN
        // object and the IP range list.
        ArrayList<CCSResourceInstance<MegaLocation>> locations = (ArrayList) read(
                CCSResource.LOCATION.getArrayListDeserializer().getMessageBodyReader(), ArrayList.class,
                CCSResource.LOCATION.getArrayListDeserializer().getGenericType().getType(),
                ("[{\"data\":{\"name\":\"HQ\"," + vlan + "," + ipMap + "}},{\"data\":{\"name\":\"Branch\"}}]")
                        .getBytes(StandardCharsets.UTF_8));
        assertEquals("HQ", locations.get(0).getData().getName());
        json = write(locations.get(0).getData());
        assertTrue(json.contains(vlan) && json.contains(ipMap), json);
        // The second location, which has only a name, is read as well.
        assertEquals("Branch", locations.get(1).getData().getName());
    }
}
