/*
 * Declares an annotation, kept at runtime, that holds a text description for fields and local
 * variables, with "No description provided" when no value is given.
 */
package com.jaltatia.asm.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
/**
 * 
 * Annotation used to describe a field.
 * 
 */
@Target( { ElementType.FIELD, ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
	String value() default "No description provided";
}
