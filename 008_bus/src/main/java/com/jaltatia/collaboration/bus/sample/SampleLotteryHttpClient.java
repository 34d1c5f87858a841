/*
 * Declares a public class with no members besides the implicit no-argument constructor.
 */
package com.jaltatia.collaboration.bus.sample;

public class SampleLotteryHttpClient {
}
