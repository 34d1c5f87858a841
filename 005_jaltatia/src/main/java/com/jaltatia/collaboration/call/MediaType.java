package com.jaltatia.collaboration.call;

/**
 * Defines the various MediaTypes of a call leg.
 */
public enum MediaType {
    /**
     * Declaration order fixes ordinal(), so adding or reordering constants changes it.
     */
    AUDIO,
    VIDEO;
}
