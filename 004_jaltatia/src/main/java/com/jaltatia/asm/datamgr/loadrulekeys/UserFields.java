/*
 * Load rule key whose isValid unconditionally returns true for any input.
 */
package com.jaltatia.asm.datamgr.loadrulekeys;

public class UserFields extends LoadRuleKeyBase {

  @Override
  public boolean isValid(Object value) {
    return true;
  }

}
