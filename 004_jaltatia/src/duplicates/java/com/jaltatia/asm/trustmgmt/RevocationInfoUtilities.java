/*
 * Holds the disk locations used for revocation data and the rules for recognising files in them,
 * as one lazily created shared instance. The CRL folder and the properties file path come from
 * system properties read once when the class loads, with fixed default paths when the properties
 * are unset. The monitor uses these locations to choose the folders it watches and uses the name
 * checks to sort change events. clearCrlFolder uses the same folder and suffix rule to delete the
 * CRL files.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.nio.file.FileSystems;

public class RevocationInfoUtilities
{
   private static final Logger          log                             = AsmLogger.getLogger (RevocationInfoUtilities.class);
   private static final String          defaultCrlFolder                = "/opt/Jaltatia/wildfly-10.1.0.Final/standalone/configuration/tm/revocation/crl";
   private static final String          defaultRevocationPropertiesFile = "/opt/Jaltatia/wildfly-10.1.0.Final/standalone/configuration/tm/revocation/revocation.properties";
   /**
    * Read once at class initialisation, so changing the system property afterwards has no effect;
    * it may be null.
    */
   private static final String          crlFolderProperty               = System.getProperty ("revocation.properties.crlLocation");
   /**
    * Falls back to the default path when the property is not set.
    */
   private static final String          revocationPropertiesFile        = System.getProperty ("revocation.properties.file",
      defaultRevocationPropertiesFile);
   private static       RevocationInfoUtilities instance                = null;

   private RevocationInfoUtilities ()
   {
      final String functionName = "RevocationInfoUtilities";
      final boolean isFineEnabled  = log.isFineEnabled ();

      if (isFineEnabled)
         log.fine (functionName + ": Creating new instance.");
   }

   public static RevocationInfoUtilities getInstance ()
   {
      // The instance is created lazily on first use, with a second check under the class lock so
      // concurrent first callers end up sharing one object.
      if (instance == null)
      {
         synchronized (RevocationInfoUtilities.class)
         {
            if (instance == null)
               instance = new RevocationInfoUtilities ();
         }
      }
      return (instance);
   }

   public String getCrlFolder ()
   {
      String result = defaultCrlFolder;

      // The property is used only if it names an existing directory; otherwise the default is
      // returned without checking that it exists.
      if (crlFolderProperty != null)
      {
         File folder = new File (crlFolderProperty);
         if (folder.exists () && folder.isDirectory ())
            result = crlFolderProperty;
      }

      // Adds a trailing slash so callers can append file names directly; for example "/data/crl"
      // becomes "/data/crl/".
      if(!result.endsWith ("/"))
         result = result + "/";

      return (result);
   }

   public String getRevocationPropertiesFile ()
   {
      return (revocationPropertiesFile);
   }

   public boolean isValidCrlFilename (String filename)
   {
      boolean result = false;

      // Matching is by case-sensitive suffix only, so "a.crl" and "b.pem" match, "a.CRL" does not,
      // and null gives false.
      if (filename != null)
         result = (filename.endsWith (".crl") || filename.endsWith (".pem"));

      return (result);
   }

   public boolean isRevocationPropertiesFilename (String filename)
   {
      boolean result = false;

      if (filename != null)
      {
         // Only the final name parts are compared, so a file with the same name as the properties
         // file matches whatever folder it is in; for example "revocation.properties" matches the
         // default path.
         final String filenameString    = FileSystems.getDefault ().getPath (filename).getFileName ().toString();
         final String revFilenameString = FileSystems.getDefault ().getPath (revocationPropertiesFile).getFileName ().toString ();

         result = filenameString.contentEquals (revFilenameString);
      }

      return (result);
   }

   public void clearCrlFolder ()
   {
      final String functionName = "clearCrlFolder";
      final boolean isFinestEnabled = log.isFinestEnabled ();

      String         crlFolder      = getCrlFolder ();

      if (crlFolder != null)
      {
         try
         {
            File folder = new File (crlFolder);

            if (folder.exists () && folder.isDirectory ())
            {
               // Only files accepted by isValidCrlFilename are deleted. A failed delete is logged
               // and the loop goes on, while any exception stops the pass and is logged below.
               for (final File file : folder.listFiles ())
               {
                  final String crlFilename = file.getAbsolutePath ();

                  if (isValidCrlFilename (crlFilename))
                  {
                     if (!file.delete ())
                        log.error (functionName + ": Cannot delete. crlFilename=" + crlFilename);
                     else
                     {
                        if(isFinestEnabled)
                           log.finest (functionName + ": Deleted. crlFilename=" + crlFilename);
                     }
                  }
               }
            }
         }
         catch (final Exception e)
         {
            log.error (functionName + ": Exception clearing CRL Folder: ", e);
         }
      }
   }
}
