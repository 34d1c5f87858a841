package com.jaltatia.asm.datamgr;

/**
 * One change found when a DAO reloads: the old value and the new one (null when added/removed).
 */
public class OldNewDataDiffs {

    private final Object oldValue;
    private final Object newValue;

    public OldNewDataDiffs(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /** True when there is nothing to report (no value on either side). */
    public boolean isEmpty() {
        return oldValue == null && newValue == null;
    }
}
