/*
 * One object acts as the JChannel's receiver, the MessageDispatcher's request handler and the
 * channel listener. The constructor builds the channel from a stack file; for inter groups it also
 * sets the bind address and port and seeds TCPPING with the peers. It then creates the dispatcher
 * and starts the membership thread and the connection thread, but joins nothing: connectGroup or
 * reconnectChannel does that. Outgoing messages are encoded and sent, with a null target meaning
 * the whole group, and queries wait synchronously through the dispatcher. Incoming messages and
 * queries are decoded and handed to the listener, and new views are queued to the membership
 * thread.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.ChannelListener;
import org.jgroups.Global;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.TP;
import org.jgroups.stack.IpAddress;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The DDL's group communication over JGroups 3.x (3.0 and 3.6 alike), loaded by name from
 * jgroupsWrappers3.jar by DataDistLayerFactory.createGroupCommIntf. Payloads travel as
 * JGroupEncoderDecoder bytes; host ids are the JGroups addresses. The intra cluster runs the
 * version's UDP stack, the inter cluster its TCP stack (bound to myIp, peers from otherHosts).
 * Stacks are read from the classpath folder "jgroups/"; addresses and ports in them can be set
 * with JGroups' own system properties (jgroups.bind_addr, jgroups.udp.mcast_addr, ...).
 */
public class JGroupWrapper30 extends ReceiverAdapter implements GroupCommIntf, RequestHandler, ChannelListener {

	private static final Logger log = AsmLogger.getLogger(JGroupWrapper30.class);

	private final String groupName;
	private final GroupCommListener listener;
	private final Vector<String> otherHosts;
	private final DDLGroupType groupType;
	private final JGroupsVersion version;
	private final JChannel channel;
	private final MessageDispatcher dispatcher;
	private final MembershipChangedThread viewThread;
	private DDLChannelConnThread connThread;
	/**
	 * Read without locks by send, getCurrentMembers and dumpStats; volatile makes a view stored by
	 * setView visible to those threads.
	 */
	private volatile View view;
	/**
	 * Set only for inter groups; it stays 0 for the UDP stack.
	 */
	private int port;

	@SuppressWarnings("unchecked")
	public JGroupWrapper30(String groupName, GroupCommListener listener, String myIp, Vector otherHosts,
			DDLGroupType groupType, JGroupsVersion version) throws Exception {
		this.groupName = groupName;
		this.listener = listener;
		this.otherHosts = otherHosts;
		this.groupType = groupType;
		this.version = version;
		// Only INTER_SM_CLUSTER uses the TCP stack; every other group type gets the UDP stack.
		boolean inter = groupType == DDLGroupType.INTER_SM_CLUSTER;
		channel = new JChannel("jgroups/" + (inter ? version.getTcpStack() : version.getUdpStack()));
		if (inter) {
			TP tp = channel.getProtocolStack().getTransport();
			// An explicit jgroups.bind_addr property wins over myIp.
			if (myIp != null && System.getProperty(Global.BIND_ADDR) == null) {
				tp.setBindAddress(InetAddress.getByName(myIp));
			}
			// Group names ending in the PPM suffix bind INTER_BIND_PORT_PPM, all others
			// INTER_BIND_PORT; the constant is parsed as a decimal port.
			port = Integer.parseInt(groupName.endsWith(DDLConstants.INTER_PPM_CLUSTERNAME_SUFFIX)
					? DDLConstants.INTER_BIND_PORT_PPM : DDLConstants.INTER_BIND_PORT);
			tp.setBindPort(port);
			// Must come after the port is set, because every peer is listed at this same port.
			setInitialHosts();
		}
		// This object is passed as the message listener, membership listener and request handler,
		// so receive, viewAccepted and handle are all called through the dispatcher.
		dispatcher = new MessageDispatcher(channel, this, this, this);
		viewThread = new MembershipChangedThread(listener, this);
		viewThread.setDaemon(true);
		// The membership thread runs before any connect, so views queued later find it running.
		viewThread.start();
		addChannelListener();
	}

	/**
	 * Rebuilds TCPPING's initial hosts from otherHosts, each paired with this group's port. A null
	 * list leaves TCPPING with none, and the TCP stack must contain TCPPING for the cast to work.
	 */
	private void setInitialHosts() throws Exception {
		List<PhysicalAddress> hosts = new ArrayList<PhysicalAddress>();
		if (otherHosts != null) {
			for (String host : otherHosts) {
				hosts.add(new IpAddress(host, port));
			}
		}
		((TCPPING) channel.getProtocolStack().findProtocol(TCPPING.class)).setInitialHosts(hosts);
	}

