/*
 * A mutable pair of a station extension string and a video-capability flag. Both fields take part
 * in equals, hashCode and toString, so two instances are equal only when the extension and the
 * flag both match. A null extension is allowed and compared null-safely.
 */
package com.jaltatia.ustore.objectapi;

public class StationData {

    private String stationExtension;
    private boolean isVideoCapable;

    public StationData(String stationExtension, boolean isVideoCapable) {
        super();
        this.stationExtension = stationExtension;
        this.isVideoCapable = isVideoCapable;
    }

    public String getStationExtension() {
        return stationExtension;
    }

    public void setStationExtension(String stationExtension) {
        this.stationExtension = stationExtension;
    }

    public boolean isVideoCapable() {
        return isVideoCapable;
    }

    public void setVideoCapable(boolean isVideoCapable) {
        this.isVideoCapable = isVideoCapable;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The flag adds 1231 for true or 1237 for false, and the extension hash is then folded in
        // with 31 * result. Changing either field through a setter changes the hash.
        result = prime * result + (isVideoCapable ? 1231 : 1237);
        result = prime * result + ((stationExtension == null) ? 0 : stationExtension.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match is required, so subclasses never compare equal to a plain StationData.
        if (getClass() != obj.getClass())
            return false;
        StationData other = (StationData) obj;
        if (isVideoCapable != other.isVideoCapable)
            return false;
        if (stationExtension == null) {
            if (other.stationExtension != null)
                return false;
        } else if (!stationExtension.equals(other.stationExtension))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "StationData [stationExtension=" + stationExtension + ", isVideoCapable=" + isVideoCapable + "]";
    }

}
