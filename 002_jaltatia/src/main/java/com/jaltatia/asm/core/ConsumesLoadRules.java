package com.jaltatia.asm.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.jaltatia.asm.datamgr.loadrulekeys.LoadRuleKeyBase;

/**
 * Names the load-rule keys a data manager reads.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConsumesLoadRules {
    Class<? extends LoadRuleKeyBase>[] key();
}
