package com.jaltatia.asm.datamgr.objectapi;

/**
 * Defines Communication Profile information at the ASM level.
 */
public class LocalAsmCommProfile extends LocalObject
{

  /**
   * Adds no state of its own and only passes the id to LocalObject.
   */
  public LocalAsmCommProfile(long id)
  {
    super(id);
  }
}
