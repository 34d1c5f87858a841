/*
 * Marker annotation kept at run time; with no target set, any declaration may carry it.
 */
package com.example.editor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.RUNTIME )
public @interface PrimaryKey {

}
