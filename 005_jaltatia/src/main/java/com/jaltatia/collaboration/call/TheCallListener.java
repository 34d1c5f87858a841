package com.jaltatia.collaboration.call;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to enable setting a default CallListener for all calls being handled by the snap-in
 */
@Target({ElementType.TYPE})
@Retention( RetentionPolicy.RUNTIME )
@Inherited
public @interface TheCallListener {

}
