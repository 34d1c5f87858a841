package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmLoggerUtil;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;

/**
 * One trie level. Each slot holds null, a digit node for the next character, or a chain of
 * DigitTreeObjectNode entries for patterns ending at this character. Such a chain ends with the
 * next level's digit node when one exists.
 */
public class DigitTreeDigitNode<E> implements DigitTreeNode<E>, Serializable {

    private static final Logger log =
        AsmLogger.getLogger(DigitTreeDigitNode.class);

    private static final long serialVersionUID = -6606656555516656041L;

    private final DigitTreeNode<E>[] dgtRoute;

    public DigitTreeDigitNode(DigitTree<E> tree) {
        // Generic arrays cannot be created directly, hence the unchecked cast. The size comes from
        // the tree so it matches its character table.
        dgtRoute = (DigitTreeNode<E> [])new DigitTreeNode<?>[tree.getMaxDigits()];
    }
    
    /**
     * Returns <tt>true</tt> if this tree-node contains no sub elements.
     * 
     * @return <tt>true</tt> if this tree-node contains no elements
     */
    public synchronized boolean isEmpty() {
        // Only this level's slots are checked; delete keeps empty levels from staying attached.
        for (DigitTreeNode<E> cur : dgtRoute) {
            if (cur != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts object into digit tree with specified digits string, minimum
     * digits, and maximum digits.
     * 
     * @param tree the tree
     * @param depth the depth of this node
     * @param digits digits string
     * @param min minimum digits
     * @param max maximum digits
     * @param object the object to insert
     * @param matcher the matcher (may be null)
     */
    @Override
    public synchronized void insert(DigitTree<E> tree, int depth,
        String digits, short min, short max, E object,
        DigitTreeNodeMatcher<E> matcher) {
        if (log.isFinestEnabled()) {
            log.finest("insert(" + digits + "/" + min + "/" + max +
                ") inserting " + object + " at depth " + depth);
        }

        int digitIndex = tree.nodeIndex(digits, depth);
        DigitTreeNode<E> subnode = dgtRoute[digitIndex];
        // Last character: the object belongs in this slot. An existing object chain appends it
        // itself and returns true. Otherwise a new object node goes in front of whatever the slot
        // held, which stays reachable as its subtree. Inserting A, then B, into a slot holding
        // digit node D gives A -> B -> D.
        if (digits.length() == depth + 1) { // reached end of digits string
            // First invoke insertedInSubtree.  If the object is already
            // inserted in the subtree, don't re-insert the object.
            if (subnode == null ||
                !subnode.insertedInSubtree(
                tree, depth, digits, min, max, object, matcher)) {
                dgtRoute[digitIndex] = new DigitTreeObjectNode<E>(tree, subnode,
                    min, max, object);
            }
            return;
        } else { // digits string still to insert
            // If the slot holds an object chain, the chain forwards the call unchanged to the
            // digit node at its end, creating one if needed.
            if (subnode == null) { // missing sub-tree, create one
                dgtRoute[digitIndex] = subnode = new DigitTreeDigitNode<E>(tree);
            }
            // digitIndex points to interior tree node, recurse
            subnode.insert(tree, depth + 1, digits, min, max, object, matcher);
        }
    }

    /**
     * Returns true if this node's subtree contains the inserted object. If the
     * subtree contains this object, then the routing table relationship is
     * preserved.
     *
     * @param tree
     * @param depth
     * @param digits
     * @param min
     * @param max
     * @param object
     * @param matcher
     */
    @Override
    public boolean insertedInSubtree(DigitTree<E> tree, int depth,
        String digits, short min, short max, E object,
        DigitTreeNodeMatcher<E> matcher) {
        if (log.isFinestEnabled()) {
            log.finest("insertedInSubtree(" + digits + "/" + min + "/" + max +
                ") inserting " + object + " at depth " + depth);
        }
        // a digit node holds no object itself; returning false lets the
        // caller insert a new object node in front of this node
        return false;
    }

    /**
     * Removes a digit string/min/max combination.
     * 
     * @param tree the tree
     * @param depth the depth of this node
     * @param digits digits string to delete
     * @param min minimum digits for delete
     * @param max maximum digits for delete
     * @param matcher the matcher
     * @return this node (may be null)
     * @throws an exception if not found
     */
    @Override
    public synchronized DigitTreeNode<E> delete(DigitTree<E> tree, int depth,
        String digits, short min, short max, DigitTreeNodeMatcher<E> matcher) {
        // The return value replaces this node in the parent's slot. Null means every slot is
        // empty, so empty levels collapse upward.
        int digitIndex = tree.nodeIndex(digits, depth);
        DigitTreeNode<E> subnode = dgtRoute[digitIndex];
        if (subnode == null) {
            log.error("Delete null subnode digits=" + digits + " index=" +
                digitIndex + " depth=" + depth);
            throw new UnsupportedOperationException("Pattern/min/max not " +
                "found");
        }
        // descend subnode tree
        DigitTreeNode<E> newSubtree =
            subnode.delete(tree, depth + 1, digits, min, max, matcher);
        // Nothing was unlinked below, so the slot keeps its node.
        if (newSubtree == subnode) { // no change in returned subnode
            return this;
        }
        dgtRoute[digitIndex] = newSubtree;
        if (newSubtree != null) {
            return this;
        }
        // look for current sub-tree's complexion, collapse sub-tree if empty
        for (int i = 0; i < tree.getMaxDigits(); i++) {
            if (dgtRoute[i] != null) {
                return this;
            }
        }
        return null;
    }

    /**
     * Finds object in digits node with longest matching digit string. Matching
     * rules are: full digit string matches are always better than wild card
     * matches, and longest full digit string matches are better than shorter
     * full digit string matches. Longest matches without an object matcher are
     * always better than longest matches with an object matcher.
     * 
     * @param tree the tree
     * @param depth this nodes tree depth
     * @param digits string of digits to match (it need only be a prefix of the
     * rule being matched in the route table)
     * @param matcher matcher to apply on each object found along the digits path
     * @return an object match result or null if none.
     */
    @Override
    public DigitTreeObjectNodeMatch<E> findBestMatch(DigitTree<E> tree,
        int depth, String digits, DigitTreeNodeMatcher<E> matcher) {
        // Past the end of the input no deeper pattern can match. Objects for a pattern of exactly
        // this length sit in the parent's slot and were weighed by their chain before this node
        // was reached.
        if (digits.length() <= depth) {
            return null;
        }

        // DigitIndex points to interior tree node, descend subnode tree
        int digitIndex = tree.nodeIndex(digits, depth);

        DigitTreeNode<E> subnode = dgtRoute[digitIndex];
        // The wildcard slot is searched at every level alongside the exact digit, so a "55x"
        // pattern can match "553".
        DigitTreeNode<E> subnodeWc = dgtRoute[tree.getWildCardIndex()];

        DigitTreeObjectNodeMatch<E> matchnode = null;
        DigitTreeObjectNodeMatch<E> matchnodeWc = null;

        if (subnode != null) {
            matchnode = subnode.findBestMatch(tree, depth + 1, digits, matcher);
        }
        if (subnodeWc != null) {
            matchnodeWc =
                subnodeWc.findBestMatch(tree, depth + 1, digits, matcher);
        }
        // Either result, or both, may be null. The matcher chooses, with the exact-digit result
        // passed first.
        return matcher.pickBetterMatch(matchnode, matchnodeWc);
    }

    /**
     * Find all matches for the passed up digit string.
     * 
     * @param tree the tree
     * @param depth the depth of the current node search
     * @param digits the string we are matching
     * @param matcher the node matcher
     * @param results the results of the match set
     */
    @Override
    public void getAllMatches(DigitTree<E> tree, int depth, String digits,
        DigitTreeNodeMatcher<E> matcher, TreeSet<E> results) {
        if (digits.length() <= depth) {
            return;
        }

        // DigitIndex points to interior tree node, descend subnode tree
        int digitIndex = tree.nodeIndex(digits, depth);
        DigitTreeNode<E> subnode = dgtRoute[digitIndex];
        // Both the exact and the wildcard branches are collected, not just the better one.
        DigitTreeNode<E> subnodeWc = dgtRoute[tree.getWildCardIndex()];

        if (subnode != null) {
            subnode.getAllMatches(tree, depth + 1, digits, matcher, results);
        }
        if (subnodeWc != null) {
            subnodeWc.getAllMatches(tree, depth + 1, digits, matcher, results);
        }
    }

    /**
     * Replaces an existing digit string/min/max combination with an updated
     * object.
     * 
     * @param tree the tree
     * @param depth this nodes tree depth
     * @param digits digits string to update
     * @param min minimum digits for update
     * @param max maximum digits for update
     * @param newObject replacement object
     * @param matcher the node matcher
     * @throws an exception if not found
     */
    @Override
    public synchronized void update(DigitTree<E> tree, int depth,
        String digits, short min, short max, E newObject,
        DigitTreeNodeMatcher<E> matcher) {
        int digitIndex = tree.nodeIndex(digits, depth);
        DigitTreeNode<E> subnode = dgtRoute[digitIndex];
        // A missing slot throws IllegalArgumentException here, while delete throws
        // UnsupportedOperationException.
        if (subnode == null) {
            log.error("Update pattern " + digits + " not found index=" +
                digitIndex + " depth=" + depth);
            throw new IllegalArgumentException("Pattern/min/max not found");
        }
        // descend subnode tree
        subnode.update(tree, depth + 1, digits, min, max, newObject, matcher);
    }

    /**
     * Method to extract all information about this node.
     * 
     * @param tree the tree we are dumping
     * @param currentDigits the current digit string
     * @return string buffer
     */
    @Override
    public synchronized StringBuffer dumpNode(DigitTree<E> tree,
        String currentDigits) {
        // One placeholder per gdaChars entry, so this literal must grow with that table. A level
        // with children at '1' and '5' prints "-1---5--------".
        char[] subtrees =
            new char[]{'-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-',
                       '-', '-', '-'};
        for (int i = 0; i < tree.getMaxDigits(); i++) {
            if (dgtRoute[i] != null) {
                subtrees[i] = tree.getGDAChar(i);
            }
        }
        StringBuffer buf = new StringBuffer(32);
        buf.append("DT: pattern:");
        buf.append(currentDigits);
        buf.append(" subtrees:");
        buf.append(new String(subtrees, 0, tree.getMaxDigits()));
        buf.append("\n");
        for (int i = 0; i < tree.getMaxDigits(); i++) {
            if (dgtRoute[i] != null) {
                buf.append(dgtRoute[i].dumpNode(tree,
                    currentDigits + tree.getGDAChar(i)));
            }
        }
        return buf;
    }

    /**
     * JUnit can set log level to info.
     */
    public static void setLogLevelForJUnit() {
        AsmLoggerUtil.setLogLevel(DigitTreeDigitNode.class, Level.INFO);
    }
}
