package com.jaltatia.asm.datamgr;

/**
 * Interface for business logic DMs to specify the DMs which they use.
 */
public interface BLDMEnumType {
    /**
     * Returns the data manager this constant stands for; BusinessLogicDM.getStatus reads its
     * status.
     */
    public DataMgr get();
}
