package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DTO to store information about the bandwidth in use, keyed by id.
 */
public class CacBandwidthInUse
implements
Serializable
{
    private static final long                     serialVersionUID = 368090538566960838L;

    /**
     * The time stamp of this data. It is transient and is reset to the current time when the object is deserialized.
     */
    private transient Long                        timeStamp = System.currentTimeMillis();
    /**
     * The bandwidth pools in use, keyed by id.
     */
    private Map<Long, AudioVideoPool>             data             = null;


    public CacBandwidthInUse() {
        data = new ConcurrentHashMap<Long, AudioVideoPool>(
                            16,
                            (float) 0.8,
                            1);
    }


    /**
     * Unchecked cast: value types are not checked here. A non-AudioVideoPool value fails with
     * ClassCastException only when it is read as one.
     */
    @SuppressWarnings ("unchecked")
    public CacBandwidthInUse(Map<Long, ?> data) {
        this.data = (Map<Long, AudioVideoPool>) data;
    }


    public Long getTimeStamp() {
        return timeStamp;
    }


    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }


    /**
     * This creates an expiration delay that is 10 seconds more than the remaining connection preserved period.
     * 
     * @return The number of milli-seconds after which to expire this data frame.
     */ 
    public Long expirationTimeDelay() {
        // Example: a preserved time of 60000 ms and a time stamp 5000 ms old give 60000 - 5000 +
        // 10000 = 65000 ms. The result turns negative once the elapsed time exceeds the preserved
        // time plus 10 s. A null time stamp throws on unboxing.
        return AsmSettings.getConnectionPreservedTime()         // The connection preserved period.
            - (System.currentTimeMillis() - timeStamp)  // Subtract the time elapsed since the time stamp.
            + 10000L;                                   // Add time sufficient for the system to respond.
    }


    /** 
     * @return the data
     */
    public Map<Long, AudioVideoPool> getData() {
        return data;
    }


    /**
     * @param data the data to set
     */
    public void setData(Map<Long, AudioVideoPool> data) {
        this.data = data;
    }


    @Override
    public String toString() {
        // The time stamp may be null after setTimeStamp(null); it is then shown as "now".
        String time = "now";
        if (timeStamp != null) {
            time = new Date(timeStamp).toString();
        }
        return CacBandwidthInUse.class.getSimpleName() + "[" + "As of " + time + ", data is " + data + "]";
    }


    /**
     * Writes this object using default serialization.
     * 
     * @param oos The object stream into which to write.
     * @throws IOException If writing fails.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // timeStamp is transient, so it is never written. The receiver's readObject supplies a
        // fresh value.
        oos.defaultWriteObject();
    }


    /**
     * Reads this object using default serialization, then sets the transient timeStamp to the current time.
     * 
     * @param ois The object stream from which to read.
     * @throws ClassNotFoundException If a class of a serialized object cannot be found.
     * @throws IOException If reading fails.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        // Field initializers do not run on deserialization, so timeStamp would stay null.
        // Resetting it also makes the expiration delay count from arrival here.
        timeStamp = System.currentTimeMillis();
    }
}
