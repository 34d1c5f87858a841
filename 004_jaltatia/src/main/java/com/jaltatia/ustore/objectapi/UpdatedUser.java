/*
 * Immutable pair of a user id and the millisecond time at which that user's contacts changed. Both
 * are primitives, so neither can be null.
 */
package com.jaltatia.ustore.objectapi;

/**
 * A user whose contacts changed, with the time (ms) of the change.
 */
public class UpdatedUser {
    private final long csUserId;
    private final long updateTimeMillis;

    public UpdatedUser(long csUserId, long updateTimeMillis) {
        this.csUserId = csUserId;
        this.updateTimeMillis = updateTimeMillis;
    }

    public long getCsUserId() {
        return csUserId;
    }

    public long getUpdateTimeMillis() {
        return updateTimeMillis;
    }

    @Override
    public String toString() {
        return "UpdatedUser [csUserId=" + csUserId + ", updateTimeMillis=" + updateTimeMillis + "]";
    }
}
