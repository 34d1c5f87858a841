/*
 * Holds three lists of strings, one each for dialed strings, total minimums and total maximums,
 * and prints them all in toString.
 */
package com.jaltatia.asm.ppm.mega.common;

import java.util.ArrayList;

public class MegaDialplanARS {
	private ArrayList<String> dialedStringList = new ArrayList<String>();
	private ArrayList<String> totalMinList = new ArrayList<String>();
	private ArrayList<String> totalMaxList = new ArrayList<String>();

	/**
	 * Each getter returns the field itself, so callers fill these lists in place; they start empty
	 * and no code here sets them to null.
	 */
	public ArrayList<String> getDialedStringList() {
		return dialedStringList;
	}

	public ArrayList<String> getTotalMinList() {
		return totalMinList;
	}

	public ArrayList<String> getTotalMaxList() {
		return totalMaxList;
	}

	@Override
	public String toString() {
		return "MegaDialplanARS [dialedStringList=" + dialedStringList + ", totalMinList=" + totalMinList + ", totalMaxList=" + totalMaxList + "]";
	}
}
