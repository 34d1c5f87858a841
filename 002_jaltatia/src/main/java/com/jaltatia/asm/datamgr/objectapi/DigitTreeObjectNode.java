package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmLoggerUtil;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;

/**
 * One stored object with the min/max digit counts it accepts. The subtree is the next entry at the
 * same trie position, either another object node or the digit node for the next character, so
 * depth is passed through unchanged.
 */
public class DigitTreeObjectNode<E> implements DigitTreeNode<E>, Serializable {

    private static final Logger log =
        AsmLogger.getLogger(DigitTreeObjectNode.class);

    private static final long serialVersionUID = -7329525264108588684L;

    /**
     * min and max never change after construction. Together with the pattern length they identify
     * the entry for delete and update.
     */
    private final short min;

    private final short max;
    
    private DigitTreeNode<E> subtree;

    private E object;

    /**
     * Digit tree object node constructor.
     * 
     * @param tree the tree related
     * @param subtree subtree of this link in the tree
     * @param min minimum digit
     * @param max maximum digit
     * @param object the object found of this node
     */
    public DigitTreeObjectNode(DigitTree<E> tree, DigitTreeNode<E> subtree,
        short min, short max, E object) {
    	
        this.min = min;
        this.max = max;
        this.object = object;
        this.subtree = subtree;
        
    }

    /**
     * Returns minimum digits.
     * @return minimum digits
     */
    public short getMinimumDigits() {
        return min;
    }

    /**
     * Returns maximum digits.
     * @return maximum digits
     */
    public short getMaximumDigits() {
        return max;
    }

    /**
     * Returns object associated with current node.
     * @return object associated with current node
     */
    public E getObject() {
        return object;
    }

    /**
     * Finds object in digits node with longest matching digit string.  Matching
     * rules are: full digit string matches are always better than wild card
     * matches, and longest full digit string matches are better than shorter
     * full digit string matches.  Longest matches without an object matcher are
     * always better than longest matches with an object matcher.
     *
     * @param tree the tree 
     * @param depth the depth of this node
     * @param digits string of digits to match
     * @param matcher matcher to apply on objects along the way
     * @return an object with the longest match, or null
     */
    @Override
    public synchronized DigitTreeObjectNodeMatch<E> 
        findBestMatch(DigitTree<E> tree, int depth, String digits,
            DigitTreeNodeMatcher<E> matcher) {

        // The subtree comes first, so later entries in the chain and longer patterns below it are
        // weighed too.
        DigitTreeObjectNodeMatch<E> subnodeMatch = null;
        if (subtree != null) {
            subnodeMatch = subtree.findBestMatch(tree, depth, digits, matcher);
        }

        // this object is eligible if the digits length is between
        // min and max, inclusive, and the matcher says it is OK
        int len = digits.length(); 
        // Example: a "555" entry with min 7 and max 10 is eligible for "5551234" (length 7) but
        // not for "555123" (length 6).
        if (len >= min 
            && len <= max 
            && matcher.matches(object)) {

        	DigitTreeObjectNodeMatch<E> thisNodeMatch = 
        	    new DigitTreeObjectNodeMatch<E>(this, depth);
            
        	// The matcher picks between this entry and the best one found further along the chain
        	// and below it.
        	return matcher.pickBetterMatch(thisNodeMatch, subnodeMatch);
        }
        // this object is not eligible for routing
        // return the subnode match
        return subnodeMatch;
    }

    /**
     * Find all matches for the object node.
     * 
     * @param tree the tree
     * @param depth the depth of this node
     * @param digits the string we are matching
     * @param matcher the node matcher
     * @param result the results of the match set
     */
    @Override
    public synchronized void getAllMatches(DigitTree<E> tree, int depth, String digits,
        DigitTreeNodeMatcher<E> matcher, TreeSet<E> result) {

        // Subtree entries are added before this one, but the order in the result comes from the
        // set's own ordering.
        if (subtree != null) {
            subtree.getAllMatches(tree, depth, digits, matcher, result);
        }

        // this object is eligible if the digits length is between
        // min and max, inclusive, and the matcher says it is OK
        int len = digits.length();
        if (len >= min
            && len <= max
            && matcher.matches(object)) {
            result.add(object);
        }
    }

    /**
     * Inserts object into digit tree with specified digits string, minimum
     * digits, and maximum digits.  This implementation of the insert method is
     * called on an object node.
     *
     * @param tree the tree
     * @param depth depth of this node
     * @param digits digits string
     * @param insertMin minimum digits
     * @param insertMax maximum digits
     * @param insertObject the object to insert
     * @param matcher the matcher in use
     */
    @Override
    public synchronized void insert(DigitTree<E> tree, int depth, String digits,
        short insertMin, short insertMax, E insertObject, DigitTreeNodeMatcher<E> matcher) {

        if (log.isFinestEnabled()) {
            log.finest("insert(" + digits + "/" + min + "/" + max +
                ") inserting " + object + " at depth " + depth);
        }

        // add the object after the object currently there
        if (subtree == null) {
            // no subtree - create a new subtree
            subtree = new DigitTreeDigitNode<E>(tree);
        }
        
        // Reached when a longer pattern passes through this slot. The call goes down the chain to
        // the digit node at its end, created above when the chain has none, so object nodes never
        // hold the next character's slots themselves.
        subtree.insert(tree, depth, digits, insertMin, insertMax, insertObject, matcher);
        
    }

