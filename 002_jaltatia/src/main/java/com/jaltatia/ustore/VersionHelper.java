/*
 * Holds a dotted version of the form major.minor[.revision[.servicePack]], whose last two parts
 * may be null. It is built from numbers, from another instance or from a string. The string form
 * is parsed by setVersion(String) and rebuilt by asReleaseString, and compareTo orders instances
 * part by part, reading absent parts as 0. Every constructor delegates to a setVersion overload.
 * The setters keep instances mutable, so one held as a map key or in a sorted collection must not
 * be changed while it is there.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

public class VersionHelper implements Comparable<VersionHelper> {
	private final Logger log = AsmLogger.getLogger(getClass());

	private int major; // mandatory
	private int minor; // mandatory
	/**
	 * Null means the part was absent from the parsed string or not supplied; asReleaseString then
	 * omits it.
	 */
	private Integer revision; // optional
	private Integer servicePack; // optional

	/**
	 * Starts at 0.0 with both optional parts absent.
	 */
	public VersionHelper() {
		this.setVersion(0, 0, null, null);
	}

	public VersionHelper(int major, int minor, Integer revision) {
		this.setVersion(major, minor, revision, null);
	}

	public VersionHelper(int major, int minor, Integer revision, Integer servicePack) {
		this.setVersion(major, minor, revision, servicePack);
	}

	public VersionHelper(String versionString) {
		this.setVersion(versionString);
	}

	public VersionHelper(VersionHelper version) {
		this.setVersion(version);
	}

	public void setVersion(int major, int minor, Integer revision, Integer servicePack) {
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		this.servicePack = servicePack;
	}

	public void setVersion(String versionString) {
		final String fcn_name = "setVersion";

		// Fields are cleared before validation, so a failed parse never keeps the previous
		// version, but parts parsed before the failure remain; e.g. "7.x" leaves major 7 and minor
		// 0.
		this.minor = 0;
		this.major = 0;
		this.revision = null;
		this.servicePack = null;

		if (versionString == null) {
			String msg = fcn_name + ": versionString is null";
			this.log.error(msg);
			throw new IllegalArgumentException(msg);
		}

		// split drops trailing empty strings, so "7." yields one field and is rejected just like
		// "7"; fields past the fourth are ignored.
		String[] fields = versionString.split("\\.");
		if (fields.length < 2) {
			String msg = fcn_name + ": bad version string: " + versionString;
			this.log.error(msg);
			throw new IllegalArgumentException(msg);
		}

		String field = fields[0];
		try {
			this.major = Integer.parseInt(field);
		} catch (NumberFormatException nfe) {
			String msg = fcn_name + ": bad major number: " + field;
			this.log.error(msg);
			throw new IllegalArgumentException(msg);
		}

		field = fields[1];
		try {
			this.minor = Integer.parseInt(field);
		} catch (NumberFormatException nfe) {
			String msg = fcn_name + ": bad minor number: " + field;
			this.log.error(msg);
			throw new IllegalArgumentException(msg);
		}

		if (fields.length > 2) {
			field = fields[2];
			// Everything from the first dash on is dropped before parsing, e.g. "7.1.3-42" gives
			// revision 3; a field left empty by this, as in "7.1.-3", fails with
			// IllegalArgumentException.
			int dashPos = field.indexOf('-');
			if (dashPos >= 0) {
				field = field.substring(0, dashPos);
			}
			try {
				this.revision = Integer.parseInt(field);
			} catch (NumberFormatException nfe) {
				String msg = fcn_name + ": bad revision number: " + field;
				this.log.error(msg);
				throw new IllegalArgumentException(msg);
			}
		} else {
			this.revision = null;
		}

		if (fields.length > 3) {
			field = fields[3];
			int dashPos = field.indexOf('-');
			if (dashPos >= 0) {
				field = field.substring(0, dashPos);
			}
			try {
				this.servicePack = Integer.parseInt(field);
			} catch (NumberFormatException nfe) {
				String msg = fcn_name + ": bad servicePack number: " + field;
				this.log.error(msg);
				throw new IllegalArgumentException(msg);
			}
		} else {
			this.servicePack = null;
		}
	}

	/**
	 * Copies all four parts; a null argument throws NullPointerException on the first field
	 * access.
	 */
	public void setVersion(VersionHelper version) {
		this.major = version.major;
		this.minor = version.minor;
		this.revision = version.revision;
		this.servicePack = version.servicePack;
	}

	/**
	 * e.g. (7, 1, 3, null) gives "7.1.3" and (7, 1, null, null) gives "7.1".
	 */
	public String asReleaseString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.major);
		sb.append('.');
		sb.append(this.minor);
		if (this.revision != null) {
			sb.append('.');
			sb.append(this.revision);
		}
		if (this.servicePack != null) {
			sb.append('.');
			sb.append(this.servicePack);
		}
		return sb.toString();
	}

	public int getMajor() {
		return this.major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return this.minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public Integer getRevision() {
		return this.revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}

	public Integer getServicePack() {
		return this.servicePack;
	}

	public void setServicePack(Integer servicePack) {
		this.servicePack = servicePack;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.log == null) ? 0 : this.log.hashCode());
		result = prime * result + this.major;
		result = prime * result + this.minor;
		result = prime * result + ((this.revision == null) ? 0 : this.revision.hashCode());
		result = prime * result + ((this.servicePack == null) ? 0 : this.servicePack.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof VersionHelper))
			return false;
		VersionHelper other = (VersionHelper) obj;
		if (this.log == null) {
			if (other.log != null)
				return false;
		} else if (!this.log.equals(other.log))
			return false;
		if (this.major != other.major)
			return false;
		if (this.minor != other.minor)
			return false;
		// A null part equals only another null, so 7.1 and 7.1.0 are not equal here, although
		// compareTo returns 0 for them.
		if (this.revision == null) {
			if (other.revision != null)
				return false;
		} else if (!this.revision.equals(other.revision))
			return false;
		if (this.servicePack == null) {
			if (other.servicePack != null)
				return false;
		} else if (!this.servicePack.equals(other.servicePack))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "VersionHelper [major=" + this.major + ", minor=" + this.minor + ", revision=" + this.revision + ", servicePack=" + this.servicePack + "]";
	}

	@Override
	public int compareTo(VersionHelper other) {
		// Major and minor decide first, so 8.0 is above 7.9.9; a null argument throws
		// NullPointerException.
		if (this.major < other.major)
			return -1;
		if (this.major > other.major)
			return 1;
		if (this.minor < other.minor)
			return -1;
		if (this.minor > other.minor)
			return 1;

		// minor version is equal
		int rev = (this.revision == null) ? 0 : this.revision.intValue();
		int otherRev = (other.revision == null) ? 0 : other.revision.intValue();

		if (rev < otherRev)
			return -1;
		if (rev > otherRev)
			return 1;

		// revision is equal
		int sp = (this.servicePack == null) ? 0 : this.servicePack.intValue();
		int otherSp = (other.servicePack == null) ? 0 : other.servicePack.intValue();

		if (sp < otherSp)
			return -1;
		if (sp > otherSp)
			return 1;

		// they're equal
		return 0;
	}
}
