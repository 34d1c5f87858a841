/*
 * Counts DDL messages and their payload bytes per target application and per message type, in a
 * nested map filled in on first sight of each pair. Senders and receivers call countSentMessage or
 * countRcvMessage, both of which go through the synchronized countMessage to find or create the
 * per-type record. The reset methods and the text dump also lock the instance while they touch the
 * map. getInstance creates one shared instance on first use, and getAllMessageStatsAsString turns
 * numeric types back into constant names by reflection.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage.TargetAppId;
import com.jaltatia.common.logging.client.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Count sent and received DDL messages.
 */
public class DDLMessageStatistics {
    /**
     * Volatile, so that the double-checked locking in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile DDLMessageStatistics myInstance = null;
    private static final Logger log = AsmLogger.getLogger(DDLMessageStatistics.class);

    /**
     * Message counter and payload size.
     */
    private static class DDLMessageData {
        private int sent_count = 0;
        private int sent_payloadSize = 0; // bytes
        private int recv_count = 0;
        private int recv_payloadSize = 0; // bytes

        public DDLMessageData() {
        }

        /**
         * Sent count grows by the number of members reached, while sent payload grows once per
         * send. A 200-byte buffer sent to 3 members adds 3 to sent_count and 200 to
         * sent_payloadSize.
         */
        private void incrementSentCount(int count) {
            sent_count += count;
        }

        private void increaseSentPayloadSize(int payloadSize) {
            sent_payloadSize += payloadSize;
        }

        private void incrementRecvCount() {
            recv_count += 1;
        }

        private void increaseRecvPayloadSize(int payloadSize) {
            recv_payloadSize += payloadSize;
        }

        @Override
        public String toString() {
            return "sent count / payload size (bytes) = " + Integer.toString(sent_count) + " / " + sent_payloadSize +
                    "\t|\t" + "recv count / payload size (bytes) = " + Integer.toString(recv_count) + " / " + recv_payloadSize;
        }
    }

    /**
     * The outer key is the application id and the inner key is the message type. Both levels are
     * created on demand by getMessageData.
     */
    private Map<TargetAppId, HashMap<Integer, DDLMessageData>> msgStats;  // Integer is the message type

    public void countRcvMessage(DataDistLayerMessage message, byte[] buffer) {
        countMessage(message, buffer, 1, true);
    }

    public void countSentMessage(DataDistLayerMessage message, byte[] buffer, int numMembersSent) {
        countMessage(message, buffer, numMembersSent, false);
    }

    /**
     * A null message is ignored. The buffer must not be null, because its length is read in both
     * branches.
     */
    private synchronized void countMessage(DataDistLayerMessage message, byte[] buffer, int numMembersSent, boolean received) {

        if (message == null)
            return;

        DDLMessageData msgData = getMessageData(message);

        if (received) {
            msgData.incrementRecvCount();
            msgData.increaseRecvPayloadSize(buffer.length);
        } else {
            msgData.incrementSentCount(numMembersSent);
            msgData.increaseSentPayloadSize(buffer.length);
        }
    }

    /**
     * Runs only under the lock taken by countMessage. It creates the inner map, the record, or
     * both, so the result is never null.
     */
    private DDLMessageData getMessageData(DataDistLayerMessage message) {
        TargetAppId appId = message.getAppId();
        Integer type = message.getMessageType();

        HashMap<Integer, DDLMessageData> appMap = msgStats.get(appId);

        DDLMessageData msgData;

        if (appMap == null) {
            appMap = new HashMap<Integer, DDLMessageData>();
            msgStats.put(appId, appMap);
            msgData = new DDLMessageData();
            appMap.put(type, msgData);
        } else {
            msgData = appMap.get(type);
            if (msgData == null) {
                msgData = new DDLMessageData();
                appMap.put(message.getMessageType(), msgData);
            }
        }
        return msgData;
    }

    public synchronized void resetStatistics() {
        if (log.isFinestEnabled())
            log.finest("Clear all DDLMessageStatistics");
        // Removes every application. Later counts rebuild the entries from zero.
        msgStats.clear();
    }

    public synchronized void resetStatistics(TargetAppId appId) {
        if (log.isFinestEnabled())
            log.finest("Clear DDLMessageStatistics for " + appId.toString());

        HashMap<Integer, DDLMessageData> appMsgStats = msgStats.get(appId);
        if (appMsgStats != null) {
            // Empties only that application's inner map and leaves it in the outer map. The dump
            // then prints that application's header with no lines under it.
            appMsgStats.clear();
        }
    }

    public void resetStatistics(TargetAppId appId, int type) {
    }

    public DDLMessageStatistics() {
        msgStats = new HashMap<TargetAppId, HashMap<Integer, DDLMessageData>>();
    }

    /**
     * The first null check skips the lock once the instance exists. The second check inside the
     * lock stops two racing threads from each creating one.
     */
    public static final DDLMessageStatistics getInstance() {
        if (myInstance == null) {
            synchronized (DDLMessageStatistics.class) {
                if (myInstance == null) {
                    myInstance = new DDLMessageStatistics();
                }
            }
        }
        return myInstance;
    }

    public Map<TargetAppId, HashMap<Integer, DDLMessageData>> getMsgStats() {
        return msgStats;
    }

    public synchronized String getAllMessageStatsAsString() {
        StringBuffer retBuf = new StringBuffer();
        for (Entry<TargetAppId, HashMap<Integer, DDLMessageData>> entry : msgStats.entrySet()) {
            TargetAppId appId = entry.getKey();
            HashMap<Integer, DDLMessageData> appMap = entry.getValue();
            retBuf.append("===== " + appId + " =====\n");
            // getMessageData never stores a null inner map, so this branch only covers null values
            // placed in the map by other means.
            if (appMap == null) {
                retBuf.append("null");
                continue;
            }
            for (Entry<Integer, DDLMessageData> subentry : appMap.entrySet()) {
                retBuf.append(messageTypeToString(appId, subentry.getKey()) + "\n   " + subentry.getValue().toString() + "\n");
            }
        }
        return retBuf.toString();
    }

    /**
     * Chooses the constants class that matches the application id. Ids with no case here are shown
     * as the plain number.
     */
    private String messageTypeToString(TargetAppId appId, int messageType) {
        Class<?> clazz;
        switch (appId) {
        case ASM_CALL_PROC_SERVLET:
            clazz = DDLConstants.DDLMessageTypes.AsmCallProcServletMessages.class;
            break;
        case CALLADMCONTROL:
            clazz = DDLConstants.DDLMessageTypes.CACMessages.class;
            break;
        case EVENTPROXY:
            clazz = DDLConstants.DDLMessageTypes.EventProxy.class;
            break;
        case INTERNAL:
            clazz = DDLConstants.DDLMessageTypes.DDLInternalMessages.class;
            break;
        case MTCAGENT:
            clazz = DDLConstants.DDLMessageTypes.MtcAgentMessages.class;
            break;
        case MGMT_REQ:
            clazz = DDLConstants.DDLMessageTypes.MgmtQueryMessages.class;
            break;
        default:
            return Integer.toString(messageType);
        }

        try {
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                // getInt(null) reads static int fields, and the first field returned with an equal
                // value names the type. If a field can't be read this way, the exception ends the
                // scan and the number is printed instead.
                if (f.getInt(null) == messageType) {
                    return f.getName();
                }
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
        }

        return Integer.toString(messageType);
    }
}
