/*
 * Callbacks in three groups: messages from a member, members joining or leaving a DDL group type,
 * and data stored, updated or removed, singly or as lists.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.util.List;

/**
 * Receives the DDL messages and data changes of one application (its TargetAppId).
 */
public interface DataDistLayerListener {

    DataDistLayerMessage.TargetAppId getListenerAppId();

    void processMessage(DataDistLayerMessage message, DataDistLayerMemberAddr senderId);

    /**
     * Unlike processMessage, this hands an Object result back to its caller.
     */
    Object handleMessage(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember);

    void thisMemberJoinedTheGroup(DataDistLayerMemberAddr thisMemberId, GroupCommIntf.DDLGroupType ddlGroupType);

    void otherMemberJoined(DataDistLayerMemberAddr otherMemberId, GroupCommIntf.DDLGroupType ddlGroupType);

    void hostLeftTheGroup(DataDistLayerMemberAddr hostId, GroupCommIntf.DDLGroupType groupType);

    void dataStored(DataDistLayerMemberAddr senderId, DataDistLayerData data);

    /**
     * Both the prior and the new data arrive, so an implementation can compare them without its
     * own copy.
     */
    void dataUpdated(DataDistLayerMemberAddr senderId, DataDistLayerData priorData, DataDistLayerData newData);

    void dataRemoved(DataDistLayerMemberAddr senderId, DataDistLayerData removedData);

    void bulkStoreReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList);

    void bulkRemoveReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList);

    void destroy();
}
