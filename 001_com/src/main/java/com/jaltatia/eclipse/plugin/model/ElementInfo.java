/*
 * Models one server entry (a system manager, a cluster or a CE instance) with its SSH settings,
 * tree flags (checked, grayed, validated) and the set of entries nested below it. Entries nest
 * SMGR, then cluster, then CE through associatedElements, which are TreeSets ordered by compareTo.
 * save writes the fields as attributes of a DOM element and encrypts passwords with AESEncrypt,
 * keyed by the user name. load reads them back and takes the server type from the element's tag
 * name. The credential getters fill in per-type defaults on their first read.
 */
package com.jaltatia.eclipse.plugin.model;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.util.AESEncrypt;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Element;

public class ElementInfo implements Comparable<ElementInfo> {
	private String name;
	/**
	 * oldIp is reached only through its accessors; save and load neither write nor read it.
	 */
	private String password, userName, oldIp, ip;
	/**
	 * 22 is also the value load falls back to when the port attribute is missing or not a number.
	 */
	private int port = 22;
	private boolean switchToSu;
	private String rootUser, rootPassword;
	/**
	 * grayed, checked and validated are written by save only when true, so an absent attribute
	 * reads back as false.
	 */
	private boolean grayed = false;

	public boolean isGrayed() {
		return grayed;
	}

	public void setGrayed(boolean grayed) {
		this.grayed = grayed;
	}

	private boolean checked = false;
	private boolean validated;

	/**
	 * Null until addAssociatedElement or the setter runs; getAssociatedElements hides the null by
	 * returning a fresh empty set.
	 */
	private Set<ElementInfo> associatedElements;

	public enum ServerType {
		SMGR, CLUSTER, CE
	}

	/**
	 * The no-argument constructor keeps SMGR; load overwrites it from the tag name.
	 */
	private ServerType serverType = ServerType.SMGR;

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public ElementInfo() {
	}

	/**
	 * The child set is copied into a new TreeSet, so adding to the copy leaves the other entry's
	 * set unchanged, but the child ElementInfo objects themselves are shared.
	 */
	public ElementInfo(ElementInfo other) {
		name = other.name;
		password = other.password;
		userName = other.userName;
		ip = other.ip;
		port = other.port;
		switchToSu = other.switchToSu;
		rootUser = other.rootUser;
		rootPassword = other.rootPassword;
		associatedElements = new TreeSet<ElementInfo>(other.getAssociatedElements());
		serverType = other.serverType;
		checked = other.checked;
		grayed = other.grayed;
		validated = other.validated;

	}

