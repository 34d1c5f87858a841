package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.io.Serializable;
import java.util.Objects;

/**
 * One entry of the shared key/value data of the DDL: its key, the user community it belongs to,
 * the member that owns it and the data itself.
 */
public class DataDistLayerData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataDistLayerDataKey key;
    private final Long userCommId;
    private DataDistLayerMemberAddr ownerId;
    private Object data;

    /** New entry, owned by this process's intra-cluster member (null while there is none). */
    public DataDistLayerData(DataDistLayerDataKey key, Long userCommId) {
        this.key = key;
        this.userCommId = userCommId;
        DDLIntraClusterMember member = DataDistLayerFactory.getInstance().getIntraClusterMember();
        this.ownerId = member == null ? null : member.getMyId();
    }

    /** Copy with its own key, so the copy's key can be changed. */
    public DataDistLayerData(DataDistLayerData other) {
        this.key = other.key == null ? null : new DataDistLayerDataKey(other.key);
        this.userCommId = other.userCommId;
        this.ownerId = other.ownerId;
        this.data = other.data;
    }

    public DataDistLayerDataKey getKey() {
        return key;
    }

    public Long getUserCommId() {
        return userCommId;
    }

    public DataDistLayerMemberAddr getOwnerId() {
        return ownerId;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The leader finds stored entries by equals (List.remove/contains) with copies sent over the cluster. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataDistLayerData)) {
            return false;
        }
        DataDistLayerData other = (DataDistLayerData) obj;
        return Objects.equals(key, other.key) && Objects.equals(userCommId, other.userCommId)
            && Objects.equals(ownerId, other.ownerId) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, userCommId);
    }

    @Override
    public String toString() {
        return "DataDistLayerData[key=" + key + ", userCommId=" + userCommId + ", owner=" + ownerId
            + ", data=" + data + "]";
    }
}
