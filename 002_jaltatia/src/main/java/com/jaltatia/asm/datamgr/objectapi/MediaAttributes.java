package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Objects;

/**
 * Media filtering of an application or conference factory: which media the offer must (not)
 * carry, how they are matched and what to do when there is no SDP.
 * The enum names are the strings stored in the database columns.
 */
public class MediaAttributes implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum MediaAccepts { YES, NO, DONT_CARE }

    public enum MatchType { ALL, ANY }

    public enum IfNoSdp { INVOKE, SKIP }

    private final boolean doMediaFiltering;
    private final MediaAccepts audio;
    private final MediaAccepts video;
    private final MediaAccepts text;
    private final MatchType matchType;
    private final IfNoSdp ifNoSdp;

    public MediaAttributes(boolean doMediaFiltering, MediaAccepts audio, MediaAccepts video, MediaAccepts text,
                           MatchType matchType, IfNoSdp ifNoSdp) {
        this.doMediaFiltering = doMediaFiltering;
        this.audio = audio;
        this.video = video;
        this.text = text;
        this.matchType = matchType;
        this.ifNoSdp = ifNoSdp;
    }

    public MediaAttributes(MediaAttributes that) {
        this(that.doMediaFiltering, that.audio, that.video, that.text, that.matchType, that.ifNoSdp);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MediaAttributes)) {
            return false;
        }
        MediaAttributes o = (MediaAttributes) obj;
        return doMediaFiltering == o.doMediaFiltering && audio == o.audio && video == o.video && text == o.text
            && matchType == o.matchType && ifNoSdp == o.ifNoSdp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(doMediaFiltering, audio, video, text, matchType, ifNoSdp);
    }

    @Override
    public String toString() {
        return "MediaAttributes [doMediaFiltering=" + doMediaFiltering + ", audio=" + audio + ", video=" + video
            + ", text=" + text + ", matchType=" + matchType + ", ifNoSdp=" + ifNoSdp + "]";
    }
}
