/*
 * Sorts the names of monitored entities into lists by status, once, in the constructor. Every name
 * goes into the all list, and names with status DOWN, NOTMONITORED or PARTIALLYUP also go into the
 * matching list. The getters hand out the lists themselves, so a caller's change to one shows in
 * the summary.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Names of the monitored SIP entities, by their monitoring status.
 */
public class MonitorSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> all = new ArrayList<String>();
    private final List<String> down = new ArrayList<String>();
    private final List<String> notMonitored = new ArrayList<String>();
    private final List<String> partiallyUp = new ArrayList<String>();

    /** Sorts the entities by status; null gives an empty summary. */
    public MonitorSummary(Collection<MonitoredEntity> entities) {
        if (entities == null) {
            return;
        }
        // Duplicates are kept: an entity passed twice appears twice in every list it belongs to. A
        // null status makes the enum switch throw NullPointerException.
        for (MonitoredEntity entity : entities) {
            all.add(entity.getName());
            switch (entity.getStatus()) {
                case DOWN:
                    down.add(entity.getName());
                    break;
                case NOTMONITORED:
                    notMonitored.add(entity.getName());
                    break;
                case PARTIALLYUP:
                    partiallyUp.add(entity.getName());
                    break;
                // Any other status adds the name to the all list only.
                default:
                    break;
            }
        }
    }

    public List<String> getAll() {
        return all;
    }

    public List<String> getDown() {
        return down;
    }

    public List<String> getNotMonitored() {
        return notMonitored;
    }

    public List<String> getPartiallyUp() {
        return partiallyUp;
    }
}
