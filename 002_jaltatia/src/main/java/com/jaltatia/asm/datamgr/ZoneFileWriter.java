package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmConstants.TRANSPORT;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.core.WaitStatus;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.FailoverGroupDAO;
import com.jaltatia.asm.datamgr.dao.HostNameDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.helpers.RndcInvoker;
import com.jaltatia.asm.datamgr.helpers.RndcInvokerIntfc;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.FailoverGroup;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.IPAddress.IPAddressFamily;
import com.jaltatia.asm.datamgr.objectapi.IPAddressFamilyTransportKey;
import com.jaltatia.asm.datamgr.objectapi.MonitoredAddress;
import com.jaltatia.asm.datamgr.objectapi.MonitoredEntity;
import com.jaltatia.asm.datamgr.objectapi.ResolvedIPAddress;
import com.jaltatia.asm.datamgr.objectapi.ResolvedName;
import com.jaltatia.asm.datamgr.objectapi.ResolvedNameChangeObj;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.asm.jni.JniExec;
import com.jaltatia.asm.jni.JniExecException;
import com.jaltatia.asm.jni.JniExecInterface;
import com.jaltatia.common.logging.client.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
Singleton that writes the zone files served by named and keeps the rndc
(Remote Name Daemon Control) zone mappings up to date.
 */
public class ZoneFileWriter implements DMListener {

  /**
   * Pending rndc zone changes, collected by restartTimer and flushed by executeZoneFileTasks. Null
   * names are ignored and duplicates collapse.
   */
  class DomainUpdateList {
    private Set<String> deletelist = new HashSet<String>();
    private Set<String> addlist = new HashSet<String>();

    public void addToAddList(String domainName) {
      if ( domainName == null ) { return; }
      
      addlist.add(domainName);
    }

    public void addToDeleteList(String domainName) {
      if ( domainName == null ) { return; }
      
      deletelist.add(domainName);
    }

    public void removeFromAddList(String domainName) {
      if ( domainName == null ) { return; }
      
      addlist.remove(domainName);
    }

    public void removeFromDeleteList(String domainName) {
      if ( domainName == null ) { return; }
      
      deletelist.remove(domainName);
    }

    /**
     * Returns the live set, not a copy; changes made through it alter the pending flush.
     */
    public Set<String> getAddList() {
      return addlist;
    }

    public Set<String> getDeleteList() {
      return deletelist;
    }

    public int getAddListSize() {
      return addlist.size();
    }

    public int getDeleteListSize() {
      return deletelist.size();
    }

    public void clearLists() {
      addlist.clear();
      deletelist.clear();
    }
  }
  
  private static final Logger log;
  
  static {
    log = AsmLogger.getLogger(ZoneFileWriter.class);
  }

  // 10 years
  public static final long FOREVER_TTL = 315360000;
  /**
   * Zone files are named <domain>.zone in this directory. Writing, removal and removeAllZoneFiles
   * all rely on this layout.
   */
  private static final String DEFAULT_ZONE_MASTER_DIR = "/var/named/master";
  /**
   * Scanned for .nzf files to find the zones that rndc currently hosts.
   */
  private static final String DEFAULT_NAMED_DIR = "/var/named";
  private static final String SET_ZONE_PERMISSIONS_SCRIPT =
                              "/opt/Jaltatia/CommonServerPlatform/bin/setZoneFilePermission.sh";

 // The TIMER_FREQUENCY is expressed in seconds.
  private static final long TIMER_FREQUENCY = 1;

  /**
   * When set, zone files are neither written nor deleted, records go to this writer with a fixed
   * serial, and the DAO listeners are not registered.
   */
  private static PrintWriter mockPrintWriter = null;
  /**
   * Static and shared by all instances. The constructor only creates a JniExec when none is set,
   * so one passed to setJniExec before construction is kept.
   */
  private static JniExecInterface jniexec = null;
 
  private Timer timer;
  private final MessageFormat headerForm;

  private final MessageFormat srvRecordForm;

  private final MessageFormat aRecordForm;

  private final MessageFormat aaaaRecordForm;

  private DomainUpdateList domainUpdateList;

  // Instance variable that must be volatile
  private volatile static ZoneFileWriter myInstance;
  private HostNameDAO hostnameDAO;
  private SIPEntityDAO sipEntityDAO;
  private FailoverGroupDAO failoverGroupDAO;
  private AsmInstanceDAO asmInstanceDAO;
  
  /**
   * Pool size shared by dead zone tasks, init and the continuation batches of
   * runPublishZonesFileTask.
   */
  private final int DEAD_ZONE_THREADS = 5;
    
  private ScheduledThreadPoolExecutor executor = null;
  /**
   * Unbounded, so objectChanged never waits for space; a single worker drains it in arrival order.
   */
  private BlockingQueue<ZoneFileChange> zoneFileChanges = new LinkedBlockingQueue<ZoneFileChange>();
  private Thread objectChangeWorkerThread;
  private int batchsize;
  // keeps objectChangeWorkerThread running
  private volatile boolean taskRunning = true;
  
  /**
   * Creates the writer, starts its worker thread and registers it with the DAOs.
   */
  public ZoneFileWriter() {
    executor = new ScheduledThreadPoolExecutor(DEAD_ZONE_THREADS);
    // The worker starts before the formats and batchsize are set. Changes only enter its queue
    // through objectChanged, and the DAO listeners are registered last in this constructor.
    startZoneFileChangesThread();
    // use 90% of the configured batch size, rounded up
    batchsize = (int) Math.ceil(0.9 * AsmSettings.getZonefileBatchSize());
    // Falls back to "localhost" so that the SOA and NS records still get a host name.
    String hostname = "localhost";
    try {
      hostname = InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException ex) {
      log.error("Failed to get local host name");
    }
    // Arguments: {0} $TTL, {1} responsible-person name, {2} serial, {3} refresh, {4} retry, {5}
    // expiry, {6} SOA minimum. Callers pass strings here, so no number formatting applies.
    headerForm = new MessageFormat("$TTL {0}\n@\tIN\tSOA\t" + hostname
        + ". {1}. (\n\t\t\t{2} ; serial\n\t\t\t{3} ; refresh\n\t\t\t{4} ; retry\n\t\t\t{5} ; expiry"
        + "\n\t\t\t{6} ; ttl\n)\n\tIN\tNS\t" + hostname + ".\n");
    // Typically called with arguments: fqdn, ttl, IP address
    aRecordForm = new MessageFormat("{0}.\t{1,number,#}\tIN\tA\t{2}");
    // The # pattern prints a long TTL without grouping separators, so 315360000 stays 315360000
    // instead of 315,360,000. This applies to the A form above as well.
    aaaaRecordForm = new MessageFormat("{0}.\t{1,number,#}\tIN\tAAAA\t{2}");
    // Typically called with the arguments: protocol, transport, fqdn, ttl,
    // priority, weight, port, and a unique host name (the host name must be unique within
    // an entire domain and different from the top level domain, fqdn). 
    srvRecordForm = new MessageFormat("_{0}._{1}.{2}.\t{3,number,#}\tIN\tSRV"
        + "\t{4,number,#}\t{5,number,#}\t{6,number,#}\t{7}.");
    
    if ( jniexec == null ) {
      jniexec = new JniExec();
    }
    
    timer = null;
    domainUpdateList = new DomainUpdateList();
    
    // Do not add listener if mocking.
    if (mockPrintWriter == null) {
      getHostNameDAO().registerListener(this);
      getSIPEntityDAO().registerListener(this);
      getFailoverGroupDAO().registerListener(this);
    }
  }

  /**
   * Get singleton instance.
   *
   * @return the singleton instance.
   */
  public static ZoneFileWriter getInstance() {
    // Acquire the singleton instance.
    //
    // First check if the instance has been initialized.
    //
    if (myInstance == null) {
      // myInstance is volatile, so a thread that sees it non-null outside the lock also sees the
      // fully constructed writer.
      synchronized (ZoneFileWriter.class) {
        // Now that we have a lock on the class, recheck to make sure that
        // another thread hasn't initialized myInstance while we were
        // waiting on the lock.
        if (myInstance == null) {
          myInstance = new ZoneFileWriter();
          log.info("ZoneFileWriter created");
        }
      }
    }
    return myInstance;
  }

