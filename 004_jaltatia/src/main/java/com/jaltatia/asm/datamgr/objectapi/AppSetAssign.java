package com.jaltatia.asm.datamgr.objectapi;

/**
 * Describes the assignment of an Application, service, or feature to an
 * application set.
 * 
 */
public class AppSetAssign {
    private long id;
    private long applicationId;
    private long appSetId;
    private int order;
    private boolean mandatory;
    private boolean primaryFS;

    /**
     * Constructor with all arguments.
     * 
     * @param id
     * @param applicationId
     * @param appSetId
     * @param order
     * @param mandatory
     * @param primaryFS
     */
    public AppSetAssign(long id, long applicationId, long appSetId, int order,
            boolean mandatory, boolean primaryFS) {
        this.id = id;
        this.applicationId = applicationId;
        this.appSetId = appSetId;
        this.order = order;
        this.mandatory = mandatory;
        this.primaryFS = primaryFS;
    }

    /**
     * copy constructor.
     * 
     * @param c
     */
    public AppSetAssign(AppSetAssign c) {
        // All fields are primitives, so the copy shares nothing with c.
        this.id = c.id;
        this.applicationId = c.applicationId;
        this.appSetId = c.appSetId;
        this.order = c.order;
        this.mandatory = c.mandatory;
        this.primaryFS = c.primaryFS;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public long getId() {
        return id;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public long getApplicationId() {
        return applicationId;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public long getAppSetId() {
        return appSetId;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public int getOrder() {
        return order;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public boolean getMandatory() {
        return mandatory;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public boolean getPrimaryFS() {
        return primaryFS;
    }

    /**
     * String. Debug only.
     */
    @Override
    public String toString() {
        return "AppSetAssign[id=" + id + ", applicationId=" + applicationId
                + ", appSetId=" + appSetId + ", order=" + order
                + ", mandatory=" + mandatory + ", primaryFS=" + primaryFS + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;

        if (o instanceof AppSetAssign) {
            AppSetAssign ass = (AppSetAssign) o;
            // Equal only when every field matches, including order and both flags.
            return id == ass.id && applicationId == ass.applicationId
                    && appSetId == ass.appSetId
                    && applicationId == ass.applicationId
                    && order == ass.order && mandatory == ass.mandatory
                    && primaryFS == ass.primaryFS;
        }

        return false;
    }

    /**
     * @return
     */
    @Override
    public int hashCode() {
        // order, mandatory and primaryFS are left out, which stays consistent with equals. The
        // long sum keeps its low 32 bits. Example: ids 1, 2, 3 give 32*6=192.
        return 32 * (int) (id + applicationId + appSetId);
    }
}
