package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.datamgr.DMConstants;

import java.io.Serializable;

/**
 * This class is used by CacAccessElementData to hold information about a CAC location: the audio and multimedia
 * bandwidth and call counts in use.
 * <ul>
 * <li>The adjust methods add to the stored value; they don't set a new absolute.</li>
 * <li>The set methods replace the stored value.</li>
 * </ul>
 */
public class CacAccessElementLocation
implements
Serializable
{
    private static final long   serialVersionUID        = -882851034842205692L;

    private long                audioBandwidth          = 0;
    private long                multimediaBandwidth     = 0;
    private long                audioCallCount          = 0;
    private long                multimediaCallCount     = 0;


    public CacAccessElementLocation() {
    }


    /**
     * Argument order is audio bandwidth, multimedia bandwidth, audio call count, multimedia call
     * count. This differs from the toString order.
     */
    public CacAccessElementLocation(long audioBandwidth, long multimediaBandwidth, long audioCallCount,
            long multimediaCallCount) {
        this.audioBandwidth = audioBandwidth;
        this.multimediaBandwidth = multimediaBandwidth;
        this.audioCallCount = audioCallCount;
        this.multimediaCallCount = multimediaCallCount;
    }


    public long getAudioBandwidth() {
        return audioBandwidth;
    }


    public void setAudioBandwidth(long audioBandwidth) {
        this.audioBandwidth = audioBandwidth;
    }


    /**
     * No range check: a negative amount lowers the total, and the result may go below zero.
     */
    public void adjustAudioBandwidth(long audioBandwidth) {
        this.audioBandwidth += audioBandwidth;
    }


    public long getMultimediaBandwidth() {
        return multimediaBandwidth;
    }


    public void setMultimediaBandwidth(long multimediaBandwidth) {
        this.multimediaBandwidth = multimediaBandwidth;
    }


    public void adjustMultimediaBandwidth(long multimediaBandwidth) {
        this.multimediaBandwidth += multimediaBandwidth;
    }


    /**
     * Returns the current bandwidth allocation for the pool indicated (audio or multimedia).
     * 
     * @param whichPool The pool: 0 for audio, 1 for multimedia.
     * @return The audio bandwidth <em>total</em> (if whichPool is 0), if whichPool is 1,
     *         returns the multimedia bandwidth total. Any other pool returns zero.
     */
    public long getBandwidth(int whichPool) {
        // Pool 0 is audio and 1 is multimedia. Any other pool reads as zero rather than failing,
        // so a bad pool id cannot be told apart from an empty pool.
        if (whichPool == DMConstants.CacConstants.AUDIO) {
            return audioBandwidth;
        } else if (whichPool == DMConstants.CacConstants.MULTIMEDIA) {
            return multimediaBandwidth;
        } else {
            return 0;
        }
    }


    /**
     * Sets the absolute value of the bandwidth total (audio or multimedia) for the location represented by this
     * CacAccessElementLocation.
     * 
     * @param bandwidth the bandwidth quantity to set, <em>not</em> an adjust, but a <em>replace</em>.
     * @param whichPool The pool: 0 for audio, 1 for multimedia.
     */
    public void setBandwidth(long bandwidth, int whichPool) {
        if (whichPool == DMConstants.CacConstants.AUDIO) {
            audioBandwidth = bandwidth;
        } else if (whichPool == DMConstants.CacConstants.MULTIMEDIA) {
            multimediaBandwidth = bandwidth;
        } // N.B. other types are just not handled - invalid values are effectively ignored.
    }


    /**
     * Adjusts the stored bandwidth total (audio or multimedia) for the location represented by this
     * CacAccessElementLocation.
     * 
     * @param bandwidth the bandwidth quantity to adjust. This value is <em>added to</em> that location's bandwidth
     *        already present, and <em>does not replace</em> it.
     * @param whichPool The pool: 0 for audio, 1 for multimedia.
     */
    public void adjustBandwidth(long bandwidth, int whichPool) {
        // A negative bandwidth releases bandwidth. The total is not kept at or above zero.
        if (whichPool == DMConstants.CacConstants.AUDIO) {
            audioBandwidth += bandwidth;
        } else if (whichPool == DMConstants.CacConstants.MULTIMEDIA) {
            multimediaBandwidth += bandwidth;
        } // N.B. other types are just not handled - invalid values are effectively ignored.
    }


    public long getAudioCallCount() {
        return audioCallCount;
    }


    public void setAudioCallCount(long audioCallCount) {
        this.audioCallCount = audioCallCount;
    }


    public void adjustAudioCallCount(long audioCallCount) {
        this.audioCallCount += audioCallCount;
    }


    public long getMultimediaCallCount() {
        return multimediaCallCount;
    }


    public void setMultimediaCallCount(long multimediaCallCount) {
        this.multimediaCallCount = multimediaCallCount;
    }


    public void adjustMultimediaCallCount(long multimediaCallCount) {
        this.multimediaCallCount += multimediaCallCount;
    }


    /**
     * Same pool convention as getBandwidth: 0 audio, 1 multimedia, anything else returns 0.
     */
    public long getCallCount(int whichPool) {
        if (whichPool == DMConstants.CacConstants.AUDIO) {
            return audioCallCount;
        } else if (whichPool == DMConstants.CacConstants.MULTIMEDIA) {
            return multimediaCallCount;
        } else {
            return 0;
        }
    }


    /**
     * Sets the absolute value of the call count (audio or multimedia) for the location represented by this
     * CacAccessElementLocation.
     * 
     * @param callCount the call count to set, <em>not</em> an adjust, but a <em>replace</em>.
     * @param whichPool The pool: 0 for audio, 1 for multimedia.
     */
    public void setCallCount(long callCount, int whichPool) {
        if (whichPool == DMConstants.CacConstants.AUDIO) {
            audioCallCount = callCount;
        } else if (whichPool == DMConstants.CacConstants.MULTIMEDIA) {
            multimediaCallCount = callCount;
        } // N.B. other types are just not handled - invalid values are effectively ignored.
    }


    /**
     * Adjusts the stored call count (audio or multimedia) for the location represented by this
     * CacAccessElementLocation.
     * 
     * @param callCount The quantity to adjust. This value is <em>added to</em> that location's call count already
     *        present, and <em>does not replace</em> it.
     * @param whichPool The pool: 0 for audio, 1 for multimedia.
     */
    public void adjustCallCount(long callCount, int whichPool) {
        // A negative callCount decrements. Nothing stops the count going negative.
        if (whichPool == DMConstants.CacConstants.AUDIO) {
            audioCallCount += callCount;
        } else if (whichPool == DMConstants.CacConstants.MULTIMEDIA) {
            multimediaCallCount += callCount;
        } // N.B. other types are just not handled - invalid values are effectively ignored.
    }


    /**
     * @param other A comparison object to which this may equal.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        // instanceof is false for null, so equals(null) returns false. All four counters must
        // match.
        if (other instanceof CacAccessElementLocation) {
            CacAccessElementLocation that = (CacAccessElementLocation) other;
            result = this.audioBandwidth == that.audioBandwidth
                && this.audioCallCount == that.audioCallCount
                && this.multimediaBandwidth == that.multimediaBandwidth
                && this.multimediaCallCount == that.multimediaCallCount;
        }
        return result;
    }


    @Override
    public int hashCode() {
        // XOR of the four fields, cut to the low 32 bits. Equal objects hash equally, but
        // different ones can collide: (AB=1, AC=1, MB=0, MC=0) gives 1^1^0^0 = 0, the same as all
        // zeros. The fields are mutable, so changing one while the object is a hash key loses it.
        return (int) (audioBandwidth ^ audioCallCount ^ multimediaBandwidth ^ multimediaCallCount);
    }


    @Override
    public String toString() {
        return CacAccessElementLocation.class.getSimpleName() + "[" + "AC=" + audioCallCount + ",AB=" + audioBandwidth
            + ",MC=" + multimediaCallCount + ",MB=" + multimediaBandwidth + "]";
    }
}
