package com.jaltatia.collaboration.platformlistener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Platform Listener annotation. You can annotate any class with this annotation
 * so long as it implements {@link PlatformListener}.
 * You should NOT inject PlatformListener class in your class
 * directly. It has to be a plain POJO or
 * {@link PlatformListenerAbstract PlatformListenerAbstract}
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ThePlatformListener {
}
