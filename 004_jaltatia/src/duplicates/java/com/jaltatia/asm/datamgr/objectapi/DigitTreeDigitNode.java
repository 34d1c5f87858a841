/*
 * An interior trie node that keeps one child slot per symbol of the tree's alphabet, chosen
 * through DigitTree.nodeIndex. Insert consumes one digit per depth and creates digit nodes for
 * missing levels. At the slot for the last digit it places a DigitTreeObjectNode, unless the
 * existing child accepts the entry. Lookups descend both the exact-digit slot and the wildcard
 * slot, and the matcher combines the results. Delete returns the replacement child so that parents
 * can prune empty subtrees bottom-up. Insert, delete, update, isEmpty and dumpNode synchronize on
 * the node, while findBestMatch and getAllMatches do not.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * A digit node for the digit tree. Digit nodes have one subnode slot for
 * each permitted digit character.
 */
public class DigitTreeDigitNode<E> implements DigitTreeNode<E>, Serializable {
    private static final long serialVersionUID = -6606656555516656041L;
    private static final Logger log = AsmLogger.getLogger(DigitTreeDigitNode.class);
    /**
     * Its length is tree.getMaxDigits(). Slot i holds the subtree for the symbol
     * tree.getGDAChar(i), and null means there is nothing under that symbol.
     */
    private final DigitTreeNode<E>[] dgtRoute;

    public DigitTreeDigitNode(final DigitTree<E> tree) {
        @SuppressWarnings("unchecked")
        DigitTreeNode<E>[] tmpDgtRoute = new DigitTreeNode[tree.getMaxDigits()];
        dgtRoute = tmpDgtRoute;
    }

