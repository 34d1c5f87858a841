package com.jaltatia.collaboration.reliableeventing.sample;

/**
 * The sample class to demonstrate use of Reliable Eventing.
 * 
 */
public final class SampleReliableEventing
{
}
