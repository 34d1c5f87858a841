package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * Helper class for routing functions.  Returns depth of object node for best match
 * since need to evaluate paths backwards to get object.
 */
public class DigitTreeObjectNodeMatch<E> {
	
	/**
	 * Number of pattern characters matched to reach the node; pickBetterMatch prefers the larger
	 * value.
	 */
	private final int depth;
	private final DigitTreeObjectNode<E> node;
	
	public DigitTreeObjectNodeMatch(DigitTreeObjectNode<E> node, int depth) {
		this.depth = depth;
		this.node = node;
	}

	public int getDepth() {
		return depth;
	}
	
	public DigitTreeObjectNode<E> getNode() {
		return node;
	}
	
}