	public void addChannelListener() {
		// Only the first call starts the connection thread and registers the listener; later calls
		// do nothing.
		if (connThread == null) {
			connThread = new DDLChannelConnThread(this);
			connThread.setDaemon(true);
			connThread.start();
			channel.addChannelListener(this);
		}
	}

	public void destroy() {
		connThread.destroy();
		viewThread.destroy();
		dispatcher.stop();
		channel.close();
	}

	public Object getThisHostId() {
		return channel.getAddress();
	}

	public List<Object> getCurrentMembers() {
		View v = view;
		// Returns a copy, empty before any view has been stored.
		return v == null ? new ArrayList<Object>() : new ArrayList<Object>(v.getMembers());
	}

	public void multicastMessage(DataDistLayerMessage message, boolean pIsAsyncChannel) {
		// A null destination sends the message to every member of the group.
		send(null, message);
	}

	public void sendMessage(Object targetAddr, DataDistLayerMessage dataDistLayerMsg) {
		send((Address) targetAddr, dataDistLayerMsg);
	}

	public void sendAsyncMessage(Object targetAddr, DataDistLayerMessage dataDistLayerMsg) {
		send((Address) targetAddr, dataDistLayerMsg);
	}

	private void send(Address target, DataDistLayerMessage message) {
		try {
			byte[] buf = JGroupEncoderDecoder.encodeObject(message);
			channel.send(new Message(target, buf));
			// A multicast is counted once for each member of the current view, for example 3 for a
			// view of 3; a unicast, or a multicast with no view yet, counts 1.
			DDLMessageStatistics.getInstance().countSentMessage(message, buf,
					target == null && view != null ? view.size() : 1);
		} catch (Exception e) {
			// Failures are only logged; the caller gets no signal that the message was not sent.
			log.error(groupName + ": failed to send " + message + " to " + (target == null ? "all" : target), e);
		}
	}

	public Object queryTheHost(Object targetAddr, DataDistLayerMessage dataDistLayerMsg) {
		return queryTheHost(targetAddr, dataDistLayerMsg, DDLConstants.DEFAULT_DDL_QUERY_TIMEOUT);
	}

	/**
	 * A null target queries every member and answers a map of host id to reply (null where none
	 * came).
	 */
	public Object queryTheHost(Object targetAddr, DataDistLayerMessage dataDistLayerMsg, int timeout) {
		try {
			byte[] buf = JGroupEncoderDecoder.encodeObject(dataDistLayerMsg);
			// SYNC waits up to timeout milliseconds for the replies.
			RequestOptions opts = RequestOptions.SYNC().setTimeout(timeout);
			if (targetAddr != null) {
				// handle returns the reply as encoded bytes, so it is decoded here.
				return decode((byte[]) dispatcher.sendMessage(new Message((Address) targetAddr, buf), opts));
			}
			RspList<Object> rsps = dispatcher.castMessage(null, new Message(null, buf), opts);
			Map<Object, Object> answers = new HashMap<Object, Object>();
			for (Address addr : rsps.keySet()) {
				Rsp<Object> rsp = rsps.get(addr);
				// A member that did not answer in time maps to null, as does one whose handler
				// returned null; for 3 members with one timeout, the map still has 3 keys.
				answers.put(addr, rsp.wasReceived() ? decode((byte[]) rsp.getValue()) : null);
			}
			return answers;
		} catch (Exception e) {
			log.error(groupName + ": query " + dataDistLayerMsg + " to " + (targetAddr == null ? "all" : targetAddr) + " failed", e);
			// Any failure, including a timeout on a single target, is logged and reported as a
			// null answer.
			return null;
		}
	}

	/** Host ids inside payloads must come back as this loader's JGroups addresses. */
	private Object decode(byte[] buf) throws Exception {
		if (buf == null) {
			return null;
		}
		Thread t = Thread.currentThread();
		ClassLoader orig = t.getContextClassLoader();
		try {
			// The context loader is switched to this class's loader only for the decode and
			// restored in finally, so the calling thread keeps its own loader even if decoding
			// throws.
			t.setContextClassLoader(JGroupWrapper30.class.getClassLoader());
			return JGroupEncoderDecoder.decodeObject(buf);
		} finally {
			t.setContextClassLoader(orig);
		}
	}

