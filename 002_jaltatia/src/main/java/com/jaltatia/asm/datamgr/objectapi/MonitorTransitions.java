package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The last few status changes of a monitored object, oldest first, kept in time order.
 */
public class MonitorTransitions<S> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int max;
    private final LinkedList<MonitorTransition<S>> transitions = new LinkedList<MonitorTransition<S>>();

    public MonitorTransitions(int max) {
        this.max = max;
    }

    /** Records a change now; returns the latest status. */
    public S update(S status, String reason) {
        return update(status, reason, System.currentTimeMillis());
    }

    /** Records a change at the given time (ms); returns the latest status. */
    public synchronized S update(S status, String reason, long time) {
        int index = transitions.size();
        while (index > 0 && transitions.get(index - 1).getTime() > time) {
            index--;
        }
        transitions.add(index, new MonitorTransition<S>(status, reason, time));
        while (transitions.size() > max) {
            transitions.removeFirst();
        }
        return transitions.getLast().getStatus();
    }

    public synchronized MonitorTransition<S> getLastTransition() {
        return transitions.isEmpty() ? null : transitions.getLast();
    }

    /** Time (ms) of the last change to the given status, 0 if none is kept. */
    public synchronized long getLastTransitionOfType(S status) {
        for (int i = transitions.size() - 1; i >= 0; i--) {
            if (transitions.get(i).getStatus() == status) {
                return transitions.get(i).getTime();
            }
        }
        return 0;
    }

    public synchronized List<MonitorTransition<S>> getTransitions() {
        return new ArrayList<MonitorTransition<S>>(transitions);
    }

    @Override
    public synchronized String toString() {
        return transitions.toString();
    }
}