    /**
     * Return true if the inserted object was found in the current subtree.  In
     * this case the subtree already has the object inserted.
     *
     * @param tree the tree
     * @param depth the depth 
     * @param digits
     * @param insertMin
     * @param insertMax
     * @param insertObject
     * @param matcher the object matcher
     * @return true if the object was found in the subtree
     */
    @Override
    public synchronized boolean insertedInSubtree(DigitTree<E> tree, int depth,
        String digits, short insertMin, short insertMax, E insertObject, DigitTreeNodeMatcher<E> matcher) {

        if (log.isFinestEnabled()) {
            log.finest("insertedInSubtree(" + digits + "/" + min + "/" + max +
                       ") inserting " + object + " at depth " + depth);
        }
        
        // sanity allow insertion
        if (!matcher.allowInsertion(this, digits, insertMin, insertMax,
            insertObject)) {
            // A refusal from any entry in the chain aborts the insert. The new node is linked only
            // at the chain's end, so nothing has changed yet.
            log.error("Insertion denied for " + digits + "/" + insertMin +
                "/" + insertMax + " " + object + " at depth " + depth);
            throw new UnsupportedOperationException("Insertion denied");
        }

        // add the object after the object currently there
        if (subtree == null ||
            !subtree.insertedInSubtree(tree, depth, digits,
                insertMin, insertMax, insertObject, matcher)) {
            // The new entry goes after the last object node and before the trailing digit node, if
            // there is one.
            subtree = new DigitTreeObjectNode<E>(tree, subtree, insertMin,
                    insertMax, insertObject);
        }

        // Always true, because the object is now in this chain; the caller must not add another
        // node in front.
        return true;
    }

    /**
     * Removes a digit string/min/max combination.
     *
     * @param tree the tree
     * @param depth the depth of this node
     * @param digits digits string to delete
     * @param deleteMin minimum digits for delete
     * @param deleteMax maximum digits for delete
     * @param matcher matcher object to compare for actual delete
     * @return this node (may be null)
     * @throws an exception if not found
     */
    @Override
    public synchronized DigitTreeNode<E> delete(DigitTree<E> tree, int depth,
        String digits, short deleteMin, short deleteMax, DigitTreeNodeMatcher<E> matcher) {

        // check for end
        if (digits.length() == depth && min == deleteMin 
            && max == deleteMax && matcher.matches(object)) {
            // this case means we have it
            return subtree;
        }
        
        // The first entry matching length, min, max and matcher is unlinked by returning its
        // subtree, so a duplicate further along stays. Otherwise the search moves along the chain;
        // reaching its end means no such entry exists.
        if (subtree == null) {
            log.error("Delete null subnode digits=" + digits +
                " min/max=" + min + "/" + max +
                " depth=" + depth);
            throw new UnsupportedOperationException("Pattern/min/max not found");
        }
        // descend subtree
        
        // replace the return of the subtree as the new subtree for this object
        // node
        subtree = subtree.delete(tree, depth, digits, deleteMin, deleteMax, matcher);
        // The subtree's result replaces it, which unlinks a deleted entry or a digit node emptied
        // to null.
        return this;
    }

    /**
     * Replaces an existing digit string/min/max combination with an updated
     * object.
     *
     * @param tree the tree
     * @param depth this nodes tree depth 
     * @param digits digits string to update
     * @param updateMin minimum digits for update
     * @param updateMax maximum digits for update
     * @param updateObject replacement object
     * @param matcher the matcher used
     * @throws an exception if not found
     */
    @Override
    public synchronized void update(DigitTree<E> tree, int depth, String digits,
        short updateMin, short updateMax, E updateObject, DigitTreeNodeMatcher<E> matcher) {
        // check the digit length against the depth
        if ((digits.length() == depth)
            && (min == updateMin)
            && (max == updateMax)
            && (matcher.matches(object))) {
            // update the object and return
            object = updateObject;
            // Only the first matching entry is changed, and its min and max stay as they are.
            return;
        }
        if (subtree == null) {
            log.error("Null route subtree digits=" + digits +
                " depth=" + depth);
            throw new UnsupportedOperationException("Pattern/min/max not found");
        }
        subtree.update(tree, depth, digits, updateMin, updateMax, updateObject, matcher);
    }

    /**
     * Method to extract all information about this node.
     *
     * @param tree the tree to get the dump from
     * @param currentDigits digit string so far
     * @return string buffer with node contents
     */
    @Override
    public synchronized StringBuffer dumpNode(DigitTree<E> tree,
        String currentDigits) {

        StringBuffer buf = new StringBuffer(32);
        buf.append("DT: pattern:");
        buf.append(currentDigits);
        buf.append(" min/max=");
        buf.append(min);
        buf.append("/");
        buf.append(max);
        buf.append(" ");
        buf.append(object.toString());
        buf.append("\n");
        if (subtree != null) {
            // Subtree entries share this position, so they are dumped with the same digit string.
            buf.append(subtree.dumpNode(tree, currentDigits));
        }
        return buf;
    }
    
    @Override
    public String toString() {
        return "DigitTreeObjectNode[min="+min + " max=" + max + " object=" + object + "]"; 
    }

    /**
     * JUnit can set log level to info.
     */
    public static void setLogLevelForJUnit() {
        AsmLoggerUtil.setLogLevel(DigitTreeObjectNode.class, Level.INFO);
    }

}
