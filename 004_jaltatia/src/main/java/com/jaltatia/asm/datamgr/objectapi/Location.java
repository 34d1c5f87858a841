package com.jaltatia.asm.datamgr.objectapi;

/**
* Information for a Branch Session Manager location
* @see SIPEntity
*/
public class Location {
    /**
     * Fields are final and set once in a constructor. The instance holds no mutable state of its
     * own.
     */
    protected final Long id;
    protected final String name;
    /**
     * Null when built without CAC data. Each CAC getter checks this before reading, so callers get
     * null, false or 0 instead of an exception.
     */
    protected final CACFields cacFields;
    protected final boolean dptEnabled;
    protected final String listedDirectoryNumber;
    protected final Long dptSipEntityId;

    /**
     * Creates a new instance with CAC-related data.
     * @param id BSM ID of the location.
     * @param name BSM name of the location.
     * @param totalBw total bandwidth allowed at this location. This value is in
     * Kbit.
     * @param multimediaBw multimedia bandwidth allowed at this location. This
     * value is in Kbit. This can be null if multimedia Call Admission Control isn't
     * being used.
     * @param canBorrow indicates whether calls should be allowed to use more
     * than the default bandwidth when the current call wouldn't exceed
     * the total amount of bandwidth allowed. This applies to both audio
     * and multimedia calls.
     * @param intraLimit the limit on audio plus multimedia calls between
     * devices within this location. This is in Kbit. This can be null if
     * multimedia Call Admission Control isn't being used.
     * @param interLimit the limit on audio plus multimedia calls between
     * this location and remote locations. This is in Kbit. This can be null
     * if multimedia Call Admission Control isn't being used.
     * @param defaultBw the amount of bandwidth to reserve for each call except
     * when the borrow bandwidth attribute field is set to true and there are
     * enough resources. This is in Kbit.
     * @param downspeedMinimum the downspeed minimum.
     * @param audioAlarmThreshold the minimum free audio bandwidth, inter-region
     * or intra-region, required for the AG location to remain out of an
     * audio alarm condition, specified as a percentage of the total bandwidth
     * allocation. This is in percentage.
     * @param multimediaAlarmThreshold the minimum free multimedia bandwidth,
     * inter-region or intra-region, required for the AG location to remain out
     * of a multimedia alarm condition, specified as a percentage of the total
     * multimedia bandwidth allocation. This is in percentage. This can be null
     * if multimedia Call Admission Control isn't being used.
     * @param audioAlarmLatency controls the minimum duration a particular call
     * alarm condition should be present before an alarm is issued, called the
     * audio alarm latency. This is in minute.
     * @param multimediaAlarmLatency controls the minimum duration a particular call
     * alarm condition should be present before an alarm is issued, called the
     * multimedia alarm latency. This is in minute.
     * @param dptEnabled indicates whether Dynamic Policy Table feature is enabled for Softswitch/Gateway
     * or not.
     * @param listedDirectoryNumber the listed directory number configured for the incoming call.
     * @param dptSipEntityId the DPT SIP entity ID.
     */
    public Location(Long id, String name, Long totalBw, Long multimediaBw,
            boolean canBorrow, Integer intraLimit, Integer interLimit,
            long defaultBw, Integer downspeedMinimum, Integer audioAlarmThreshold,
            Integer multimediaAlarmThreshold, int audioAlarmLatency,
            int multimediaAlarmLatency, boolean dptEnabled,
            final String listedDirectoryNumber,
            final Long dptSipEntityId) {
        this.id = id;
        this.name = name;
        // The CAC values are grouped in one holder so the constructors without CAC data can leave
        // a single reference null.
        this.cacFields = new CACFields(totalBw, multimediaBw, canBorrow,
                intraLimit, interLimit, defaultBw, downspeedMinimum,
                audioAlarmThreshold, multimediaAlarmThreshold,
                audioAlarmLatency, multimediaAlarmLatency);
        this.dptEnabled = dptEnabled;
        this.listedDirectoryNumber = listedDirectoryNumber;
        this.dptSipEntityId = dptSipEntityId;
    }

