/*
 * Starts a VoiceXML dialog for the calling party of each intercepted call and lets the call
 * proceed once the dialog reports back. callIntercepted points a dialog item at a fixed script
 * URI, passes it with a listener bound to the calling party to the speech service, and logs the
 * returned request id.
 */
package com.jaltatia.collaboration.call.speech.voicexml.sample;

import com.jaltatia.collaboration.call.Call;
import com.jaltatia.collaboration.call.CallListenerAbstract;
import com.jaltatia.collaboration.call.Participant;
import com.jaltatia.collaboration.call.speech.search.SpeechFactory;
import com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogCause;
import com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogItem;
import com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogListener;
import com.jaltatia.collaboration.util.logger.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

public class SampleVoiceXMLDialog extends CallListenerAbstract
{
    /**
     * An inner, non-static class, so it can use the outer instance's logger; one is created per
     * intercepted call.
     */
    public class MyVoiceXMLDialogListener implements VoiceXMLDialogListener
    {
        private final Participant participant;

        public MyVoiceXMLDialogListener(Participant participant) {
            this.participant = participant;
        }

        @Override
        public void dialogEvent(UUID requestId, Map<String, Object> names, VoiceXMLDialogCause dialogEvent)
        {
            logger.info("VoiceXML dialog completed for " + participant);
            // Runs for any cause value, and the returned variables are not read.
            participant.getCall().allow();
        }

    }

    private final Logger logger = Logger.getLogger(SampleVoiceXMLDialog.class);

    @Override
    public void callIntercepted(Call call)
    {
        VoiceXMLDialogItem voiceXMLDialogItem = SpeechFactory.createVoiceXMLDialogItem();
        try {
            URI documentUrl = new URI("http://speechserver.example/test.vxml");
            voiceXMLDialogItem.setVoiceXMLScript(documentUrl);
            MyVoiceXMLDialogListener voiceXMLDialogListener = new MyVoiceXMLDialogListener(call.getCallingParty());
            UUID requestId = SpeechFactory.createSpeechService().startVoiceXMLDialog(call.getCallingParty(), voiceXMLDialogItem, voiceXMLDialogListener);
            logger.info("VoiceXML dialog started with requestId " + requestId.toString());
        }
        catch (URISyntaxException e) {
            // Only the fixed URI string can raise this, and in that case no dialog is started.
            logger.error("Failed to start VoiceXML dialog", e);
        }
    }
}
