/*
 * Receives Cassandra driver schema-change callbacks and forwards keyspace and table additions,
 * changes and removals to every registered SchemaChangeNotifier. Driver metadata is wrapped in the
 * project's KeyspaceMetaData and ColumnFamilyMetaData types before it is forwarded.
 * registerNotifier and unregisterNotifier change the notifier set under the write lock, while each
 * forwarding handler iterates it under the read lock, so several events can be delivered at once
 * but never while the set is changing. The first notifier added to an empty set triggers a cluster
 * check on the DAO. User type and cluster register or unregister callbacks only log, and
 * aggregate, function and materialized view callbacks do nothing.
 */
package com.jaltatia.asm.datamgr.listener.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.ConnectionPoolInitializerException;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.AggregateMetadata;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.FunctionMetadata;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.MaterializedViewMetadata;
import com.datastax.driver.core.SchemaChangeListener;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.UserType;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SchemaUpdateListener implements SchemaChangeListener {

  private final Logger log = AsmLogger.getLogger(SchemaUpdateListener.class);

  /**
   * A HashSet, so a notifier already present is not added twice and gets each event once; equality
   * follows the notifier's equals and hashCode.
   */
  protected Set<SchemaChangeNotifier> notifiers = new HashSet<>();

  private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
  // Notifiers are iterated under the read lock when schema changes are
  // forwarded; all updates to the notifiers set are done under the write lock.
  private final Lock readLock = rwl.readLock();
  private final Lock writeLock = rwl.writeLock();

  /**
   * DAO whose checkCluster runs when the first notifier is registered; no event handler uses it.
   */
  CassandraBasedDAO cbd;

  public SchemaUpdateListener(CassandraBasedDAO cbd) {
    super();
    this.cbd = cbd;
  }

  /**
   * Returns true only if scn was not already registered. Example: on an empty set, adding A
   * returns true and runs checkCluster; adding A again returns false and does nothing else; adding
   * B returns true but skips the check because the set was not empty.
   */
  public boolean registerNotifier(SchemaChangeNotifier scn) {
    final String fcn_name = "registerNotifier";
    boolean rc = false;
    
    boolean isFiner = log.isFinerEnabled();
    boolean isFinest = log.isFinestEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, scn=" + scn + ", notifiers.size=" + notifiers.size());
    }

    // A notifier callback must not call this method or unregisterNotifier on its own thread. That
    // thread already holds the read lock, and ReentrantReadWriteLock cannot upgrade a read lock to
    // a write lock, so this call would block forever.
    writeLock.lock();
    
    try {
      // Emptiness is captured before the add so that only the change from zero notifiers to one
      // triggers checkCluster.
      boolean isEmpty = notifiers.isEmpty();
      rc = notifiers.add(scn);
      if (isFinest) {
        log.finest(fcn_name + ": added scn to notifiers, rc=" + rc + ", isEmpty=" + isEmpty);
      }
      
      if (isEmpty && rc) {
        if (isFinest) {
          log.finest(fcn_name + ": registering this HostStateListener");
        }

        try {
          // Runs while the write lock is still held. Its exceptions are logged and swallowed, so
          // rc still reports the add and the notifier stays registered.
          cbd.checkCluster();
        } catch (DMException | ConnectionPoolInitializerException e) {
          log.error(fcn_name + ": checkCluster threw exception, notifiers.size=" + notifiers.size(), e);
        }
      }
      
      if (isFiner) {
        log.finer(fcn_name + ": leave, notifiers.size=" + notifiers.size());
      }
    } finally {
      writeLock.unlock();
    }
    
    return rc;
  }

  /**
   * Returns true only if ccn was registered. Removing the last notifier makes no call to the DAO.
   */
  public boolean unregisterNotifier(SchemaChangeNotifier ccn) {
    final String fcn_name = "unregisterNotifier";
    boolean rc = false;
    
    boolean isFiner = log.isFinerEnabled();
    boolean isFinest = log.isFinestEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, ccn=" + ccn + ", notifiers.size=" + notifiers.size());
    }

    writeLock.lock();
    
    try {
      rc = notifiers.remove(ccn);
      if (isFinest) {
        log.finest(fcn_name + ": removed ccn from notifiers, rc=" + rc);
      }

      if (isFiner) {
        log.finer(fcn_name + ": leave, notifiers.size=" + notifiers.size());
      }
    } finally {
      writeLock.unlock();
    }
    
    return rc;
  }

  @Override
  public void onKeyspaceAdded(KeyspaceMetadata ksMd) {
    final String fcn_name = "onKeyspaceAdded";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, ksMd=" + ksMd);
    }
    
    // Checked before wrapping and locking, so an event with no notifiers allocates no wrapper.
    if (notifiers.isEmpty()) {
      if (isFiner) {
        log.finer(fcn_name + ": leave, no notifiers");
      }
      return;
    }
    
    // One wrapper is built per event, and the same instance is handed to every notifier in turn.
    KeyspaceMetaData ksMD = new KeyspaceMetaData(ksMd);

    readLock.lock();
    try {
      // Delivery follows HashSet order, not registration order. If a notifier throws, the loop
      // stops, later notifiers miss the event and the exception reaches the driver; the finally
      // block still releases the read lock.
      for (SchemaChangeNotifier scn : notifiers) {
        scn.keyspaceCreated(ksMD);
      }
    } finally {
      readLock.unlock();
    }
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }
  
  @Override
  public void onKeyspaceChanged(KeyspaceMetadata curKsMd, KeyspaceMetadata prevKsMd) {
    final String fcn_name = "onKeyspaceChanged";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, curKsMd=" + curKsMd + ", prevKsMd=" + prevKsMd);
    }
    
    if (notifiers.isEmpty()) {
      if (isFiner) {
        log.finer(fcn_name + ": leave, no notifiers");
      }
      return;
    }
    
    // Both states are wrapped and passed to keyspaceChanged, current first and previous second.
    KeyspaceMetaData curKsMD = new KeyspaceMetaData(curKsMd);
    KeyspaceMetaData prevKsMD = new KeyspaceMetaData(prevKsMd);

    readLock.lock();
    try {
      for (SchemaChangeNotifier scn : notifiers) {
        scn.keyspaceChanged(curKsMD, prevKsMD);
      }
    } finally {
      readLock.unlock();
    }
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }  
  
  @Override
  public void onKeyspaceRemoved(KeyspaceMetadata ksMd) {
    final String fcn_name = "onKeyspaceRemoved";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, ksMd=" + ksMd);
    }
    
    if (notifiers.isEmpty()) {
      if (isFiner) {
        log.finer(fcn_name + ": leave, no notifiers");
      }
      return;
    }
    
    KeyspaceMetaData ksMD = new KeyspaceMetaData(ksMd);

    readLock.lock();
    try {
      for (SchemaChangeNotifier scn : notifiers) {
        // Driver removal is reported as keyspaceDeleted, with the same delivery rules as
        // onKeyspaceAdded.
        scn.keyspaceDeleted(ksMD);
      }
    } finally {
      readLock.unlock();
    }
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }    
  
  /**
   * Only traces the cluster; nothing is forwarded to notifiers.
   */
  @Override
  public void onRegister(Cluster cluster) {
    final String fcn_name = "onRegister";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, cluster=" + cluster);
    }
    
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }
  
  @Override
  public void onTableAdded(TableMetadata tbMd) {
    final String fcn_name = "onTableAdded";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, tbMd=" + tbMd);
    }
    
    if (notifiers.isEmpty()) {
      if (isFiner) {
        log.finer(fcn_name + ": leave, no notifiers");
      }
      return;
    }
    
    // The driver table is wrapped as ColumnFamilyMetaData and forwarded as columnFamilyCreated.
    ColumnFamilyMetaData cfMD = new ColumnFamilyMetaData(tbMd);

    readLock.lock();
    try {
      for (SchemaChangeNotifier scn : notifiers) {
        scn.columnFamilyCreated(cfMD);
      }
    } finally {
      readLock.unlock();
    }
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }
  
  @Override
  public void onTableChanged(TableMetadata curTbMd, TableMetadata prevTbMd) {
    final String fcn_name = "onTableChanged";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, curTbMd=" + curTbMd + ", prevTbMd=" + prevTbMd);
    }
    
    if (notifiers.isEmpty()) {
      if (isFiner) {
        log.finer(fcn_name + ": leave, no notifiers");
      }
      return;
    }
    
    ColumnFamilyMetaData curCfMD = new ColumnFamilyMetaData(curTbMd);
    // As with keyspaces, the current table state goes first and the previous one second.
    ColumnFamilyMetaData prevCfMD = new ColumnFamilyMetaData(prevTbMd);

    readLock.lock();
    try {
      for (SchemaChangeNotifier scn : notifiers) {
        scn.columnFamilyChanged(curCfMD, prevCfMD);
      }
    } finally {
      readLock.unlock();
    }
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }
  
  @Override
  public void onTableRemoved(TableMetadata tbMd) {
    final String fcn_name = "onTableRemoved";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, tbMd=" + tbMd);
    }
    
    if (notifiers.isEmpty()) {
      if (isFiner) {
        log.finer(fcn_name + ": leave, no notifiers");
      }
      return;
    }
    
    ColumnFamilyMetaData cfMD = new ColumnFamilyMetaData(tbMd);

    readLock.lock();
    try {
      for (SchemaChangeNotifier scn : notifiers) {
        // Table removal is reported to notifiers as columnFamilyDeleted.
        scn.columnFamilyDeleted(cfMD);
      }
    } finally {
      readLock.unlock();
    }
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }
  
  /**
   * Trace only; the notifier set is left untouched when the driver unregisters this listener.
   */
  @Override
  public void onUnregister(Cluster cluster) {
    final String fcn_name = "onUnregister";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, cluster=" + cluster);
    }
    
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }
  
  /**
   * User type events are traced at finer level and never forwarded, so notifiers hear nothing of
   * user types.
   */
  @Override
  public void onUserTypeAdded(UserType ut) {
    final String fcn_name = "onUserTypeAdded";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, ut=" + ut);
    }
    
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }
  
  @Override
  public void onUserTypeChanged(UserType curUt, UserType prevUt) {
    final String fcn_name = "onUserTypeChanged";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, curUt=" + curUt + ", prevUt=" + prevUt);
    }
    
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }
  
  @Override
  public void onUserTypeRemoved(UserType ut) {
    final String fcn_name = "onUserTypeRemoved";
    
    boolean isFiner = log.isFinerEnabled();
    
    if (isFiner) {
      log.finer(fcn_name + ": enter, ut" + ut);
    }
    
    if (isFiner) {
      log.finer(fcn_name + ":leave");
    }
  }

  /**
   * Aggregate, function and materialized view events are ignored entirely, without logging.
   */
  @Override
  public void onAggregateAdded(AggregateMetadata arg0) {
  }

  @Override
  public void onAggregateChanged(AggregateMetadata arg0, AggregateMetadata arg1) {
  }

  @Override
  public void onAggregateRemoved(AggregateMetadata arg0) {
  }

  @Override
  public void onFunctionAdded(FunctionMetadata arg0) {
  }

  @Override
  public void onFunctionChanged(FunctionMetadata arg0, FunctionMetadata arg1) {
  }

  @Override
  public void onFunctionRemoved(FunctionMetadata arg0) {
  }

  @Override
  public void onMaterializedViewAdded(MaterializedViewMetadata arg0) {
  }

  @Override
  public void onMaterializedViewChanged(MaterializedViewMetadata arg0, MaterializedViewMetadata arg1) {
  }

  @Override
  public void onMaterializedViewRemoved(MaterializedViewMetadata arg0) {
  }

}