	public ElementInfo(ServerType serverType, String name, String ip) {
		this.name = name;
		this.ip = ip;
		this.serverType = serverType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSwitchToSu() {
		return switchToSu;
	}

	public void setSwitchToSu(boolean switchToSu) {
		this.switchToSu = switchToSu;
	}

	public String getRootUser() {
		return rootUser;
	}

	public void setRootUser(String rootUser) {
		this.rootUser = rootUser;
	}

	public String getRootPassword() {
		return rootPassword;
	}

	public void setRootPassword(String rootPassword) {
		this.rootPassword = rootPassword;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getOldIp() {
		return oldIp;
	}

	public void setOldIp(String oldIp) {
		this.oldIp = oldIp;
	}

	/**
	 * For a non-cluster entry with no password, the type default is stored on first read, so a
	 * later save writes it as an explicit attribute; clusters stay null.
	 */
	public String getPassword() {
		if (password == null && serverType != ServerType.CLUSTER) {
			setPassword(getDefaultPassword(serverType));
		}
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Same lazy default as getPassword; toTreeNode and load rely on this to get a user name even
	 * when none was stored.
	 */
	public String getUserName() {
		if (userName == null && serverType != ServerType.CLUSTER) {
			setUserName(getDefaultUsername(serverType));
		}
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public ServerType getServerType() {
		return serverType;
	}

	public void setServerType(ServerType serverType) {
		this.serverType = serverType;
	}

	public static ElementInfo createCE(String name, String ip) {
		return new ElementInfo(ServerType.CE, name, ip);
	}

	public static ElementInfo createSMGR(String name, String ip) {
		return new ElementInfo(ServerType.SMGR, name, ip);
	}

	public static ElementInfo createCluster(String name, String ip) {
		return new ElementInfo(ServerType.CLUSTER, name, ip);
	}

	/**
	 * When no set exists, the returned empty set is detached, so anything added to it is lost; use
	 * addAssociatedElement instead.
	 */
	public Set<ElementInfo> getAssociatedElements() {
		return associatedElements == null ? new TreeSet<ElementInfo>() : associatedElements;
	}

	public void setAssociatedElements(Set<ElementInfo> associatedElements) {
		this.associatedElements = associatedElements;
	}

	/**
	 * The TreeSet orders and deduplicates by compareTo, so two CEs reported with the same ip under
	 * one cluster keep only the first.
	 */
	public void addAssociatedElement(ElementInfo ei) {
		if (associatedElements == null) {
			associatedElements = new TreeSet<ElementInfo>();
		}
		associatedElements.add(ei);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public String toString() {
		// CE shows "name (ip)"; SMGR and cluster show the name, falling back to the ip.
		switch (getServerType()) {
		case CE:
			return name + " (" + ip + ")";
		case SMGR:
		case CLUSTER:
			return name != null ? name : ip;
		default:
			return ip;
		}
	}

	/**
	 * Clusters get null, which leaves their credentials unset.
	 */
	public static String getDefaultUsername(ServerType serverType) {
		switch (serverType) {
		case CE:
			return "cust";
		case SMGR:
			return "admin";
		default:
			return null;
		}
	}

	public static String getDefaultPassword(ServerType serverType) {
		switch (serverType) {
		case CE:
			return "cust01";
		case SMGR:
			return "admin";
		default:
			return null;
		}
	}

	/**
	 * Hashes the ip alone, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ip == null) ? 0 : ip.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality looks at ip only, so entries of different types that share an ip are equal;
		// clusters built by fetchAssociations take their SMGR's ip.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ElementInfo other = (ElementInfo) obj;
		if (ip == null) {
			if (other.ip != null)
				return false;
		} else if (!ip.equals(other.ip))
			return false;
		return true;
	}

	/**
	 * The ip is always written, and the name only when it differs from the ip. Clusters skip
	 * credentials, root settings and port.
	 */
	public void save(Element element) {
		element.setAttribute("ip", getIp());
		if (name != null && !name.equals(ip)) {
			element.setAttribute("name", name);
		}
		if (serverType != ServerType.CLUSTER) {
			if (userName != null) {
				element.setAttribute("username", userName);
			}
			if (password != null) {
				try {
					// The key is the stored user name or else the type default, the same choice
					// load makes, so an entry saved without a username attribute still decrypts.
					// On failure the attribute is left out and the error is logged.
					String enPassword = AESEncrypt.encrypt(password, userName != null ? userName : getDefaultUsername(serverType));
					element.setAttribute("password", enPassword);
				} catch (Exception e) {
					Activator.log(IStatus.ERROR, IStatus.OK, "Error encrypting password", e);
				}
			}
			if (rootPassword != null) {
				try {
					String enRootPassword = AESEncrypt.encrypt(rootPassword, userName != null ? userName : getDefaultUsername(serverType));
					element.setAttribute("rootpassword", enRootPassword);
				} catch (Exception e) {
					Activator.log(IStatus.ERROR, IStatus.OK, "Error encrypting root password", e);
				}
			}
			if (rootUser != null) {
				element.setAttribute("rootuser", rootUser);
			}
			if (switchToSu) {
				element.setAttribute("switchtosu", "true");
			}
			element.setAttribute("port", String.valueOf(port));
		}
		if (isGrayed()) {
			element.setAttribute("grayed", Boolean.TRUE.toString());
		}
		if (isChecked()) {
			element.setAttribute("checked", Boolean.TRUE.toString());
		}
		if (isValidated()) {
			element.setAttribute("validated", Boolean.TRUE.toString());
		}
	}

	/**
	 * Throws when the ip attribute is missing or the tag is not smgr, cluster or ce, compared
	 * ignoring case.
	 */
	public static ElementInfo load(Element element) throws Exception {
		if (!element.hasAttribute("ip")) {
			throw new Exception("invalid history file - IP not found");
		}
		ElementInfo ei = new ElementInfo();
		String tag = element.getTagName();
		if (tag.equalsIgnoreCase("smgr")) {
			ei.serverType = ServerType.SMGR;
		} else if (tag.equalsIgnoreCase("cluster")) {
			ei.serverType = ServerType.CLUSTER;
		} else if (tag.equalsIgnoreCase("ce")) {
			ei.serverType = ServerType.CE;
		} else {
			throw new Exception("invalid history file - unknown server type \"" + tag + "\"");
		}
		ei.ip = element.getAttribute("ip");
		if (element.hasAttribute("name")) {
			ei.name = element.getAttribute("name");
		}
		if (ei.serverType != ServerType.CLUSTER) {
			if (element.hasAttribute("username")) {
				ei.userName = element.getAttribute("username");
			}
			// Decrypts with the username attribute when present, otherwise with the type default,
			// mirroring the key chosen in save.
			if (element.hasAttribute("password")) {
				String enPass = element.getAttribute("password");
				if (element.hasAttribute("username")) {
					ei.userName = element.getAttribute("username");
					try {
						ei.setPassword(AESEncrypt.decrypt(enPass, ei.getUserName()));
					} catch (Exception e) {
						Activator.log(IStatus.ERROR, IStatus.OK, "Error decrypting password", e);
					}
				} else {
					String username = getDefaultUsername(ei.serverType);
					try {
						ei.setPassword(AESEncrypt.decrypt(enPass, username));
					} catch (Exception e) {
						Activator.log(IStatus.ERROR, IStatus.OK, "Error decrypting password", e);
					}
				}
			}
			if (element.hasAttribute("rootpassword")) {
				try {
					// Uses the same key rule as save's root password: the read user name or else
					// the type default.
					ei.rootPassword = AESEncrypt.decrypt(element.getAttribute("rootpassword"), ei.userName != null ? ei.userName : getDefaultUsername(ei.serverType));
				} catch (Exception e) {
					Activator.log(IStatus.ERROR, IStatus.OK, "Error decrypting root password", e);
				}
			}
			if (element.hasAttribute("rootuser")) {
				ei.rootUser = element.getAttribute("rootuser");
			}
			// getAttribute returns "" for a missing attribute, and parseInt("") throws, so
			// port="2222" gives 2222 while a missing port gives 22.
			try {
				ei.port = Integer.parseInt(element.getAttribute("port"));
			} catch (NumberFormatException e) {
				ei.port = 22;
			}
			// Boolean.valueOf yields true only for "true", ignoring case; any other text reads as
			// false.
			if (element.hasAttribute("switchtosu")) {
				ei.setSwitchToSu(Boolean.valueOf(element.getAttribute("switchtosu")));
			}
		}
		if (element.hasAttribute("checked")) {
			ei.setChecked(Boolean.valueOf(element.getAttribute("checked")));
		}
		if (element.hasAttribute("grayed")) {
			ei.setGrayed(Boolean.valueOf(element.getAttribute("grayed")));
		}
		if (element.hasAttribute("validated")) {
			ei.setValidated(Boolean.valueOf(element.getAttribute("validated")));
		}
		return ei;
	}

	@Override
	public int compareTo(ElementInfo o) {
		if (o == this) {
			return 0;
		} else if (o.getIp() == null || o.getServerType() == null) {
			return -20;
		} else {
			String uName1 = this.getIp();
			if (this.getServerType().equals(ServerType.CLUSTER)) {
				// Clusters from fetchAssociations all carry the SMGR's ip, so the name is what
				// keeps them apart in a TreeSet.
				uName1 = this.getName();
			}
			String uName2 = o.getIp();
			if (o.getServerType().equals(ServerType.CLUSTER)) {
				uName2 = o.getName();
			}
			return (uName1 + this.getServerType().toString()).compareTo(uName2 + o.getServerType().toString());
		}
	}
}
