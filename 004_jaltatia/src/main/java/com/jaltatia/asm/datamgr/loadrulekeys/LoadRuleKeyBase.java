/*
 * Abstract base for load rule keys: each subclass implements isValid, and a static map holds
 * shared key instances under their class.
 */
package com.jaltatia.asm.datamgr.loadrulekeys;

import java.util.HashMap;
import java.util.Map;

public abstract class LoadRuleKeyBase {
  
  // Load rule key handlers, keyed by their class.
  private static Map<Class<? extends LoadRuleKeyBase>, LoadRuleKeyBase> keyClasses = new HashMap<Class<? extends LoadRuleKeyBase>, LoadRuleKeyBase>();

  static LoadRuleKeyBase getKeyInstance( Class<?> clazz, String keyName ) {
    return keyClasses.get( CacheSize.class );
  }
  
  public abstract boolean isValid(Object value);
}
