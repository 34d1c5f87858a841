/*
 * Models one call as a serializable tree: a key made of a string and a Long, then an ordered list
 * of branches, each an ordered list of sessions, each carrying caller and callee UA records.
 * Callers build the tree with the constructors, `addBranch` and `addSession`, then find parts by
 * branch id or call id with linear scans. UA records keep several values in packed form (a byte, a
 * bitmask, comma strings, UTF-8 bytes) and convert them on every get and set. `equals` and
 * `hashCode` compare the whole tree by content, and a key turns into a "gsid#id" string and back
 * through `getKey` and `fromKeyString`.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root of the tree; boxing is suppressed because the nested UA record converts between `Long` and
 * `long` in several accessors.
 */
@SuppressWarnings("boxing")
public class ReconstructableCall implements Serializable {

    /**
     * Fixed so that streams written by one build can be read by another while the field layout
     * stays compatible; changing it makes existing serialized calls fail to deserialize.
     */
    private static final long serialVersionUID = 1635763228259557939L;

    /**
     * Identity of the call; `getGSID` and `getAsmInstanceId` read its fields directly, so both
     * throw NullPointerException if the key is null.
     */
    private ReconstructableCallKey key;
    private long startTime;
    private String resourcePriority;

    /**
     * Starts as an empty list in the constructor and keeps insertion order, which `equals`,
     * `hashCode` and the first-match lookups all depend on; `setBranches` can make it null, which
     * `isEmpty` and the lookups tolerate but `addBranch` does not.
     */
    protected List<ReconstructableBranch> branches;

    /**
     * Immutable pair with value equality over both fields, so two keys built from the same strings
     * and numbers are interchangeable as map keys.
     */
    public static class ReconstructableCallKey implements Serializable {

        private static final long serialVersionUID = -8691963000787782616L;

        private final String gsid;
        private final Long asmInstanceId;
        
        public ReconstructableCallKey(String gsid, Long asmInstanceId) {
            this.asmInstanceId = asmInstanceId;
            this.gsid = gsid;
        }

