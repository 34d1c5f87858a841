/*
 * Interior node of the digit tree, with one child slot for each character the tree maps: digits
 * 0-9, '*', '#', '+' and the wildcard. Insert consumes one character of the pattern per depth. It
 * creates digit nodes for the inner characters and places an object node in the slot of the last
 * character. An object node may wrap whatever already filled that slot. Lookup descends both the
 * exact slot and the wildcard slot at each depth and lets the matcher choose. Delete returns the
 * node that should replace the child, so empty branches are pruned on the way back up.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;

public class DigitTreeDigitNode<E> implements DigitTreeNode<E>, Serializable {
	private static final Logger log = Logger.getLogger(DigitTreeDigitNode.class);
	private static final long serialVersionUID = -6606656555516656041L;
	/**
	 * Indexed by tree.nodeIndex and sized by getMaxDigits, so it has 14 slots; a slot holds either
	 * a deeper digit node or an object node whose pattern ends at that character.
	 */
	private final DigitTreeNode<E>[] dgtRoute;
	 
	public DigitTreeDigitNode(DigitTree<E> tree) {
		dgtRoute = new DigitTreeNode[tree.getMaxDigits()];
	}

	public synchronized boolean isEmpty() {
		for (DigitTreeNode<E> node: dgtRoute) {
			if (node != null) return false;
		}
		return true;
	}

	@Override
	public synchronized DigitTreeObjectNodeMatch<E> findBestMatch(DigitTree<E> tree, int depth, String digits,
			DigitTreeNodeMatcher<E> matcher) {
		// Once every character has been consumed there is no slot to follow; the object node above
		// has already judged the full length.
		if (digits.length() <= depth) return null;
		int index = tree.nodeIndex(digits,depth);
		DigitTreeNode<E> exact = dgtRoute[index];
		// The wildcard slot is searched for every character as well as the exact slot, so input
		// "55" can reach both pattern "55" and pattern "5x".
		DigitTreeNode<E> wildcard = dgtRoute[tree.getWildCardIndex()];
		DigitTreeObjectNodeMatch<E> exactMatch = null;
		DigitTreeObjectNodeMatch<E> wildcardMatch = null;
		if (exact != null) {
			exactMatch = exact.findBestMatch(tree, depth+1, digits, matcher);
		}
		if (wildcard != null) {
			wildcardMatch = wildcard.findBestMatch(tree, depth+1, digits, matcher);
		}
		// The default matcher keeps the deeper match and, on equal depth, the exact branch.
		return matcher.pickBetterMatch(exactMatch, wildcardMatch);
	}

	@Override
	public synchronized void insert(DigitTree<E> tree, int depth,
			String digits, short min, short max, E object,
			DigitTreeNodeMatcher<E> matcher) {
		
		if (log.isFinestEnabled()) log.finest("insert("+digits+"/"+min+"/"+max+") inserting "+object+" at depth "+depth);
		
		int index = tree.nodeIndex(digits,depth);
		DigitTreeNode<E> subnode = dgtRoute[index];
		// On the last character, an empty slot gets a new object node. A slot holding a digit node
		// answers false to insertedInSubtree, so the new object node takes the slot and keeps that
		// digit node as its subtree. For example, inserting "1" after "12" leaves the "2" branch
		// reachable.
		if (digits.length() == depth+1) {
			if (subnode == null ||
					!subnode.insertedInSubtree(tree, depth, digits, min, max, object, matcher))
				dgtRoute[index] = new DigitTreeObjectNode<E>(tree, subnode, min, max, object);
		} else { 
			// On an inner character the path is created as needed; if the slot holds an object
			// node, its insert forwards into its own subtree.
			if (subnode == null) {
				subnode = new DigitTreeDigitNode<E>(tree);
				dgtRoute[index] = subnode;
			}
			subnode.insert(tree, depth+1, digits, min, max, object, matcher);
		}
	}

	// No objects are inserted into this node itself, only into subnodes.

	@Override
	public boolean insertedInSubtree(DigitTree<E> tree, int depth,
			String digits, short min, short max, E object, DigitTreeNodeMatcher<E> matcher) {
		
		if (log.isFinestEnabled()) log.finest("insertedInSubtree("+digits+"/"+min+"/"+max+") inserting "+object+" at depth "+depth);
		
		// Returning false makes the caller wrap this node as the subtree of a new object node
		// instead of pushing the object inside it.
		return false;
	}

	@Override
	public synchronized DigitTreeNode<E> delete(DigitTree<E> tree, int depth,
			String digits, short min, short max, DigitTreeNodeMatcher<E> matcher) {
		int i = tree.nodeIndex(digits,depth);
		// An empty slot means no stored pattern follows this prefix, so the delete fails with an
		// exception.
		DigitTreeNode<E> subnode = dgtRoute[i];
		if (subnode == null) {
			log.error("Delete null subnode digits="+digits+" index="+i+" depth="+depth);
			throw new UnsupportedOperationException("Pattern/min/max not found");
		}
		DigitTreeNode<E> newSubnode = subnode.delete(tree, depth+1, digits, min, max, matcher);
		// The child is unchanged, so nothing was pruned at this level.
		if (newSubnode == subnode) return this;
		dgtRoute[i] = newSubnode;
		if (newSubnode != null) return this;
		// Once the child is removed, this node reports null only when all its slots are empty, so
		// the parent clears its own slot too.
		for (i=0; i<tree.getMaxDigits(); i++) {
			if (dgtRoute[i] != null) return this;
		}
		return null;
	}

	@Override
	public synchronized void update(DigitTree<E> tree, int depth, String digits,
			short min, short max, E object, DigitTreeNodeMatcher<E> matcher) {
		// A missing slot throws IllegalArgumentException here, while delete throws
		// UnsupportedOperationException for the same case.
		int i = tree.nodeIndex(digits,depth);
		DigitTreeNode<E> subnode = dgtRoute[i];
		if (subnode == null) {
			log.error("Update pattern "+digits+" not found index="+i+" depth="+depth);
			throw new IllegalArgumentException("Pattern/min/max not found");
		}
		subnode.update(tree, depth+1, digits, min, max, object, matcher);
}

	@Override
	public synchronized StringBuffer dumpNode(DigitTree<E> tree, String digits) {
		// Each '-' marks an empty slot; occupied slots show their character, giving output like
		// "subtrees:-2-----------*-".
		char map[] = {'-','-','-','-','-','-','-','-','-','-','-','-','-','-'}; 
		for (int i=0; i<tree.getMaxDigits();i++) {
			if (dgtRoute[i] != null) map[i] = tree.getGDAChar(i);
		}		
		StringBuffer dump = new StringBuffer(32);
		dump.append("DT: pattern:");
		dump.append(digits);
		dump.append(" subtrees:");
		dump.append(new String(map,0,tree.getMaxDigits()));
		dump.append("\n");
		for (int i=0; i<tree.getMaxDigits();i++) {
			// The child's pattern is this node's pattern plus the slot's character.
			if (dgtRoute[i] != null) dump.append(dgtRoute[i].dumpNode(tree, digits+tree.getGDAChar(i)));
		}
		return dump;
	}

	public static void setLogLevelForJUnit() {
	}

}
