/*
 * Runtime-retained class annotation holding path strings that locate a model's root, base
 * elements, name node and lookup query, all readable through reflection.
 */
package com.example.editor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CEAttributeInfo {

    String rootPath();
    String basePath();
    String attributeNamePath();

    String attributeSearchPath();

    boolean getParentAsBase() default false;
}
