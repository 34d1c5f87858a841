/*
 * A batch of replication events carrying a sequence number, which the listener compares with the
 * last batch to detect gaps.
 */
package com.jaltatia.asm.datamgr.dao.replication;

import java.io.Serializable;
import java.util.ArrayList;

public class DAOReplicationEventList extends ArrayList<DAOReplicationEvent> implements Serializable {

	private static final long serialVersionUID = 3875295974051984894L;

	/**
	 * -1 is only the field default; the sole constructor always sets it.
	 */
	private int sequenceNumber = -1;

	public DAOReplicationEventList(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int sequenceNumber() {
		return this.sequenceNumber;
	}

	@Override
	public String toString() {
		return "seq:" + this.sequenceNumber + " " + super.toString();
	}
}
