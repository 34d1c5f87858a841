/*
 * Load rule key whose validation passes every value, null included.
 */
package com.jaltatia.asm.datamgr.loadrulekeys;

public class Local extends LoadRuleKeyBase {

  @Override
  public boolean isValid(Object value) {
    return true;
  }
}