    /**
     * Check if the tree is empty.
     */
    public synchronized boolean isEmpty() {
        for (DigitTreeNode<E> node : dgtRoute) {
            if (node != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Look for the best match, recursively, in the subtree for the digit and in the wildcard subtree if that exists;
     * the matcher picks between them.
     */
    @Override
    public DigitTreeObjectNodeMatch<E> findBestMatch(final DigitTree<E> tree, final int depth, final String digits,
        final DigitTreeNodeMatcher<E> matcher) {

        // When the digits run out at a digit node, there is no object here to match. For example,
        // "12" at depth 2 returns null.
        if (digits.length() <= depth) {
            return null;
        }
        int index = tree.nodeIndex(digits, depth);
        DigitTreeNode<E> exactSubtree = dgtRoute[index];
        // The wildcard child is searched as well as the exact one, and both start at depth + 1.
        // For example, with "123" and entries under "12" and "1x", the node at depth 1 searches
        // both slot '2' and slot 'x'.
        DigitTreeNode<E> wildcardSubtree = dgtRoute[tree.getWildCardIndex()];

        DigitTreeObjectNodeMatch<E> exactMatch = null;
        DigitTreeObjectNodeMatch<E> wildcardMatch = null;

        if (exactSubtree != null) {
            exactMatch = exactSubtree.findBestMatch(tree, depth + 1, digits, matcher);
        }
        if (wildcardSubtree != null) {
            wildcardMatch = wildcardSubtree.findBestMatch(tree, depth + 1, digits, matcher);
        }
        // The exact result is passed first, so with the default matcher it wins ties of equal
        // depth.
        return matcher.pickBetterMatch(exactMatch, wildcardMatch);
    }

    /**
     * Collect all possible matches recursively. Start with the subtree for the digit, then look in the wildcard
     * subtree if that exists.
     */
    @Override
    public void getAllMatches(final DigitTree<E> tree, final int depth, final String digits,
        final DigitTreeNodeMatcher<E> matcher, final TreeSet<E> set) {
        if (digits.length() <= depth) {
            return;
        }
        int index = tree.nodeIndex(digits, depth);
        final DigitTreeNode<E> exactSubtree = dgtRoute[index];
        final DigitTreeNode<E> wildcardSubtree = dgtRoute[tree.getWildCardIndex()];
        // The exact subtree is visited before the wildcard subtree. Because the set is a TreeSet,
        // an object reached by both paths is kept once.
        if (exactSubtree != null) {
            exactSubtree.getAllMatches(tree, depth + 1, digits, matcher, set);
        }
        if (wildcardSubtree != null) {
            wildcardSubtree.getAllMatches(tree, depth + 1, digits, matcher, set);
        }
    }

    /**
     * Insert the leaf node and any required empty levels.
     */
    @Override
    public synchronized void insert(final DigitTree<E> tree, final int depth, final String digits,
        final short min, final short max, final E object, final DigitTreeNodeMatcher<E> matcher) {

        // The guard avoids building the message when finest logging is off.
        if (log.isFinestEnabled()) {
            log.finest("insert(" + digits + "/" + min + "/" + max + ") inserting " + object + " at depth " + depth);
        }

        int index = tree.nodeIndex(digits, depth);
        DigitTreeNode<E> node = dgtRoute[index];

        // On the last digit, the existing child is offered the entry first. If it refuses, a new
        // object node is built with the old child passed in. For example, inserting "12" after
        // "123" finds a digit node at slot '2'; it refuses, so an object node is placed in front
        // of it.
        if (digits.length() == depth + 1) {
            if (node == null || !node.insertedInSubtree(tree, depth, digits, min, max, object, matcher)) {
                dgtRoute[index] = new DigitTreeObjectNode<E>(tree, node, min, max, object);
            }
        } else {
            if (node == null) {
                // Missing intermediate levels are created on the way down.
                dgtRoute[index] = node = new DigitTreeDigitNode<E>(tree);
            }
            node.insert(tree, depth + 1, digits, min, max, object, matcher);
        }
    }

    /**
     * A digit node never takes the insertion into its subtree.
     */
    @Override
    public boolean insertedInSubtree(final DigitTree<E> tree, final int depth, final String digits,
        final short min, final short max, final E object, final DigitTreeNodeMatcher<E> matcher) {

        if (log.isFinestEnabled()) {
            log.finest("insertedInSubtree(" + digits + "/" + min + "/" + max + ") inserting " + object + " at depth "
                + depth);
        }
        // Always false, so an insert ending here makes the parent build an object node in front of
        // this digit node.
        return false;
    }

    /**
     * Throws an error when there is no subnode for the digit. Prunes, and returns null if this whole subtree is
     * empty.
     */
    @Override
    public synchronized DigitTreeNode<E> delete(final DigitTree<E> tree, final int depth, final String digits,
        final short min, final short max, final DigitTreeNodeMatcher<E> matcher) {
        int index = tree.nodeIndex(digits, depth);
        DigitTreeNode<E> node = dgtRoute[index];

        // A missing path is an error rather than a no-op.
        if (node == null) {
            log.error("Delete null subnode digits=" + digits + " index=" + index + " depth=" + depth);
            throw new UnsupportedOperationException("Pattern/min/max not found");
        }

        DigitTreeNode<E> newSubtree = node.delete(tree, depth + 1, digits, min, max, matcher);
        // The child did not change, so there is nothing to relink.
        if (newSubtree == node) {
            return this;
        }

        dgtRoute[index] = newSubtree;
        if (newSubtree != null) {
            return this;
        }
        // The replacement was null, so this node is pruned only if every slot is now empty. For
        // example, in a tree holding only "12", the depth-1 node returns null and the root then
        // clears slot '1'. DigitTree.delete ignores the root's own result, so the root stays.
        for (int i = 0; i < tree.getMaxDigits(); i++) {
            if (dgtRoute[i] != null) {
                return this;
            }
        }
        return null;
    }

    /**
     * Update the subnode.
     */
    @Override
    public synchronized void update(final DigitTree<E> tree, final int depth, final String digits,
        final short min, final short max, final E object, final DigitTreeNodeMatcher<E> matcher) {
        int index = tree.nodeIndex(digits, depth);
        DigitTreeNode<E> node = dgtRoute[index];
        if (node == null) {
            log.error("Update pattern " + digits + " not found index=" + index + " depth=" + depth);
            // A missing path here throws IllegalArgumentException, whereas delete throws
            // UnsupportedOperationException.
            throw new IllegalArgumentException("Pattern/min/max not found");
        }
        node.update(tree, depth + 1, digits, min, max, object, matcher);
    }

    /**
     * Dump the subtree, listing which subtrees are present, then dumping each of them.
     */
    @Override
    public synchronized StringBuffer dumpNode(final DigitTree<E> tree, final String currentDigits) {

        // There is one placeholder per slot, and present slots are replaced by their symbol. For
        // example, children under '1' and 'x' give "-1-----------x".
        char[] map = { '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-' };

        int i;
        for (i = 0; i < tree.getMaxDigits(); i++) {
            if (dgtRoute[i] != null) {
                map[i] = tree.getGDAChar(i);
            }
        }
        final StringBuffer buf = new StringBuffer(32);
        buf.append("DT: pattern:");
        buf.append(currentDigits);
        buf.append(" subtrees:");
        buf.append(new String(map, 0, tree.getMaxDigits()));
        buf.append("\n");

        for (i = 0; i < tree.getMaxDigits(); i++) {
            if (dgtRoute[i] != null) {
                // Children are dumped in slot order, each with the prefix extended by its own
                // symbol.
                buf.append(dgtRoute[i].dumpNode(tree, currentDigits + tree.getGDAChar(i)));
            }
        }
        return buf;
    }

    /**
     * The logger is static, so this level applies to every node.
     */
    public static void setLogLevelForJUnit() {
        log.setLevel(LogLevel.INFO);
    }
}
