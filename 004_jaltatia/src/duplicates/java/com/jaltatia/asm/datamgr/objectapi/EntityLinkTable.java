package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.dao.OnDemandDAO;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class contains multiple entity links, and has operations to addEntityLink, removeEntityLink and getEntityLink.
 * The links are held as map.get(far end entity id) -> map.get(transport protocol) -> map.get(IP address family)
 * -> EntityLink, and additionally as map.get(transport protocol) -> map.get(listen port) -> list of EntityLinks.
 */

public class EntityLinkTable implements Serializable {

	private static final long serialVersionUID = -7696450494125538242L;

	private static final Logger log = AsmLogger
			.getLogger(EntityLinkTable.class);

	// The key is the entity id of the far end of the link
	protected Map<Long, Map<String, Map<EntityLink.IPAddrFamily, EntityLink>>> entityProtocolHashMap;
	// Keyed by transport protocol, then by listen port
	protected Map<String, Map<Integer, List<EntityLink>>> protocolPortHashMap;

	/**
	 * Set to -1 when the constructor gets null; addEntityLink then refuses every link, because -1
	 * is not a supported entity id.
	 */
	protected final long myEntityId;

	public EntityLinkTable(Long myEntityId) {
		entityProtocolHashMap = new HashMap<Long, Map<String, Map<EntityLink.IPAddrFamily, EntityLink>>>();
		protocolPortHashMap = new HashMap<String, Map<Integer, List<EntityLink>>>();
		if (log.isFinestEnabled()) {
			log.finest("creating EntityLinkTable for " + myEntityId);
		}
		if (myEntityId == null) {
			this.myEntityId = -1; // We do not support a -1 ID entity
		} else {
			this.myEntityId = myEntityId;
		}
	}

	public long getMyEntityId() {
		return myEntityId;
	}

