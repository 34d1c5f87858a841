/*
 * Declares an empty public class with no fields or methods.
 */
package com.jaltatia.zephyr.platform.dm.sample;

public class SampleAbstractDMListener {
}