  /**
   * Remove the zone file of a domain. Unless the operation is UPDATE, the rndc mapping
   * update for the domain is scheduled as a delete.
   * 
   * @param domainName
   *          from the name field in the HostName record.
   * @param operation
   *          the DB operation the zone file is removed for
   * @throws IOException
   */
  public synchronized void removeZoneFile(String domainName, OperationType operation) throws IOException {
    final String fcn_name = "removeZoneFile";
    
    // While mocking, nothing is deleted and no rndc update is scheduled.
    if (mockPrintWriter != null) {
      return;
    }
    if (log.isFinestEnabled()) {
      log.finest("removeZoneFile: removing the zone file for domain name: " + domainName);
    }

    // Try to delete the file
    String filePath = DEFAULT_ZONE_MASTER_DIR + "/" + domainName + ".zone";
    try {
      // A missing file is only logged at finest, and the mapping removal below still goes ahead.
      Files.delete(Paths.get(filePath));
    } catch (IOException ioe) {
      if (log.isFinestEnabled()) {
        log.finest("removeZoneFile: failed to delete the file " + filePath);
      }
    }

    // With UPDATE only the file goes; the zone stays registered with named.
    if (operation != OperationType.UPDATE) {
      // Reconfigure the mappings between the rndc server and the zone files it serves.
      reloadZoneAndUpdateMappings(domainName, OperationType.DELETE);
    }
  }

  /**
   * Remove the zone files and dead zone files of a failover group along with updating rndc.
   * Called as an event listener when the failover group is removed from the database.
   * 
   * @param fg failover group to be removed
   */
  public synchronized void removeFGDNZoneFile(FailoverGroup fg) {
    if (fg == null) {
      return;
    }
    try {
      // Removes the normal, the inverse and both "dead." zones of the group. Each is dropped from
      // rndc by the next timer flush.
      removeZoneFile(fg.getDomainName(), OperationType.DELETE);
      removeZoneFile(fg.getInverseDomainName(), OperationType.DELETE);
      removeZoneFile("dead." + fg.getDomainName(), OperationType.DELETE);
      removeZoneFile("dead." + fg.getInverseDomainName(), OperationType.DELETE);
    }
    catch (IOException e) {
      log.error("An error occurred removing the following failover group from zone file records: "
          + fg, e);
    }
  }

  /**
   * 
   * @param resolvedName
   * @param operation
   * @throws IOException
   */
  public synchronized void publishZoneFile(ResolvedName resolvedName, OperationType operation) throws IOException {
    // Generate zone file
    publishZoneFile(resolvedName, false);
    // The mapping update is scheduled even when no file was written because the name has no
    // addresses.
    reloadZoneAndUpdateMappings(resolvedName.getFqdn(), operation);
  }

  /**
   * 
   * @param resolvedNames
   * @param publishZoneFile
   * @throws IOException
   */
  public synchronized void publishZoneFiles(final List<ResolvedName> resolvedNames,
      boolean publishZoneFile) throws IOException {

    try {
      // The first batch runs on this thread; later batches continue on the executor with the same
      // iterator.
      runPublishZonesFileTask(resolvedNames, publishZoneFile, resolvedNames.iterator());
    } catch (IOException e) {
      // The IOException is logged and not passed on to the caller.
      log.error("Error publishing zones files\" rescheduling after catching exception " + e);
      if (log.isFineEnabled()) {
        log.fine("Failed while publishing zones for resolved names: " + resolvedNames);
      }
    }
  }

  /**
   * Creates zone files and triggers rndc to refresh.
   * 
   * @param resolvedNames contains the list of all ResolvedNames used to generate zone files.
   * @param publishZoneFile set to true when first setting up all zones.
   * @param iter an iterator over resolvedNames
   * @throws IOException
   *           If an error occured publishing zone files
   */
  protected synchronized void runPublishZonesFileTask(final List<ResolvedName> resolvedNames,
      boolean publishZoneFile, Iterator<ResolvedName> iter) throws IOException {
    if (log.isFinestEnabled()) {
      log.finest("Publish All Zone Files");
    }

    // Write zone files
    if (publishZoneFile) {
      // Files are written only on the first call, with initializing set so that the per-file
      // permission script is skipped. Continuation calls pass false and only register names.
      for (ResolvedName resolvedName : resolvedNames) {
        publishZoneFile(resolvedName, true);
      }
      // Chmod zone file to be group read/writable so that controller user is able update them if
      // they need to.
      runSetZonePermissionsScript("all");
    }

    // Update rndc mappings between zone files and the served domain names
    int i = 0;
    while (iter.hasNext()) {
      ResolvedName resolvedName = iter.next();
      reloadZoneAndUpdateMappings(resolvedName.getFqdn(), OperationType.INSERT);
      i++;
      // Each batch puts batchsize names on the add list, and from then on restartTimer stops
      // postponing the flush. The next batch starts 1150 ms later, after the 1000 ms timer has
      // fired. With a configured batch size of 10, batchsize is ceil(9.0) = 9, so 25 names go in
      // batches of 9, 9 and 7.
      if (i >= batchsize) {
        Callable<Boolean> task = new Callable<Boolean>() {
          public Boolean call() {
            Thread.currentThread().setName("runPublishZoneFilesTaskThread");
            try {
              runPublishZonesFileTask(resolvedNames, false, iter);
            } catch (IOException e) {
              log.error("Error publishing zones files. Rescheduling after catching exception ", e);
              if (log.isFineEnabled()) {
                log.fine("Failed while publishing zones for resolved names: " + resolvedNames);
              }
              // Retries after 1000 ms from where the iterator stands. The iterator is not rewound,
              // so names already taken are not registered again.
              executor.schedule(this, 1000, TimeUnit.MILLISECONDS);
            }
            return true;
          }
        };
        // Allow 150 ms of slack after the timer
        executor.schedule(task, TIMER_FREQUENCY*1000 + 150, TimeUnit.MILLISECONDS);
        // Ends this call; the scheduled task carries on from the same iterator position.
        return;
      }
    }
  }

  /**
   * Executes the ZoneFile setting permissions script
   */
  private void runSetZonePermissionsScript(String zoneFile) {
    final String fcn_name = "runSetZonePermissionsScript";

    final String SUDO_PATH = "/usr/bin/sudo";
    final String[] execArgs = { SUDO_PATH, SET_ZONE_PERMISSIONS_SCRIPT, zoneFile };
    int retVal = 0;
    try {
      // Runs through sudo. If exec throws, retVal stays 0, so only the exception warning is
      // logged. A nonzero exit is only logged, and the zone file is kept as written.
      retVal = jniexec.exec (execArgs);
    }
    catch (JniExecException e) {
      log.warn("runSetZonePermissionsScript JniExec.exec through a " +
        "JniExecException for, SUDO_PATH=" + SUDO_PATH +
          ", SET_ZONE_PERMISSIONS_SCRIPT=" + SET_ZONE_PERMISSIONS_SCRIPT +
            ", zoneFile=" + zoneFile , e);
    }
    if (retVal != 0) {
      log.warn("runSetZonePermissionsScript: JniExec exec returned " + retVal +
        " for, SUDO_PATH=" + SUDO_PATH +
          ", SET_ZONE_PERMISSIONS_SCRIPT=" + SET_ZONE_PERMISSIONS_SCRIPT +
            ", zoneFile=" + zoneFile);
    }
  }

