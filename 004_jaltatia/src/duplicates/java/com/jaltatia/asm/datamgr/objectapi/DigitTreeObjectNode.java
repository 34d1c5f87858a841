/*
 * Holds one stored object together with the inclusive range of digit-string lengths it applies to,
 * plus an optional subtree that continues the chain. Lookups visit the subtree first and then test
 * this node, so every object on the chain is considered. The insertedInSubtree path pushes new
 * object nodes in front of the existing subtree, while insert descends past this node into a
 * lazily created DigitTreeDigitNode. Delete and update walk the chain until a node matches exactly
 * on depth, min, max and the matcher. Every tree-walking method is synchronized on the node it
 * runs in.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * A single digit tree node.
 */
public class DigitTreeObjectNode<E> implements DigitTreeNode<E>, Serializable {
    private static final Logger log = AsmLogger.getLogger(DigitTreeObjectNode.class);

    @SuppressWarnings("unused")
    private static final long serialVersionUID = -7329525264108588684L;
    /**
     * Inclusive bounds on digits.length(); both are fixed once the node is built, so only the
     * object and the subtree can change.
     */
    private final short min;
    private final short max;
    /**
     * Next node on the chain, which is either another object node or a digit node; null ends the
     * chain.
     */
    private DigitTreeNode<E> subtree;
    private E object;

    /**
     * Constructor.
     * 
     * @param tree the dial plan
     * @param subtree the new subtree (or null)
     * @param min the minimum length for this pattern
     * @param max the maximum length for this pattern
     * @param object the object to store here
     */
    public DigitTreeObjectNode(DigitTree<E> tree, DigitTreeNode<E> subtree, short min, short max, E object) {
        // The tree argument is not kept; only the bounds, object and subtree are stored.
        this.min = min;
        this.max = max;
        this.object = object;
        this.subtree = subtree;
    }

    /**
     * Get the minimum-digits for this pattern.
     * 
     * @return the minimum length
     */
    public short getMinimumDigits() {
        return this.min;
    }

    /**
     * Get the maximum-digits for this pattern.
     * 
     * @return the maximum length
     */
    public short getMaximumDigits() {
        return this.max;
    }

    /**
     * Get the object (routing policy) associated with this node.
     * 
     * @return the object
     */
    public E getObject() {
        return this.object;
    }

    /*
     * @@ Javadoc Inherited
     */
    @Override
    public synchronized DigitTreeObjectNodeMatch<E> findBestMatch(DigitTree<E> tree, int depth, String digits,
            DigitTreeNodeMatcher<E> matcher) {

        // The subtree is searched before this node, so a deeper or chained match is always
        // available for comparison.
        DigitTreeObjectNodeMatch<E> subMatch = null;
        if (this.subtree != null) {
            subMatch = this.subtree.findBestMatch(tree, depth, digits, matcher);
        }

        int length = digits.length();
        // With digits "1234", min 3 and max 10, the length 4 is in range and the matcher decides;
        // with min 5 this node is skipped and subMatch (possibly null) is returned.
        if (length >= this.min && length <= this.max && matcher.matches(this.object)) {
            DigitTreeObjectNodeMatch<E> thisMatch = new DigitTreeObjectNodeMatch<E>(this, depth);
            // The matcher chooses between this node and the subtree's result, which may be null.
            return matcher.pickBetterMatch(thisMatch, subMatch);
        }

        return subMatch;
    }

    /*
     * @@ Javadoc Inherited
     */
    @Override
    public synchronized void getAllMatches(DigitTree<E> tree, int depth, String digits,
            DigitTreeNodeMatcher<E> matcher, TreeSet<E> matchList) {
        if (this.subtree != null) {
            this.subtree.getAllMatches(tree, depth, digits, matcher, matchList);
        }

        int length = digits.length();
        // The same length and matcher test as findBestMatch applies; matchList is a TreeSet, so an
        // object already present is not added twice.
        if (length >= this.min && length <= this.max && matcher.matches(this.object)) {
            matchList.add(this.object);
        }
    }

    /*
     * @@ Javadoc Inherited
     */
    @Override
    public synchronized void insert(DigitTree<E> tree, int depth, String digits, short insertMin, short insertMax,
            E insertObject, DigitTreeNodeMatcher<E> matcher) {
        if (log.isFinestEnabled()) {
            log.finest("insert(" + digits + "/" + this.min + "/" + this.max + ") inserting " + this.object
                    + " at depth " + depth);
        }

        // The digit node is created only on the first descent and is then reused by later inserts.
        if (this.subtree == null) {
            this.subtree = new DigitTreeDigitNode<E>(tree);
        }
        this.subtree.insert(tree, depth, digits, insertMin, insertMax, insertObject, matcher);
    }

