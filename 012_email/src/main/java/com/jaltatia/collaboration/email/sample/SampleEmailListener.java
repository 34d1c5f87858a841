/*
 * Implements the email response callback, but its only method ignores every response it is given.
 */
package com.jaltatia.collaboration.email.sample;

import com.jaltatia.collaboration.email.EmailListener;
import com.jaltatia.collaboration.email.EmailResponse;

public class SampleEmailListener implements EmailListener 
{	
   @Override
   public void responseReceived(EmailResponse emailResponse)
   {
   }
}
