package com.jaltatia.asm.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the annotated service methods be found by reflection. Only methods may
 * carry it.
 */
@Documented
@Inherited
@Target( { ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface SMConsole {
    /**
     * A service method annotated by SMConsole can override the default
     * parameter names with these names
     * 
     * @return parameterNames
     */
    String[] parameterNames() default {};
    
    /**
     * A description of the service method.
     * 
     * @return description
     */
    String description() default "";
    
    /**
     * Marks a test method.
     * 
     * @return whether this is a test method
     */
    boolean test() default false;
}