        /**
         * Parses the form produced by `getKey`: "abc#42" gives gsid "abc" and id 42. Any text
         * without exactly one '#' gives null, and so does a second part that is not a decimal
         * long, such as "abc#x" or "abc# 42". A null argument is not guarded and throws
         * NullPointerException from `split`.
         */
        public static ReconstructableCallKey fromKeyString(String keyString) {
            try {
                // `split` drops trailing empty strings, so "abc#" yields one part and returns
                // null, while "#42" yields "" and "42" and so produces an empty gsid.
                String[] parts = keyString.split("#");
                if (parts.length != 2) {
                    return null;
                }
                String gsid = parts[0];
                // Only NumberFormatException is caught, so a value outside the long range such as
                // "a#99999999999999999999" also ends up as null.
                Long asmInstanceId = Long.parseLong(parts[1]);
                return new ReconstructableCallKey(gsid, asmInstanceId);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Joins the two fields with '#'. The id must be non-null, because `toString` is called on
         * it. A gsid that itself contains '#' produces a string that `fromKeyString` rejects:
         * "a#b" with id 5 gives "a#b#5", which has three parts. A null gsid is written as "null",
         * which parses back as the literal string "null".
         */
        public String getKey() {
            return gsid + "#" + asmInstanceId.toString();
        }

        public String getGSID() {
            return gsid;
        }

        public Long getAsmInstanceId() {
            return asmInstanceId;
        }
        
        /**
         * Built from the same two fields that `equals` checks, with nulls counting as 0, so equal
         * keys always hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((asmInstanceId == null) ? 0 : asmInstanceId.hashCode());
            result = prime * result + ((gsid == null) ? 0 : gsid.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ReconstructableCallKey other = (ReconstructableCallKey) obj;
            if (asmInstanceId == null) {
                if (other.asmInstanceId != null) {
                    return false;
                }
            } else if (!asmInstanceId.equals(other.asmInstanceId)) {
                return false;
            }
            if (gsid == null) {
                if (other.gsid != null) {
                    return false;
                }
            } else if (!gsid.equals(other.gsid)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "ReconstructableCallKey[gsid=" + gsid + ", asmInstanceId=" + asmInstanceId + "]";
        }

    }

    /**
     * One branch of the call, identified by `branchId`; its sessions are ordered so that the first
     * one supplies the caller side and the last one the callee side.
     */
    public static class ReconstructableBranch implements Serializable {

        private static final long serialVersionUID = -427525995211051505L;

        protected String branchId;
        /**
         * The constructor creates this list, and `getSessions` returns it without copying;
         * `setSessions` may replace it, including with null, which `isEmpty` and `containsCallId`
         * accept but the caller and callee accessors do not.
         */
        protected List<ReconstructableSession> sessions;

        public ReconstructableBranch(String branchId) {
            this.branchId = branchId;
            this.sessions = new ArrayList<ReconstructableSession>();
        }

        /**
         * One hop of the branch, keyed by `callId`, holding the UA records of both ends and two
         * flags that take part in equality.
         */
        public static class ReconstructableSession implements Serializable {

            private static final long serialVersionUID = 3526204844575262548L;

            protected String callId;
            protected ReconstructableUAInfo callerInfo;
            protected ReconstructableUAInfo calleeInfo;
            /**
             * Read by `ReconstructableBranch.getCallerUAInfo`; when it is set on the first
             * session, that method takes the caller from `calleeInfo` instead of `callerInfo`.
             */
            protected boolean isB2BUA;
            protected boolean isFGDNPreserved;

            public ReconstructableSession(String callId, ReconstructableUAInfo callerInfo, 
                    ReconstructableUAInfo calleeInfo, boolean isB2BUA, boolean isFGDNPreserved) {
                this.callId = callId;
                this.callerInfo = callerInfo;
                this.calleeInfo = calleeInfo;
                this.isB2BUA = isB2BUA;
                this.isFGDNPreserved = isFGDNPreserved;
            }

            public String getCallId() {
                return callId;
            }

            public ReconstructableUAInfo getCallerInfo() {
                return callerInfo;
            }

            public ReconstructableUAInfo getCalleeInfo() {
                return calleeInfo;
            }

            public boolean isB2BUA() {
                return isB2BUA;
            }

            public void setB2BUA(boolean isB2BUA) {
                this.isB2BUA = isB2BUA;
            }
            
            public boolean isFGDNPreserved() {
                return isFGDNPreserved;
            }
            
            public void setFGDNPreserved(boolean isFGDNPreserved) {
                this.isFGDNPreserved = isFGDNPreserved;
            }

            /**
             * Stores one endpoint's attributes in packed fields while the accessors expose lists,
             * boxed Longs, a String and an enum. Each getter decodes a fresh value and each setter
             * re-encodes, so the packed fields are also what gets serialized and what `equals`
             * compares.
             */
            public static class ReconstructableUAInfo implements Serializable {

                private static final long serialVersionUID = -4717077885780756479L;

                /**
                 * Stored as the constant's ordinal in a byte, and `getB2buaType` decodes it with
                 * fixed numbers 1 to 3. Reordering or inserting constants therefore changes the
                 * meaning of values already stored.
                 */
                public enum B2BUAType {
                    NON_B2BUA,
                    B2BUA_SM,
                    B2BUA_CALLER,
                    B2BUA_CALLEE
                }

                protected String aor;
                protected String adaptedAor;
                protected String contact;
                protected String epvHdr;
                protected String paiHdr;
                protected String displayName;
                protected String adaptedDisplayName;
                protected String tag;
                /**
                 * Zero stands for "no value": `Long2long` writes 0 for null, and `long2Long` turns
                 * 0 back into null. The same applies to the next two ids.
                 */
                protected long entityId;
                protected long sendingEntityId;
                protected long commProfileSetId;
                protected String instanceId;
                /**
                 * SDP text kept as UTF-8 bytes; `getSdp` decodes a new String on each call.
                 */
                protected byte[] sdp;
                protected String routingPhase;
                protected String seqType;
                protected String supportedHdrs;
                /**
                 * Bitmask of allowed methods built from `methodMap`; names that are not in the map
                 * are not kept.
                 */
                protected long allowHdrs;
                protected String requireHdrs;
                protected int cmLineId;
                /**
                 * Ordinal of a `B2BUAType`; the cast is safe because the enum has four constants.
                 */
                protected byte b2buaType;
                protected boolean isSupportReplaces;
                protected boolean isSupportTandem;
                protected boolean isJaltatiaEndpoint;
                protected boolean isSeqApp;
                protected boolean isRecordRouteApp;
                protected boolean isOrigCaller;
                
                /**
                 * Packs each argument into its stored form as the setters would: null Longs become
                 * 0, lists become comma strings or a bitmask, and SDP becomes bytes. `b2buaType`
                 * must not be null, since `ordinal()` is called on it.
                 */
                public ReconstructableUAInfo(String aor, String adaptedAor, String contact,
                        String epvHdr, String paiHdr, String displayName, String adaptedDisplayName,
                        String tag, Long entityId, Long sendingEntityId,
                        Long commProfileSetId, String instanceId, String sdp, String routingPhase,
                        String seqType, List<String> supportedHdrs, List<String> allowHdrs, List<String> requireHdrs, int cmLineId,
                        B2BUAType b2buaType, boolean isSupportReplaces,
                        boolean isSupportTandem, boolean isJaltatiaEndpoint, boolean isSeqApp,
                        boolean isRecordRouteApp, boolean isOrigCaller) {
                    this.aor = aor;
                    this.adaptedAor = adaptedAor;
                    this.contact = contact;
                    this.epvHdr = epvHdr;
                    this.paiHdr = paiHdr;
                    this.displayName = displayName;
                    this.adaptedDisplayName = adaptedDisplayName;
                    this.tag = tag;
                    this.entityId = Long2long(entityId);
                    this.sendingEntityId = Long2long(sendingEntityId);
                    this.commProfileSetId = Long2long(commProfileSetId);
                    this.instanceId = instanceId;
                    this.sdp = string2bytes(sdp);
                    this.routingPhase = routingPhase;
                    this.seqType = seqType;
                    this.supportedHdrs = stringList2CommaString(supportedHdrs);
                    this.allowHdrs = methodList2long(allowHdrs);
                    this.requireHdrs = stringList2CommaString(requireHdrs);
                    this.cmLineId = cmLineId;
                    this.b2buaType = (byte)b2buaType.ordinal();
                    this.isSupportReplaces = isSupportReplaces;
                    this.isSupportTandem = isSupportTandem;
                    this.isJaltatiaEndpoint = isJaltatiaEndpoint;
                    this.isSeqApp = isSeqApp;
                    this.isRecordRouteApp = isRecordRouteApp;
                    this.isOrigCaller = isOrigCaller;
                }

                /**
                 * Maps null to 0 so the field can be a primitive long.
                 */
                private static long Long2long(Long value) {
                    return value == null ? 0 : value.longValue();
                }
                
                /**
                 * Maps 0 back to null, so a real id of 0 cannot be told apart from an absent one.
                 * For example, `setEntityId(0L)` followed by `getEntityId()` returns null.
                 */
                private static Long long2Long(long value) {
                    return value == 0 ? null : new Long(value);
                }

                /**
                 * Joins with commas and no spaces: ["100rel", "timer"] becomes "100rel,timer".
                 * Both null and an empty list give null, so the two cases read back the same. A
                 * null element is appended as the text "null".
                 */
                private static String stringList2CommaString(List<String> l) {
                    if (l == null || l.isEmpty()) return null;
                    StringBuilder buf = new StringBuilder();
                    for (String s : l) {
                        buf.append(',');
                        buf.append(s);
                    }
                    // Each element is written with a leading comma, so dropping the first
                    // character leaves exactly one separator between elements.
                    return buf.substring(1);
                }
                
                /**
                 * Always returns a new, modifiable list, empty for null or "". Each piece is
                 * trimmed, so "a, b" gives ["a", "b"], and an element that itself contained a
                 * comma comes back as two elements.
                 */
                private static List<String> commaString2StringList(String s) {
                    List<String> l = new ArrayList<String>();
                    if (s == null || s.isEmpty()) return l;
                    // `split` keeps empty pieces between commas but drops trailing ones: "a,,b"
                    // gives ["a", "", "b"], while "a,b," gives ["a", "b"].
                    for (String ss : s.split(",")) {
                        l.add(ss.trim());
                    }
                    return l;
                }
                
                /**
                 * Null stays null, so a missing SDP is stored as null rather than an empty array;
                 * the charset is named by the alias "UTF8".
                 */
                private byte[] string2bytes(String s) {
                    try {
                        return s == null ? null : s.getBytes("UTF8");
                    } catch (UnsupportedEncodingException e) {
                        return null;
                    }
                }
                
                /**
                 * Inverse of `string2bytes`; it builds a new String on every call, which `getSdp`
                 * and `toString` both rely on.
                 */
                private String bytes2String(byte[] bytes) {
                    try {
                        return bytes == null ? null : new String(bytes, "UTF8");
                    } catch (UnsupportedEncodingException e) {
                        return null;
                    }
                }

                // One bit per SIP method, so the allowed methods fit in a single long
                private static Map<String,Long> methodMap;
                /**
                 * Inverse of `methodMap`; it is one-to-one because every mask is a distinct power
                 * of two, which lets `long2methodList` look up each set bit.
                 */
                private static Map<Long,String> reverseMethodMap;
                static {
                    methodMap = new HashMap<String,Long>();
                    methodMap.put("INVITE", 0x1L);
                    methodMap.put("ACK", 0x2L);
                    methodMap.put("OPTIONS", 0x4L);
                    methodMap.put("BYE", 0x8L);
                    methodMap.put("CANCEL", 0x10L);
                    methodMap.put("NOTIFY", 0x20L);
                    methodMap.put("MESSAGE", 0x40L);
                    methodMap.put("REFER", 0x80L);
                    methodMap.put("INFO", 0x100L);
                    methodMap.put("PUBLISH", 0x200L);
                    methodMap.put("UPDATE", 0x400L);
                    methodMap.put("REGISTER", 0x800L);
                    methodMap.put("SUBSCRIBE", 0x1000L);
                    methodMap.put("PRACK", 0x2000L);
                    
                    reverseMethodMap = new HashMap<Long,String>();
                    for (Map.Entry<String, Long> e : methodMap.entrySet()) {
                        reverseMethodMap.put(e.getValue(), e.getKey());
                    }
                }

                /**
                 * ORs the mask of each known name into one long. For example, ["INVITE", "BYE",
                 * "BYE"] gives 0x1 | 0x8 = 0x9. Lookups are case-sensitive, so "invite" or any
                 * unknown name is skipped, and duplicates collapse into the same bit.
                 */
                private static long methodList2long(List<String> methods) {
                    long m = 0;
                    if (methods != null) {
                        for (String method : methods) {
                            Long mask = methodMap.get(method);
                            if (mask != null) {
                                m |= mask;
                            }
                        }
                    }
                    return m;
                }
                
                /**
                 * Tests bits 0x1 upward, as many as there are methods (14, up to 0x2000), so the
                 * output follows bit order rather than the order given: 0x9 gives ["INVITE",
                 * "BYE"]. A newly added method must take the next power of two, or the loop never
                 * reaches its bit.
                 */
                private static List<String> long2methodList(long m) {
                    List<String> methods = new ArrayList<String>();
                    if (m != 0) {
                        int size = methodMap.size();
                        long mask = 0x1L;
                        for (int i = 0; i < size; i++) {
                            if ((m & mask) != 0) {
                                methods.add(reverseMethodMap.get(mask));
                            }
                            mask <<= 1;
                        }
                    }
                    return methods;
                }
                
                public String getAor() {
                    return aor;
                }

                public void setAor(String aor) {
                    this.aor = aor;
                }

                public String getAdaptedAor() {
                    return adaptedAor;
                }

                public void setAdaptedAor(String adaptedAor) {
                    this.adaptedAor = adaptedAor;
                }

                public String getContact() {
                    return contact;
                }

                public void setContact(String contact) {
                    this.contact = contact;
                }

                public String getEPVHdr() {
                    return epvHdr;
                }

                public void setEPVHdr(String epvHdr) {
                    this.epvHdr = epvHdr;
                }

                public void setPAIHdr(String paiHdr) {
                    this.paiHdr = paiHdr;
                }

                public String getPAIHdr() {
                    return paiHdr;
                }
                
                public String getDisplayName() {
                    return displayName;
                }

                public void setDisplayName(String displayName) {
                    this.displayName = displayName;
                }

                public String getAdaptedDisplayName() {
                    return adaptedDisplayName;
                }

                public void setAdaptedDisplayName(String adaptedDisplayName) {
                    this.adaptedDisplayName = adaptedDisplayName;
                }

                public String getTag() {
                    return tag;
                }

                public void setTag(String tag) {
                    this.tag = tag;
                }
                
                /**
                 * Returns null both when none was set and when 0 was set.
                 */
                public Long getEntityId() {
                    return long2Long(entityId);
                }

                public void setEntityId(Long entityId) {
                    this.entityId = Long2long(entityId);
                }

                public Long getSendingEntityId() {
                    return long2Long(sendingEntityId);
                }

                public void setSendingEntityId(Long sendingEntityId) {
                    this.sendingEntityId = Long2long(sendingEntityId);
                }

                public Long getCommProfileSetId() {
                    return long2Long(commProfileSetId);
                }

                public void setCommProfileSetId(Long commProfileSetId) {
                    this.commProfileSetId = Long2long(commProfileSetId);
                }

                public String getInstanceId() {
                    return instanceId;
                }

                public void setInstanceId(String instanceId) {
                    this.instanceId = instanceId;
                }

                /**
                 * Decodes the stored bytes each time, so changing the returned String has no
                 * effect on the stored value.
                 */
                public String getSdp() {
                    return bytes2String(sdp);
                }

                public void setSdp(String sdp) {
                    this.sdp = string2bytes(sdp);
                }

                public String getRoutingPhase() {
                    return routingPhase;
                }

                public void setRoutingPhase(String routingPhase) {
                    this.routingPhase = routingPhase;
                }

                public String getSeqType() {
                    return seqType;
                }

                public void setSeqType(String seqType) {
                    this.seqType = seqType;
                }

                /**
                 * Returns a fresh list split from the stored comma string, so edits to it are not
                 * stored until it is passed back to `setSupportedHdrs`.
                 */
                public List<String> getSupportedHdrs() {
                    return commaString2StringList(supportedHdrs);
                }
                
                public void setSupportedHdrs(List<String> supportedHdrs) {
                    this.supportedHdrs = stringList2CommaString(supportedHdrs);
                }
                
                /**
                 * Decoded from the bitmask, so it comes back deduplicated and in bit order,
                 * whatever order the methods were set in.
                 */
                public List<String> getAllowHdrs() {
                    return long2methodList(allowHdrs);
                }
                
                public void setAllowHdrs(List<String> allowHdrs) {
                    this.allowHdrs = methodList2long(allowHdrs);
                }

                public List<String> getRequireHdrs() {
                    return commaString2StringList(requireHdrs);
                }

                public void setRequireHdrs(List<String> requireHdrs) {
                    this.requireHdrs = stringList2CommaString(requireHdrs);
                }

                public int getCMLineId() {
                    return cmLineId;
                }

                public void setCMLineId(int cmLineId) {
                    this.cmLineId = cmLineId;
                }

                /**
                 * Any stored value other than 1, 2 or 3, including 0, reads as `NON_B2BUA`.
                 */
                public B2BUAType getB2buaType() {
                    switch (b2buaType) {
                        case 1: return B2BUAType.B2BUA_SM;
                        case 2: return B2BUAType.B2BUA_CALLER;
                        case 3: return B2BUAType.B2BUA_CALLEE;
                        default: return B2BUAType.NON_B2BUA;
                    }
                }

                /**
                 * Like the constructor, this throws NullPointerException for a null type.
                 */
                public void setB2buaType(B2BUAType b2buaType) {
                    this.b2buaType = (byte)b2buaType.ordinal();
                }

                public boolean isSupportReplaces() {
                    return isSupportReplaces;
                }

                public boolean isSupportTandem() {
                    return isSupportTandem;
                }

                public boolean isJaltatiaEndpoint() {
                    return isJaltatiaEndpoint;
                }

                public boolean isSeqApp() {
                    return isSeqApp;
                }
                
                public boolean isRecordRouteApp() {
                    return isRecordRouteApp;
                }

                public boolean isOrigCaller() {
                    return isOrigCaller;
                }

                /**
                 * Hashes the packed fields rather than the decoded values, covering every field
                 * that `equals` compares, so the two stay consistent.
                 */
                @Override
                public int hashCode() {
                    final int prime = 31;
                    int result = 1;
                    result = prime * result + ((adaptedAor == null) ? 0 : adaptedAor.hashCode());
                    result = prime * result + ((adaptedDisplayName == null) ? 0 : adaptedDisplayName.hashCode());
                    result = prime * result + (int) (allowHdrs ^ (allowHdrs >>> 32));
                    result = prime * result + ((aor == null) ? 0 : aor.hashCode());
                    result = prime * result + b2buaType;
                    result = prime * result + cmLineId;
                    result = prime * result + (int) (commProfileSetId ^ (commProfileSetId >>> 32));
                    result = prime * result + ((contact == null) ? 0 : contact.hashCode());
                    result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
                    result = prime * result + (int) (entityId ^ (entityId >>> 32));
                    result = prime * result + ((epvHdr == null) ? 0 : epvHdr.hashCode());
                    result = prime * result + ((instanceId == null) ? 0 : instanceId.hashCode());
                    result = prime * result + (isJaltatiaEndpoint ? 1231 : 1237);
                    result = prime * result + (isOrigCaller ? 1231 : 1237);
                    result = prime * result + (isRecordRouteApp ? 1231 : 1237);
                    result = prime * result + (isSeqApp ? 1231 : 1237);
                    result = prime * result + (isSupportReplaces ? 1231 : 1237);
                    result = prime * result + (isSupportTandem ? 1231 : 1237);
                    result = prime * result + ((paiHdr == null) ? 0 : paiHdr.hashCode());
                    result = prime * result + ((requireHdrs == null) ? 0 : requireHdrs.hashCode());
                    result = prime * result + ((routingPhase == null) ? 0 : routingPhase.hashCode());
                    result = prime * result + Arrays.hashCode(sdp);
                    result = prime * result + (int) (sendingEntityId ^ (sendingEntityId >>> 32));
                    result = prime * result + ((seqType == null) ? 0 : seqType.hashCode());
                    result = prime * result + ((supportedHdrs == null) ? 0 : supportedHdrs.hashCode());
                    result = prime * result + ((tag == null) ? 0 : tag.hashCode());
                    return result;
                }

                @Override
                public boolean equals(Object obj) {
                    if (this == obj) {
                        return true;
                    }
                    if (obj == null) {
                        return false;
                    }
                    if (getClass() != obj.getClass()) {
                        return false;
                    }
                    ReconstructableUAInfo other = (ReconstructableUAInfo) obj;
                    if (adaptedAor == null) {
                        if (other.adaptedAor != null) {
                            return false;
                        }
                    } else if (!adaptedAor.equals(other.adaptedAor)) {
                        return false;
                    }
                    if (adaptedDisplayName == null) {
                        if (other.adaptedDisplayName != null) {
                            return false;
                        }
                    } else if (!adaptedDisplayName.equals(other.adaptedDisplayName)) {
                        return false;
                    }
                    if (allowHdrs != other.allowHdrs) {
                        return false;
                    }
                    if (aor == null) {
                        if (other.aor != null) {
                            return false;
                        }
                    } else if (!aor.equals(other.aor)) {
                        return false;
                    }
                    if (b2buaType != other.b2buaType) {
                        return false;
                    }
                    if (cmLineId != other.cmLineId) {
                        return false;
                    }
                    if (commProfileSetId != other.commProfileSetId) {
                        return false;
                    }
                    if (contact == null) {
                        if (other.contact != null) {
                            return false;
                        }
                    } else if (!contact.equals(other.contact)) {
                        return false;
                    }
                    if (displayName == null) {
                        if (other.displayName != null) {
                            return false;
                        }
                    } else if (!displayName.equals(other.displayName)) {
                        return false;
                    }
                    if (entityId != other.entityId) {
                        return false;
                    }
                    if (epvHdr == null) {
                        if (other.epvHdr != null) {
                            return false;
                        }
                    } else if (!epvHdr.equals(other.epvHdr)) {
                        return false;
                    }
                    if (instanceId == null) {
                        if (other.instanceId != null) {
                            return false;
                        }
                    } else if (!instanceId.equals(other.instanceId)) {
                        return false;
                    }
                    if (isJaltatiaEndpoint != other.isJaltatiaEndpoint) {
                        return false;
                    }
                    if (isOrigCaller != other.isOrigCaller) {
                        return false;
                    }
                    if (isRecordRouteApp != other.isRecordRouteApp) {
                        return false;
                    }
                    if (isSeqApp != other.isSeqApp) {
                        return false;
                    }
                    if (isSupportReplaces != other.isSupportReplaces) {
                        return false;
                    }
                    if (isSupportTandem != other.isSupportTandem) {
                        return false;
                    }
                    if (paiHdr == null) {
                        if (other.paiHdr != null) {
                            return false;
                        }
                    } else if (!paiHdr.equals(other.paiHdr)) {
                        return false;
                    }
                    if (requireHdrs == null) {
                        if (other.requireHdrs != null) {
                            return false;
                        }
                    } else if (!requireHdrs.equals(other.requireHdrs)) {
                        return false;
                    }
                    if (routingPhase == null) {
                        if (other.routingPhase != null) {
                            return false;
                        }
                    } else if (!routingPhase.equals(other.routingPhase)) {
                        return false;
                    }
                    if (!Arrays.equals(sdp, other.sdp)) {
                        return false;
                    }
                    if (sendingEntityId != other.sendingEntityId) {
                        return false;
                    }
                    if (seqType == null) {
                        if (other.seqType != null) {
                            return false;
                        }
                    } else if (!seqType.equals(other.seqType)) {
                        return false;
                    }
                    if (supportedHdrs == null) {
                        if (other.supportedHdrs != null) {
                            return false;
                        }
                    } else if (!supportedHdrs.equals(other.supportedHdrs)) {
                        return false;
                    }
                    if (tag == null) {
                        if (other.tag != null) {
                            return false;
                        }
                    } else if (!tag.equals(other.tag)) {
                        return false;
                    }
                    return true;
                }

                /**
                 * Uses the getters, so ids print as null when they are zero, header fields print
                 * as decoded lists, and SDP is reduced to its media types by `sdpString`.
                 */
                @Override
                public String toString() {
                    return "ReconstructableUAInfo[aor=" + aor + ", adaptedAor=" + adaptedAor + 
                           ", contact=" + contact + ", epvHdr=" + epvHdr + ", paiHdr=" + paiHdr + 
                           ", displayName=" + displayName + ", adaptedDisplayName=" + adaptedDisplayName + 
                           ", tag=" + tag + ", entityId=" + getEntityId() + ", sendingEntityId=" + getSendingEntityId() + 
                           ", commProfileSetId=" + getCommProfileSetId() + ", instanceId=" + instanceId + 
                           ", sdp=" + sdpString(bytes2String(sdp)) + ", routingPhase=" + routingPhase + 
                           ", seqType=" + seqType + ", supportedHdrs=" + getSupportedHdrs() + 
                           ", allowHdrs=" + getAllowHdrs() + ", requireHdrs=" + getRequireHdrs() + 
                           ", cmLineId=" + cmLineId + ", b2buaType=" + getB2buaType() + 
                           ", isSupportReplaces=" + isSupportReplaces + ", isSupportTandem=" + isSupportTandem + 
                           ", isJaltatiaEndpoint=" + isJaltatiaEndpoint + ", isSeqApp=" + isSeqApp + 
                           ", isRecordRouteApp=" + isRecordRouteApp + ", isOrigCaller=" + isOrigCaller + "]";
                }                

                /**
                 * Lists the media type of each "m=" line. For example, "v=0\r\nm=audio 49170
                 * RTP/AVP 0\r\nm=video 51372 RTP/AVP 31" gives "[SDP: audio video]". Lines must be
                 * CRLF-separated to be recognised, and each "m=" line needs a space after the
                 * type, because `indexOf` would return -1 and `substring` would throw.
                 */
                private String sdpString(String sdp) {
                    if (sdp == null) return "null";
                    String[] lines = sdp.split("\r\n");
                    StringBuilder buf = new StringBuilder();
                    buf.append("[SDP:");
                    for (String line : lines) {
                        if (line.startsWith("m=")) {
                            String media = line.substring(2, line.indexOf(' '));
                            buf.append(' ');
                            buf.append(media);
                        }
                    }
                    buf.append("]");
                    return buf.toString();
                }
            }

            /**
             * Includes the nested UA records' hashes, so changing either record changes the
             * session's hash.
             */
            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + ((callId == null) ? 0 : callId.hashCode());
                result = prime * result + ((calleeInfo == null) ? 0 : calleeInfo.hashCode());
                result = prime * result + ((callerInfo == null) ? 0 : callerInfo.hashCode());
                result = prime * result + (isB2BUA ? 1231 : 1237);
                result = prime * result + (isFGDNPreserved ? 1231 : 1237);
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                ReconstructableSession other = (ReconstructableSession) obj;
                if (callId == null) {
                    if (other.callId != null) {
                        return false;
                    }
                } else if (!callId.equals(other.callId)) {
                    return false;
                }
                if (calleeInfo == null) {
                    if (other.calleeInfo != null) {
                        return false;
                    }
                } else if (!calleeInfo.equals(other.calleeInfo)) {
                    return false;
                }
                if (callerInfo == null) {
                    if (other.callerInfo != null) {
                        return false;
                    }
                } else if (!callerInfo.equals(other.callerInfo)) {
                    return false;
                }
                if (isB2BUA != other.isB2BUA) {
                    return false;
                }
                if (isFGDNPreserved != other.isFGDNPreserved) {
                    return false;
                }
                return true;
            }

            @Override
            public String toString() {
                return "ReconstructableSession[callId=" + callId + ", callerInfo=" + callerInfo + 
                       ", calleeInfo=" + calleeInfo + ", isB2BUA=" + isB2BUA + ", isFGDNPreserved="
                       + isFGDNPreserved + "]";
            }

        }

        public String getBranchId() {
            return branchId;
        }

        public void setBranchId(String branchId) {
            this.branchId = branchId;
        }

        /**
         * Returns the live list, so additions through it count toward `isEmpty`, the lookups and
         * equality.
         */
        public List<ReconstructableSession> getSessions() {
            return sessions;
        }

        public void setSessions(List<ReconstructableSession> sessions) {
            this.sessions = sessions;
        }

        /**
         * Appends at the end, so the most recent session becomes the one `getCalleeUAInfo` reads;
         * it needs a non-null list.
         */
        public void addSession(ReconstructableSession session) {
            sessions.add(session);
        }

        /**
         * Null and an empty list both count as empty.
         */
        public boolean isEmpty() {
            return sessions == null || sessions.isEmpty();
        }

        /**
         * Linear scan for the first matching session; a null argument or a null list gives false,
         * and a session whose call id is null never matches.
         */
        public boolean containsCallId(String callId) {
            if (callId == null || sessions == null) return false;
            for (ReconstructableSession session : sessions) {
                if (callId.equals(session.getCallId())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Null when there are no sessions, and also when the caller's profile set id is stored as
         * 0.
         */
        public Long getCommProfileSetIdCaller() {
            ReconstructableSession.ReconstructableUAInfo callerUAInfo = getCallerUAInfo();
            return callerUAInfo != null ? callerUAInfo.getCommProfileSetId() : null;
        }

        /**
         * Unlike `isEmpty`, this dereferences `sessions` without a null check.
         */
        public ReconstructableSession.ReconstructableUAInfo getCallerUAInfo() {
            //The caller is on the first session; a B2BUA session holds it as its callee
            if (!sessions.isEmpty()) {
                ReconstructableSession sess = sessions.get(0);
                return sess.isB2BUA ? sess.getCalleeInfo() : sess.getCallerInfo();
            }
            return null;
        }

        public Long getCommProfileSetIdCallee() {
            ReconstructableSession.ReconstructableUAInfo calleeUAInfo = getCalleeUAInfo();
            return calleeUAInfo != null ? calleeUAInfo.getCommProfileSetId() : null;
        }

        /**
         * With a single session, both this method and `getCallerUAInfo` read that one session.
         */
        public ReconstructableSession.ReconstructableUAInfo getCalleeUAInfo() {
            //The callee is the callee of the last session
            int size = sessions.size();
            if (size > 0) {
                ReconstructableSession sess = sessions.get(size-1);
                return sess.getCalleeInfo();
            }
            return null;
        }

        /**
         * Uses the list's hash, which depends on session order, matching the order-sensitive
         * `equals`.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((branchId == null) ? 0 : branchId.hashCode());
            result = prime * result + ((sessions == null) ? 0 : sessions.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ReconstructableBranch other = (ReconstructableBranch) obj;
            if (branchId == null) {
                if (other.branchId != null) {
                    return false;
                }
            } else if (!branchId.equals(other.branchId)) {
                return false;
            }
            if (sessions == null) {
                if (other.sessions != null) {
                    return false;
                }
            } else if (!sessions.equals(other.sessions)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "ReconstructableBranch[branchId=" + branchId + ", sessions=" + sessions + "]";
        }
    }

    /**
     * Always starts with a fresh empty branch list, so `addBranch` works straight away.
     */
    public ReconstructableCall(ReconstructableCallKey key, long startTime, String resourcePriority) {
        this.key = key;
        this.startTime = startTime;
        this.resourcePriority = resourcePriority;
        this.branches = new ArrayList<ReconstructableBranch>();
    }

    public String getGSID() {
        return key.gsid;
    }

    public Long getAsmInstanceId() {
        return key.asmInstanceId;
    }

    public ReconstructableCallKey getKey() {
        return key;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getResourcePriority() {
        return resourcePriority;
    }

    public void setResourcePriority(String resourcePriority) {
        this.resourcePriority = resourcePriority;
    }

    /**
     * Returns the first branch whose id matches; if two branches share an id, the later one is
     * never returned.
     */
    public ReconstructableBranch getBranch(String branchId) {
        if (branchId == null || branches == null) return null;
        for (ReconstructableBranch branch : branches) {
            if (branchId.equals(branch.getBranchId())) {
                return branch;
            }
        }
        return null;
    }

    /**
     * Asks each branch in turn through `containsCallId` and returns the first that holds the call
     * id, or null.
     */
    public ReconstructableBranch getBranchByCallId(String callId) {
        if (callId == null || branches == null) return null;
        for (ReconstructableBranch branch : branches) {
            if (branch.containsCallId(callId)) {
                return branch;
            }
        }
        return null;
    }
    
    /**
     * Returns the live list, so changes made through it change this call's equality and lookups.
     */
    public List<ReconstructableBranch> getBranches() {
        return branches;
    }

    public void setBranches(List<ReconstructableBranch> branches) {
        this.branches = branches;
    }
    
    public void addBranch(ReconstructableBranch branch) {
        branches.add(branch);
    }

    /**
     * Counts branches only, so a call holding one branch with no sessions is not empty.
     */
    public boolean isEmpty() {
        return branches == null || branches.isEmpty();
    }
    
    /**
     * Combines all four fields, including the deep hash of the branch tree, so it changes whenever
     * any nested session or UA record changes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((branches == null) ? 0 : branches.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((resourcePriority == null) ? 0 : resourcePriority.hashCode());
        result = prime * result + (int) (startTime ^ (startTime >>> 32));
        return result;
    }

    /**
     * Deep, order-sensitive comparison: the same branches in a different order make two calls
     * unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReconstructableCall other = (ReconstructableCall) obj;
        if (branches == null) {
            if (other.branches != null) {
                return false;
            }
        } else if (!branches.equals(other.branches)) {
            return false;
        }
        if (key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!key.equals(other.key)) {
            return false;
        }
        if (resourcePriority == null) {
            if (other.resourcePriority != null) {
                return false;
            }
        } else if (!resourcePriority.equals(other.resourcePriority)) {
            return false;
        }
        if (startTime != other.startTime) {
            return false;
        }
        return true;
    }

    /**
     * Nests the `toString` of every branch, session and UA record, so the output grows with the
     * tree while SDP bodies appear only as media-type summaries.
     */
    @Override
    public String toString() {
        return "ReconstructableCall[key=" + key + ", startTime=" + startTime + ", resourcePriority=" + 
                resourcePriority + ", branches=" + branches + "]";
    }

}
