/*
 * Watches the CRL folder and the folder that holds the revocation properties file through one
 * WatchService, and reloads settings and CRLs when files there change. One daemon thread, started
 * with the first registration, blocks on the watcher and sorts the reported file names. It then
 * reloads the properties through RevocationInfoManager's shared object and finally loads or clears
 * the CRLs in CRLHolder, depending on whether CRL checking is now on. The enable and disable
 * methods set or clear the watch keys held in instance fields, and the thread re-registers when a
 * key becomes invalid.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class RevocationInfoMonitor
{
   private static final Logger               log                          = AsmLogger.getLogger (RevocationInfoMonitor.class);
   private static       RevocationInfoMonitor instance                   = null;
   /**
    * The utilities object and the two paths below are resolved once, when the instance is created,
    * so later changes to the locations are not picked up.
    */
   private final RevocationInfoUtilities                        revocationInfoUtilities      = RevocationInfoUtilities.getInstance ();
   private final String                                         revocationPropertiesFile     = revocationInfoUtilities.getRevocationPropertiesFile ();
   private final String                                         crlFolder                    = revocationInfoUtilities.getCrlFolder ();
   /**
    * One service is shared by both registrations; it stays null if it could not be created.
    */
   private       WatchService                                   watcher                      = null;
   private       WatchKey                                       crlWatchKey                  = null;
   private       WatchKey                                       revocationFileWatchKey;
   /**
    * Set once the thread is started and never cleared, so each instance starts at most one
    * monitoring thread.
    */
   private       boolean                                        revocationMonitorIsEnabled   = false;

   private RevocationInfoMonitor ()
   {
      String functionName = "RevocationInfoMonitor";
      boolean isFineEnabled = log.isFineEnabled ();

      if (isFineEnabled)
         log.fine (functionName + ": Creating new instance.");

      try
      {
         enableAllRevocationInfoMonitoring ();
      }
      catch (Exception e)
      {
         log.error (functionName + ": Unable to register folders for monitoring", e);
      }
   }

   protected static RevocationInfoMonitor getInstance ()
   {
      if (RevocationInfoMonitor.instance == null)
      {
         synchronized (RevocationInfoMonitor.class)
         {
            if (RevocationInfoMonitor.instance == null)
               RevocationInfoMonitor.instance = new RevocationInfoMonitor ();
         }
      }
      return (RevocationInfoMonitor.instance);
   }

   protected boolean crlMonitoringIsEnabled ()
   {
      return crlWatchKey != null;
   }

   protected boolean revocationFileMonitoringIsEnabled ()
   {
      return revocationFileWatchKey != null;
   }

   protected boolean revocationMonitorIsEnabled ()
   {
      return revocationMonitorIsEnabled;
   }

   protected boolean watcherStarted ()
   {
      return watcher != null;
   }

   protected void disableCrlMonitoring ()
   {
      String functionName = "disableCrlMonitoring";

      if (crlMonitoringIsEnabled ())
      {
         // Cancelling stops events for that folder only; the thread and the watch service keep
         // running.
         crlWatchKey.cancel ();

         crlWatchKey = null;
      }

      log.info (functionName + ": CRL Monitoring disabled.");
   }

   protected void disableRevocationFileMonitoring ()
   {
      String functionName = "disableRevocationFileMonitoring";

      if (revocationFileMonitoringIsEnabled ())
      {
         revocationFileWatchKey.cancel ();

         revocationFileWatchKey = null;
      }

      log.info (functionName + ": Revocation File Monitoring disabled.");
   }

   /**
    * The CRL folder is registered first; if that throws, the properties folder is not registered.
    */
   protected void enableAllRevocationInfoMonitoring () throws IOException
   {
      enableCrlMonitoring ();
      enableRevocationFileMonitoring ();
   }

   protected void enableCrlMonitoring () throws IOException
   {
      final String functionName = "enableCrlMonitoring";
      final Path crlPath = FileSystems.getDefault ().getPath (crlFolder);

      if (!crlMonitoringIsEnabled ())
      {
         startWatcher ();

         // Registers for create, modify and delete; events report names relative to the folder,
         // which run classifies by suffix.
         crlWatchKey = crlPath.register (watcher,
            StandardWatchEventKinds.ENTRY_MODIFY,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE);

         // The thread is started only after a registration succeeds, so it never runs before there
         // is something to watch.
         enableRevocationMonitor ();
      }
      // Logged even when monitoring was already enabled and nothing changed.
      log.info (functionName + ": CRL Monitoring enabled (" + crlPath + ").");
   }

   protected void enableRevocationFileMonitoring () throws IOException
   {
      String functionName = "enableRevocationFileMonitoring";

      // A WatchService watches directories, so the parent folder is registered, and run filters
      // out other files in it by name.
      final Path revocationPropertiesFilePath = FileSystems.getDefault ().getPath (revocationPropertiesFile).getParent ();

      if (!revocationFileMonitoringIsEnabled ())
      {
         startWatcher ();

         revocationFileWatchKey = revocationPropertiesFilePath.register (watcher,
            StandardWatchEventKinds.ENTRY_MODIFY,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE);

         enableRevocationMonitor ();
      }
      log.info (functionName + ": Revocation File Monitoring enabled." +
         "revocationPropertiesFilePath=" + revocationPropertiesFilePath);
   }

   private void enableRevocationMonitor ()
   {
      if (!revocationMonitorIsEnabled ())
      {
         RevocationMonitor monitor = new RevocationMonitor ();

         Thread thread = new Thread (monitor, "RevocationMonitor");
         // Daemon, so the endless monitoring loop does not keep the JVM alive.
         thread.setDaemon (true);
         thread.start ();

         revocationMonitorIsEnabled = true;
      }
   }

   private void startWatcher ()
   {
      if (!watcherStarted ())
         try
         {
            // A failure is only logged and the watcher stays null; run then logs "not started"
            // each round, and register calls cannot succeed.
            watcher = FileSystems.getDefault ().newWatchService ();
         }
         catch (Exception e)
         {
            log.error ("Unable to start watcher for monitoring", e);
         }
   }

   @Override
   public String toString ()
   {
      return "revocationInfoMonitor[" + " revocationMonitorEnabled=" + revocationMonitorIsEnabled () +
         ", watcherServiceStarted=" + watcherStarted () +
         ", crlMonitoringEnabled=" + crlMonitoringIsEnabled () +
         ", revocationFileMonitoringIsEnabled=" + revocationFileMonitoringIsEnabled () +
         "]";
   }

   private class RevocationMonitor implements Runnable
   {
      /**
       * Pause in milliseconds after each handled round, so changes made during the 5000 ms pause
       * are gathered into the next round.
       */
      private final int monitorInterval = 5000;

      @Override
      public void run ()
      {
         final String  functionName = "run";

         // The loop never exits; an exception is logged and the loop goes on to the next round,
         // skipping that round's pause.
         while (true)
         {
            // Read again each round so that a change in log level takes effect without restarting
            // the thread.
            final boolean isFinestEnabled = log.isFinestEnabled ();
            try
            {
               if (isFinestEnabled)
                  log.finest (functionName + ": Waiting for updates."+
                     " revocationFileMonitoring=" + revocationFileMonitoringIsEnabled () +
                     ", crlMonitoring=" +crlMonitoringIsEnabled () +
                     ", interval=" + monitorInterval + "ms");

               if (watcherStarted ())
               {
                  // Blocks until a watched folder reports changes.
                  WatchKey wk = watcher.take ();

                  // The flags merge many events into at most one properties reload and one CRL
                  // rebuild per round.
                  boolean   reloadCrls               = false;
                  boolean   reloadRevocationProperties = false;

                  for (WatchEvent<?> event : wk.pollEvents ())
                  {
                     final Path modified = (Path) event.context ();

                     if (isFinestEnabled)
                        log.finest (functionName + ": Modified file=" + modified +
                           ", Modification type=" + event.kind ().name ());

                     final String filename = modified.toString ();

                     // Events from both keys are handled alike, so a ".pem" file changed in the
                     // properties folder also triggers a CRL reload. The CRL suffix is tested
                     // first.
                     if (revocationInfoUtilities.isValidCrlFilename (filename))
                        reloadCrls = true;
                     else
                        if (revocationInfoUtilities.isRevocationPropertiesFilename (filename))
                           reloadRevocationProperties = true;
                        else
                           if (isFinestEnabled)
                              log.finest (functionName + ": Ignored. filename=" + filename);
                  }

                  final RevocationInfoManager       revocationInfoManager = RevocationInfoManager.getInstance ();

                  // Reload the Revocation File.
                  if (reloadRevocationProperties)
                  {
                     RevocationInfoFileImpl revocationInfoFile = revocationInfoManager.getRevocationInfoFile ();
                     // Properties are reloaded before the CRL decision below, so that decision
                     // uses the new settings.
                     revocationInfoFile.loadRevocationProperties ();
                  }

                  // A change to the properties alone also rebuilds the CRLs, because new
                  // validation or type values can switch CRL checking on or off.
                  if (reloadRevocationProperties ||
                     reloadCrls)
                  {
                     // Build up CRL list.
                     CRLHolder crlHolder = CRLHolder.getInstance ();

                     // When CRL checking is off, the held CRLs are cleared rather than kept.
                     if (revocationInfoManager.getRevocationInfo ().isCrlRevocationCheckingEnabled ())
                        crlHolder.loadCRLs ();
                     else
                        crlHolder.clearCRLs ();
                  }

                  // A key must be reset to report further events. False means the key is no longer
                  // valid, for example because its folder was deleted.
                  boolean valid = wk.reset();
                  if (!valid)
                  {
                     log.error ("run: Something went wrong with the watcher service. Trying to re-register CRL Monitor");
                     // Only the field matching the failed key is cleared, so the enable call below
                     // registers that folder again and skips the one still held.
                     if (wk == crlWatchKey)
                        crlWatchKey = null;
                     if (wk == revocationFileWatchKey)
                        revocationFileWatchKey = null;
                     enableAllRevocationInfoMonitoring ();
                  }
               }
               else
                  log.info (functionName + ": Revocation Info Watcher not started.");

               // Runs after each handled round, and also while the watcher is missing, so a
               // missing watcher is reported at most once every 5000 ms.
               Thread.sleep (monitorInterval);
            }
            catch (Exception e)
            {
               log.error (functionName + ": Error while polling for changes in Revocation and CRL Folder", e);
            }
         }
      }
   }
}
