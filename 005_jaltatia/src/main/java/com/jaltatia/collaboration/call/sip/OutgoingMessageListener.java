package com.jaltatia.collaboration.call.sip;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation marking a class as a listener for outgoing SIP messages.
 * <p>
 * Classes decorated with this annotation must implement all methods declared in {@link OutgoingSipMessageListener}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface OutgoingMessageListener {
    
    
}
