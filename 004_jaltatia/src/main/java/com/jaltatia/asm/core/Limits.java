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
 * Annotation used to describe a field's range values in
 * {@link AsmConstants.LOCAL_PARAMETERS}.
 * 
 */
@Target( { ElementType.FIELD, ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Limits {
	// Selects how LocalSettings.verifyLimits parses a value.
	Class<?> type();

	String defaultValue();

	// If true, the default value is scaled by the number of available
	// processors
	boolean scaleToProfile() default false;

	// verifyLimits treats Long.MIN_VALUE and Long.MAX_VALUE as no bound, so these defaults leave
	// the range unchecked.
	long minimum() default Long.MIN_VALUE;

	long maximum() default Long.MAX_VALUE;
}
