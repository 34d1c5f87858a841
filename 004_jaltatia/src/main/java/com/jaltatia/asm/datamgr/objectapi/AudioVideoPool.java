package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMConstants;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class provides audio and video bandwidth values as a unit.
 * The use of AtomicLong allows a single instance
 * of this class to be modified simultaneously in several threads without
 * synchronization.
 *
 * For compound and/or conditional operations such as adding several
 * AudioVideoPool instances together then verifying that the final result is
 * positive, this class uses the coarse-grain method of locking the current
 * instance.  Methods involving multiple instances must be carefully
 * implemented to avoid deadlock in this context, or are atomic updates
 * (the read and the update are in the same operation).
 *
 * Pool selectors: 1 is the video pool, 0 is the audio pool.
 */
public class AudioVideoPool implements Serializable
{
    private static final long serialVersionUID = -595749833654140046L;
    protected AtomicLong audio = null;
    protected AtomicLong video = null;
    private static final transient Logger log = AsmLogger.getLogger(AudioVideoPool.class);

    /**
     * Both pools start at zero.
     */
    public AudioVideoPool()
    {
    	audio = new AtomicLong(0L);
    	video = new AtomicLong(0L);
    } /**
     * This is the normal constructor for the class.
     * @param audio The amount of audio bandwidth in the pool
     * @param video The amount of video bandwidth in the pool
     */
    public AudioVideoPool(Long audio, Long video)
    {
    	// A null amount is treated as 0, so both AtomicLongs always exist.
    	if (audio == null)
    		audio = 0L;
    	if (video == null)
    		video = 0L;

    	this.audio = new AtomicLong(audio);
    	this.video = new AtomicLong(video);
    }

    /**
     * This is the copy constructor for the class.  It is used to copy an
     * existing AudioVideoPool instance.  Note that if this method is used
     * and the existing instance is being modified in another thread, there
     * is no guarantee about how coherent the state of this instance may be.
     *
     * @param locBw Existing bandwidth instance to copy
     */
    public AudioVideoPool(AudioVideoPool locBw)
    {
    	// Each value is read separately, so the copy may mix states if locBw changes meanwhile.
    	audio = new AtomicLong(locBw.audio.get());
    	video = new AtomicLong(locBw.video.get());
     }

    /**
     * Adjust the bandwidth in the indicated pool
     *
     * @param amount The amount of bandwidth to move into or out of the pool
     * @param whichPool Which pool to act on
     * @return The total bandwidth in the pool
     */
    public synchronized long adjust(Long amount, int whichPool)
    {
    	// Selector 1 means video and 0 means audio. Any other value logs an error, returns 0 and
    	// changes neither pool. A null amount throws on unboxing.
    	if (whichPool == DMConstants.CacConstants.MULTIMEDIA)
    		return video.addAndGet(amount);

		if (whichPool == DMConstants.CacConstants.AUDIO)
			return audio.addAndGet(amount);

		log.error("Unknown adjustment: amount=" + amount + ", pool=" + whichPool);
		return 0;
    }

    /**
     * Add the given amounts to both pools, multiplied by the sign
     *
     * @param amount The amounts to add or subtract
     * @param sign 1 to add, -1 to subtract
     */
    protected void adjust(AudioVideoPool amount, int sign)
    {
    	// This method takes no lock itself. add and subtract hold only this instance's lock, not
    	// the lock of amount. Example: sign -1 with A=64 V=128 lowers audio by 64 and video by
    	// 128.
    	audio.addAndGet(sign * amount.getAudio().get());
    	video.addAndGet(sign * amount.getVideo().get());
    }

    /**
     * Transfer bandwidth from one pool to another
     *
     * @param amount The amount of bandwidth to transfer
     * @param toPool The destination pool to transfer to
     * @return The amount of bandwidth transferred
     */
    public synchronized long transfer(long amount, int toPool)
    {
        long curAmt = 0;

        // Any toPool other than 1 moves video to audio, unlike adjust, which rejects unknown
        // selectors.
        if (toPool == DMConstants.CacConstants.MULTIMEDIA)
        {
        	// move audio bandwidth to video
            curAmt = Math.min(audio.get(), amount);
         	audio.addAndGet(-curAmt);
         	video.addAndGet(curAmt);
        } else
        {
        	// move video bandwidth to audio
            curAmt = Math.min(video.get(), amount);
        	video.addAndGet(-curAmt);
        	audio.addAndGet(curAmt);
        }

        return curAmt;
    }

