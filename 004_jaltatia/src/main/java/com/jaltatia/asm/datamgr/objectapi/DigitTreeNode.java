package com.jaltatia.asm.datamgr.objectapi;

import java.util.TreeSet;

/**
 * Node mechanics for <code>DigitTree</code>.
 */
public interface DigitTreeNode<E> {

    /**
     * Insert an object for the digits, starting at the given depth.
     */
    public void insert(DigitTree<E> tree, int depth, String digits, short min, short max, E object,
        DigitTreeNodeMatcher<E> matcher);

    /**
     * Delete the object for the digits; returns the node that replaces this one.
     */
    public DigitTreeNode<E> delete(DigitTree<E> tree, int depth, String digits, short min, short max,
        DigitTreeNodeMatcher<E> matcher);

    /**
     * Update the object.
     */
    public void update(DigitTree<E> tree, int depth, String digits, short min, short max, E object,
        DigitTreeNodeMatcher<E> matcher);

    /**
     * Look for the best match in the subtree rooted at this node.
     */
    public DigitTreeObjectNodeMatch<E> findBestMatch(DigitTree<E> tree, int depth, String digits,
        DigitTreeNodeMatcher<E> matcher);

    /**
     * Collect all possible matches recursively.
     */
    public void getAllMatches(DigitTree<E> tree, int depth, String digits, DigitTreeNodeMatcher<E> matcher,
        TreeSet<E> set);

    /**
     * Dump the subtree rooted at this node; currentDigits is the prefix leading to this node.
     */
    public StringBuffer dumpNode(DigitTree<E> tree, String currentDigits);

    /**
     * Returns whether the insertion was taken into this node's subtree.
     */
    public boolean insertedInSubtree(DigitTree<E> tree, int depth, String digits, short min, short max, E object,
        DigitTreeNodeMatcher<E> matcher);
}
