package com.jaltatia.asm.datamgr.objectapi;

/**
 * Utility class to match a node and depth together
 *
 * @param <E> the object stored in the node
 */
public class DigitTreeObjectNodeMatch<E> {
    /**
     * Immutable pairing of a matched node with the depth passed to findBestMatch when it matched,
     * for a matcher to weigh.
     */
    private final int depth;
    private final DigitTreeObjectNode<E> node;

    /**
     * Constructor
     *
     * @param node  the matched node
     * @param depth the depth to dest digits
     */
    public DigitTreeObjectNodeMatch(DigitTreeObjectNode<E> node, int depth) {
        this.depth = depth;
        this.node = node;
    }

    /**
     * Get the depth of the match.
     *
     * @return the depth
     */
    public int getDepth() {
        return this.depth;
    }

    /**
     * Get the node of the match.
     *
     * @return the matched node
     */
    public DigitTreeObjectNode<E> getNode() {
        return this.node;
    }
}
