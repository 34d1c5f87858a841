/*
 * Stand-in for the platform's MsmlHelper backend (loaded by MsmlHelper by name): MSML identifiers
 * in the RFC 5707 form, "conf:" + call ID for a call and "conn:" + the participant's address for a
 * participant's connection.
 */
package com.jaltatia.collaboration.call.media;

import com.jaltatia.collaboration.call.Call;
import com.jaltatia.collaboration.call.Participant;

public enum MsmlHelperSingleton implements MsmlHelperInterface {
    INSTANCE;

    public String getMsmlId(Call call) {
        return "conf:" + call.getId();
    }

    public String getMsmlId(Participant participant) {
        return "conn:" + participant.getHandle() + "@" + participant.getDomain();
    }
}
