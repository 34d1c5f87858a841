/*
 * Load rule key that treats any value, including null, as valid.
 */
package com.jaltatia.asm.datamgr.loadrulekeys;

public class CacFields extends LoadRuleKeyBase {

  
  @Override
  public boolean isValid(Object value) {
    return true;
  }

}
