package com.jaltatia.asm.ppm;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** J30: the mega model goes through the readers and writers CCSResource registers in RESTEasy. */
@SuppressWarnings({ "rawtypes", "unchecked" })
class CCSResourceTest {

    private static final Annotation[] NONE = new Annotation[0];
    private static final MediaType JSON = MediaType.APPLICATION_JSON_TYPE;

    private static Object read(MessageBodyReader reader, Class<?> cls, Type type, byte[] json) throws Exception {
        return reader.readFrom(cls, type, NONE, JSON, null, new ByteArrayInputStream(json));
    }

    @Test
    void stationRequestReadsBackAsInstanceAndLocationsAsList() throws Exception {
        Station station = CCSResource.STATION.getModelObjectReader()
                .readValue("{\"id\":\"st-1\",\"number\":\"4711\",\"name\":\"Lobby\",\"isactive\":true,\"notInModel\":1}");
        CCSRestRequest<Station> request = new CCSRestRequest<>();
        request.setData(station);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageBodyWriter writer = ResteasyProviderFactory.getInstance()
                .getMessageBodyWriter(CCSRestRequest.class, CCSRestRequest.class, NONE, JSON);
        writer.writeTo(request, CCSRestRequest.class, CCSRestRequest.class, NONE, JSON, null, out);

        Type stationType = CCSResource.STATION.getSingleDeserializer().getGenericType().getType();
        CCSResourceInstance<Station> back = (CCSResourceInstance<Station>) read(ResteasyProviderFactory.getInstance()
                .getMessageBodyReader(CCSResourceInstance.class, stationType, NONE, JSON),
                CCSResourceInstance.class, stationType, out.toByteArray());
        assertEquals(station, back.getData());
        assertEquals("4711", back.getData().getExtension());

        // RESTEasy keeps one provider instance per class (the first resource's, STATION's): the other
        // resources' readers are used as CCSResource hands them out
        ArrayList<CCSResourceInstance<MegaLocation>> locations = (ArrayList) read(
                CCSResource.LOCATION.getArrayListDeserializer().getMessageBodyReader(), ArrayList.class,
                CCSResource.LOCATION.getArrayListDeserializer().getGenericType().getType(),
                "[{\"data\":{\"name\":\"HQ\",\"ipAddressMap\":[{}]}},{\"data\":{\"name\":\"Branch\"}}]"
                        .getBytes(StandardCharsets.UTF_8));
        assertEquals("HQ", locations.get(0).getData().getName());
        assertEquals(1, locations.get(0).getData().getIpAddressMap().size());
        assertEquals("Branch", locations.get(1).getData().getName());
    }
}
