/*
 * Fills the DataAccessObject contract without holding any data: init() only reports OKAY, it
 * listens to no tables, ignores every event and exposes an empty map as its main collection.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** This DAO is just a stub. **/
public class FeatureServerDAO extends DataAccessObject {

  public FeatureServerDAO() {
    super();
  }

  public FeatureServerDAO(boolean supportsListeners) {
    super(supportsListeners);
  }

  @Override
  public synchronized void init() {
    setStatus(DataMgr.Status.OKAY);
  }

  /**
   * This is a No-Op.
   */
  @Override
  public void updateDAO(DAOTableEvent event) {
  }

  @Override
  public List<String> getDependentTables() {
    return new ArrayList<String>();
  }

  @Override
  protected Object getMainCollection() {
    // A new empty map is built on each call, so nothing put into it is kept.
    return new HashMap<Long, Object>();
  }

}