	/**
	 * Adds entity link to the appropriate protocol table(TCP, UDP, or TLS).
	 * returns true of the value has been added or updated, and returns false
	 * otherwise.
	 *  This will add the entity link to a new table if the protocol and address family combination is new.
	 */
	public synchronized boolean addEntityLink(EntityLink entityLink) {
		/*
		 * First we have to figure out if this should be the end1 entity for
		 * this EntityLinkTable
		 */
		Long farend_id = null;
		boolean reverse = false;
		// With no own entity id there is no way to tell which end of a link is the far end.
		if (myEntityId == -1) {
			log
					.error("addEntityLink: MyEntity ID has not been determined.  Cannot add an entity link now.");
			return false;
		}
		// Both checks run. If both ends equal this entity, the second check wins: reverse is set
		// and entity1 becomes the far end.
		if (entityLink.getEntity1_id() == myEntityId) {
			farend_id = entityLink.entity2_id;
		}
		if (entityLink.getEntity2_id() == myEntityId) {
			reverse = true;
			farend_id = entityLink.entity1_id;
		}

		// A link that touches neither end of this entity is rejected, and nothing is indexed.
		if (farend_id == null) {
			log.warn("Blocked attempt to add invalid EntityLink between "
					+ entityLink.getEntity1_id() + " and "
					+ entityLink.getEntity2_id()
					+ " to EntityLinkTable for entity " + myEntityId);
			return false;
		}

		// The link object itself is changed, and the caller sees the swap. Afterwards entity1 is
		// always this table's entity, and listenportentity1 is always its own listen port. The
		// port index below relies on that. For example, a link 7->3 with ports 5061/5060 added to
		// the table of entity 3 becomes 3->7 with ports 5060/5061.
		if (reverse) {
			long temp1 = entityLink.getEntity1_id();
			entityLink.setEntity1_id(entityLink.getEntity2_id());
			entityLink.setEntity2_id(temp1);
			int temp2 = entityLink.getListenportentity1();
			entityLink.setListenportentity1(entityLink.getListenportentity2());
			entityLink.setListenportentity2(temp2);
		}
		String protocol = entityLink.getTransportProtocol();
		Integer port = entityLink.getListenportentity1();
		EntityLink.IPAddrFamily ipAddrFamily = entityLink.getIPAddrFamily();

		if (log.isFinestEnabled()) {
			log
					.finest("addEntityLink: entityProtocolHashMap.containsKey("
							+ farend_id
							+ ")"
							+ "="
							+ entityProtocolHashMap.containsKey(farend_id));
		}

		// The far-end index holds at most one link per far end, protocol and IP address family. A
		// new link for an occupied slot replaces the old one.
		if (entityProtocolHashMap.containsKey(farend_id)) {
			/*
			 * We have a mapping for linked entity and a protocol to entity
			 * link. We need to get the mapping for protocol to EntityLink
			 * mapping and replace the current EntityLink for that ...If
			 * exists
			 */
			Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> protocolIpAddrFamMap = entityProtocolHashMap
					.get(farend_id);

			if (log.isFinestEnabled()) {
				log
						.finest("addEntityLink: protocolIpAddrFamMap is:"
								+ protocolIpAddrFamMap);
			}

			Map<EntityLink.IPAddrFamily, EntityLink> beingReplacedIpAddrELMap = protocolIpAddrFamMap
					.get(entityLink.getTransportProtocol());

			if (log.isFinestEnabled()) {
				log.finest("addEntityLink: beingReplacedIpAddrELMap is:"
						+ beingReplacedIpAddrELMap);
			}

			if (beingReplacedIpAddrELMap != null) {
				// if the protocol exists, replace the link for this IP address family
				EntityLink beingReplacedEL = (EntityLink) beingReplacedIpAddrELMap
						.get(ipAddrFamily);
				// The replacing link keeps the replaced link's id as its explicit bidirectional
				// id. removeEntityLink uses that id to restore the old link's id. The replaced
				// link is not taken out of the port index.
				if (beingReplacedEL != null) {
					if (log.isFinestEnabled()) {
						log.finest("addEntityLink: EntityLink already exists, "
								+ "making it explicitly bidirectional: "
								+ entityLink);
					}
					/* this link and other are becoming bi-directional */
					entityLink.setExplicitBiDirectionalId(beingReplacedEL
							.getId());
				}
				beingReplacedIpAddrELMap.put(ipAddrFamily, entityLink);
				// Replace old entity link map on the protocol key with new
				// entity link map
				protocolIpAddrFamMap.put(protocol, beingReplacedIpAddrELMap);
			} else {
				// if the ip address family is new.
				// build a new IPAddressFamily to EntityLink map for the new
				// protocol and insert it in the farend_id map .
				beingReplacedIpAddrELMap = new HashMap<EntityLink.IPAddrFamily, EntityLink>();
				beingReplacedIpAddrELMap.put(ipAddrFamily, entityLink);
				protocolIpAddrFamMap.put(protocol, beingReplacedIpAddrELMap);
				// This re-puts the same map object already stored for farend_id.
				entityProtocolHashMap.put(farend_id, protocolIpAddrFamMap);
				if (log.isFinestEnabled()) {
					log
							.finest("addEntityLink: new link being added with to an existing protocol but new IP address family: "
									+ " farend_id: "
									+ farend_id
									+ " , protocol:"
									+ protocol
									+ " , ipAddressFamily:"
									+ ipAddrFamily
									+ ", entityLink:" + entityLink);
				}
			}
		} else {
			// build a new IPAddrFamily and EntityLink map for the new protocol
			// and insert it in the farend_id map .
			Map<EntityLink.IPAddrFamily, EntityLink> newIpAddrELMap = new HashMap<EntityLink.IPAddrFamily, EntityLink>();
			newIpAddrELMap.put(ipAddrFamily, entityLink);
			Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> newProtocolIpAddrFamMap = new HashMap<String, Map<EntityLink.IPAddrFamily, EntityLink>>();
			newProtocolIpAddrFamMap.put(protocol, newIpAddrELMap);
			entityProtocolHashMap.put(farend_id, newProtocolIpAddrFamMap);
			if (log.isFinestEnabled()) {
				log
						.finest("addEntityLink: new link being added for nonexistent protocol and IP address family"
								+ " farend_id="
								+ farend_id
								+ " protocol="
								+ protocol
								+ " ipAddressFamily="
								+ ipAddrFamily
								+ " entityLink="
								+ entityLink);
			}

		}

		if (log.isFinestEnabled()) {
			log
					.finest("addEntityLink: protocolPortHashMap.containsKey("
							+ protocol
							+ ")"
							+ "="
							+ protocolPortHashMap.containsKey(protocol));
		}

		// the port map backs getEntityLinks(String protocol)
		Map<Integer, List<EntityLink>> portMap;
		// Protocol keys are stored exactly as the link gives them. Every getter upper-cases its
		// protocol argument, so only links with upper-case protocols can be found by protocol.
		if (protocolPortHashMap.containsKey(protocol)) {
			portMap = protocolPortHashMap.get(protocol);
		} else {
			portMap = new HashMap<Integer, List<EntityLink>>();
			protocolPortHashMap.put(protocol, portMap);
			if (log.isFinestEnabled()) {
				log.finest("addEntityLink: adding to protocolPortHashMap - "
						+ "protocol=" + protocol + " portMap=" + portMap);
			}
		}

		// Entries are appended without a duplicate check. Adding the same link twice lists it
		// twice under its port.
		if (!portMap.containsKey(port)) {
			portMap.put(port, new ArrayList<EntityLink>());
		}
		portMap.get(port).add(entityLink);

		// Once a far end is resolved, the link is always stored, so the result is true.
		return true;

	}

