package com.jaltatia.asm.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To be used by management console to interact with a specific method
 * of the API.
 */
@Documented
@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SMConsole {
    /**
     * Defines parameter names to be used in console method calling.
     */
    String[] parameterNames() default {};
    
    /**
     * Description of Methods visible on the console
     */
    String description() default "";
    
    /**
     * Defines whether the method is only for testing.
     */
    boolean test() default false;
    
    /**
     * Defines whether the method is for debugging.
     */
    boolean debug() default false;
    
    /**
     * Defines whether the method is hidden.
     */
    boolean hidden() default false;    
}
