/*
 * Links an instance id to a user-community id with a priority and orders such links by priority
 * alone. compareTo and the nested PriorityComparator put lower priorityorder first and nulls last,
 * while equals and hashCode use all three fields. Only the community id can be changed after
 * construction.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Comparator;

public class UserCommunityAssign implements Serializable {

	private static final long serialVersionUID = 1259026493039971618L;
	private long asmInstance_id;
	private long asmusercommunity_id;
	private int priorityorder;

	/**
	 * Handles a null o1 itself and passes a null o2 to compareTo, which returns -1, so every
	 * non-null entry sorts before null; priorities 3, null, 1 sort to 1, 3, null.
	 */
	public static class PriorityComparator implements Comparator<UserCommunityAssign>, Serializable {
		private static final long serialVersionUID = -195820651428624508L;

		public PriorityComparator() {}
		public int compare(UserCommunityAssign o1, UserCommunityAssign o2) {
			if (o1 == null && o2 == null)
				return 0;
			else if (o1 == null)
				return 1;
			else
				return o1.compareTo(o2);
		}
	};

	public UserCommunityAssign(long asmInstance_id, long asmusercommunity_id, int priorityorder) {
        this.asmInstance_id = asmInstance_id;
        this.asmusercommunity_id = asmusercommunity_id;
        this.priorityorder = priorityorder;
	}

	public long getAsmInstance_id() {
		return asmInstance_id;
	}

	public long getAsmusercommunity_id() {
		return asmusercommunity_id;
	}

	/**
	 * Changing the id changes equals and hashCode, so an entry held in a hash-based collection
	 * must be removed before calling this.
	 */
	public void setAsmusercommunity_id(long asmusercommunity_id) {
		this.asmusercommunity_id = asmusercommunity_id;
	}

	public int getPriorityorder() {
		return priorityorder;
	}

	/**
	 * The class does not implement Comparable, so sorting needs PriorityComparator; the ids play
	 * no part in the order.
	 */
	public int compareTo(UserCommunityAssign o) {
		if (o == null || priorityorder < o.priorityorder)
			return -1;
		else if (priorityorder > o.priorityorder)
			return 1;
		else
			return 0;
	}

	@Override
	public String toString() {
		return "UserCommunityAssign["
			+	"instance=" + asmInstance_id + " "
			+	"community=" + asmusercommunity_id + " "
			+	"prio=" + priorityorder
			+ "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		else if (obj == this)
			return true;
		else if (obj instanceof UserCommunityAssign) {
			UserCommunityAssign entry = (UserCommunityAssign) obj;
			return asmInstance_id == entry.asmInstance_id
				&& asmusercommunity_id == entry.asmusercommunity_id
				&& priorityorder == entry.priorityorder;
		}
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Example: instance 5, community 3, priority 2 gives (5 + 3 * 2) * 32 = 352; equal entries
		// match on all three fields, so they always hash alike.
		int hash = (int) (asmInstance_id + asmusercommunity_id * priorityorder);
		hash *= 32;
		return hash;
	}
}
