/*
 * Empty class with no members; its private constructor prevents creating instances.
 */
package com.jaltatia.collaboration.conference.scheduled.sample;

public final class SampleSchedConf {
    private SampleSchedConf() { }
}
