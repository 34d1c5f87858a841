package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/***
 * This is a data structure specifically built to store Entity Links in which
 * this ASM Entity is an endpoint.
 * 
 * Links are indexed by far end entity, then by Transport Protocol, then by IP
 * address family. They are also indexed by Transport Protocol and listen port.
 * When a link replaces an existing one for the same far end, Transport
 * Protocol and IP address family, the id of the replaced link is kept as its
 * explicit bi-directional id.
 * 
 */
public class EntityLinkTable implements Serializable {
	/**
	 * Keep this value unchanged while serialized tables may still be read.
	 */
	private static final long serialVersionUID = -7696450494125538242L;
	/**
	 * The logger is static, so it is not part of the serialized table.
	 */
	private static final Logger log = AsmLogger.getLogger(EntityLinkTable.class);

	// entity id of the ASM app running this instance (server side)
	private final long myEntityId;

	// far end entity id -> transport protocol -> IP address family -> link
	protected Map<Long, Map<String, Map<EntityLink.IPAddrFamily, EntityLink>>> entityProtocolHashMap;

	// transport protocol -> listen port -> links
	protected Map<String, Map<Integer, List<EntityLink>>> protocolPortHashMap;

	/**
	 * A null id is stored as -1. The field is final, so on such a table every addEntityLink call
	 * logs an error and returns false.
	 */
	public EntityLinkTable(Long myEntityId) {
		entityProtocolHashMap = new HashMap<Long, Map<String, Map<EntityLink.IPAddrFamily, EntityLink>>>();
		protocolPortHashMap = new HashMap<String, Map<Integer, List<EntityLink>>>();
		this.myEntityId = myEntityId == null ? -1L : myEntityId.longValue();
	}

	public long getMyEntityId() {
		return myEntityId;
	}

