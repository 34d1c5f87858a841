package com.jaltatia.collaboration.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The interface implemented by the class implementing method for initialisation and destruction of the service.
 * This annotation is necessary, and only one such annotation is allowed to be used in the service.
 *
 * @see ServiceLifeCycle
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface TheServiceLifeCycle {
}