    /**
     * Creates a new instance without CAC-related data.
     * @param id BSM ID
     * @param name BSM name
     * @see #Location(Long, String, Long, Long, boolean, Integer, Integer, long, Integer, Integer, Integer, int, int, boolean, String, Long)
     */
    public Location(Long id, String name) {
        // Delegates with DPT disabled and no directory number or DPT entity, so cacFields is also
        // null.
        this(id, name, false, null, null);
    }

    /**
     * Creates a new instance without any associated CAC data.
     * @param id BSM ID.
     * @param name BSM name.
     * @param dptEnabled indicates whether dynamic policy table feature is enabled.
     * @param listedDirectoryNumber the listed directory number configured for the incoming call.
     * @param dptSipEntityId the DPT SIP entity ID.
     * @see #Location(Long, String)
     */
    public Location(final Long id, final String name, final boolean dptEnabled,
            final String listedDirectoryNumber,
            final Long dptSipEntityId) {
        this.id = id;
        this.name = name;
        // With no CAC data, the getters return null for boxed values, false for canBorrow and 0
        // for the alarm latencies.
        this.cacFields = null;
        this.dptEnabled = dptEnabled;
        this.listedDirectoryNumber = listedDirectoryNumber;
        this.dptSipEntityId = dptSipEntityId;
    }

    /**
     * Returns the BSM ID
     * @return the BSM ID.
     */
    public Long getId() {
        return this.id;
    }

    /**
     * Returns the BSM name
     * @return the BSM name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the total bandwidth allowed at this location.
     * This value is in Kbit.
     * @return the total bandwidth allowed at this location.
     */
    public Long getTotalBwAllowed() {
        return (this.cacFields == null) ? null : this.cacFields.totalBw;
    }

    /**
     * Returns the multimedia bandwidth allowed at this location.
     * @return the multimedia bandwidth allowed at this location.
     * This can be null if multimedia Call Admission Control isn't being used.
     */
    public Long getMultimediaBwAllowed() {
        return (this.cacFields == null) ? null : this.cacFields.multimediaBw;
    }

    /**
     * Returns the test that indicates
     * whether calls should be allowed to use more
     * than the default bandwidth when the current call wouldn't exceed
     * the total amount of bandwidth allowed. This applies to both audio
     * and multimedia calls.
     * @return the test that indicates
     * whether calls should be allowed to use more than the default bandwidth.
     */
    public boolean getCanBorrow() {
        // Without CAC data this returns false, which looks the same as a location configured not
        // to borrow.
        return (this.cacFields == null) ? false : this.cacFields.canBorrow;
    }

    /**
     * Returns the limit on audio plus multimedia calls between
     * devices within this location.
     * This is in Kbit.
     * This can be null if
     * multimedia Call Admission Control isn't being used.
     * @return the limit on audio plus multimedia calls between
     * devices within this location.
     */
    public Long getIntraLimit() {
        // intraLimit is stored as Integer but exposed as Long. A null limit stays null instead of
        // being unboxed.
        return (this.cacFields == null) ? null
                : this.cacFields.intraLimit == null ? null
                : this.cacFields.intraLimit.longValue();
    }

    /**
     * returns the limit on audio plus multimedia calls between
     * this location and remote locations.
     * @return the limit on the inter-location calls.
     * This is in Kbit.
     * This can be null
     * if multimedia Call Admission Control isn't being used.
     */
    public Long getInterLimit() {
        // Same widening as getIntraLimit: a null Integer stays null, otherwise the value is
        // widened to long.
        return (this.cacFields == null) ? null
                : this.cacFields.interLimit == null ? null
                : this.cacFields.interLimit.longValue();
    }

    /**
     * Returns the downspeed minimum
     * @return the downspeed minimum
     */
    public Long getDownspeedLimit() {
        // Despite the getter name, this reads downspeedMinimum, widened from Integer to Long.
        return (this.cacFields == null) ? null
                : this.cacFields.downspeedMinimum == null ? null
                        : this.cacFields.downspeedMinimum.longValue();
    }

    /**
     * Returns the amount of bandwidth to reserve for each call except
     * when the borrow bandwidth attribute field is set to true and there are
     * enough resources.
     * This is in Kbit.
     * @return the amount of bandwidth to reserve for each call except
     * when the borrow bandwidth attribute field is set to true and there are
     * enough resources.
     * @see #getCanBorrow()
     */
    public Long getDefaultBandwidthPerCall() {
        // defaultBw is a primitive long inside CACFields, so this is null only when there is no
        // CAC data at all.
        return (this.cacFields == null) ? null : this.cacFields.defaultBw;
    }

