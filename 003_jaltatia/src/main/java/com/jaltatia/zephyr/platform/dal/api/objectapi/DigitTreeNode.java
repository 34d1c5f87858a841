/*
 * Contract shared by digit nodes and object nodes. Each call passes the owning tree, the current
 * depth (the index of the next pattern character) and the matcher.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public interface DigitTreeNode<E> {

	public abstract void insert(DigitTree<E> tree, int depth, String digits,
			short min, short max, E object, DigitTreeNodeMatcher<E> matcher);

	/**
	 * Returns the node that should replace this one in its parent, or null when the branch becomes
	 * empty.
	 */
	public abstract DigitTreeNode<E> delete(DigitTree<E> tree, int depth,
			String digits, short min, short max, DigitTreeNodeMatcher<E> matcher);

	public abstract void update(DigitTree<E> tree, int depth, String digits,
			short min, short max, E object, DigitTreeNodeMatcher<E> matcher);

	public abstract DigitTreeObjectNodeMatch<E> findBestMatch(DigitTree<E> tree, int depth,
			String digits, DigitTreeNodeMatcher<E> matcher);

	public abstract StringBuffer dumpNode(DigitTree<E> tree, String digits);

	/**
	 * Tells the caller whether this node took the object itself; false makes the caller create the
	 * object node in its place.
	 */
	public abstract boolean insertedInSubtree(DigitTree<E> tree, int depth, String digits, short min, short max, E object, DigitTreeNodeMatcher<E> matcher);

}
