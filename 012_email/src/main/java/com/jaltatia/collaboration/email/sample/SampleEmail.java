/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.jaltatia.collaboration.email.sample;

public class SampleEmail
{
}
