package com.jaltatia.collaboration.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The interface implemented by the class implementing the methods for error handling.
 * This annotation is necessary and only one such annotation is allowed to be used in the service.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface TheServiceListener {

}