  /**
   * @param resolvedName
   * @param initializing
   * @throws IOException
   */
  private synchronized void publishZoneFile(ResolvedName resolvedName, boolean initializing) throws IOException {

    // A name without addresses returns before the file is opened, so an existing zone file is left
    // as it was.
    final List<ResolvedIPAddress> addresses = resolvedName.getAddresses();
    if (addresses.isEmpty()) {
      return;
    }

    if (log.isFinestEnabled()) {
      log.finest("Publish zone file for: " + resolvedName.toString());
    }
    // SRV records are written only when the addresses differ in priority or weight, or use a
    // non-default port or transport. Otherwise the zone holds plain A or AAAA records.
    boolean writeAsSrvRecord = useSrvRecord(addresses);

    // 15 minutes
    final long ttl = 900;
    // 900 s is used both as $TTL and as the SOA minimum.
    final String ttlStr = String.valueOf(ttl);

    PrintWriter out = null;
    try {
      // Get serial number
      String serialNumber;
      // PrintWriter creates or truncates the file. If it cannot be opened, the
      // FileNotFoundException below is only logged.
      if (mockPrintWriter == null) {
        out = new PrintWriter(DEFAULT_ZONE_MASTER_DIR +
          "/" + resolvedName.getFqdn() + ".zone");
        // The serial is the current time in seconds, so a later write gets a larger serial unless
        // both fall in the same second.
        long currentTimeSecs = Calendar.getInstance().getTimeInMillis() / 1000;

        // int mask sign-extends to all 64 bits
        currentTimeSecs &= 0xFFFFFFFF;
        serialNumber = Long.toString(currentTimeSecs);
      } else { // mocking?
        out = mockPrintWriter;
        // A fixed serial keeps mocked output comparable.
        serialNumber = "123456";
      }

      // Refresh is 172800 s (2 days), retry 900 s, expiry 1209600 s (14 days).
      Object[] headerArgs = {ttlStr, "default.hostmaster", serialNumber, "172800", "900", "1209600",
          ttlStr};
      // Write header and NS record into the zone file
      out.println(headerForm.format(headerArgs));

      // Write zone file array form
      int i=0;
      // Each address yields one A or AAAA record on the FQDN itself. In SRV mode that record is
      // preceded by an SRV record and a record for its dummy target.
      for (ResolvedIPAddress addr : addresses) {

        // If this zone contains SRV records then we need an _sip._udp record for
        // each host and level.
        if (writeAsSrvRecord) {

          // Numbers the SRV targets 1, 2, ... in address order, so each dummy host name is unique
          // within the zone.
          i++;

          String urischeme = null;
          String transport = null;

          int port = addr.getPortnumber();
          String targetName = i + "-dmmySRVTrgt." + resolvedName.getFqdn();

          // TLS is published as _sips._tcp, since the SRV name carries the underlying transport.
          // Other transports are lower-cased, so "UDP" gives _sip._udp.
          if (addr.getTransportprotocol().compareToIgnoreCase("tls") == 0) {
            urischeme = "sips";
            transport = "tcp";
          } else {
            urischeme = "sip";
            transport = addr.getTransportprotocol().toLowerCase();
          }

          // Port 0 means the default: 5061 for TLS and 5060 otherwise, the same rule useSrvRecord
          // applies.
          if( port == 0 ) {
            if( addr.getTransportprotocol().compareToIgnoreCase("tls") == 0) {
              port = 5061;
            } else {
              port = 5060;
            }
          }

          Object[] srvArgs = {
              urischeme,
              transport,
              resolvedName.getFqdn(),
              ttl,
              addr.getPriority(),
              addr.getWeight(),
              port, targetName};
          // Sample format: _sip._udp.domain.example.    900  IN  SRV  1 10 5060 1-dmmySRVTrgt.domain.example.
          // The SRV target is a dummy host name that is unique within the domain; it is
          // resolved by the A or AAAA record written right after it.
          out.println(srvRecordForm.format(srvArgs));

          // AAAA or A record for the dummy target name
          if (IPAddress.getAddressFamily(addr.getIpaddress()) ==
              IPAddressFamily.IPV6 ) {
            Object[] aaaaArgs = {targetName, ttl, addr.getIpaddress()};
            out.println(aaaaRecordForm.format(aaaaArgs));
          } else {
            Object[] aArgs = {targetName, ttl, addr.getIpaddress()};
            out.println(aRecordForm.format(aArgs));
          }
        }

        // Generate/write record for destination address
        if (IPAddress.getAddressFamily(addr.getIpaddress()) ==
            IPAddressFamily.IPV6) {
          Object[] aaaaArgs = {resolvedName.getFqdn(), ttl, addr.getIpaddress()};
          out.println(aaaaRecordForm.format(aaaaArgs));
        } else {
          Object[] aArgs = {resolvedName.getFqdn(), ttl, addr.getIpaddress()};
          out.println(aRecordForm.format(aArgs));
        }
      }

      // Chmod zone file to be group read/writable so that controller user is able update them if
      // they need to.
      if (!initializing) {
        // Skipped while initializing, because runPublishZonesFileTask sets permissions once for
        // "all" after every file is written.
        runSetZonePermissionsScript(DEFAULT_ZONE_MASTER_DIR + "/"
            + resolvedName.getFqdn() + ".zone");
      }
    } catch (FileNotFoundException ex) {
      log.error("Could not find file for writing", ex);
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Schedules the dead zone task for the entity on the executor.
   * @param entity
   */
  public void publishDeadZoneFile(final MonitoredEntity entity, final boolean publishZoneFile) {
    // Runs on the executor. On IOException the same task reschedules itself after 1000 ms and
    // keeps retrying until runDeadZoneTask completes.
    Callable<Boolean> task = new Callable<Boolean>() {
      public Boolean call() {
        Thread.currentThread().setName("runDeadZoneTaskThread");
        try {
          runDeadZoneTask(entity, publishZoneFile);
        } catch (IOException e) {
          log.error("Dead zone task for entity \"" + entity.getName()
              + "\" rescheduling after catching exception " + e);
          executor.schedule(this, 1000, TimeUnit.MILLISECONDS);
        }
        return true;
      }
    };
    // Update immediately
    executor.schedule(task, 0, TimeUnit.MILLISECONDS);

  }

  /**
   * Creates dead zone files (dead DNS A records) according to the state of the provided entity
   *
   * @param entity
   *          to write the dead zone file
   * @throws IOException
   *           If a dead zone file cannot be written
   */
  protected void runDeadZoneTask(MonitoredEntity entity, boolean publishZoneFile)
      throws IOException {
    // Entities not tracked for dead zones keep their pending status untouched.
    if (!entity.trackForDeadZone()) {
      return;
    }

    // create zones accordingly
    if (entity.hasFQDN()) {
      // The status is reset to NOCHANGE only after the zones are changed. If an IOException skips
      // the reset, the rescheduled task sees the same status and redoes the work.
      changeZoneFilesFQDN(entity, publishZoneFile);
    } else {
      changeZoneFilesFailoverGroups(entity, publishZoneFile);
    }

    // reset state of zone files to write
    entity.setWriteDeadZoneFiles(MonitoredEntity.ZoneFileStatus.NOCHANGE);
  }

  /**
   * Create change the dead zone files according to the tate of the provided entity whose
   * FQDN is used to resolve the addresses of the entity
   *
   * @param entity
   *          to write the dead zone file
   * @throws IOException
   *           if zone file cannot be written
   */
  protected void changeZoneFilesFQDN(MonitoredEntity entity, boolean publishZoneFile) throws IOException {
    // Uses only the first entry of getFQDNOrIPAddrs, which must not be empty. Only DOWN addresses
    // are added, so under MODIFYZONE a zone with none left is removed.
    ResolvedName resolvedName = new ResolvedName("dead." + entity.getFQDNOrIPAddrs().get(0),
        entity.getUseRFC3263(), FOREVER_TTL);

    Map<String, MonitoredAddress> addressMap = entity.getAddressMap();
    Collection<MonitoredAddress> addressCollection = addressMap.values();
    for (MonitoredAddress monitoredAddr : addressCollection) {
      if (monitoredAddr.getStatus() == MonitoredAddress.Status.DOWN) {
        resolvedName.addResolvedIP(new ResolvedIPAddress(monitoredAddr.getIpaddress(),
            monitoredAddr.getPort(), monitoredAddr.getTransport().toString()));
      }
    }

    invokeZoneFileChanges(resolvedName, entity, publishZoneFile);
  }

  /**
   * Change the dead zone files according to the state of the provided entity that must use
   * failover group information.
   *
   * @param entity
   *          the SM entity to write the dead zone files
   * @throws IOException
   *           If a zone file cannot be written
   */
  protected void changeZoneFilesFailoverGroups(MonitoredEntity entity, boolean publishZoneFile) throws IOException {
    SIPEntity sipEntity = entity.getEntity();

    // Null when the entity has no id or no instance; then no dead zone changes.
    List<FailoverGroup> failoverGroups = getFailoverGroupsForSM(sipEntity.getId());
    if (failoverGroups == null) {
      return;
    }

    Map<IPAddressFamilyTransportKey, Integer> contactPorts = sipEntity.getSmContactPorts();

    // Tracks group ids so that a group listed twice is handled once.
    List<Long> fgdnIds = new ArrayList<Long>();
    for (FailoverGroup fg : failoverGroups) {
      //If this FQDN has already been processed, continue
      if (fgdnIds.contains(fg.getId())) {
        continue;
      }
      fgdnIds.add(fg.getId());
      // Add FQDN entries to the zone file.
      ResolvedName resolvedName = new ResolvedName(
          "dead." + fg.getDomainName(), false, FOREVER_TTL);

      // Both dead zones get the same addresses; only their names differ.
      ResolvedName resolvedNameInv = new ResolvedName(
          "dead." + fg.getInverseDomainName(), false, FOREVER_TTL);

      Map<String, MonitoredAddress> addressMap = entity.getAddressMap();
      Collection<MonitoredAddress> addressCollection = addressMap.values();
      for (MonitoredAddress monitoredAddr : addressCollection) {
        // Add to dead zone if the address is down and matches a contact port.
        for (Map.Entry<IPAddressFamilyTransportKey, Integer> entry : contactPorts.entrySet()) {
          IPAddressFamilyTransportKey mutliKey = entry.getKey();
          TRANSPORT transport = mutliKey.getTransport();
          IPAddressFamily ipAddressFamily = mutliKey.getIpAddressFamily();
          int port = entry.getValue();
          //Get the address family of the monitored address
          IPAddressFamily monitoredIpAddressFamily = IPAddress
              .getAddressFamily(monitoredAddr.getIpaddress());
          // Only add the address if port, transport, and address family match
          if ((monitoredAddr.getPort() == port) && (monitoredAddr.getTransport().equals(transport))
              && (ipAddressFamily == monitoredIpAddressFamily)
              && (monitoredAddr.getStatus() == MonitoredAddress.Status.DOWN)) {
            // An address is added at most once, for the first contact port that matches its port,
            // transport and family while it is DOWN.
            resolvedName.addResolvedIP(new ResolvedIPAddress(monitoredAddr
                .getIpaddress(), port, transport.toString()));
            resolvedNameInv.addResolvedIP(new ResolvedIPAddress(monitoredAddr
                .getIpaddress(), port, transport.toString()));
            // Move onto the next entry
            break;
          }
        }
      }
      if (log.isFinestEnabled()) {
        log.finest("Invoke zone file changes for: " + resolvedName + " , "
            + resolvedNameInv);
      }
      // Called once after all monitored addresses, with the complete set.
      invokeZoneFileChanges(resolvedName, entity, publishZoneFile);
      invokeZoneFileChanges(resolvedNameInv, entity, publishZoneFile);
    }
  }

  /**
   * Invoke changes to the zone file according to the state of the entity
   *
   * @param resolvedName
   *          object that contains dead zone information
   * @param entity
   *          monitored entity that has host name information
   * @throws IOException
   */
  protected void invokeZoneFileChanges(ResolvedName resolvedName, MonitoredEntity entity,
      boolean publishZoneFile) throws IOException {
    switch (entity.needToWriteDeadZoneFiles()) {
    case MODIFYZONE:
      // With no DOWN address left, the dead zone is removed instead of written.
      if (resolvedName.getAddresses().isEmpty()) {
        removeZoneFile(resolvedName.getFqdn(), OperationType.DELETE);
        break;
      }
      if (publishZoneFile) {
        publishDeadZoneFile(resolvedName);
      }
      // Runs even when publishZoneFile is false, so the zone is deleted and added again in named
      // whatever file is on disk.
      newDeadZoneFile(resolvedName.getFqdn());
      break;
    case REMOVEZONE:
      if (!resolvedName.getAddresses().isEmpty()) {
        // can happen if some addresses are up and some are down
        if (publishZoneFile) {
          publishDeadZoneFile(resolvedName);
        }
      }
      removeZoneFile(resolvedName.getFqdn(), OperationType.DELETE);
      break;
    default:
      break;
    }
  }

  /**
   * Generate 'dead' (DNS A records) zone file for the resolved name provided.
   *
   * @param resolvedName
   *          FQDN and the addresses that will be written
   */
  public synchronized void publishDeadZoneFile(ResolvedName resolvedName)
      throws IOException {

    // An empty list writes nothing, and the existing file stays.
    final List<ResolvedIPAddress> addresses = resolvedName.getAddresses();
    if (addresses.isEmpty()) {
      return;
    }

    if (log.isFinestEnabled()) {
      log.finest("Publish dead zone file for: " + resolvedName.toString());
    }

    // 10 s keeps cached dead records short-lived.
    final long ttl = 10;
    final String ttlStr = String.valueOf(ttl);

    PrintWriter out = null;
    try {

      // Get serial number
      String serialNumber;
      if (mockPrintWriter == null) {
        out = new PrintWriter(DEFAULT_ZONE_MASTER_DIR +
          "/" + resolvedName.getFqdn() + ".zone");
        long currentTimeSecs = Calendar.getInstance().getTimeInMillis() / 1000;
        // int mask sign-extends to all 64 bits
        currentTimeSecs &= 0xFFFFFFFF;
        serialNumber = Long.toString(currentTimeSecs);
      } else { // mocking
        out = mockPrintWriter;
        serialNumber = "123456";
      }

      Object[] headerArgs = {ttlStr, "default.hostmaster", serialNumber, "172800", "900", "1209600",
          ttlStr};
      // Write header and NS record into the zone file
      out.println(headerForm.format(headerArgs));

      for (ResolvedIPAddress addr : addresses) {
        // Generate and write A record for destination address
        String transport = (addr.getTransportprotocol() == null) ? "udp" : addr
            .getTransportprotocol().toLowerCase();
        // A null transport counts as udp. A port of 0 or less becomes 5061 for tls and 5060
        // otherwise. TLS on port 0 for dead.fg.example gives the name 5061.tls.dead.fg.example. No
        // SRV records are written here, so priority and weight are ignored.
        String port = (addr.getPortnumber() <= 0) ? (transport.equals("tls") ? "5061" : "5060") : Integer
            .toString(addr.getPortnumber());
        String name = port + "." + transport + "." + resolvedName.getFqdn();
        if (IPAddress.getAddressFamily(addr.getIpaddress()) ==
            IPAddressFamily.IPV6) {
          Object[] aaaaArgs = {name, ttl, addr.getIpaddress()};
          out.println(aaaaRecordForm.format(aaaaArgs));
        } else {
          Object[] aArgs = {name, ttl, addr.getIpaddress()};
          out.println(aRecordForm.format(aArgs));
        }
      }

      // Chmod zone file to be group read/writable so that controller user is able update them if
      // they need to.
      runSetZonePermissionsScript(DEFAULT_ZONE_MASTER_DIR + "/"
          + resolvedName.getFqdn() + ".zone");

    } catch (FileNotFoundException ex) {
      log.error("Could not find file for writing", ex);
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Registers a rewritten dead zone with named at once, outside the timer batching, by a delzone
   * and then an addzone for this domain. If rndc cannot be opened, nothing is changed in named.
   */
  public synchronized void newDeadZoneFile(String domainName) {
    final String fcn_name = "newDeadZoneFile";
    
    // Cache the log level check
    boolean isFinest = log.isFinestEnabled();

    RndcInvoker rndcInvoker = null;
    try {
      rndcInvoker = RndcInvoker.Open();
      if (isFinest) {
        log.finest("newDeadZoneFile: RndcInvoker.Open() is called");
      }
    }
    catch (JniExecException e) {
      log.warn("newDeadZoneFile: RndcInvoker.Open received JndiExecException" +
        " processing domainName=" + domainName, e);
      return;
    }
    try {
      // Remove the zone from the Bind DNS server first, then add it again.
      delRndcZones (domainName, rndcInvoker);
      addRndcZones (domainName, rndcInvoker);
    } finally {
      try {
        // Runs even if a zone command throws; a nonzero status is only logged.
        final int rc = rndcInvoker.Close();
        if (rc != 0) {
          log.warn("newDeadZoneFile: RndcInvoker.Close() returned with" +
            " status " + rc + " (" + WaitStatus.asString(rc) +
              ") while processing domainName " + domainName);
        }
        else if (isFinest) {
          log.finest("newDeadZoneFile: RndcInvoker.Close() is called" +
            " and succeeded");
        }
      }
      // rndcInvoker.Close() can throw IOExceptions, catch them here.
      catch (java.io.IOException | JniExecException e) {
        log.warn("newDeadZoneFile: RndcInvokerClose threw an exception" +
          " while processing domainName " + domainName, e);
      }
    }
  }

  /**
   * Generate Failover Group ZoneFiles for the provided SIPEntity
   *
   * @param smEntity
   *          containing the SIP address
   * @param operation
   *          the replication operation used for the rndc mapping update
   */
  public synchronized void publishFGDNZoneFiles(SIPEntity smEntity, OperationType operation) {

    // With no failover groups, or no instance for the entity, nothing is published.
    List<FailoverGroup> failoverGroups = getFailoverGroupsForSM(smEntity.getId());
    if (failoverGroups == null) {
      return;
    }

    for (FailoverGroup fg : failoverGroups) {

      // Need to create the FGDNs for this failover group
      publishFGDNZoneFiles(fg, operation);
    }
  }

  /**
   * Generate the zone files of a single failover group.
   *
   * @param fg
   *          failover group domain name to create
   * @param operationType
   *          the replication operation used for the rndc mapping update
   */
  public synchronized void publishFGDNZoneFiles(FailoverGroup fg, OperationType operationType) {
    // Each group contributes up to two names, its domain and its inverse domain; a name without
    // addresses is left out.
    List<ResolvedName> resolvedNames = new ArrayList<ResolvedName>();

    createResolvedNames(fg, resolvedNames);

    // Now create the FGDNs
    try {
      for (ResolvedName rs : resolvedNames) {
        // Each name writes its file and schedules an rndc insert; the first IOException skips the
        // remaining names.
        publishZoneFile(rs, operationType);
      }
    } catch (IOException e) {
      log.error("Failed to publish FGDN zone file for failover group: " + fg + " on operation" + operationType, e);
    }
  }

  /**
   * @param fgs
   * @throws IOException
   */
  public synchronized void publishFGDNZoneFiles(Set<FailoverGroup> fgs) throws IOException {
    // Files for all groups are written first and then registered in batches through
    // publishZoneFiles.
    List<ResolvedName> resolvedNames = new ArrayList<ResolvedName>();
    for (FailoverGroup fg : fgs) {
      // Create FGDNs and add the records
      createResolvedNames(fg, resolvedNames);
    }
    // Now publish the records to file and update the rndc mappings
    publishZoneFiles(resolvedNames, true);
  }

  /**
   *
   * @param fg
   * @param resolvedNames
   */
  public void createResolvedNames(FailoverGroup fg, List<ResolvedName> resolvedNames) {
    List<ResolvedIPAddress> ipAddresses = getResolvedIPAddress(fg, false);
    // A name with no address gets no zone file, and an existing one is not removed here.
    if (!ipAddresses.isEmpty()) {
      ResolvedName name = new ResolvedName(fg.getDomainName(), true);
      for (ResolvedIPAddress ipaddr : ipAddresses) {
        name.addResolvedIP(ipaddr);
      }

      resolvedNames.add(name);
    }

    ipAddresses = getResolvedIPAddress(fg, true);
    if (!ipAddresses.isEmpty()) {
      ResolvedName name = new ResolvedName(fg.getInverseDomainName(), true);
      for (ResolvedIPAddress ipaddr : ipAddresses) {
        name.addResolvedIP(ipaddr);
      }
      resolvedNames.add(name);
    }
  }

  /**
   * Retrieve a list of resolved IP addresses for the provided fail over group
   *
   * @param fg
   *          the failover group object
   * @param inverseDomain
   *          indicates that we should create an inverse priority
   * @return List<ResolvedIPAddress> containing for the records of the failover group
   */
  private List<ResolvedIPAddress> getResolvedIPAddress(FailoverGroup fg, boolean inverseDomain) {
    final List<ResolvedIPAddress> ipAddresses = new ArrayList<ResolvedIPAddress>();
    // Based on the priorities, add the primary SM to the pertinent domain
    SIPEntity sipEntity = getSIPEntityFromInstanceId(fg.getPrimarySMId());
    if (sipEntity != null) {
      // Lower SRV priority is tried first. On the domain zone the primary (100) comes before the
      // secondary (200), and on the inverse zone the order flips. When both contribute addresses
      // the priorities differ, so useSrvRecord chooses SRV records.
      addIpAddresses(ipAddresses, sipEntity, (inverseDomain ? 200 : 100));
    }
    // Based on the priorities, add the secondary SM to the pertinent domain
    sipEntity = getSIPEntityFromInstanceId(fg.getSecondarySMId());
    if (sipEntity != null) {
      addIpAddresses(ipAddresses, sipEntity, (inverseDomain ? 100 : 200));
    }
    return ipAddresses;
  }

  /**
   * Adds SIP entities IP addresses to the list of resolved IP addresses
   *
   * @param ipAddresses
   *          to be added to the FG list
   * @param sipEntity
   *          containing the address to be added
   * @param priority
   *          of the resolved IP address
   */
  private void addIpAddresses(List<ResolvedIPAddress> ipAddresses, SIPEntity sipEntity, int priority) {

    Map<IPAddressFamilyTransportKey, Integer> contactPorts = sipEntity.getSmContactPorts();
    // An entity without contact ports adds nothing, even when it has addresses.
    if (contactPorts.isEmpty()) { return; }

    for (Map.Entry<IPAddressFamilyTransportKey, Integer> entry : contactPorts.entrySet()) {
      IPAddressFamilyTransportKey mutliKey = entry.getKey();
      TRANSPORT transport = mutliKey.getTransport();
      int port = entry.getValue();
      // One entry per contact port, plus one for the second address when set, all with weight 100.
      ipAddresses.add(new ResolvedIPAddress(sipEntity.getFqdnoripaddr(), port, transport.toString(), priority, 100));

      String fqdnoripaddr2 = sipEntity.getFqdnoripaddr2();
      if (fqdnoripaddr2 != null) {
        ipAddresses.add(new ResolvedIPAddress(fqdnoripaddr2, port, transport.toString(), priority, 100));
      }
    }
  }

  /**
   * Helper method to get the HostName DAO
   *
   * @return instance of the host name dao
   */
  protected HostNameDAO getHostNameDAO() {
    // A non-null field takes precedence; otherwise the factory is asked on every call.
    return (hostnameDAO == null) ? DMFactory.getInstance().getDataMgr(HostNameDAO.class)
        : hostnameDAO;
  }

  /**
   * Helper method to get the SIP entity dao
   *
   * @return instance of the SIP entity dao
   */
  protected SIPEntityDAO getSIPEntityDAO() {
    return (sipEntityDAO == null) ? DMFactory.getInstance()
        .getDataMgr(SIPEntityDAO.class) : sipEntityDAO;
  }

  /**
   * Helper method to get the Failover Group DAO
   *
   * @return instance of the failover group dao
   */
  protected FailoverGroupDAO getFailoverGroupDAO() {
    return (failoverGroupDAO == null) ? DMFactory.getInstance()
        .getDataMgr(FailoverGroupDAO.class) : failoverGroupDAO;
  }

  /**
   * Helper method to get the ASM Instance DAO
   *
   * @return instance of the asm instance dao
   */
  protected AsmInstanceDAO getAsmInstanceDAO() {
    return (asmInstanceDAO == null) ? DMFactory.getInstance()
        .getDataMgr(AsmInstanceDAO.class) : asmInstanceDAO;
  }

  /**
   * Get a list of failover groups for a particular sip entity.
   *
   * @param sipEntityId
   *          of SM entity to acquire failover groups
   * @return List of failover groups
   */
  private List<FailoverGroup> getFailoverGroupsForSM(Long sipEntityId) {
    // Checked here because getAsmInstance unboxes the id into a long and would throw on null.
    if (sipEntityId == null) { return null; }

    AsmInstance asmInstance = getAsmInstance(sipEntityId);
    if (asmInstance == null) { return null; }

    return getFailoverGroupDAO().getFailoverGroupsForSm(asmInstance.getId());
  }

  /**
   * Get ASM instance information based on the SIPEntity identifier.
   *
   * @param SIPEntityId
   *          of system manager
   * @return asm instance information
   */
  private AsmInstance getAsmInstance(long SIPEntityId) {
    // Get the asm instance for the SIP Entity ID
    return (AsmInstance) getAsmInstanceDAO().getEntityInstance(SIPEntityId);
  }

  /**
   * Based on the ASM ID, retrieve the SIP Entity information
   *
   * @param instanceId
   *          of the ASM instance
   * @return SIP Entity information
   */
  private SIPEntity getSIPEntityFromInstanceId(long instanceId) {
    AsmInstance asmInstance = getAsmInstanceDAO().getAsmInstance(instanceId);
    // Null when the instance is unknown; callers then skip that SM.
    if (asmInstance == null) { return null; }

    // Now use the SIP Entity ID to get the SIP Entity
    return getSIPEntityDAO().getSIPEntity(asmInstance.getSipEntityId());
  }

  /**
   * Every address must have a non-null transport, since it is compared without a null check.
   */
  private boolean useSrvRecord(List<ResolvedIPAddress> addresses) {
	  if (addresses.isEmpty()) {
      return false;
    }
    ResolvedIPAddress firstAddr = addresses.iterator().next();
    int priority = firstAddr.getPriority();
    int weight = firstAddr.getWeight();

    for (ResolvedIPAddress addr : addresses) {

      // Different priorities required SRV record
      if (priority != addr.getPriority()) { return true; }

      // Different weight required SRV record
      if (weight != addr.getWeight()) { return true; }

      // We must use a SRV record for any port other than 5060 (tcp and udp)
      // or 5061 (tls); port 0 stands for the default port.
      int port = addr.getPortnumber();

      // Port 0 stands for either default. udp or tcp on 5060 or 0, and tls on 5061 or 0, need no
      // SRV record. udp on 5061, tls on 5060 or any other transport does.
      if (port == 5060 || port == 0) {
        if (addr.getTransportprotocol().compareToIgnoreCase("tcp") == 0) { continue; }
        if (addr.getTransportprotocol().compareToIgnoreCase("udp") == 0) { continue; }
      }
      if (port == 5061 || port == 0) {
        if (addr.getTransportprotocol().compareToIgnoreCase("tls") == 0) { continue; }
      }
      return true;
    }

    return false;
  }

  /**
   * Schedules the update of the rndc zone mapping for the domain.
   */
  private void reloadZoneAndUpdateMappings(String domainName, OperationType operation) {

    if (mockPrintWriter != null) {
      // mocking does not skip the timer
    }

    // Waiting before the update batches the changes and reduces CPU utilization.
    restartTimer(TIMER_FREQUENCY, domainName, operation);
  }

  /**
   * Restart the timer for updating the mappings between rndc and its zones.
   *
   * @param timerFrequency
   *          in seconds until/when the update should occur (after the last time that the
   *          last change was made).
   * @param operation
   */
  private synchronized void restartTimer(long timerFrequency, String domainName, OperationType operation) {

    if (log.isFinestEnabled()) {
      log.finest("Restart timer to update rndc zone configuration mapping data: " + domainName + "/"
          + timerFrequency + "/" + operation);
    }

    // We'll perform the update of the mappings sometime after the last zone file modification time.
    // The default value is once per second. A zone is added through the 'rndc addzone' command
    // will result in the named daemon establishing the mapping between the zone and its
    // zone file.
    // We add the domain name (domainName) to the pending update sets
    if (operation == OperationType.INSERT) {
      // A later INSERT cancels a pending DELETE of the same domain, and the reverse, so only the
      // last operation reaches rndc. UPDATE changes neither list but still restarts the timer, so
      // named is reloaded.
      domainUpdateList.addToAddList(domainName);
      domainUpdateList.removeFromDeleteList(domainName);
    } else if (operation == OperationType.DELETE) {
      domainUpdateList.addToDeleteList(domainName);
      domainUpdateList.removeFromAddList(domainName);
    }
    // Once a full batch is pending, leave the already scheduled timer alone
    if (timer != null && (domainUpdateList.getAddListSize() >= batchsize || domainUpdateList.getDeleteListSize() >= batchsize)) {
      // Keeping the pending timer bounds the delay. Without this return, a steady stream of
      // changes would keep pushing the flush back.
      return;
    }
    // If the timer is running, 'cancel' this timer (the old timer task associated with
    // the timer are marked as ready for garbage, and won't execute).
    if (timer != null) {
      // Cancelling on every call debounces the flush to TIMER_FREQUENCY (1 s) after the last
      // change.
      timer.cancel();
    }
    // Create a timer that runs the update once after timerFrequency seconds.
    // We use a timer that is different than the per entity timer for monitoring (which
    // is a ScheduledExecutorService).
    timer = new Timer(true);
    // The daemon Timer thread does not keep the JVM alive. The task reaches the writer through
    // getInstance and runs executeZoneFileTasks. That method is synchronized like restartTimer, so
    // the lists do not change during a flush.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        ZoneFileWriter zoneFileWriter = ZoneFileWriter.getInstance();
        zoneFileWriter.executeZoneFileTasks();
      }
    }, (timerFrequency * 1000));
  }

  /**
   * Flushes the pending lists: delzone for every deleted domain, then addzone for every added one,
   * then one reload. If Open fails, the method returns before the lists are cleared, so they go
   * out with the next timer. The fired timer is cancelled and cleared first, so the next
   * restartTimer schedules a new one.
   */
  protected synchronized void executeZoneFileTasks() {

    final String fcn_name = "executeZoneFileTasks";
    if (timer != null) {
      timer.cancel();
    }
    timer = null;

    // Cache the log level check
    boolean isFinest = log.isFinestEnabled();
    
    if (log.isFinestEnabled()) {
      log.finest ("TimerTask.run() invoked to update zone file configuration status through rndc addzone/delzone, " +
        "numAdds=" + domainUpdateList.getAddListSize() + ", " +
          "numDels=" + domainUpdateList.getDeleteListSize());
    }
    
    RndcInvoker rndcInvoker = null;
    try {
      rndcInvoker = RndcInvoker.Open();
      if (isFinest) {
        log.finest("executeZoneFileTasks: RndcInvoker.Open() is called");
      }
    }
    catch (JniExecException e) {
      log.warn("executeZoneFileTasks: RndcInvoker.Open received JndiExecException", e);
      return;
    }
    try {
      // Remove and add the pending zones through rndc.
      delRndcZones (domainUpdateList.getDeleteList(), rndcInvoker);
      addRndcZones (domainUpdateList.getAddList(), rndcInvoker);

      // Clear the update list
      domainUpdateList.clearLists();

      if (log.isFinestEnabled()) {
        log.finest("executeZoneFileTasks: refresh DNS with RndcInvoker.reload()");
      }

      // Reread ZoneFiles
      rndcInvoker.reload ();

    } catch (Exception e) {
      // The lists are cleared before the reload, so a reload failure does not repeat the zone
      // commands.
      log.error("executeZoneFileTasks: Exception in task for performing rndc reload", e);
      return;
    } finally {
      try {
        final int rc = rndcInvoker.Close();
        if (rc != 0) {
          log.warn("executeZoneFileTasks: RndcInvoker.Close() returned" +
            " with status " + rc + " (" + WaitStatus.asString(rc) + ") " +
              "for a DNS reload");
        }
        else if (isFinest) {
          log.finest("executeZoneFileTasks: RndcInvoker.Close() is called" +
            " and succeeded");
        }
      }
      // rndcInvoker.Close() can throw IOExceptions, catch them here.
      catch (java.io.IOException | JniExecException e) {
        log.warn("executeZoneFileTasks: RndcInvokerClose threw an exception", e);
      }
      // Cancel the timer and reset it to null to release any possible objects (after the timer
      // is cancelled, an attempt to schedule a new task will result in an IllegalStateException).
      if (timer != null) {
        timer.cancel();
      }
      timer = null;
    }
  }

  /**
   * Execute a rndc addzone command for a single domain.
   *
   * @param domainName
   *          the zone (domain name) to add to named.
   * @param rndcInvoker
   *          an object that invokes rndc functions
   */
  private void addRndcZones(String domainName, RndcInvokerIntfc rndcInvoker) {
    final Set<String> singleSet = new HashSet<String>();
    singleSet.add(domainName);
    this.addRndcZones(singleSet, rndcInvoker);
  }

  /**
   * Execute a rndc addzone in for all domains in the set parameter.
   *
   * @param domainNames
   *          a set of zones (domain names) to add to named.
   * @param rndcInvoker
   *          an object that invokes rndc functions
   */
  private void addRndcZones(Set<String> domainNames, RndcInvokerIntfc rndcInvoker) {
    // A null or empty set returns without calling rndc.
    if ( domainNames == null ) {
      return;
    }
    if ( domainNames.isEmpty() ) {
      return;
    }
    
    final String fcn_name = "addRndcZones";
    Iterator<String> domainIter = domainNames.iterator();
    while (domainIter.hasNext()) {
      String domainName = domainIter.next();

      if (log.isFinestEnabled()) {
        log.finest("addRndcZones: add " + domainName + " using rndc addzone");
      }

      // Perform a rndc addzone.
      try {
        // An IOException for one domain is logged, and the loop goes on with the others.
        rndcInvoker.addzone (domainName);
      } catch (IOException exc) {
        log.warn("addRndcZones: rndcInvoker.addzone() threw IOException" +
          " for domain " + domainName, exc);
      }
    }
  }

  /**
   * Execute a delzone for a single domain.
   *
   * @param domainName
   *          the zone (domain name) to remove from named.
   * @param rndcInvoker
   *          an object that invokes rndc functions
   */
  private void delRndcZones(String domainName, RndcInvokerIntfc rndcInvoker) {
    final Set<String> singleSet = new HashSet<String>();
    singleSet.add(domainName);
    this.delRndcZones(singleSet, rndcInvoker);
  }

  /**
   * Execute a delzone in for all domains in the set parameter.
   *
   * @param domainNames
   *          a set of zones (domain names) to remove from named.
   * @param rndcInvoker
   *          an object that invokes rndc functions
   */
  private void delRndcZones(Set<String> domainNames, RndcInvokerIntfc rndcInvoker) {
    
    if ( domainNames == null ) {
      return;
    }
    if ( domainNames.isEmpty() ) {
      return;
    }
    
    final String fcn_name = "delRndcZones";
    Iterator<String> domainIter = domainNames.iterator();
    while (domainIter.hasNext()) {
      String domainName = domainIter.next();

      if (log.isFinestEnabled()) {
        log.finest("delRndcZones: removing " + domainName + " using rndc delzone");
      }

      try {
        rndcInvoker.delzone (domainName);
      } catch (IOException exc) {
        log.warn("delRndcZones: rndcInvoker.delzone() threw IOException" +
          " for domain " + domainName, exc);
      }
    }
  }

  /**
   * Reloads the zone file configuration of DNS
   * @param resolvedNames contains the list of all ResolvedNames used to generate zone files.
   * @throws IOException
   *           If an error occured publishing zone files
   */
  public void reloadZoneConfig(List<ResolvedName> resolvedNames) throws IOException {
    // Remove all zone configurations in DNS
    delRndcAllZones();

    // Add zone file configurations in DNS
    publishZoneFiles(resolvedNames, false);
  }

  /**
   * Removes every zone from rndc first, so named stops serving them before their files disappear.
   * Then deletes every *.zone file in the master directory. Does nothing while mocking.
   */
  public void removeAllZoneFiles() throws IOException {
    if (mockPrintWriter != null) {
      return;
    }

    if (log.isFinestEnabled()) {
      log.finest("Remove all zone files");
    }

    File zoneFileDirectory = new File(DEFAULT_ZONE_MASTER_DIR);
    FilenameFilter fileFilter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return (name.endsWith(".zone"));
      }
    };

