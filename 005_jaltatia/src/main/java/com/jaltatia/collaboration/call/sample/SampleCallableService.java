/*
 * Declares a memberless public class; instances come only from the implicit default constructor.
 */
package com.jaltatia.collaboration.call.sample;

public class SampleCallableService {
}