	private DataDistLayerMessage received(Message msg) throws Exception {
		DataDistLayerMessage message = (DataDistLayerMessage) decode(msg.getBuffer());
		// Received statistics are counted on the raw bytes, the same figure send uses.
		DDLMessageStatistics.getInstance().countRcvMessage(message, msg.getBuffer());
		return message;
	}

	@Override
	public void receive(Message msg) {
		try {
			// The sender's JGroups address is turned into the listener's member object before
			// delivery.
			listener.receivedMessage(received(msg), listener.getDDLMemberFromAddress(msg.getSrc()));
		} catch (Exception e) {
			log.error(groupName + ": failed to process a message from " + msg.getSrc(), e);
		}
	}

	/** A query from another member: the listener's answer goes back encoded. */
	public Object handle(Message msg) throws Exception {
		Object answer = listener.handleQuery(received(msg), listener.getDDLMemberFromAddress(msg.getSrc()));
		// A null answer stays null, so the querying side gets null for this member.
		return answer == null ? null : JGroupEncoderDecoder.encodeObject(answer);
	}

	@Override
	public void viewAccepted(View newView) {
		// Returns at once; the view is processed on the membership thread, which keeps listener
		// work off JGroups' delivery thread.
		viewThread.addToQueue(newView);
	}

	public void connectGroup() {
		try {
			// On success the membership thread is told the channel is up; on failure the error is
			// logged and the connection thread is told instead, with no exception to the caller.
			channel.connect(groupName);
			viewThread.channelNowConnected();
		} catch (Exception e) {
			log.error("Could not connect to " + groupName, e);
			connThread.channelNotConnected();
		}
	}

	public boolean isConnected() {
		return channel.isConnected();
	}

	public boolean reconnectChannel() throws DDLException {
		// Connects only when disconnected; an already connected channel returns true without
		// notifying the membership thread again.
		if (!channel.isConnected()) {
			try {
				channel.connect(groupName);
				viewThread.channelNowConnected();
			} catch (Exception e) {
				throw new DDLException("Reconnecting " + groupName + " failed: " + e);
			}
		}
		return channel.isConnected();
	}

	public void setView(Object view) {
		this.view = (View) view;
	}

	public Object getCurrentView() {
		return view;
	}

	public String getGroupName() {
		return groupName;
	}

	public DDLGroupType getGroupType() {
		return groupType;
	}

	public String getClusterVersion() {
		return version.name();
	}

	/** A peer's address changed: its entry in the initial hosts follows. */
	public void updateForHost(String pLogicalName, String pIpAddr) {
		// Only inter groups with a peer list take part; for all others this does nothing.
		if (otherHosts == null || groupType != DDLGroupType.INTER_SM_CLUSTER) {
			return;
		}
		// The caller's Vector is changed in place: the logical name is dropped and the new address
		// is added once. For example, ["peerA"] with ("peerA", "ipB") becomes ["ipB"], and a null
		// address only removes the entry.
		otherHosts.remove(pLogicalName);
		if (pIpAddr != null && !otherHosts.contains(pIpAddr)) {
			otherHosts.add(pIpAddr);
		}
		try {
			// TCPPING is reseeded from the updated list.
			setInitialHosts();
		} catch (Exception e) {
			log.error("updateForHost: " + pLogicalName + " -> " + pIpAddr, e);
		}
	}

	public StringBuilder dumpStats(boolean pResetCounters) {
		StringBuilder sb = new StringBuilder(groupName + " (" + version.name() + ") view " + view + "\n");
		sb.append(DDLMessageStatistics.getInstance().getAllMessageStatsAsString());
		// Counters are reset only after they have been copied into the dump, so the returned text
		// still holds the values from before the reset.
		if (pResetCounters) {
			DDLMessageStatistics.getInstance().resetStatistics();
		}
		return sb;
	}

	/** Logical names travel with the view in JGroups 3; this logs the current ones. */
	public void updateLogicalNames() {
		log.info(groupName + " members: " + getCurrentMembers());
	}

	/**
	 * Nothing is needed here, because connectGroup and reconnectChannel notify the membership
	 * thread themselves.
	 */
	public void channelConnected(Channel c) {
	}

	public void channelDisconnected(Channel c) {
		// Both a disconnect and a close are reported to the connection thread as the channel no
		// longer being connected.
		connThread.channelNotConnected();
	}

	public void channelClosed(Channel c) {
		connThread.channelNotConnected();
	}
}
