/*
 * Declares a public class whose only member is the implicit default constructor.
 */
package com.jaltatia.collaboration.call.media.sample;

public class SampleSendDigits {
}