	public synchronized void removeEntityLink(EntityLink entityLink) {
		if (entityLink != null) {
			// The link may come in swapped or unswapped form. If entity2 is this entity, the link
			// is still in its unswapped form, so the far end is entity1 and the local port is
			// listenportentity2.
			Long entityId = entityLink.getEntity2_id();
			String protocol = entityLink.getTransportProtocol();
			Integer port = entityLink.getListenportentity1();
			boolean flip = (entityId.longValue() == myEntityId);
			if (flip) {
				entityId = entityLink.getEntity1_id();
				port = entityLink.getListenportentity2();
			}
			Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> protocolIpAddFamMap = entityProtocolHashMap
					.get(entityId);
			
			if (protocolIpAddFamMap == null) {
				return;  
			}

			Map<EntityLink.IPAddrFamily, EntityLink> ipAddFamMap = protocolIpAddFamMap
					.get(protocol);
			// Removal goes ahead only if an equal link is stored under this far end and protocol.
			if (protocolIpAddFamMap == null || ipAddFamMap == null
					|| !ipAddFamMap.containsValue(entityLink)) {
				return;
			}

			boolean actuallyRemove = true;
			EntityLink.IPAddrFamily ipAddFamily = entityLink
					.getIPAddrFamily();
			// The stored link is looked up by the argument's address family. It is this stored
			// link whose bidirectional marker is checked.
			EntityLink remEntLink = ipAddFamMap.get(ipAddFamily);
			Long explicitBiDirectionalId = remEntLink
					.getExplicitBiDirectionalId();
			// An explicitly bidirectional link stays in place and takes back the id of the link it
			// replaced. The port list is left untouched.
			if (explicitBiDirectionalId != null) {
				actuallyRemove = false;
				/*
				 * this one is explicit, removal of explicit
				 * makes remaining one implicit
				 */
				remEntLink.setExplicitBiDirectionalId(null);
				remEntLink.setId(explicitBiDirectionalId);
				if (log.isFinestEnabled()) {
					log
							.finest("EntityLink was explictly bidirectional, making it implicitly: "
									+ entityLink);
				}
			} else {
				ipAddFamMap.remove(ipAddFamily);
				if (ipAddFamMap.isEmpty()) {
					protocolIpAddFamMap.remove(protocol);
				}
			}

			// Empty maps are pruned so that getFarEndEntities and getTransportProtocols report
			// only far ends and protocols that still have links.
			if (protocolIpAddFamMap.isEmpty()) {
				entityProtocolHashMap.remove(entityId);
			}

			// and the one by port... (simpler)

			Map<Integer, List<EntityLink>> portMap = protocolPortHashMap
					.get(protocol);
			List<EntityLink> portList = portMap.get(port);

			// The link is left in the port list if it was only demoted from explicit to implicit.
			if (actuallyRemove) {
				portList.remove(entityLink);
			}
			if (portList.isEmpty()) {
				portMap.remove(port);
			}

			if (portMap.isEmpty()) {
				protocolPortHashMap.remove(protocol);
			}

		}
	}

	/**
	 * Returns null when there is no link for the far end, the protocol or the family. The protocol
	 * is upper-cased before the lookup. A null or non-IPv6 family is looked up as IPv4.
	 */
	public EntityLink getEntityLink(Long entity_id, String transportProtocol, IPAddress.IPAddressFamily ipAddressFamily) {
		EntityLink entityLink = null;
		Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> map = entityProtocolHashMap
				.get(entity_id);
		if (map == null) {
			if (log.isFinestEnabled()) {
				log
						.finest("getEntityLink: entityProtocolHashMap contains no values for protocol "
								+ transportProtocol
								+ " and ip address family "
								+ ipAddressFamily);
			}
			return entityLink;
		}
		String protocol = null;
		if (transportProtocol != null) {
			protocol = transportProtocol.toUpperCase();
		}
		// NOTE: default ipAddressFamily is IPv4.
		EntityLink.IPAddrFamily ipAddressFamilyStr = getIPAddrFamily(ipAddressFamily);

		if (log.isFinestEnabled()) {
			log.finest("getEntityLink: requested ipAddressFamily is: "
					+ ipAddressFamilyStr + ", protocol is: "
					+ transportProtocol);
		}
		Map<EntityLink.IPAddrFamily, EntityLink> ipAddressFamELMap = map.get(protocol);
		if (ipAddressFamELMap != null) {
			if (log.isFinestEnabled()) {
				log.finest("getEntityLink: ipAddressFamELMap contains values "
						+ ipAddressFamELMap
						+ " and ipAddressFamilyString is: "
						+ ipAddressFamilyStr);
			}
			entityLink = ipAddressFamELMap.get(ipAddressFamilyStr);
		} else {
			if (log.isFinestEnabled()) {
				log.finest("getEntityLink: EntityLink is null");
			}
		}
		return entityLink;
	}

