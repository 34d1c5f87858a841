/*
 * Load rule key that accepts all values; isValid performs no checks.
 */
package com.jaltatia.asm.datamgr.loadrulekeys;

public class HandleTypes extends LoadRuleKeyBase {
  
  @Override
  public boolean isValid(Object value) {
    return true;
  }

}