    /**
     * Returns the minimum free audio bandwidth, inter-region
     * or intra-region, required for the AG location to remain out of an
     * audio alarm condition, specified as a percentage of the total bandwidth
     * allocation.
     * This is in percentage.
     * @return the minimum free audio bandwidth, inter-region
     * or intra-region, required for the AG location to remain out of an
     * audio alarm condition.
     */
    public Integer getAudioAlarmThreshold() {
        return (this.cacFields == null) ? null
                : this.cacFields.audioAlarmThreshold;
    }

    /**
     * Returns the minimum free multimedia bandwidth, inter-region
     * or intra-region, required for the AG location to remain out of an alarm
     * condition, specified as a percentage of the total
     * multimedia bandwidth allocation.
     * This is in percentage.
     * @return the minimum free multimedia bandwidth, inter-region
     * or intra-region, required for the AG location to remain out of an alarm
     * condition.
     * This can be null if multimedia Call Admission Control isn't being used.
     */
    public Integer getMultimediaAlarmThreshold() {
        return (this.cacFields == null) ? null
                : this.cacFields.multimediaAlarmThreshold;
    }

    /**
     * Returns the minimum duration a particular audio alarm condition should be
     * present before an audio alarm is issued.
     * This is in minute.
     * 
     * @return the minimum duration a particular audio alarm condition should be
     * present before an audio alarm is issued.
     */
    public int getAudioAlarmLatency() {
        // 0 is returned when there is no CAC data, which looks the same as a configured latency of
        // zero minutes.
        return (this.cacFields == null) ? 0
                : this.cacFields.audioAlarmLatency;
    }

    /**
     * Returns the minimum duration a particular multimedia alarm condition
     * should be present before a multimedia alarm is issued.
     * This is in minute.
     * @return the minimum duration a particular multimedia alarm condition
     * should be present before a multimedia alarm is issued.
     */
    public int getMultimediaAlarmLatency() {
        return (this.cacFields == null) ? 0
                : this.cacFields.multimediaAlarmLatency;
    }

    /**
     * Returns the dynamic policy table enabled status for Softswitch/Gateway.
     * @return the dynamic policy table enabled status.
     */
    public boolean getDPTEnabled() {
        return this.dptEnabled;
    }

    /**
     * Returns the listed directory number configured for the incoming calls.
     * @return the listed directory number.
     */
    public String getListedDirectoryNumber() {
        return this.listedDirectoryNumber;
    }

    /**
     * Returns the DPT SIP entity ID.
     * @return the DPT SIP entity ID.
     */
    public Long getDptSipEntityId() {
        return this.dptSipEntityId;
    }