	/***
	 * adds a new EntityLink to the table
	 * 
	 * 
	 * @param entityLink
	 */
	public synchronized boolean addEntityLink(EntityLink entityLink) {

		Long farend_id = null;
		boolean reverse = false;

		if (myEntityId == -1) {
			log
					.error("addEntityLink: MyEntity ID has not been determined.  Cannot add an entity link now.");
			return false;
		}
		// we should make sure this is really an entity link that belongs for
		// this server
		if (entityLink.getEntity1_id() == myEntityId) {
			farend_id = entityLink.entity2_id;
		}
		// This is checked after entity1, so a link with both ends equal to myEntityId takes the
		// reverse branch and only has its listen ports swapped.
		if (entityLink.getEntity2_id() == myEntityId) {
			reverse = true;
			farend_id = entityLink.entity1_id;
		}
		// A link that has myEntityId at neither end is rejected, and nothing is stored.
		if (farend_id == null) {
			log.warn("Blocked attempt to add invalid EntityLink between "
					+ entityLink.getEntity1_id() + " and "
					+ entityLink.getEntity2_id() + " to EntityLinkTable for " +
					"entity " + myEntityId);
			// this entity link does not apply to us...
			return false;
		}
		// The caller's object is changed in place, so every stored link has myEntityId as entity1
		// and this server's listen port as listenportentity1. removeEntityLink and getEntityLink
		// rely on that orientation.
		if (reverse) {
			// we need to reverse the fields so we can add it
			long temp1 = entityLink.getEntity1_id();
			entityLink.setEntity1_id(entityLink.getEntity2_id());
			entityLink.setEntity2_id(temp1);

			int temp2 = entityLink.getListenportentity1();
			entityLink.setListenportentity1(entityLink.getListenportentity2());
			entityLink.setListenportentity2(temp2);
		}
		// EntityLink upper-cases the protocol, matching the lookup methods, which upper-case their
		// argument.
		String protocol = entityLink.getTransportProtocol();
		Integer port = entityLink.getListenportentity1();
		EntityLink.IPAddrFamily ipAddrFamily = entityLink.getIPAddrFamily();

		// First update entityProtocolHashMap:
		if (entityProtocolHashMap.containsKey(farend_id)) {
			// we already know this farend, but maybe we don't know this
			// transport protocol yet
			Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> protocolIpAddrFamMap = entityProtocolHashMap
					.get(farend_id);
			Map<EntityLink.IPAddrFamily, EntityLink> beingReplacedIpAddrELMap = protocolIpAddrFamMap
					.get(entityLink.getTransportProtocol());
			if (beingReplacedIpAddrELMap != null) {
				// the protocol exists, so we may be replacing an existing link
				// for this protocol and ipaddrfam
				EntityLink beingReplacedEL = beingReplacedIpAddrELMap
						.get(ipAddrFamily);
				// The new link takes the old one's place for this far end, protocol and family and
				// remembers the old id. removeEntityLink later restores that id instead of
				// deleting the entry.
				if (beingReplacedEL != null) {
					// remember the id of the link being replaced
					entityLink.setExplicitBiDirectionalId(beingReplacedEL
							.getId());
				}
				beingReplacedIpAddrELMap.put(ipAddrFamily, entityLink);
				protocolIpAddrFamMap.put(protocol,
						beingReplacedIpAddrELMap);
			} else {
				// if here, we didn't find that protocol yet, besides the new
				// family that will be added
				beingReplacedIpAddrELMap = new HashMap<EntityLink.IPAddrFamily, EntityLink>();
				// this is a new protocol
				beingReplacedIpAddrELMap.put(ipAddrFamily, entityLink);
				protocolIpAddrFamMap.put(protocol, beingReplacedIpAddrELMap);
				//add it back again
				entityProtocolHashMap.put(farend_id, protocolIpAddrFamMap);
			}
		} else {
			// add a new entry for this farend
			Map<EntityLink.IPAddrFamily, EntityLink> newIpAddrELMap = new HashMap<EntityLink.IPAddrFamily, EntityLink>();
			newIpAddrELMap.put(ipAddrFamily, entityLink);
			Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> newProtocolIpAddrFamMap =
					new HashMap<String, Map<EntityLink.IPAddrFamily, EntityLink>>();
			newProtocolIpAddrFamMap.put(protocol, newIpAddrELMap);
			entityProtocolHashMap.put(farend_id, newProtocolIpAddrFamMap);
		}

		// Second, update the protocolPortHashMap:
		Map<Integer, List<EntityLink>> portMap;
		if (protocolPortHashMap.containsKey(protocol)) {
			// this is an existing protocol
			portMap = protocolPortHashMap.get(protocol);
		} else {
			// this is a new protocol
			portMap = new HashMap<Integer, List<EntityLink>>();
			protocolPortHashMap.put(protocol, portMap);
		}
		// Port lists may hold duplicates. Adding the same link twice appends it twice here, while
		// the far-end index keeps a single entry.
		if (!portMap.containsKey(port)) {
			// this is a new port
			portMap.put(port, new ArrayList<EntityLink>());
		}
		// and finally add the link to that port list
		portMap.get(port).add(entityLink);
		return true;
	}

