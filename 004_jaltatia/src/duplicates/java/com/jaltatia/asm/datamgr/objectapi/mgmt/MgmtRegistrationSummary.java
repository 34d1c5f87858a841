/*
 * Carries four counts of registrations and subscriptions, split into primary and secondary, as a
 * serializable value with no setters. The no-argument constructor gives all zeros; the other takes
 * registrations then subscriptions, each primary before secondary.
 */
package com.jaltatia.asm.datamgr.objectapi.mgmt;

import java.io.Serializable;

public class MgmtRegistrationSummary implements Serializable {
	private static final long serialVersionUID = 4833496562069232943L;

	// Members
	private int numPrimaryRegistrations;
	private int numSecondaryRegistrations;
	private int numPrimarySubscriptions;
	private int numSecondarySubscriptions;

	public MgmtRegistrationSummary() {
		this.numPrimaryRegistrations = 0;
		this.numSecondaryRegistrations = 0;
		this.numPrimarySubscriptions = 0;
		this.numSecondarySubscriptions = 0;
	}

	/**
	 * Argument order differs from the toString layout, which groups by primary and secondary: for
	 * example (5, 2, 4, 1) prints "Primary: 5 registered, 4 subscribed;  Secondary: 2 registered,
	 * 1 subscribed".
	 */
	public MgmtRegistrationSummary(int numPrimaryRegistrations_, int numSecondaryRegistrations_,
			int numPrimarySubscriptions_, int numSecondarySubscriptions_) {
		this.numPrimaryRegistrations = numPrimaryRegistrations_;
		this.numSecondaryRegistrations = numSecondaryRegistrations_;
		this.numPrimarySubscriptions = numPrimarySubscriptions_;
		this.numSecondarySubscriptions = numSecondarySubscriptions_;
	}

	public int getNumPrimaryRegistrations() {
		return this.numPrimaryRegistrations;
	}

	public int getNumSecondaryRegistrations() {
		return this.numSecondaryRegistrations;
	}

	public int getNumPrimarySubscriptions() {
		return this.numPrimarySubscriptions;
	}

	public int getNumSecondarySubscriptions() {
		return this.numSecondarySubscriptions;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[Primary: " + numPrimaryRegistrations + " registered, " + numPrimarySubscriptions + " subscribed;  " + "Secondary: " + numSecondaryRegistrations + " registered, " + numSecondarySubscriptions + " subscribed]";
	}
}
