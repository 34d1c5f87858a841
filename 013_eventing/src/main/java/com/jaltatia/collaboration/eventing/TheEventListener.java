package com.jaltatia.collaboration.eventing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Any class which wishes to receive asynchronous notification about new events which result from its
 * subscriptions must implement the 'EventListener' interface and annotate it with @TheEventListener.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface TheEventListener
{
}