    @Override
    public int hashCode() {
        // Uses only the id, so two equal instances, which must share an id, always hash the same.
        // A null id hashes to 0.
        return (this.id == null) ? 0 : this.id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a Location.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Location other = (Location) obj;
        // Every field takes part in equality, including all CAC values. Two locations with the
        // same id but different bandwidth settings are not equal.
        if (this.cacFields == null) {
            if (other.cacFields != null) {
                return false;
            }
        } else if (!this.cacFields.equals(other.cacFields)) {
            return false;
        }
        if (this.dptEnabled != other.dptEnabled) {
            return false;
        }
        if (this.dptSipEntityId == null) {
            if (other.dptSipEntityId != null) {
                return false;
            }
        } else if (!this.dptSipEntityId.equals(other.dptSipEntityId)) {
            return false;
        }
        if (this.id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!this.id.equals(other.id)) {
            return false;
        }
        if (this.listedDirectoryNumber == null) {
            if (other.listedDirectoryNumber != null) {
                return false;
            }
        } else if (!this.listedDirectoryNumber.equals(other.listedDirectoryNumber)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // cacFields prints through CACFields.toString, or as "null" for a location without CAC
        // data.
        return "Location [id=" + this.id + ", name=" + this.name
                + ", cacFields=" + this.cacFields + ", dptEnabled=" + this.dptEnabled
                + ", listedDirectoryNumber=" + this.listedDirectoryNumber
                + ", dptSipEntityId=" + this.dptSipEntityId + "]";
    }

    /**
     * Internal implementation class holding the CAC fields.
     */
    private static class CACFields {
        /**
         * Boxed fields may be null when multimedia CAC is not used. defaultBw, canBorrow and the
         * latencies are primitives and always carry a value.
         */
        protected final Long totalBw;
        protected final Long multimediaBw;
        protected final boolean canBorrow;
        protected final Integer intraLimit;
        protected final Integer interLimit;
        protected final long defaultBw;
        protected final Integer downspeedMinimum;
        protected final Integer audioAlarmThreshold;
        protected final Integer multimediaAlarmThreshold;
        protected final int audioAlarmLatency;
        protected final int multimediaAlarmLatency;

        public CACFields(final Long totalBw, final Long multimediaBw,
                final boolean canBorrow, final Integer intraLimit,
                final Integer interLimit, final long defaultBw,
                final Integer downspeedMinimum,
                final Integer audioAlarmThreshold,
                final Integer multimediaAlarmThreshold,
                final int audioAlarmLatency, final int multimediaAlarmLatency) {
            this.totalBw = totalBw;
            this.multimediaBw = multimediaBw;
            this.canBorrow = canBorrow;
            this.intraLimit = intraLimit;
            this.interLimit = interLimit;
            this.defaultBw = defaultBw;
            this.downspeedMinimum = downspeedMinimum;
            this.audioAlarmThreshold = audioAlarmThreshold;
            this.multimediaAlarmThreshold = multimediaAlarmThreshold;
            this.audioAlarmLatency = audioAlarmLatency;
            this.multimediaAlarmLatency = multimediaAlarmLatency;
        }

        // This isn't used.
        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // instanceof already rejects null, so the null test only makes the intent explicit.
            if (obj == null || !(obj instanceof CACFields)) {
                return false;
            }
            CACFields other = (CACFields) obj;
            // Field-by-field comparison. Boxed fields are equal when both are null or both are
            // equal by value.
            if (this.audioAlarmLatency != other.audioAlarmLatency) {
                return false;
            }
            if (this.audioAlarmThreshold == null) {
                if (other.audioAlarmThreshold != null) {
                    return false;
                }
            } else if (!this.audioAlarmThreshold.equals(other.audioAlarmThreshold)) {
                return false;
            }
            if (this.canBorrow != other.canBorrow) {
                return false;
            }
            if (this.defaultBw != other.defaultBw) {
                return false;
            }
            if (this.downspeedMinimum == null) {
                if (other.downspeedMinimum != null) {
                    return false;
                }
            } else if (!this.downspeedMinimum.equals(other.downspeedMinimum)) {
                return false;
            }
            if (this.interLimit == null) {
                if (other.interLimit != null) {
                    return false;
                }
            } else if (!this.interLimit.equals(other.interLimit)) {
                return false;
            }
            if (this.intraLimit == null) {
                if (other.intraLimit != null) {
                    return false;
                }
            } else if (!this.intraLimit.equals(other.intraLimit)) {
                return false;
            }
            if (this.multimediaAlarmLatency != other.multimediaAlarmLatency) {
                return false;
            }
            if (this.multimediaAlarmThreshold == null) {
                if (other.multimediaAlarmThreshold != null) {
                    return false;
                }
            } else if (!this.multimediaAlarmThreshold.equals(other.multimediaAlarmThreshold)) {
                return false;
            }
            if (this.multimediaBw == null) {
                if (other.multimediaBw != null) {
                    return false;
                }
            } else if (!this.multimediaBw.equals(other.multimediaBw)) {
                return false;
            }
            if (this.totalBw == null) {
                if (other.totalBw != null) {
                    return false;
                }
            } else if (!this.totalBw.equals(other.totalBw)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "CACFields[totalBw=" + this.totalBw + ", multimediaBw=" + this.multimediaBw + ", canBorrow=" + this.canBorrow + ", intraLimit=" + this.intraLimit + ", interLimit=" + this.interLimit + ", defaultBw=" + this.defaultBw + ", downspeedMinimum=" + this.downspeedMinimum + ", audioAlarmThreshold=" + this.audioAlarmThreshold + ", multimediaAlarmThreshold=" + this.multimediaAlarmThreshold + ", audioAlarmLatency=" + audioAlarmLatency + ", multimediaAlarmLatency=" + multimediaAlarmLatency + "]";
        }
    }
}
