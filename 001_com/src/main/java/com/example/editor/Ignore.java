/*
 * Marker annotation for fields, kept at run time so reflection can read it.
 */
package com.example.editor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( ElementType.FIELD )
public @interface Ignore {

}
