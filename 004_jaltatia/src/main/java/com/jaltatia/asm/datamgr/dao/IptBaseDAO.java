/*
 * Tracks whether any CM sync is in progress from the syncing CM ids held by SynchingCmDAO. init()
 * takes the starting state. objectChanged() handles SynchingCMs changes itself, updating the flag
 * and draining the event queue once no sync remains, and hands every other change to the base
 * class.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.datamgr.objectapi.SynchingCMs;

public abstract class IptBaseDAO extends DataAccessObject {

  private boolean syncsInProgress = false;

  public IptBaseDAO() {
    super();
  }

  public IptBaseDAO(boolean supportsListeners) {
    super(supportsListeners);
  }

  protected SynchingCmDAO getSynchingCmDAO() {
    // Under JUnit a new SynchingCmDAO is built on each call; otherwise the one held by the data
    // manager is used.
    if (AsmCommon.jUnitEnvironment)
      return new SynchingCmDAO();
    else
      return getDataMgr(SynchingCmDAO.class);
  }

  @Override
  public void init() {
    // only checks whether CM syncs are in progress; no other data is read
    syncsInProgress = !this.getSynchingCmDAO().getSynchingCMs().isEmpty();
  }

  @Override
  public void objectChanged(Object oldObject, Object newObject) {
    if (!(oldObject instanceof SynchingCMs) && !(newObject instanceof SynchingCMs)) {
      super.objectChanged(oldObject, newObject);
    } else {
      // A null new object, meaning the SynchingCMs was removed, counts as no sync in progress.
      syncsInProgress = ((newObject == null) ? false : !((SynchingCMs) newObject).ids.isEmpty());

      if (!syncsInProgress) this.processEventQueue();
    }
  }

  public boolean iptcmSyncsInProgress() {
    return syncsInProgress;
  }

}
