/*
 * Stand-in for the platform's speech service (a VoiceXML browser on a speech server): no script is
 * run; the dialog is reported STARTED and then EXITED with no return variables, on another thread,
 * or ERROR_EVENT when the item has no script or the participant is in no call.
 */
package com.jaltatia.collaboration.call.speech.search;

import com.jaltatia.collaboration.call.Participant;
import com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogCause;
import com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogItem;
import com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogListener;
import java.net.URI;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class SpeechFactoryImpl implements SpeechFactoryInterface, SpeechService {

    public static void start() {
        SpeechFactory.setInstance(new SpeechFactoryImpl());
    }

    public VoiceXMLDialogItem createVoiceXMLDialogItem() {
        return new VoiceXMLDialogItem() {
            private URI script;

            public URI getVoiceXMLScript() {
                return script;
            }

            public VoiceXMLDialogItem setVoiceXMLScript(URI uri) {
                script = uri;
                return this;
            }
        };
    }

    public SpeechService createSpeechService() {
        return this;
    }

    public UUID startVoiceXMLDialog(Participant participant, VoiceXMLDialogItem item, VoiceXMLDialogListener listener) {
        UUID id = UUID.randomUUID();
        boolean ok = item.getVoiceXMLScript() != null && participant.getCall() != null;
        CompletableFuture.runAsync(() -> {
            if (ok) {
                listener.dialogEvent(id, Collections.<String, Object>emptyMap(), VoiceXMLDialogCause.STARTED);
            }
            listener.dialogEvent(id, Collections.<String, Object>emptyMap(), ok ? VoiceXMLDialogCause.EXITED : VoiceXMLDialogCause.ERROR_EVENT);
        });
        return id;
    }
}
