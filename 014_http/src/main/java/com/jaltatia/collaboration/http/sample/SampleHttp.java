/*
 * Declares an empty public class that has only Java's implicit no-argument constructor.
 */
package com.jaltatia.collaboration.http.sample;

public class SampleHttp
{
}