	/***
	 * Removes an EntityLink from the Entity Link Table, if it exists.
	 * 
	 * @param entityLink
	 */
	public synchronized void removeEntityLink(EntityLink entityLink) {
		// A null link is ignored.
		if (entityLink != null) {
			Long entityId = entityLink.getEntity2_id();
			String protocol = entityLink.getTransportProtocol();
			Integer port = entityLink.getListenportentity1();

			// did we pass a link that has myEntityId as entity2?
			// if so, we need to flip this link.
			boolean flip = entityId == myEntityId;
			// A link given with myEntityId as entity2 is read flipped. entityId then holds the far
			// end and port holds this server's listen port, matching how addEntityLink stored it.
			if (flip) {
				// flip this link
				entityId = entityLink.getEntity1_id();
				port = entityLink.getListenportentity2();
			}

			Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> protocolIpAddrFamMap =
					entityProtocolHashMap.get(entityId);
			if (protocolIpAddrFamMap == null) {
				return;
			}

			Map<EntityLink.IPAddrFamily, EntityLink> ipAddrFamMap =
					protocolIpAddrFamMap.get(protocol);
			// Matching uses EntityLink.equals. A link missing from the far-end index leaves both
			// indexes untouched.
			if (protocolIpAddrFamMap == null || ipAddrFamMap == null ||
					!ipAddrFamMap.containsValue(entityLink)) {
				return;
			}

			// if here we did get a matching entityLink

			boolean actuallyRemove = true;
			EntityLink.IPAddrFamily ipAddrFamily = entityLink.getIPAddrFamily();
			EntityLink remEntLink = ipAddrFamMap.get(ipAddrFamily);
			Long explicitBiDirectionalId = remEntLink
					.getExplicitBiDirectionalId();
			// The stored link, looked up by family, is kept: its replaced id is restored, the
			// marker is cleared, and its port list entry stays in place.
			if (explicitBiDirectionalId != null) {
				// the link replaced another one: keep it and restore the
				// replaced link's id
				actuallyRemove = false;
				remEntLink.setExplicitBiDirectionalId(null);
				remEntLink.setId(explicitBiDirectionalId);
			} else {
				// if here, we can remove this entry from the map
				ipAddrFamMap.remove(ipAddrFamily);
				//if no more ipFamilies exist, remove the protocol from the map
				if (ipAddrFamMap.isEmpty()) {
					protocolIpAddrFamMap.remove(protocol);
				}
			}
			//if no more protocols exist, remove the entity from the map
			if (protocolIpAddrFamMap.isEmpty()) {
				entityProtocolHashMap.remove(entityId);
			}

			// now we can continue to remove it from the other map

			Map<Integer, List<EntityLink>> portMap =
					protocolPortHashMap.get(protocol);
			// portMap and list are not null-checked. This relies on addEntityLink having indexed
			// the same protocol and port.
			List<EntityLink> list = portMap.get(port);
			if (actuallyRemove) {
				// Only the first equal element is removed from the port list.
				list.remove(entityLink);
			}
			if (list.isEmpty()) {
				portMap.remove(port);
			}
			if (portMap.isEmpty()) {
				protocolPortHashMap.remove(protocol);
			}
		}
	}

	/***
	 * Retrieves the unique EntityLink for a far end entity for a given
	 * transport protocol and IP address family. The EntityLink must
	 * be one where the farend entity is entity2.
	 * 
	 * @param entity_id
	 * @param transportProtocol
	 * @param ipAddressFamily
	 * @return the EntityLink object, or null if none was found
	 */
	public synchronized EntityLink getEntityLink(Long entity_id, String transportProtocol,
			IPAddress.IPAddressFamily ipAddressFamily)
	{
		Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> map =
				entityProtocolHashMap.get(entity_id);
		if (map == null) {
			return null;
		}
		// A null protocol looks up the null key, which HashMap allows.
		String protocol = null;
		if (transportProtocol != null) {
			protocol = transportProtocol.toUpperCase();
		}
		EntityLink.IPAddrFamily ipAddressFamilyStr =
			getIPAddrFamily(ipAddressFamily);
		Map<EntityLink.IPAddrFamily, EntityLink> ipAddressFamELMap =
				map.get(protocol);
		if (ipAddressFamELMap != null) {
			return ipAddressFamELMap.get(ipAddressFamilyStr);
		}
		return null;
	}

	/***
	 * Maps an IPAddress.IPAddressFamily enum value to the IPAddrFamily enum that
	 * is used for EntityLink.
	 *
	 * @param ipAddressFamily
	 * @return an EntityLink.IPAddrFamily value matching the provided
	 *         IPAddress.IPAddressFamily value.
	 */
	private EntityLink.IPAddrFamily getIPAddrFamily(
			IPAddress.IPAddressFamily ipAddressFamily) {
		// Any value other than IPV6, including null, maps to IPv4.
		if (ipAddressFamily == IPAddress.IPAddressFamily.IPV6) {
			return EntityLink.IPAddrFamily.IPv6;
		}
		return EntityLink.IPAddrFamily.IPv4;
	}