	/**
	 * Any value other than IPV6, including null, maps to IPv4.
	 */
	private EntityLink.IPAddrFamily getIPAddrFamily(IPAddress.IPAddressFamily ipAddressFamily){
		if (ipAddressFamily==IPAddress.IPAddressFamily.IPV6){
			return EntityLink.IPAddrFamily.IPv6;
		}
		
		return EntityLink.IPAddrFamily.IPv4;
	}
	
	/**
	 * Returns a new list, one link per protocol and family; an unknown far end gives an empty
	 * list.
	 */
	public List<EntityLink> getEntityLinks(Long entity_id) {
		List<EntityLink> entityLinks = new ArrayList<EntityLink>();

		Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> map = entityProtocolHashMap
				.get(entity_id);
		if (map != null) {
			for (Map<EntityLink.IPAddrFamily, EntityLink> entry : map.values()) {
				entityLinks.addAll(entry.values());
			}
		}
		return entityLinks;
	}

	/**
	 * Collects from the port index, which can also hold links that were replaced in the far-end
	 * index.
	 */
	public synchronized List<EntityLink> getEntityLinks(String transportProtocol) {
		List<EntityLink> entityLinks = new ArrayList<EntityLink>();
		String protocol = null;
		if (transportProtocol != null) {
			protocol = transportProtocol.toUpperCase();
		}
		Map<Integer, List<EntityLink>> map = protocolPortHashMap.get(protocol);
		if (map != null) {
			Iterator<List<EntityLink>> iterator = map.values().iterator();
			while (iterator.hasNext()) {
				entityLinks.addAll(iterator.next());
			}
		}
		return entityLinks;
	}

	/**
	 * The listen port is this entity's own port, which is listenportentity1 after the swap in
	 * addEntityLink.
	 */
	public List<EntityLink> getEntityLinks(String transportProtocol,
			Integer listenPort) {
		List<EntityLink> entityLinks = new ArrayList<EntityLink>();
		String protocol = null;
		if (transportProtocol != null) {
			protocol = transportProtocol.toUpperCase();
		}
		Map<Integer, List<EntityLink>> map = protocolPortHashMap.get(protocol);
		if (map != null) {
			if (map.containsKey(listenPort)) {
				entityLinks.addAll(map.get(listenPort));
			}
		}
		return entityLinks;
	}

	/**
	 * Returns a copy of the keys, so changing the list does not change the table.
	 */
	public List<Long> getFarEndEntities() {
		List<Long> farEndEntities = new ArrayList<Long>();
		farEndEntities.addAll(entityProtocolHashMap.keySet());
		return farEndEntities;
	}

	public List<String> getTransportProtocols(Long entity_id) {
		List<String> protocols = new ArrayList<String>();
		Map<String, Map<EntityLink.IPAddrFamily, EntityLink>> map = entityProtocolHashMap.get(entity_id);
		if (map != null) {
			protocols.addAll(map.keySet());
		}
		return protocols;
	}

	/**
	 * Counts only the far-end index: one link per far end, protocol and family.
	 */
	public int getSize() {
		int size = 0;
		if (entityProtocolHashMap.size() == 0)
			return 0;
		Iterator<Map<String, Map<EntityLink.IPAddrFamily, EntityLink>>> iterator = entityProtocolHashMap
				.values().iterator();
		while (iterator.hasNext()) {
			Iterator<Map<EntityLink.IPAddrFamily, EntityLink>> iterator2 = iterator.next().values().iterator();
			while (iterator2.hasNext()) {
				size += iterator2.next().size();
			}
		}
		return size;
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("EntityLinks to ");
		result.append(myEntityId);
		result.append(":\n");
		Iterator<Map<String, Map<EntityLink.IPAddrFamily, EntityLink>>> iterator = entityProtocolHashMap
				.values().iterator();
		while (iterator.hasNext()) {
			Iterator<Map<EntityLink.IPAddrFamily, EntityLink>> iterator2 = iterator.next()
					.values().iterator();
			while (iterator2.hasNext()) {
				Iterator<EntityLink> iterator3 = iterator2.next().values()
						.iterator();

				while (iterator3.hasNext()) {
					EntityLink o = iterator3.next();
					// OnDemandDAO.getName may throw a RuntimeException (e.g. when
					// no transaction is in progress); the name is then left out
     					try{
     					result.append(OnDemandDAO.getName(o));
      					result.append(": ");
      				    } catch (Exception e ){
      				    }
					
					result.append(o.toString());
					result.append("\n");
				}
			}
		}

		return result.toString();
	}
}