    // First delete the mappings
    delRndcAllZones();

    // remove the zone files
    File[] zoneFiles = zoneFileDirectory.listFiles(fileFilter);
    // listFiles returns null if the directory is missing or unreadable; then no file is deleted.
    if (zoneFiles != null) {
      for (int i = 0; i < zoneFiles.length; i++) {
        boolean success = zoneFiles[i].delete();
        if (!success && log.isFineEnabled()) {
          log.fine("removeAllZoneFiles: zone file: " + zoneFiles[i]
              + " could not be deleted");
        }
      }
    }
  }

  /**
   * Remove all DNS zones from the zone file mapping of DNS
   */
  private void delRndcAllZones() {
    final String fcn_name = "delRndcAllZones";
    
    // Cache the log level check
    final boolean isFinest = log.isFinestEnabled();
    
    //  Exit if mocking.
    if (mockPrintWriter != null) {
      return;
    }

    if (isFinest) {
      log.finest("delRndcAllZones: remove all domains");
    }

    RndcInvoker rndcInvoker = null;
    try {
      rndcInvoker = RndcInvoker.Open();
      if (isFinest) {
        log.finest("delRndcAllZones: RndcInvoker.Open() is called");
      }
    }
    catch (JniExecException e) {
      log.warn("delRndcAllZones: RndcInvoker.Open received JndiExecException", e);
      return;
    }
    try {
      // The zone list comes from the .nzf files, not from the pending lists, so zones registered
      // earlier are included.
      Set<String> domains = getDomainsManagedByRndc();
      delRndcZones (domains, rndcInvoker);
    } finally {
      try {
        final int rc = rndcInvoker.Close();
        if (rc != 0) {
          log.warn ("delRndcAllZones: RndcInvoker.Close() returned with" +
            " status " + rc + " (" + WaitStatus.asString(rc) + ") " +
              "while deleting domains");
        }
        else if (isFinest) {
          log.finest("delRndcAllZones: RndcInvoker.Close() is called" +
            " and succeeded");
        }
      }
      // rndcInvoker.Close() can throw IOExceptions, catch them here.
      catch (java.io.IOException | JniExecException e) {
        log.warn("delRndcAllZones: RndcInvokerClose threw an exception", e);
      }
    }
  }

  /**
   * Read all .nzf files in /var/named and return the names of the domains that rndc
   * is hosting
   * @return
   */
  private Set<String> getDomainsManagedByRndc() {
    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return (name.endsWith(".nzf"));
      }
    };
    File namedDir = new File(DEFAULT_NAMED_DIR);
    File[] nzfFiles = namedDir.listFiles(filter);

    // Set containing domain names
    Set<String> domains = new HashSet<String>();

    // An unreadable directory yields an empty set, and no zone is then deleted.
    if (nzfFiles == null) {
      log.error("Error reading files from "
              + DEFAULT_NAMED_DIR + ".  Check integrity of the directory.  Domain name resolution will not function properly until this is resolved.");
      return domains;
    }

    for (File file : nzfFiles) {
      BufferedReader br = null;
      try {
        br = new BufferedReader(new FileReader(file));
        String zoneData = br.readLine();
        while (zoneData != null) {
          // The domain name is the second space-separated token of each line
          int startIdx = zoneData.indexOf(' ') + 1;
          int endIdx = zoneData.indexOf(' ', startIdx);
          // The name is the text between the first and second space. For the line "x abc.example
          // y", startIdx is 2, endIdx is 13 and "abc.example" is added. A line with fewer than two
          // spaces makes substring throw StringIndexOutOfBoundsException, which is caught below;
          // reading of that file then stops, so its later lines are not collected.
          domains.add(zoneData.substring(startIdx, endIdx));

          // Next line
          zoneData = br.readLine();
        }
      } catch (FileNotFoundException e) {
        log.error("Error reading file " + file.getName(), e);
      } catch (IOException e) {
        log.error("Error reading file " + file.getName(), e);
      }  catch (StringIndexOutOfBoundsException e) {
          log.error("Data format erorr in " + file.getName(), e);
      } finally {
        if (br != null) {
            try {
              br.close();
            } catch (IOException e) {
              log.error("Error closing buffered reader for file " + file.getName(), e);
            }
        }
      }
    }

    return domains;
  }

  /**
   * 
   * @return
   */
  public DomainUpdateList getDomainUpdateList() {
    return domainUpdateList;
  }

  /**
   * Used for testing
   *
   * @param mockPrintWriter
   */
  public static void setMockPrintWriter(PrintWriter mockPrintWriter) {
    ZoneFileWriter.mockPrintWriter = mockPrintWriter;

  }

  /**
   * Use a specific JniExec object.  This is typically used to mock the
   * JniExec calls for testing purposes.
   *
   * @param jniexec
   */
  public static void setJniExec(final JniExecInterface jniexec) {
    ZoneFileWriter.jniexec = jniexec;
  }

  /*
   * On initialization generate zone files
   */
  public void init() {
    // Only the container process writes zone files
    if (!DMFactory.getInstance().isContainerProcess()) { return; }

    // Runs on the executor. All zone files and mappings are removed, then hostname zones and
    // failover group zones are written and registered. On IOException the whole sequence repeats
    // after 1000 ms.
    Callable<Boolean> task = new Callable<Boolean>() {
      public Boolean call() {
        Thread.currentThread().setName("initializeZoneFiles");
        log.info("Initializing ZoneFileWriter");

        Map<Long, ResolvedName> resolvedMap = getHostNameDAO().getResolvedMap();

        Set<FailoverGroup> fgs = getFailoverGroupDAO().getAllFailoverGroups();
        try {
          removeAllZoneFiles();
          // Generate zone records and write each zone file
          publishZoneFiles(new ArrayList<ResolvedName>(resolvedMap.values()), true);
          // Generate FGDN zone file entries
          publishFGDNZoneFiles(fgs);

        } catch (IOException e) {
          log.error("ZoneFileWriter initialization exception", e);
          executor.schedule(this, 1000, TimeUnit.MILLISECONDS);
        }
        return true;
      }
    };
    // Begin immediately
    executor.schedule(task, 0, TimeUnit.MILLISECONDS);
  }

  /*
   * Queues the change for the objectChangeWorkerThread.
   * 
   * @see com.jaltatia.asm.datamgr.DMListener#objectChanged(java.lang.Object, java.lang.Object)
   */
  @Override
  public void objectChanged(Object oldObject, Object newObject) {
    
    // Only the container process queues changes, matching init.
    if (!DMFactory.getInstance().isContainerProcess()) { return; }
    // A destroyed writer has no worker left to drain its queue.
    if (!taskRunning) { return; }
    
    try {
      // put does not wait on this unbounded queue. An InterruptedException is only logged, and the
      // change is dropped.
      zoneFileChanges.put(new ZoneFileChange(oldObject, newObject));
    } catch (InterruptedException e) {
      log.error(e.getLocalizedMessage());
    }
  }
  
  
  private void doObjectChanged(ZoneFileChange change) {
    Object oldObject = change.oldObject;
    Object newObject = change.newObject;
      
    // In this branch both objects must be non-null ResolvedNameChangeObj instances. The table name
    // comes from oldObject.
    if (oldObject instanceof ResolvedNameChangeObj || newObject instanceof ResolvedNameChangeObj) {
      ResolvedName oldName = ((ResolvedNameChangeObj) oldObject).getResolvedName();
      ResolvedName newName = ((ResolvedNameChangeObj) newObject).getResolvedName();
      String tableName = ((ResolvedNameChangeObj) oldObject).getTableChanged();
      if (log.isFinerEnabled()) {
        log.finer("Notified of change in HostNameDAO for table " + tableName +
            ", oldName=" + oldName + ", newName=" + newName);
      }

      try {
        // Changes to any other table are ignored.
        if (tableName.equals("asmhostnameresolution")) {
          if (oldName != null && newName == null) {
            removeZoneFile(oldName.getFqdn(), OperationType.DELETE);
          } else if (oldName != null && newName != null) {
            // Remove, then Add
            removeZoneFile(oldName.getFqdn(), OperationType.DELETE);
            publishZoneFile(newName,OperationType.INSERT);
          } else if (oldName == null && newName != null) {
            // Update only adds does not delete
            publishZoneFile(newName, OperationType.UPDATE);
          }
        } else if (tableName.equals("asmhostnameresolutionip")) {
          // UPDATE rewrites the file and only re-arms the reload timer, leaving the zone
          // registered.
          if (oldName != null && newName == null) {
            // Republish the zone file of the old name
            publishZoneFile(oldName,OperationType.UPDATE);
          } else if (newName != null) {
            publishZoneFile(newName, OperationType.INSERT);
          }

        }
      } catch (IOException e) {
        log.error("IOException thrown creating ZoneFileWriter", e);
      }
    } else if (oldObject instanceof ResolvedName || newObject instanceof ResolvedName) {
      ResolvedName oldName = (ResolvedName) oldObject;
      ResolvedName newName = (ResolvedName) newObject;
      if (log.isFinerEnabled()) {
        log.finer("Notified of change in HostNameDAO due to a HostnameDAO reinit");
      }

      try {
        if (oldName != null && newName == null) {
          removeZoneFile(oldName.getFqdn(), OperationType.DELETE);
        } else if (oldName != null && newName != null) {
          // Remove, then Add
          removeZoneFile(oldName.getFqdn(), OperationType.DELETE);
          publishZoneFile(newName,OperationType.INSERT);
        } else if (oldName == null && newName != null) {
          publishZoneFile(newName, OperationType.INSERT);
        }

      } catch (IOException e) {
        log.error("IOException thrown creating ZoneFileWriter", e);
      }
    } else if (oldObject instanceof SIPEntity || newObject instanceof SIPEntity) {
      SIPEntity oldEntity = (SIPEntity) oldObject;
      SIPEntity newEntity = (SIPEntity) newObject;

      if (log.isFinerEnabled()) {
        log.finer("Notified of change in SIPEntityDAO for table sipentity");
      }

      // We only care if an ASM is added
      if (oldEntity == null && newEntity != null && "ASM".equals(newEntity.getType())) {
        // This is insert
        publishFGDNZoneFiles(newEntity, OperationType.UPDATE);
      }

    } else if (oldObject instanceof FailoverGroup || newObject instanceof FailoverGroup) {
      FailoverGroup oldFailoverGroup = (FailoverGroup) oldObject;
      FailoverGroup newFailoverGroup = (FailoverGroup) newObject;

      if (log.isFinerEnabled()) {
        log.finer("Notified of change in FailoverGroupDAO for table asm_failover_group");
      }

      // Deleting a FG
      if (oldFailoverGroup != null && newFailoverGroup == null) {
        removeFGDNZoneFile(oldFailoverGroup);
      }
      // We are updating a FG
      if (oldFailoverGroup != null && newFailoverGroup != null) {
        // An update drops all four zones of the old group before writing the new ones, so a
        // renamed domain leaves no old zone behind.
        removeFGDNZoneFile(oldFailoverGroup);
        publishFGDNZoneFiles(newFailoverGroup, OperationType.INSERT);
      }
      // Adding a FG or reinitializing
      if (oldFailoverGroup == null && newFailoverGroup != null) {
        publishFGDNZoneFiles(newFailoverGroup, OperationType.INSERT);
      }
    } else {
      log.warn("objectChanged(" + oldObject + "," + newObject + "): " + "Default behavior executing, this could have ill effects: " + this.getClass().getSimpleName());
      // Unknown change types rebuild every zone from the DAOs.
      init();
    }
  }
  
  public void startZoneFileChangesThread() {
    // A single worker, so changes are applied one at a time in queue order. A runtime exception
    // thrown by doObjectChanged is logged and the worker goes on with the next change.
    objectChangeWorkerThread = new Thread(new Runnable() {
      public void run() {
        while (taskRunning) {
          ZoneFileChange change = null;
          try {
            change = zoneFileChanges.take();
          } catch (InterruptedException e) {
            // An interrupt is the stop signal sent by destroy.
            log.error(e.getLocalizedMessage());
            // Interrupting the thread allows us to exit cleanly.
            taskRunning = false;
          }
          if (change != null) {
            try {
              doObjectChanged(change);
            } catch (RuntimeException e) {
              log.error("Failed to apply zone file change", e);
            }
          }
        }
      }
    },"Thread-ObjectChanged");

    Thread.UncaughtExceptionHandler unCaughtException = new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        log.error("UncaughtException " + e);
      }    
    };
    objectChangeWorkerThread.setUncaughtExceptionHandler(unCaughtException);
    objectChangeWorkerThread.start();
  }

  /*
   * Need to clean up threads on exit.
   */
  public void destroy() {
    // Cleared before the interrupt so the worker loop ends once take is interrupted.
    taskRunning = false;
    objectChangeWorkerThread.interrupt();
    
    if (executor != null) {
      // After shutdown the executor accepts no new tasks.
      executor.shutdown();
    }
    
    zoneFileChanges.clear();
    
    executor = null;
    if (timer != null) {
      timer.cancel();
    }
    timer = null;

    // The next getInstance builds a new writer with its own worker and executor.
    myInstance = null;
    
    log.info("ZoneFileWriter destroyed.");
  }
  
  /**
   * One queued DAO notification; either object may be null.
   */
  class ZoneFileChange {
    private Object oldObject;
    private Object newObject;
    
    public ZoneFileChange(Object oldObject, Object newObject) {
      this.oldObject = oldObject;
      this.newObject = newObject;
    }
  }
}
