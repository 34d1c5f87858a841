package com.jaltatia.collaboration.sms.sample;

import com.jaltatia.collaboration.sms.SmsListener;
import com.jaltatia.collaboration.sms.SmsResponse;

/**
 * A sample SMS listener.
 *
 */
public class SampleSmsListener implements SmsListener {

    /**
     * Constructor for SampleSmsListener class.
     */
    public SampleSmsListener() {
    }

    /**
     * Empty body: every response, including its status and recipient lists, is ignored.
     */
    @Override
    public void responseReceived(SmsResponse smsResponse) {
    }

}
