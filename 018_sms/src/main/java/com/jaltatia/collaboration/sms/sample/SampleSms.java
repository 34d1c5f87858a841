package com.jaltatia.collaboration.sms.sample;

/**
 * Sample SMS.
 *
 */
public class SampleSms {

    /**
     * Constructor for SampleSms class.
     */
    public SampleSms() {
    }
}