    /*
     * @@ Javadoc Inherited
     */
    @Override
    public synchronized boolean insertedInSubtree(DigitTree<E> tree, int depth, String digits, short insertMin,
            short insertMax, E insertObject, DigitTreeNodeMatcher<E> matcher) {
        if (log.isFinestEnabled()) {
            log.finest("insertedInSubtree(" + digits + "/" + this.min + "/" + this.max + ") inserting " + this.object
                    + " at depth " + depth);
        }

        // The matcher may veto the insertion before anything changes; the exception propagates
        // through every node above this one.
        if (!matcher.allowInsertion(this, digits, insertMin, insertMax, insertObject)) {
            log.error("Insertion denied for " + digits + "/" + insertMin + "/" + insertMax + " " + this.object
                    + " at depth " + depth);
            throw new UnsupportedOperationException("Insertion denied");
        }

        // When the subtree declines, a new object node is placed in front of the old subtree and
        // keeps it as its own subtree, so no existing node is lost.
        if (this.subtree == null
                || !this.subtree.insertedInSubtree(tree, depth, digits, insertMin, insertMax, insertObject, matcher)) {
            this.subtree = new DigitTreeObjectNode<E>(tree, this.subtree, insertMin, insertMax, insertObject);
        }
        // The new object has always been placed by this point, either deeper down or directly
        // below this node.
        return true;
    }

    /*
     * @@ Javadoc Inherited
     */
    @Override
    public synchronized DigitTreeNode<E> delete(DigitTree<E> tree, int depth, String digits, short deleteMin,
            short deleteMax, DigitTreeNodeMatcher<E> matcher) {
        // A node is removed only if the whole digit string has been consumed and both the bounds
        // and the matcher agree.
        if (digits.length() == depth && this.min == deleteMin && this.max == deleteMax && matcher.matches(this.object)) {
            // Returning the subtree makes the caller link past this node, which removes it from
            // the chain.
            return this.subtree;
        }

        if (this.subtree == null) {
            log.error("Delete null subnode digits=" + digits + " min/max=" + this.min + "/" + this.max + " depth="
                    + depth);

            throw new UnsupportedOperationException("Pattern/min/max not found");
        }
        // The child may replace itself with its own subtree, so the returned node must be stored
        // back in this node.
        this.subtree = this.subtree.delete(tree, depth, digits, deleteMin, deleteMax, matcher);
        return this;
    }

    /*
     * @@ Javadoc Inherited
     */
    @Override
    public synchronized void update(DigitTree<E> tree, int depth, String digits, short updateMin, short updateMax,
            E updateObject, DigitTreeNodeMatcher<E> matcher) {
        // The same exact-match rule as delete applies, but here the object is replaced in place
        // and the node stays.
        if (digits.length() == depth && this.min == updateMin && this.max == updateMax && matcher.matches(this.object)) {
            this.object = updateObject;
            return;
        }

        if (this.subtree == null) {
            log.error("Null route subtree digits=" + digits + " depth=" + depth);
            throw new UnsupportedOperationException("Pattern/min/max not found");
        }
        this.subtree.update(tree, depth, digits, updateMin, updateMax, updateObject, matcher);
    }

    /**
     * Dump this node
     * 
     * @param tree the dial plan
     * @param currentDigits the digits sequence to this point
     * @return a dump of the branches of this node
     */
    @Override
    public synchronized StringBuffer dumpNode(DigitTree<E> tree, String currentDigits) {
        StringBuffer buf = new StringBuffer(32);
        buf.append("DT: pattern:");
        buf.append(currentDigits);
        buf.append(" min/max=");
        buf.append(this.min);
        buf.append("/");
        buf.append(this.max);
        buf.append(" ");
        buf.append(this.object.toString());
        buf.append("\n");
        // Chained nodes share the same digit prefix, so currentDigits is passed on unchanged.
        if (this.subtree != null) {
            buf.append(this.subtree.dumpNode(tree, currentDigits));
        }
        return buf;
    }

    /*
     * @@ Javadoc Inherited
     */
    @Override
    public String toString() {
        return "DigitTreeObjectNode[min=" + this.min + " max=" + this.max + " object=" + this.object + "]";
    }

    /**
     * This sets the logger's level to INFO, which is useful when
     * testing with JUnit.
     */
    public static void setLogLevelForJUnit() {
        // Raising the level to INFO turns off the finest-level logging in the insert methods.
        log.setLevel(LogLevel.INFO);
    }
}
