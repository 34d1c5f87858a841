package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.datamgr.DMConstants;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Network bandwidth used between two endpoints.
 */
public class AVBBandwidth extends AudioVideoPool {

    private static final long serialVersionUID = -595749833654140046L;
    private AtomicLong borrowed = null;
    /**
     * While true, audio, video and borrowed are kept at 0.
     */
    private boolean isInfinite = false;

    /**
     * Default no-arg constructor. Sets the borrowed bandwidth to 0 and infinite
     * to false.
     */
    public AVBBandwidth() {
        borrowed = new AtomicLong(0L);
    }

    /**
     * Constructor. Audio and video both -1 mean infinite bandwidth.
     */
    public AVBBandwidth(Long audio, Long video, Long borrowed) {
        super(audio, video);
        // Both audio and video set to -1 mark infinite bandwidth and are stored as 0. (-1, 5)
        // stays finite, with negative audio.
        if (isInfinite(this)) {
            this.audio.set(0);
            this.video.set(0);
            isInfinite = true;
        } else {
            isInfinite = false;
        }
        // A null borrowed amount counts as 0.
        if (borrowed == null) {
            borrowed = 0L;
        }
        this.borrowed = new AtomicLong(borrowed);
    }

    /**
     * Constructor. Sets the borrowed bandwidth to 0. Audio and video both -1
     * mean infinite bandwidth.
     */
    public AVBBandwidth(Long audio, Long video) {
        super(audio, video);

        if (isInfinite(this)) {
            this.audio.set(0);
            this.video.set(0);
            isInfinite = true;
        } else {
            isInfinite = false;
        }

        borrowed = new AtomicLong(0L);
    }

    /**
     * Constructor creates an object with audio, video and borrowed quantities
     * as indicated by the whichpool value.
     * 
     * @param amount
     */
    public AVBBandwidth(long amount, int whichPool) {
        // A whichPool outside 0 to 2 leaves an all-zero finite object.
        this(0L, 0L);
        if (whichPool == DMConstants.CacConstants.AUDIO) {
            adjust(amount, DMConstants.CacConstants.AUDIO);
        } else if (whichPool == DMConstants.CacConstants.MULTIMEDIA) {
            adjust(amount, DMConstants.CacConstants.MULTIMEDIA);
        } else if (whichPool == DMConstants.CacConstants.BORROW) {
            adjust(amount, DMConstants.CacConstants.BORROW);
        }
    }

