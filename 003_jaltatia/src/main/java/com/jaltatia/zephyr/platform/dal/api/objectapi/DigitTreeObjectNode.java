/*
 * Node that stores one object for a pattern ending at its position, valid for input lengths from
 * min to max. Its subtree is either a digit node for longer patterns sharing this prefix, or
 * another object node for the same pattern with a different range. The depth is passed to the
 * subtree unchanged, because the subtree starts at the same position in the string. Lookup, delete
 * and update walk this chain until they find the matching range or reach a digit node.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;

public class DigitTreeObjectNode<E> implements DigitTreeNode<E>, Serializable {
	
	private static final Logger log = AsmLogger.getLogger(DigitTreeObjectNode.class);
	private static final long serialVersionUID = -7329525264108588684L;
	
	/**
	 * Either a digit node for deeper characters, a further object node for another range of the
	 * same pattern, or null.
	 */
	private DigitTreeNode<E> subtree;
	private final short min;
	private final short max; // maximum digits,
	private E object;
	
	public DigitTreeObjectNode(DigitTree<E> tree, DigitTreeNode<E> subtree,
			short min, short max, E object) {
		
		this.min = min;
		this.max = max;
		this.object = object;
		this.subtree = subtree;
	}

	public short getMinimumDigits() {
		return min;
	}

	public short getMaximumDigits() {
		return max;
	}

	public E getObject() {
		return object;
	}

	@Override
	synchronized public DigitTreeObjectNodeMatch<E> findBestMatch(DigitTree<E> tree, int depth,
			String digits, DigitTreeNodeMatcher<E> matcher) {
		DigitTreeObjectNodeMatch<E> subnodeMatch = null;
		// The chain below is searched first, so a deeper or alternative match can compete with
		// this node.
		if (subtree != null) {
			subnodeMatch = subtree.findBestMatch(tree, depth, digits, matcher);
		}
			
		// Length counts the whole matched prefix. For pattern "91" with min 3 and max 5, "9123"
		// (length 4) matches but "91" does not.
		int len = digits.length();
		if (len >= min && len <= max && matcher.matches(object)) {
			// Depth here equals the number of pattern characters consumed, which is the pattern
			// length.
			DigitTreeObjectNodeMatch<E> match = new DigitTreeObjectNodeMatch<E>(this,depth);
			return matcher.pickBetterMatch(match, subnodeMatch);
		}
		return subnodeMatch;
	}

	@Override
	synchronized public void insert(DigitTree<E> tree, int depth,
			String digits, short min, short max, E object, DigitTreeNodeMatcher<E> matcher) {
		if (log.isFinestEnabled()) log.finest("insert("+digits+"/"+this.min+"/"+this.max+") inserting "+this.object+" at depth "+depth);
		// A longer pattern passes through this slot, so a digit node is created as subtree to hold
		// its next character.
		if (subtree == null) {
			subtree = new DigitTreeDigitNode<E>(tree);
		}
		subtree.insert(tree, depth, digits, min, max, object, matcher);
	}
	

	@Override
	synchronized public boolean insertedInSubtree(DigitTree<E> tree, int depth, String digits, short min, short max, E object,
			DigitTreeNodeMatcher<E> matcher) {
		if (log.isFinestEnabled()) log.finest("insertedInSubtree("+digits+"/"+this.min+"/"+this.max+") inserting "+this.object+" at depth "+depth);
		// The matcher may veto. By default overlapping ranges are refused: with 3/5 stored, 5/7
		// throws and 6/8 is allowed.
		if (!matcher.allowInsertion(this, digits, min, max, object)) {
			log.error("Insertion denied for "+digits+"/"+min+"/"+max+" "+this.object+" at depth "+depth);
			throw new UnsupportedOperationException("Insertion denied");
		}
		// Each object node in the chain runs the veto before passing the object on. A refusal
		// anywhere throws before anything changes; otherwise the new node is linked where the
		// chain ends or reaches a digit node.
		if (subtree == null || !subtree.insertedInSubtree(tree, depth, digits, min, max, object, matcher))
			subtree = new DigitTreeObjectNode<E>(tree, subtree, min, max, object);
		return true;
	}

	@Override
	synchronized public DigitTreeNode<E> delete(DigitTree<E> tree, int depth,
			String digits, short min, short max, DigitTreeNodeMatcher<E> matcher) {
		// A node matches only when all characters are consumed, min and max are equal and the
		// matcher accepts the object. Returning the subtree splices this node out of its parent.
		if (digits.length() == depth && this.min == min && this.max == max
				&& matcher.matches(object)) return subtree;
		if (subtree == null) {
			log.error("Delete null subnode digits="+digits+" min/max="+this.min+"/"+this.max+" depth="+depth);
			throw new UnsupportedOperationException("Pattern/min/max not found");
		}
		// The returned node may be null when a digit subtree empties, which drops it from the
		// chain.
		subtree = subtree.delete(tree, depth, digits, min, max, matcher);
		return this;
	}

	
	@Override
	synchronized public void update(DigitTree<E> tree, int depth, String digits, short min, short max, E object,
			DigitTreeNodeMatcher<E> matcher) {
		// Located by the same rules as delete; only the stored object is replaced, and min and max
		// stay fixed.
		if (digits.length() == depth && this.min == min && this.max == max
				&& matcher.matches(this.object)) {
			this.object = object;
		} else {
			if (subtree == null) {
				log.error("Null route subtree digits="+digits+" depth="+depth);
				throw new UnsupportedOperationException("Pattern/min/max not found");
			}
			subtree.update(tree, depth, digits, min, max, object, matcher);
		}
	}

	@Override
	synchronized public StringBuffer dumpNode(DigitTree<E> tree, String digits) {
		StringBuffer dump = new StringBuffer(32);
		dump.append("DT: pattern:");
		dump.append(digits);
		dump.append(" min/max=");
		dump.append(min);
		dump.append("/");
		dump.append(max);
		dump.append(" ");
		dump.append(object.toString());
		dump.append("\n");
		if (subtree != null) {
			dump.append(subtree.dumpNode(tree, digits));
		}
		return dump;
	}	
	
	@Override
	public String toString() {
		return "DigitTreeObjectNode[min="+min+" max="+max+" object="+object+"]";
	}
	
	public static void setLogLevelForJUnit() {
	}

}
