package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.io.Serializable;

/**
 * This class is used by {@link DDLUsageType#getRetentionRules()} use cases to make retention requests by <code>memberName</code> and which static data
 * <code>category</code> to retain.
 */
public class DDLRetention implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized rules readable across builds for as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -8193810892711888468L;

    /**
     * Both fields are set only by the constructor and stored as given, null included.
     */
    private String memberName;

    private DataDistLayerDataKey.Category category;

    /**
     * @param memberName The name of the use case
     * @param category the {@link DataDistLayerDataKey.Category} this rule applies to
     */
    public DDLRetention(String memberName, DataDistLayerDataKey.Category category) {
        super();
        this.memberName = memberName;
        this.category = category;
    }

    /**
     * @return the memberName
     */
    public String getMemberName() {
        return memberName;
    }

    /**
     * @return the category
     */
    public DataDistLayerDataKey.Category getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return DDLRetention.class.getSimpleName() + "[memberName=" + memberName + ", category=" + category + "]";
    }
}
