/*
 * Keeps one member of a named cluster connected to a group-communication channel, tracks the
 * cluster's members from membership views and routes messages and queries to listeners registered
 * per TargetAppId. Views arrive in membershipChanged, which compares them with myClusterMembers
 * and then calls handleNewMember or handleDroppedMember to notify listeners. Member types are
 * exchanged through INTERNAL SET_MEMBER_TYPE messages that processInternalMessage handles, and a
 * Timer retries members whose type is still unknown. Listeners are held weakly and each is called
 * with the thread context class loader set to the listener's own loader. joinTheGroup must run
 * before messaging, and destroy ends use of the instance.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.core.LocalSettings;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.DDLInternalMessages;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage.TargetAppId;
import com.jaltatia.common.logging.client.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DataDistLayerMember implements DataDistLayerInterface,GroupCommListener {


    private static final Logger log = AsmLogger.getLogger(DataDistLayerMember.class);

    /**
     * Null until createGroup assigns it and again after leaveTheGroup; most methods check for
     * null, but sendMyType, dumpJGroupsQueues and updateLogicalNames require it to be set.
     */
    protected GroupCommIntf myClusterGroup;

    protected String myClusterName;
    /**
     * Starts as a copy-on-write list, but membershipChanged replaces it with the ArrayList it
     * builds, and leaveTheGroup replaces it with a new empty copy-on-write list.
     */
    protected List<DataDistLayerMemberAddr> myClusterMembers = new CopyOnWriteArrayList<DataDistLayerMemberAddr>();
    /**
     * Maps a channel host id to its member address; membershipChanged adds an entry for each
     * joined member and removes one for each departed member.
     */
    protected Map<Object, DataDistLayerMemberAddr> memberMapping = new ConcurrentHashMap<Object, DataDistLayerMemberAddr>();
    /**
     * Host id passed to queryTheHost by queryLeader; while it is null, queryLeader returns null,
     * and destroy clears it.
     */
    protected Object myClusterLeaderId;
    protected DataDistLayerFactory ddlFactory;
    protected GroupCommIntf.DDLGroupType myGroupType;
    protected String myMemberType;

    /**
     * One listener per application id, so registering a second listener with the same id replaces
     * the first; weak references let cleared listeners be skipped during dispatch.
     */
    protected Map<TargetAppId, WeakReference<DataDistLayerListener>> listenerMap
        = new ConcurrentHashMap<TargetAppId, WeakReference<DataDistLayerListener>>();
    //Timer used to retry a get type command to unknown members
    protected Timer getTypeExecutor = new Timer();


    /**
     * Created lazily by getMyId; volatile so the double-checked locking there publishes a fully
     * built address.
     */
    private volatile DataDistLayerMemberAddr myAddr = null;

    protected DataDistLayerMember() {
    }

    /**
     * Only stores settings; no channel exists until joinTheGroup calls createGroup.
     */
    protected DataDistLayerMember(String clusterName, String myMemberType, DataDistLayerFactory ddlFactory) {
        this.myClusterName = clusterName;
        this.myMemberType = myMemberType;
        this.ddlFactory = ddlFactory;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused unconditionally, so a copy never shares this member's channel, maps
        // or timer.
        throw new CloneNotSupportedException();
    }


    protected double getDDLVersion() {
        // This value is sent in SET_MEMBER_TYPE payloads and returned for GET_DDL_VERSION queries.
        return DDLUtilities.getDDLVersion(this);
    }

    public void setMyClusterName(String myClusterName) {
        this.myClusterName = myClusterName;
    }


    public void addListener(DataDistLayerListener listener) {
        // An existing listener under the same app id is overwritten without being destroyed and
        // without its class loader being removed.
        listenerMap.put(listener.getListenerAppId(), new WeakReference<DataDistLayerListener>(listener));
        // Registers the listener's class loader with JGroupEncoderDecoder; removeClassLoader
        // reverses this once no remaining listener uses that loader.
        JGroupEncoderDecoder.mergeClassLoaders(listener.getClass().getClassLoader());

        // handleNewMember fires thisMemberJoinedTheGroup only when the local member appears in a
        // view, so a listener added after that point is told here; any exception it throws is
        // logged, not rethrown.
        if (myClusterGroup != null && myClusterGroup.isConnected()) {
            log.info("addListener: " + listener + ".  Already connected, telling listener that we are " +
                    "joined.");

            try {
                listener.thisMemberJoinedTheGroup(getMyId(), myGroupType);
            } catch (Exception e) {
                log.warn("Exception joining group", e);
            }
        }
    }

    /**
     * A null argument is ignored.
     */
    public void removeListener(DataDistLayerListener listener) {
        if (listener != null) {
            WeakReference<DataDistLayerListener> weakListener = listenerMap.get(listener.getListenerAppId());
            // Compares by identity, so a different listener now registered under the same app id
            // is left in place.
            if (weakListener != null && listener == weakListener.get()) {
                listenerMap.remove(listener.getListenerAppId());
                // Runs after the map removal so the removed listener itself is not found in
                // removeClassLoader's scan, which would stop the loader from being unregistered.
                removeClassLoader(listener);
            }
        }
    }

    /**
     * Listeners are destroyed first, while the group is still up, and the leave does not wait for
     * the group to close. Afterwards listenerMap is empty and the timer is cancelled, so the member
     * cannot be used again.
     */
    public void destroy() {
        log.info("Shutting down " + this.getClass().getSimpleName() + "'s loaded DDL Listeners.");

        if (listenerMap != null) {
            // An exception thrown by any listener's destroy leaves this method, skipping the
            // remaining listeners, the group leave and the cleanup below.
            for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
                DataDistLayerListener listener = weakListener.get();
                if (listener != null) {
                    log.info("Destroying listener " + listener.getClass().getSimpleName());
                    listener.destroy();
                }
            }
        }
        log.info("Shutting down the " + this.getClass().getSimpleName() + " member");
        // Leave the group
        leaveTheGroup(false);

        ddlFactory = null;
        myClusterLeaderId = null;

        listenerMap.clear();

        JGroupEncoderDecoder.destroy();

        // Cancelling the timer stops any pending delayed type checks.
        getTypeExecutor.cancel();
    }

    /**
     * joinTheGroup calls this only while myClusterGroup is null and then connects whatever it
     * assigned; if it assigns nothing, joinTheGroup does nothing.
     */
    protected abstract void createGroup();

    /**
     * Can be called repeatedly: an already connected channel is left as is, and a created but
     * unconnected one is connected.
     */
    protected void joinTheGroup() {

        if (myClusterGroup == null) {
            createGroup();
        }
        if (myClusterGroup != null) {
            if (myClusterGroup.isConnected()) {
                if (log.isFineEnabled()) {
                    log.fine("joinTheGroup: Got a request to join the group, but we already are.");
                }
            } else {
                myClusterGroup.connectGroup();
                if (log.isFinerEnabled()) {
                    log.finer("Channel connected");
                }
            }
        }
    }

    /**
     * A loader is unregistered only when no live listener in listenerMap still uses it; for
     * example, with listeners A and B both loaded by L, removing A returns early because B uses L,
     * and removing B then unregisters L.
     */
    protected void removeClassLoader(DataDistLayerListener rmListener) {
        ClassLoader rmCl = rmListener.getClass().getClassLoader();
        for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
            DataDistLayerListener listener = weakListener.get();
            if (listener == null) {
                continue;
            }
            ClassLoader cl = listener.getClass().getClassLoader();
            //we know that this DDL Listener with the same class loader is still active
            //don't destroy the class loader having it gone will kill this class loader
            if (cl.equals(rmCl)) {
                return;
            }
        }

        JGroupEncoderDecoder.removeClassLoader(rmCl);
    }

    /**
     * With true the channel is destroyed on the caller's thread; with false it is destroyed on a
     * new thread. Either way the fields are reset at once, and a second call finds a null group
     * and does nothing.
     */
    public void leaveTheGroup(boolean waitForClosed) {

        if (myClusterGroup != null) {
            if (waitForClosed) {
                myClusterGroup.destroy();
            } else {
                leaveGroupInDifferentThread(waitForClosed);
            }

            // These resets happen before a background destroy finishes, so members and mappings
            // read as empty while the channel may still be closing.
            myClusterGroup = null;
            myClusterMembers = new CopyOnWriteArrayList<DataDistLayerMemberAddr>();
            memberMapping = new ConcurrentHashMap<Object, DataDistLayerMemberAddr>();
            log.info("DataDistCluster destroyed and leaving the group: " + myClusterName);
        }
    }

    protected void leaveGroupInDifferentThread(boolean waitForClosed) {
        // The reference is captured here because leaveTheGroup nulls the field right after this
        // thread is started.
        final GroupCommIntf tmpGroup = myClusterGroup;
        Thread thread = new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("DDLLeaveTheGroupThread");
                tmpGroup.destroy();
            }
        };

        thread.start();
    }

    /**
     * The first address has a null host id; handleNewMember fills in the host id, type, version
     * and cluster name on this same object once the local member appears in a view.
     */
    public DataDistLayerMemberAddr getMyId() {
        if (myAddr == null) {
            synchronized (this) {
                if (myAddr == null) {
                    myAddr = new DataDistLayerMemberAddr(myClusterName, null, DDLUtilities.getManagementIP());
                }
            }
        }
        return myAddr;
    }

    /**
     * Returns the live list, not a copy; because membershipChanged reassigns the field, a caller
     * keeps holding the list as it was before later views.
     */
    public List<DataDistLayerMemberAddr> getMembers() {
        return this.myClusterMembers;
    }

    /**
     * The same message object is reused, and its host is overwritten on each pass, so after the
     * loop it carries the last host in the list; receivedMessage uses that host to decide whether
     * to forward.
     */
    public void sendMessage(List<DataDistLayerMemberAddr> hostIds, DataDistLayerMessage message)
            throws DDLException {
        for (DataDistLayerMemberAddr host : hostIds) {
            message.setHost(host);
            sendMessage(host, message);
        }
    }

    /**
     * Sends a request to multicast the message
     */
    public void multicastMessage(DataDistLayerMessage message, boolean isSynchronous) {
        // INTERNAL messages are dropped here without any log, and a null group only logs an error,
        // so callers get no failure signal.
        if (message.getAppId() != TargetAppId.INTERNAL) { //Try to keep Jgroups from sending messages internally...
            if (myClusterGroup != null) {
                if (log.isFinestEnabled()) {
                    log.finest("multicastMessage appId=" + message.getAppId() + " message=" + message.toString());
                }
                myClusterGroup.multicastMessage(message, isSynchronous);
            } else {
                log.error("multicastMessage failed: myClusterGroup=null appId=" + message.getAppId() + " message=" + message.toString());
            }
        }
    }

    public void multicastMessage(DataDistLayerMessage message) {
        multicastMessage(message, false);
    }

    public Object queryHost(DataDistLayerMemberAddr member, DataDistLayerMessage message) {
        return queryHost(member, message, AsmSettings.getJGroupSingleHostQueryTimeout());
    }

    public abstract Object queryHost(DataDistLayerMemberAddr member, DataDistLayerMessage message, int timeout);

    public Object queryLeader(DataDistLayerMessage message) {
        return queryLeader(message, AsmSettings.getJGroupSingleHostQueryTimeout());
    }

    /**
     * Returns null when the leader is unknown or no group exists; otherwise returns whatever
     * queryTheHost yields within the timeout.
     */
    public Object queryLeader(DataDistLayerMessage message, int timeout) {

        if (myClusterLeaderId == null) {

            log.info("Leader ID is unknown at this time.");
            return null;
        }

        Object queryResult = null;
        if (myClusterGroup != null) {
            queryResult = myClusterGroup.queryTheHost(myClusterLeaderId, message, timeout);
        }

        return queryResult;
    }

    public Map<DataDistLayerMemberAddr, Object> queryAllHosts(DataDistLayerMessage message) {
        // Uses DEFAULT_DDL_QUERY_TIMEOUT, not the single-host timeout used by queryHost and
        // queryLeader.
        return queryAllHosts(message, DDLConstants.DEFAULT_DDL_QUERY_TIMEOUT);
    }

    @SuppressWarnings("unchecked")

    public Map<DataDistLayerMemberAddr, Object> queryAllHosts(DataDistLayerMessage message, int timeout) {
        Map<DataDistLayerMemberAddr, Object> retValue = new HashMap<DataDistLayerMemberAddr, Object>();

        if (myClusterGroup != null) {
            Map<Object, Object> tmpMap = (Map<Object, Object>) myClusterGroup.queryTheHost(null, message, timeout);

            if (tmpMap != null) {
                for (DataDistLayerMemberAddr mbr : this.getMembers()) {
                    retValue.put(mbr, tmpMap.get(mbr.getHostId()));
                }
            }
        }
        return retValue;
    }


    public Object handleQuery(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
        // INTERNAL queries are answered here: STATUS_CHECK gives true and GET_DDL_VERSION gives
        // the boxed version; any other INTERNAL type falls through and returns null.
        if (message.getAppId() == TargetAppId.INTERNAL) {
            switch (message.getMessageType()) {
                case DDLInternalMessages.STATUS_CHECK:
                    return true;
                case DDLInternalMessages.GET_DDL_VERSION:
                    return getDDLVersion();
            }
        } else {
            WeakReference<DataDistLayerListener> weakListener = listenerMap.get(message.getAppId());
            DataDistLayerListener listener = weakListener == null ? null : weakListener.get();
            Thread currentThread = Thread.currentThread();
            ClassLoader origCl = currentThread.getContextClassLoader();
            if (listener != null) {
                ClassLoader listenerCl = listener.getClass().getClassLoader();
                try {
                    // The context class loader is switched to the listener's loader for the call
                    // and restored in the finally block, even when handleMessage throws.
                    currentThread.setContextClassLoader(listenerCl);
                    return listener.handleMessage(message, srcMember);
                } finally {
                    currentThread.setContextClassLoader(origCl);
                }
            } else {
                // Drops the entry whether it was missing or its referent was collected, and the
                // query then returns null.
                listenerMap.remove(message.getAppId());
            }
        }
        return null;
    }

    /**
     * Returns true only when the member was fully processed: the local member, or a remote member
     * with a known type. It returns false when the channel is not connected or the remote type is
     * still unknown, in which case a delayed type check is scheduled.
     */
    protected boolean handleNewMember(DataDistLayerMemberAddr member, String newMemberType) {
        boolean isFullyResolved = true;

        if (newMemberType == null || "Console".equals(newMemberType)) {
            if (log.isFineEnabled()) {
                log.fine("new member (" + newMemberType + ") joined the group: " + member);
            }
        } else {
            log.info("new member (" + newMemberType + ") joined the group: " + member);
        }
        if (myClusterGroup != null && myClusterGroup.isConnected()) {
            // The local member is recognised by matching its host id with the channel's own host
            // id.
            if (myClusterGroup.getThisHostId().equals(member.getHostId())) {
                //This is me -- or at least our local member.
                DataDistLayerMemberAddr oldAddr = myAddr == null ? null : new DataDistLayerMemberAddr(myAddr);
                getMyId().setHostId(myClusterGroup.getThisHostId());
                getMyId().setMemberType(myMemberType);
                getMyId().setMemberVersion(getDDLVersion());
                getMyId().setClusterName(myClusterName);
                if (log.isFineEnabled()) {
                    log.fine("handleNewMember: Updating our ID from " + oldAddr + " to " + getMyId());
                }

                member.setMemberType(myMemberType);
                member.setMemberIpAddr(DDLUtilities.getManagementIP());
                member.setMemberVersion(getDDLVersion());

                // Announces our type to every other current member; sendMyType adds NEED_YOUR_TYPE
                // for members whose type is unknown, and their replies come back as
                // SET_MEMBER_TYPE messages.
                for (DataDistLayerMemberAddr addr : this.myClusterMembers) {
                    if (addr != member) {
                        sendMyType(addr);
                    }
                }

                for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
                    DataDistLayerListener listener = weakListener.get();
                    if (listener == null) {
                        continue;
                    }
                    try {
                        // only fires on the listeners when the local member has joined the group
                        listener.thisMemberJoinedTheGroup(member, myGroupType);
                    } catch (Exception e) {
                        log.error("Error processing " + listener.getClass().getSimpleName() + "'s thisMemberJoinedTheGroup.", e);
                    }
                }
            } else {
                // membershipChanged always passes null, so a remote member's otherMemberJoined is
                // fired only later, when processInternalMessage supplies the type.
                if (newMemberType != null) {
                    //need to set up the memberType for the other listeners added after adding these one's
                    member.setMemberType(newMemberType);

                    for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
                        DataDistLayerListener listener = weakListener.get();
                        if (listener == null) {
                            continue;
                        }
                        try {
                            listener.otherMemberJoined(member, myGroupType);
                        } catch (Exception e) {
                            log.error("Error processing " + listener.getClass().getSimpleName() + "'s otherMemberJoined.", e);
                        }
                    }
                    //Do a hook change for advanced processing
                    newMemberFullyResolved(member);
                } else {
                    isFullyResolved = false;
                    if (log.isFinestEnabled()) {
                        log.finest("handleNewMember: Dont know member's type yet, delaying the processing " +
                                "in case it is coming up for the first time.");
                    }
                    // Timer.schedule with a delay and a period is a fixed-delay repeating task;
                    // both the first delay and the repeat interval are the configured type retry
                    // interval.
                    getTypeExecutor
                            .schedule(new DDLMemberDelayedTypeChecker(member, this),
                                    LocalSettings.getJGroupTypeRetryInterval(),
                                    LocalSettings.getJGroupTypeRetryInterval());
                }
            }
        } else {
            isFullyResolved = false;
            if (log.isFineEnabled()) {
                log.fine("handleNewMember: Group is not connected yet, skipping");
            }
        }

        return isFullyResolved;
    }

    /**
     * Unlike join notifications, an exception from hostLeftTheGroup is not caught, so it stops the
     * remaining listeners and the rest of the caller's loop.
     */
    protected void handleDroppedMember(DataDistLayerMemberAddr member) {

        if ("Console".equals(member.getMemberType())) {
            if (log.isFineEnabled()) {
                log.fine("member left the group: " + member);
            }
        } else {
            log.info("member left the group: " + member);
        }

        // Let the listeners know that a host has left the group
        for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
            DataDistLayerListener listener = weakListener.get();
            if (listener == null) {
                continue;
            }

            listener.hostLeftTheGroup(member, myGroupType);

        }
    }

    /**
     * Views for other cluster names are ignored apart from the finest log. For example, with
     * current members [A, B] and a view [B, C], B's existing object is kept, C is created and
     * handled as new, and A is handled as dropped; the new list [B, C] follows the view's order.
     */
    public void membershipChanged(String clusterName, List<Object> newMembers) {

        // Membership has changed -- rebuild the member list from the jgroups member list,
        // add the newly joined members and get rid of the ones that have gone away
        if (clusterName.equals(myClusterName)) {
            if (myClusterGroup == null) {
                log.warn("membershipChange: Recieved newMembers/view during shutdown!");
                return;
            }

            if (!myClusterGroup.isConnected()) {
                log.error("membershipChanged: Channel is not connected, but will process anyway. " +
                        "Cluster=" + clusterName + ", members=" + newMembers);
            }
            List<DataDistLayerMemberAddr> tmpMyClusterMembers =
                    new ArrayList<DataDistLayerMemberAddr>();

            if (log.isFineEnabled()) {
                log.fine("membershipChanged: Connected and proceeding for cluster <" + myClusterName + "> with " +
                        "ID " + getMyId() + " is processing group membership changes: " + newMembers);
            }

            List<DataDistLayerMemberAddr> addedMembers = new ArrayList<DataDistLayerMemberAddr>();
            for (Object address : newMembers) {
                DataDistLayerMemberAddr member = new DataDistLayerMemberAddr(myClusterName, address);
                // Membership is decided by DataDistLayerMemberAddr.equals on an address built from
                // the cluster name and channel address.
                if (!myClusterMembers.contains(member)) {
                    tmpMyClusterMembers.add(member);
                    addedMembers.add(member);
                } else {
                    DataDistLayerMemberAddr ddlAddr = myClusterMembers
                            .get(myClusterMembers.indexOf(member));
                    // Reusing the existing object keeps its known type and version, and refreshes
                    // its host id from the view.
                    ddlAddr.setHostId(address);
                    tmpMyClusterMembers.add(ddlAddr);
                }
            }

            List<DataDistLayerMemberAddr> deletedMembers = new ArrayList<DataDistLayerMemberAddr>();
            for (DataDistLayerMemberAddr member : myClusterMembers) {
                // Departures are found by host id, so a member whose host id is absent from the
                // view is dropped.
                if (!newMembers.contains(member.getHostId())) {
                    deletedMembers.add(member);
                }
            }

            // The list is assigned before the handlers run so that handleNewMember's sendMyType
            // loop and later SET_MEMBER_TYPE lookups see the new membership.
            myClusterMembers = tmpMyClusterMembers;

            for (DataDistLayerMemberAddr member : addedMembers) {
                memberMapping.put(member.getHostId(), member);
                handleNewMember(member, null);
            }

            for (DataDistLayerMemberAddr member : deletedMembers) {
                memberMapping.remove(member.getHostId());
                handleDroppedMember(member);
            }
        }

        if (log.isFinestEnabled()) {
            log.finest("DDL Member List: " + myClusterMembers);
        }

    }

    public DataDistLayerMemberAddr getDDLMemberFromAddress(Object addr) {
        // An unknown address yields a new address with no type; it is not added to memberMapping.
        DataDistLayerMemberAddr srcMember = memberMapping.get(addr);
        if (srcMember == null) {
            srcMember = new DataDistLayerMemberAddr(myClusterName, addr);
        }
        return srcMember;
    }

    /**
     * Sends a message to all nodes in this DDL node's cluster.
     */
    protected void sendMessageToAll(DataDistLayerMessage msg) {


        for (DataDistLayerMemberAddr addr : getMembers()) {
            // The member's own address is skipped, and each failed send is logged so the remaining
            // members are still tried.
            if (addr.equals(getMyId())) {
                continue;
            }
            try {
                sendMessage(addr, msg);
            } catch (DDLException e) {
                log.error("Failed to send message: " + msg);
            }
        }
    }

    /**
     * SEND_MESSAGE relays a wrapped message, SET_MEMBER_TYPE records a peer's type, and
     * SET_JGROUP_VERSION changes the jgroups version through the factory.
     */
    protected void processInternalMessage(DataDistLayerMessage message, DataDistLayerMemberAddr sender) throws DDLException {
        switch (message.getMessageType()) {
            case DDLInternalMessages.SEND_MESSAGE:

                @SuppressWarnings("unchecked")
                List<Object> tempList = (List<Object>) message.getPayload();

                // The payload must be a list with the target address at index 0 and the message at
                // index 1; any other shape throws a ClassCastException or
                // IndexOutOfBoundsException.
                DataDistLayerMemberAddr targetHost = (DataDistLayerMemberAddr) tempList.get(0);
                DataDistLayerMessage originalMessage = (DataDistLayerMessage) tempList.get(1);

                sendMessage(targetHost, originalMessage);

                break;

            case DDLInternalMessages.SET_MEMBER_TYPE:
                @SuppressWarnings({"unchecked"})
                HashMap<String, Object> memberTypeMap = (HashMap<String, Object>) message
                        .getPayload();

                String memberType = (String) memberTypeMap.get("TYPE_NAME");
                // Read as Double because sendMyType puts the autoboxed result of getDDLVersion
                // under VERSION.
                Double memberVersion = (Double) memberTypeMap.get("VERSION");
                String memberIpAddr = (String) memberTypeMap.get("IP_ADDRESS");

                boolean foundMember = false;
                if (log.isFinerEnabled()) {
                    log.finer("processInternalMessage: Got SET_MEMBER_TYPE[" + memberType + "] for member with hostId " + sender.getHostId());
                }
                for (DataDistLayerMemberAddr member : myClusterMembers) {
                    if (!member.equals(sender)) {
                        continue;
                    }
                    foundMember = true;
                    // Only the first message that supplies a type for an untyped member triggers
                    // handleNewMember, so otherMemberJoined fires once per member; later repeats
                    // only log.
                    if (member.getMemberType() == null && memberType != null) {
                        member.setMemberVersion(memberVersion);
                        member.setMemberIpAddr(memberIpAddr);
                        if (!handleNewMember(member, memberType) && log.isFineEnabled()) {
                            log.fine("Member still not fully resolved, this may be problematic " +
                                    "unless this is received during the initial connection: " + member + ", type=" + memberType);
                        }
                    } else if (log.isFinerEnabled()) {
                        log.finer("processInternalMessage: already know their type (" + memberType + ")");
                    }

                    // handleNewMember has just set the member's type, so the reply from sendMyType
                    // carries no NEED_YOUR_TYPE, and the exchange stops after one round.
                    if (memberTypeMap.containsKey("NEED_YOUR_TYPE")) {
                        sendMyType(member);
                    }
                    break;
                }
                if (!foundMember) {
                    log.warn("processInternalMessage: Unable to process member's type because it didn't " +
                            "exist in our list of members: " + myClusterMembers + ". Missing: " + sender);
                }
                break;


            case DDLInternalMessages.SET_JGROUP_VERSION:
                log.info("Changing version of jgroups to: " + message.getPayload());
                // Requires ddlFactory, which destroy sets to null.
                ddlFactory.changeJgroupVersion((String) message.getPayload());
                break;
            default:
                log.warn(sender + " received INTERNAL message that could not be processed: " + message);
        }
    }

    /**
     * Override if needed, this is a hook for implementors
     */
    protected void newMemberFullyResolved(DataDistLayerMemberAddr addr) {
    }

    public void receivedMessage(DataDistLayerMessage message, DataDistLayerMemberAddr sender) {
        //If this was sent to a specific host through the sendMessage, forward it to them.
        DataDistLayerMemberAddr destination = message.getHost();
        // A destination with a null host id, or one equal to our own address, is treated as local
        // and dispatched below.
        if (destination != null && destination.getHostId() != null && !destination.equals(getMyId())) {
            if (log.isFinestEnabled()) {
                log.finest("forwarding message intended for " + destination);
            }

            try {
                sendMessage(destination, message);
            } catch (DDLException e) {
                if (log.isFinerEnabled()) {
                    // The failure is logged only when finer logging is enabled, and then at warn
                    // level.
                    log.warn("Failed to forward " + message + " to " + destination, e);
                }
            }
            return;
        }

        switch (message.getAppId()) {
            case INTERNAL:
                if (log.isFinestEnabled()) {
                    log.finest("Received INTERNAL message from sender: " + sender);
                }

                try {
                    processInternalMessage(message, sender);
                } catch (DDLException e) {
                    log.warn("DDL failed processing an internal message", e);
                }
                break;
            default:
                // Unlike handleQuery, a missing or cleared listener entry is left in the map here,
                // and the message is discarded.
                WeakReference<DataDistLayerListener> weakListener = listenerMap.get(message.getAppId());
                DataDistLayerListener listener = weakListener == null ? null : weakListener.get();
                if (listener != null) {
                    Thread currentThread = Thread.currentThread();
                    ClassLoader origCl = currentThread.getContextClassLoader();
                    ClassLoader listenerCl = listener.getClass().getClassLoader();
                    try {
                        currentThread.setContextClassLoader(listenerCl);
                        listener.processMessage(message, sender);
                    } finally {
                        currentThread.setContextClassLoader(origCl);
                    }
                } else {
                    if (log.isFineEnabled()) {
                        log.fine("Message from " + sender + " could not be mapped to a listener, discarding: " + message);
                    }
                }
                break;
        }
    }

    /**
     * Sends our type to another node, asking for its type if still unknown
     */
    protected void sendMyType(DataDistLayerMemberAddr member) {
        if (log.isFinerEnabled()) {
            log.finer("sendMyType: Sending my type to " + member);
        }
        HashMap<String, Object> myTypeMap = new HashMap<String, Object>();
        // The keys match those read by the SET_MEMBER_TYPE branch of processInternalMessage.
        myTypeMap.put("TYPE_NAME", myMemberType);
        myTypeMap.put("VERSION", getDDLVersion());
        myTypeMap.put("IP_ADDRESS", DDLUtilities.getManagementIP());

        if (member.getMemberType() == null) {
            // Only the presence of this key is checked by the receiver, not its value.
            myTypeMap.put("NEED_YOUR_TYPE", "true");
        }

        DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.SET_MEMBER_TYPE,
                myTypeMap);

        // Sent asynchronously to the member's host id; no reply is awaited here.
        myClusterGroup.sendAsyncMessage(member.getHostId(), message);
    }

    /**
     * Builds a new map of the listeners still alive, leaving out cleared references; changing it
     * does not affect the registry.
     */
    public Map<TargetAppId, DataDistLayerListener> getListenerMap() {
        Map<TargetAppId, DataDistLayerListener> map = new HashMap<TargetAppId, DataDistLayerListener>();
        for (Entry<TargetAppId, WeakReference<DataDistLayerListener>> e : listenerMap.entrySet()) {
            DataDistLayerListener listener = e.getValue().get();
            if (listener != null) {
                map.put(e.getKey(), listener);
            }
        }

        return map;
    }

    /**
     * Returns the current view of this group from JGroups
     * Note: Use instanceof to ensure correct version
     */
    public Object getJGroupView() {
        // Null before the first join and after leaveTheGroup.
        return myClusterGroup == null ? null : myClusterGroup.getCurrentView();
    }

    protected void setDDLFactory(DataDistLayerFactory ddlFactory) {
        this.ddlFactory = ddlFactory;
    }

    public Map<Object, DataDistLayerMemberAddr> getMemberMapping() {
        // Returns the live concurrent map, which leaveTheGroup replaces with a new empty one.
        return memberMapping;
    }

    /**
     * Requires a created group; both this and updateLogicalNames delegate directly to
     * myClusterGroup.
     */
    public StringBuilder dumpJGroupsQueues(boolean dumpContents) {
        return myClusterGroup.dumpStats(dumpContents);
    }

    public void updateLogicalNames() {
        myClusterGroup.updateLogicalNames();
    }
}
