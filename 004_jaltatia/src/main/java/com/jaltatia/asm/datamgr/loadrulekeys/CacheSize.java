/*
 * Load rule key whose validity check accepts every value without inspecting it.
 */
package com.jaltatia.asm.datamgr.loadrulekeys;

public class CacheSize extends LoadRuleKeyBase {

  public CacheSize() {
    super();
  }

  @Override
  public boolean isValid(Object value) {
    return true;
  }
}
