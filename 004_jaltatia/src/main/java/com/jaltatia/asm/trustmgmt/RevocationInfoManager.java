/*
 * Gives one point of access to the shared revocation settings, held in a RevocationInfoFileImpl
 * created together with the class. Creating the singleton also switches on folder monitoring
 * through RevocationInfoMonitor, whose thread reloads that same object when files change.
 * setRevocationOptions applies new options in memory first and then saves them to file.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

public class RevocationInfoManager
{
   private static final Logger               log                   = AsmLogger.getLogger (RevocationInfoManager.class);
   /**
    * Static and created at class load; both getters return this same object, once as the
    * RevocationInfo interface and once as the concrete type.
    */
   private static final RevocationInfoFileImpl revocationInfoFile = new RevocationInfoFileImpl ();
   private static       RevocationInfoManager instance            = null;

   private RevocationInfoManager ()
   {
      final String functionName = "RevocationInfoManager";
      final boolean isFineEnabled  = log.isFineEnabled ();

      if (isFineEnabled)
         log.fine (functionName + ": Creating new instance");

      try
      {
         // The monitor's own constructor already enables monitoring, so parts that are already
         // registered are skipped here. Failures are only logged, and the manager is still
         // created.
         RevocationInfoMonitor.getInstance ().enableAllRevocationInfoMonitoring ();
      }
      catch (Exception e)
      {
         log.error (functionName + ": Cannot enable RegistrationInfo monitoring", e);
      }
   }

   public static RevocationInfoManager getInstance ()
   {
      if (instance == null)
      {
         synchronized (RevocationInfoManager.class)
         {
            if (instance == null)
               instance = new RevocationInfoManager ();
         }
      }
      return (instance);
   }

   public RevocationInfo getRevocationInfo ()
   {
      return (revocationInfoFile);
   }

   public RevocationInfoFileImpl getRevocationInfoFile ()
   {
      return (revocationInfoFile);
   }

   public void setRevocationOptions (RevocationOptions revocationOptions)
   {
      final String functionName = "setRevocationOptions";
      final boolean isFineEnabled  = log.isFineEnabled ();

      if (isFineEnabled)
         log.fine (functionName + ": revocationOptions=" + revocationOptions);

      // Options are applied in memory before they are saved, so the file write reflects the new
      // values.
      revocationInfoFile.setRevocationOptions (revocationOptions);
      revocationInfoFile.saveRevocationOptionsToFile ();
   }
}
