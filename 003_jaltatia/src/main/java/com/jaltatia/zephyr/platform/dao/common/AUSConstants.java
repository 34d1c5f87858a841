package com.jaltatia.zephyr.platform.dao.common;

import java.util.ArrayList;
import java.util.List;

public final class AUSConstants {
    // to avoid accidental instantiation
    private AUSConstants() {
    }
    
    public static final String CASSANDRA_HOST = "CASSANDRA_HOST";
    public static final String SS_CALL_EVENT = "callevent";
    public static final String SS_CALLER_NAME = "callername";
    public static final String SS_CALLER_IP = "callerip";
    
    /**
     * Global Service Id -- We have global service which holds all global data
     * ids. So for accessing global data ids service should be 1 always.
     */
    public static final Long GLOBAL_SERVICE_ID = 1L;
    
    public static enum CallState {
        ONHOOK, RINGING, OFFHOOK, PROXIED, REDIRECTED, CANCELLED, REJECTED;
        /**
         * Lower-case form of the constant name, for example RINGING gives "ringing".
         */
        public String prn() {
            return toString().toLowerCase();
        }

        /**
         * Matching ignores case, so "Ringing" finds RINGING. Returns null when no constant
         * matches, including when state is null.
         */
        public static CallState get(String state) {
            for (CallState se : CallState.values()) {
                if (se.toString().equalsIgnoreCase(state)) {
                    return se;
                }
            }
            return null;
        }

        /**
         * Builds a new list on each call, holding the upper-case constant names in declaration
         * order.
         */
        public static List<String> list() {
            List<String> names = new ArrayList<String>();
            for (CallState se : CallState.values()) {
                names.add(se.toString());
            }
            return names;
        }
    }
}
