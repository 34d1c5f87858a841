/*
 * Load rule key with no validation: isValid always returns true.
 */
package com.jaltatia.asm.datamgr.loadrulekeys;

public class WriteKs extends LoadRuleKeyBase {

  @Override
  public boolean isValid(Object value) {
    return true;
  }
}