    /**
     * Copy constructor
     */
    public AVBBandwidth(AVBBandwidth bw) {
        super(bw);
        // A new counter is created, so the copy's borrowed value is independent of bw.
        borrowed = new AtomicLong(bw.borrowed.get());
        isInfinite = bw.isInfinite;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void set(AudioVideoPool bw) {
        // Only AVBBandwidth arguments are applied. Any other pool leaves this object unchanged.
        if (bw instanceof AVBBandwidth) {
            AVBBandwidth avb = (AVBBandwidth) bw;
            // The borrowed value is copied into this object's own counter, so the two objects
            // stay independent.
            borrowed.set(avb.borrowed.get());
            isInfinite = avb.isInfinite || isInfinite(bw);
            if (isInfinite) {
                borrowed.set(0);
                video.set(0);
                audio.set(0);
            } else {
                super.set(bw);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void set(long amount, int whichPool) {
        // Does not touch the infinite flag.
        if (whichPool == DMConstants.CacConstants.BORROW) {
            borrowed.set(amount);
        } else {
            super.set(amount, whichPool);
        }
    }

    /**
     * Adds the bw to this container.
     * 
     * @param bw
     */
    protected void adjust(AVBBandwidth bw, int sign) {
        // The flag is taken from bw alone. Adding or subtracting an infinite bw makes this
        // infinite, and a finite bw makes it finite. Not synchronized itself; add and subtract
        // hold the lock.
        isInfinite = bw.isInfinite || isInfinite(bw);
        if (isInfinite) {
            borrowed.set(0);
            video.set(0);
            audio.set(0);
        } else {
            borrowed.addAndGet(sign * bw.getBorrowed().get());
            super.adjust(bw, sign);
        }
    }

    /**
     * Adds the bw to this container.
     * 
     * @param bw
     */
    @Override
    public synchronized void add(AudioVideoPool bw) {
        if (bw instanceof AVBBandwidth) {
            adjust((AVBBandwidth) bw, 1);
        } else {
            // A plain pool leaves borrowed and the infinite flag untouched.
            super.adjust(bw, 1);
        }
    }

    /**
     * Subtracts the amount in bw from this object.
     * 
     * @param bw
     */
    public synchronized void subtract(AudioVideoPool bw) {
        if (bw instanceof AVBBandwidth) {
            adjust((AVBBandwidth) bw, -1);
        } else {
            super.adjust(bw, -1);
        }
    }

    /**
     * Transfers <code>amt</code> units of bandwidth from video to audio bucket
     * and then to the borrowed bucket.
     * 
     * @param amt
     */
    public synchronized void borrow(Long amt) {
        // The audio plus video sum is unchanged. Example: A=2 V=10 B=0, borrow(3) gives A=5 V=7
        // B=3.
        borrowed.addAndGet(amt);
        video.addAndGet(-amt);
        audio.addAndGet(amt);
    }

    /**
     * Basic accessor
     * 
     * @return Returns the borrowed.
     */
    public AtomicLong getBorrowed() {
        // Returns the live counter. Changes made through it bypass this object's lock.
        return borrowed;
    }

    /**
     * Gets the amount Bandwidth for the particular pool. Borrowed is 2.
     * Everything goes up the chain so the order is preserved
     * 
     * @param whichPool
     *            0: Audio 1: Video 2: Borrowed
     * @return
     */
    public Long getAmount(int whichPool) {
        if (whichPool == DMConstants.CacConstants.BORROW) {
            return borrowed.get();
        }

        return super.getAmount(whichPool);
    }

    /**
     * 
     * Increase the particular pool in this object by amount. amount can be a
     * negative value
     * 
     * @param amount
     *            the amount increased or decreased. Can be negative
     * @param whichPool
     *            0: Audio 1: Video 2: Borrowed
     */
    @Override
    public synchronized long adjust(Long amount, int whichPool) {
        // Any positive amount, in any pool, clears the infinite flag. The pools keep their current
        // values.
        if (isInfinite && amount > 0) {
            isInfinite = false;
        }

        if (whichPool == DMConstants.CacConstants.BORROW) {
            return borrowed.addAndGet(amount);
        }

        return super.adjust(amount, whichPool);
    }

    /**
     * Get the total bandwidth
     * 
     * @return
     */
    public Long getAVBTotal() {
        return getTotal() + borrowed.get();
    }

    /**
     * @return true if borrowed is 0 and the audio and video pools are empty
     */
    @Override
    public boolean isEmpty() {
        // The infinite flag is not consulted.
        if (borrowed.get() != 0) {
            return false;
        }

        return super.isEmpty();
    }

    /**
     * Prints the object as A=<audio> V=<video> B=<borrowed>
     * 
     * @return
     */
    @Override
    public String toString() {
        return isInfinite ? "infinite" : "A=" + audio + " V=" + video + " B="
                + borrowed;
    }

    /**
     * Prints the object as Infinite: <boolean>, total: <total> (A=<audio>
     * V=<video> B=<borrowed>)
     * 
     * @return
     */
    @Override
    public String fullToString() {
        return "Infinite: " + isInfinite + ", total=" + getTotal() + " ("
                + toString() + ")";
    }

    /**
     * Sets all pools to their absolute values.
     */
    @Override
    public void abs() {
        super.abs();
        borrowed.set(Math.abs(borrowed.get()));
    }

    /**
     * Invert all values.
     */
    @Override
    public void invert() {
        super.invert();
        borrowed.set(-borrowed.get());
    }

    /**
     * @return the infinite
     */
    public boolean isInfinite() {
        return isInfinite;
    }

    /**
     * Sets the isInfinite flag and, when infinite, the audio and video pools
     * to 0.
     * 
     * @param isInfinite
     */
    public void setIsInfinite(boolean isInfinite) {
        // Unlike clear(), this leaves borrowed as it is.
        this.isInfinite = isInfinite;
        if (isInfinite) {
            audio.set(0);
            video.set(0);
        }
    }

    /**
     * This is if a bw object can have a negative number.. If audio is
     * negative, it borrows from the other containers audio and causes a
     * negative total. Same for video
     */
    public synchronized void normalize() {
        // Only one negative pool is handled per call, audio first. Example: A=-4 V=10 gives A=0
        // V=6 B=+4. Example: A=10 V=-3 gives A=7 V=0 B=-3.
        if (audio.get() < 0) {
            borrow(-audio.get());
        } else if (video.get() < 0) {
            borrow(video.get());
        }
    }

    /**
     * Checks whether both audio and video of the given pool are -1.
     * 
     * @param bw
     * @return
     */
    private boolean isInfinite(AudioVideoPool bw) {
        // Reads the raw values, so it only detects the sentinel before the pools are zeroed.
        return bw.audio.get() == -1 && bw.video.get() == -1;
    }

    /**
     * Resets the object to infinite bandwidth with all pools set to 0.
     */
    @Override
    public synchronized void clear() {
        // Clearing yields infinite bandwidth, not an empty finite pool.
        audio.set(0L);
        video.set(0L);
        borrowed.set(0L);
        isInfinite = true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj instanceof AVBBandwidth) {
            AVBBandwidth avb = (AVBBandwidth) obj;
            return (audio == null ? avb.audio == null : audio.get() == avb.audio
                    .get())
                    && (video == null ? avb.video == null : video.get() == avb.video
                            .get())
                    && (borrowed == null ? avb.borrowed == null
                            : (borrowed.get() == avb.borrowed.get() && isInfinite == avb.isInfinite));
        }

        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