    /**
     * Add two instances together
     *
     * @param amount The quantity to add to the instance
     */
    public synchronized void add(AudioVideoPool amount)
    {
    	adjust(amount, 1);
    }

    /**
     * Subtract two instances
     *
     * @param amount The quantity to subtract from the instance
     */
    public synchronized void subtract(AudioVideoPool amount)
    {
    	adjust(amount, -1);
   }

    /**
     * Set the value of one pool in this instance
     *
     * @param amount The amount to set the pool value to
     * @param whichPool The pool to set the value of
     */
    public synchronized void set(long amount, int whichPool)
    {
    	// Any selector other than 1 sets audio.
    	if (whichPool == DMConstants.CacConstants.MULTIMEDIA)
    		video.set(amount);
    	else
    		audio.set(amount);
    }

    /**
     * These three methods are not synchronized, and each updates the two values separately. They
     * must not run alongside other updates if both values need to change together.
     */
    public void clear()
    {
     	audio.set(0L);
     	video.set(0L);
    }

    public void abs()
    {
    	audio.set(Math.abs(audio.get()));
    	video.set(Math.abs(video.get()));
    }

    public void invert()
    {
    	audio.set(-audio.get());
    	video.set(-video.get());
    }

    /**
     * Set the state of this instance directly from the parameter
     *
     * @param bw The AudioVideoPool instance to set from
     */
    public synchronized void set(AudioVideoPool bw)
    {
    	// bw is read without taking its lock.
    	video.set(bw.getAmount(DMConstants.CacConstants.MULTIMEDIA));
    	audio.set(bw.getAmount(DMConstants.CacConstants.AUDIO));
    }

    /**
     * Get the quantity of bandwidth in a pool
     *
     * @param whichPool The pool to get the value of
     * @return The value of the pool requested
     */
    public Long getAmount(int whichPool)
    {
    	if (whichPool == DMConstants.CacConstants.MULTIMEDIA)
    		return video.get();
    	if (whichPool == DMConstants.CacConstants.AUDIO)
    		return audio.get();
    	// An unknown selector reads as 0.
    	return 0L;
    }

    /**
     * Get the value of the audio pool
     *
     * @return The audio pool value
     */
    public AtomicLong getAudio()
    {
        // This returns the live counter, so updates through it change this pool directly,
        // bypassing the lock.
        return audio;
    }

    /**
     * Get the value of the video pool
     *
     * @return The video pool value
     */
    public AtomicLong getVideo()
    {
        return video;
    }

    public long getAudioValue()
    {
    	return audio.get();
    }
    public long getVideoValue()
    {
    	return video.get();
    }
    
    public String toString()
    {
        return "A=" + audio + " V=" + video;
    } 

    public String fullToString()
    {
        return getTotal() + " (" + this.toString() + ")";
    }
    /**
     * Add the audio and video values and return the result
     *
     * @return the sum of the audio and video pool values
     */
    public Long getTotal()
    {
        return audio.get() + video.get();
    }

    /**
     * Indicate if both pool values are zero
     *
     * @return true iff the audio and video pool values are both zero
     */
    public boolean isEmpty() {
    	return (audio.get() == 0L) && (video.get() == 0L);
    }

    public boolean equals(Object o) {
    	if (o == null)
    		return false;
    	
    	if (o == this)
    		return true;
    	
		if (o instanceof AudioVideoPool) {
			AudioVideoPool other = (AudioVideoPool) o;

			// Equality uses the current values, so it can change as the pools are adjusted.
			return ((audio == null) ? (other.audio == null) : (audio.get() == other.audio.get()))
			    && ((video == null) ? (other.video == null) : (video.get() == other.video.get()));
		}

		return false;
    }

    public int hashCode() {
    	// Pools that are equal have equal totals and so hash alike. Example: A=3 V=5 gives 32*8 =
    	// 256; A=5 V=3 hashes the same but is not equal.
    	return (32 * ((audio == null) ? -1 : getTotal().intValue()));
    }

}
