/*
 * Load rule key whose isValid returns true for any argument.
 */
package com.jaltatia.asm.datamgr.loadrulekeys;

public class FilterSurvivabilityServer extends LoadRuleKeyBase {

  @Override
  public boolean isValid(Object value) {
    return true;
  }
}
