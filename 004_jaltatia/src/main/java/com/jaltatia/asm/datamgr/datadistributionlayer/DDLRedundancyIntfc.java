package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.util.Collection;

/**
 * Interface for cluster redundancy configuration.
 */
public interface DDLRedundancyIntfc {

    /**
     * Returns the members of the host cluster that are redundant to member specified by id.
     * @param id Id of the member to determine redundancy with
     * @return Collection of members of the host cluster that are redundant to member specified by id.
     *
     */
    public Collection<DataDistLayerMemberAddr> getRedundantMemberAddrs(Long id);

    /**
     * Returns the primary redundant member of the host cluster that is redundant to member specified by the given id.
     *
     *
     * @param id Id of the member to determine redundancy with
     * @return the primary redundant member of the host cluster that is redundant to member specified by the given id.
     *
     */
    public DataDistLayerMemberAddr getPrimaryRedundantMemberAddr(Long id);

    /**
     * Returns the members of the host cluster that are redundant to member specified by the given address.
     *
     *
     * @param addr Address of the member to determine redundancy with
     * @return the members of the host cluster that are redundant to member specified by the given address.
     */
    public Collection<DataDistLayerMemberAddr> getRedundantMemberAddrs(DataDistLayerMemberAddr addr);

    /**
     *
     * Indicates whether or not the member specified by the given address exists in a redundant configuration with the host member.
     * @param addr Address of the member to check redundancy with
     * @return true if the element exists in a redundant configuration.
     */
    public boolean isMemberRedundantToUs(DataDistLayerMemberAddr addr);

    /**
     * Clears the local cache of redundancy IDs.
     */
    public void clearRedundancyCache();
}