	/***
	 * Retrieves the list of all EntityLinks for a far end entity.
	 * 
	 * @param entity_id
	 * @return a List of EntityLinks, or an empty list if none are found
	 */
	public synchronized List<EntityLink> getEntityLinks(Long entity_id) {
		// The result is a new list, so callers may change it without affecting the table, but the
		// links themselves are shared. Order follows HashMap iteration and is unspecified.
		List<EntityLink> list = new ArrayList<EntityLink>();
		Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> map =
				entityProtocolHashMap.get(entity_id);
		if (map != null) {
			for (Map<EntityLink.IPAddrFamily, EntityLink> entry :
					map.values())
			{
				list.addAll(entry.values());
			}
		}
		return list;
	}

	/***
	 * Used to query EntityLinks by Transport Protocol only.
	 * 
	 * @param transportProtocol
	 * @return a list of EntityLinks for the given transport protocol.
	 */
	public synchronized List<EntityLink> getEntityLinks(
			String transportProtocol) {
		List<EntityLink> list = new ArrayList<EntityLink>();
		String protocol = null;
		if (transportProtocol != null) {
			protocol = transportProtocol.toUpperCase();
		}
		// Links are collected from the port index, so a link added more than once appears more
		// than once.
		Map<Integer, List<EntityLink>> map =
				protocolPortHashMap.get(protocol);
		if (map != null) {
			for (Iterator<List<EntityLink>> iterator =
				map.values().iterator(); iterator.hasNext();) {
				list.addAll(iterator.next());
			}
		}
		return list;
	}

	/***
	 * Used to query EntityLinks based on Transport Protocol and Port number.
	 * 
	 * @param transportProtocol
	 * @param listenPort
	 * @return the EntityLinks for the given transport and port, or an empty
	 * list if none exist.
	 */
	public synchronized List<EntityLink> getEntityLinks(String transportProtocol,
			Integer listenPort) {
		List<EntityLink> list = new ArrayList<EntityLink>();
		String protocol = null;
		if (transportProtocol != null) {
			protocol = transportProtocol.toUpperCase();
		}
		Map<Integer, List<EntityLink>> map =
				protocolPortHashMap.get(protocol);
		if (map != null && map.containsKey(listenPort)) {
			list.addAll(map.get(listenPort));
		}
		return list;
	}

	/***
	 * Gets a list of far end entities in the table
	 * 
	 * @return a list of the far end entity ids.
	 */
	public synchronized List<Long> getFarEndEntities() {
		List<Long> list = new ArrayList<Long>();
		list.addAll(entityProtocolHashMap.keySet());
		return list;
	}

	/***
	 * Gets a list of transport protocol for a given endpoint
	 * 
	 * @return a list of the transport protocols.
	 */
	public synchronized List<String> getTransportProtocols(Long entity_id) {
		List<String> list = new ArrayList<String>();
		Map<String, Map<EntityLink.IPAddrFamily, EntityLink>>
		map = entityProtocolHashMap.get(entity_id);
		if (map != null) {
			list.addAll(map.keySet());
		}
		return list;
	}

	/***
	 * Gets the total number of EntityLinks in the table
	 * 
	 * @return number of EntityLinks
	 */
	public synchronized int getSize() {
		// Only entries of the far-end index are counted, one per far end, protocol and family. The
		// total can differ from the number of entries across the port lists.
		if (entityProtocolHashMap.size() == 0) {
			return 0;
		} else {
			int size = 0;
			for (Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> protocolIpAddFamMap :
				entityProtocolHashMap.values()) {
				for (Map<EntityLink.IPAddrFamily, EntityLink> ipAddrFamMap :
					 protocolIpAddFamMap.values())
				{
					size += ipAddrFamMap.size();
				}
			}
			return size;
		}
	}

	@Override
	public synchronized String toString() {
		// Links are listed from the far-end index, in HashMap order.
		StringBuilder result = new StringBuilder();
		result.append("EntityLinks to ").append(myEntityId).append(":\n");
		for (
			Map<String, Map<EntityLink.IPAddrFamily, EntityLink>>
				protocolIpAddFamMap : entityProtocolHashMap.values()
		)
		{
			for (Map<EntityLink.IPAddrFamily, EntityLink> ipAddrFamMap :
				protocolIpAddFamMap.values())
			{
				for (EntityLink link : ipAddrFamMap.values()) {
					result.append(link.toString()).append("\n");
				}
			}
		}
		return result.toString();
	}
}
