/*
 * Base for data managers whose health is the combined health of the sub-managers they list in
 * getDMUsages; subclasses supply init and that list, and getStatus folds the listed statuses into
 * one.
 */
package com.jaltatia.asm.datamgr;

import java.util.EnumSet;

/**
 * Base class used to combine the status information from all the Data Managers
 * that the Business Logic uses.
 */
public abstract class BusinessLogicDM extends DataMgr {

    @Override
    public abstract void init();

    public abstract EnumSet<? extends BLDMEnumType> getDMUsages();

    @Override
    public Status getStatus() {
        EnumSet<? extends BLDMEnumType> eSet = getDMUsages();
        Status status = Status.OKAY;
        if (eSet != null) {
            for (BLDMEnumType dmType : eSet) {
                Status dmStatus = dmType.get().getStatus();
                switch (dmStatus) {
                case FAIL:
                    return dmStatus;
                case PARTIAL:
                    if (status.compareTo(Status.PARTIAL) < 0) {
                        status = dmStatus;
                    }
                    break;
                case UNINITIALIZED:
                    if (status.compareTo(Status.UNINITIALIZED) < 0) {
                        status = dmStatus;
                    }
                    break;
                case OKAY:
                    // Do nothing
                    break;
                default:
                    return Status.FAIL;
                }
            }
        }
        return status;
    }

}
