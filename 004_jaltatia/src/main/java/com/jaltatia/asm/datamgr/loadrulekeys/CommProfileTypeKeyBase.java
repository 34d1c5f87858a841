/*
 * Concrete load rule key with an empty constructor; isValid accepts every value.
 */
package com.jaltatia.asm.datamgr.loadrulekeys;

public class CommProfileTypeKeyBase extends LoadRuleKeyBase {

  public CommProfileTypeKeyBase() {
  }


  @Override
  public boolean isValid(Object value) {
    return true;
  }
}
