/*
 * Provides an SSLServerSocketFactory whose socket-creation and cipher-suite calls are all
 * forwarded to a factory taken from an SSLContext supplied by JBossTrustMgmtUtil. The context is
 * cached in a static field shared by all instances. The first construction fetches it, stores it
 * and installs it as the JVM-wide default SSLContext, and later constructions reuse the cached
 * context. The static getDefault method does not use this cache; it returns the platform's default
 * server socket factory.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * A factory for Trust Management TMRevocation SSL Server Sockets. 
 */

public class TMRevocationSSLServerSocketFactory extends SSLServerSocketFactory
{
   private static final Logger                            log                   = AsmLogger.getLogger (TMRevocationSSLServerSocketFactory.class);
   /**
    * Shared by all instances and read or written under the class lock in the constructor; it stays
    * null until a construction obtains a context.
    */
   private static       SSLContext                        sslContext            = null;
   /**
    * Per-instance delegate used by every overridden method; it stays null if no context could be
    * obtained, and those methods then fail with a NullPointerException.
    */
   private              SSLServerSocketFactory            sslServerSocketFactory = null;

   public TMRevocationSSLServerSocketFactory () throws Exception
   {
      final String  functionName = "TMRevocationSSLServerSocketFactory";
      final boolean isFineEnabled  = log.isFineEnabled ();
      final boolean isFinestEnabled = log.isFinestEnabled ();

      // Fast path: a context is already cached, so the delegate is taken from it, with a re-check
      // under the lock.
      if (sslContext != null)
      {
         synchronized (TMRevocationSSLServerSocketFactory.class)
         {
            if (sslContext != null)
            {
               sslServerSocketFactory = sslContext.getServerSocketFactory ();
            }
         }

         if (isFinestEnabled)
            log.finest (functionName + ": Using existing SSLContext.");
      }

      // Reached only when no context was cached. If JBossTrustMgmtUtil returns null, an error is
      // logged and the constructor still completes normally.
      if (sslServerSocketFactory == null)
      {
         if (isFinestEnabled)
            log.finest (functionName + ": Creating new SSLContext.");

         SSLContext ctx = JBossTrustMgmtUtil.getInstance ().getSSLContext ();

         if (ctx == null)
            log.error (functionName + ": Could not create SSLContext.");
         else
         {
            synchronized (TMRevocationSSLServerSocketFactory.class)
            {
               sslContext = ctx;
            }
            // Makes this context the default returned by SSLContext.getDefault for the whole JVM,
            // which affects other code that relies on the default context.
            SSLContext.setDefault (ctx);
            sslServerSocketFactory = ctx.getServerSocketFactory ();
         }
      }

      if (isFineEnabled)
         log.fine (functionName + ": Constructed. sslContext=" + sslContext);
   }

   @Override
   public String[] getDefaultCipherSuites ()
   {
      final String  functionName     = "getDefaultCipherSuites";
      final boolean isFinestEnabled  = log.isFinestEnabled ();

      // Forwarded unchanged; only the array length is logged.
      String[] defaultCipherSuites = sslServerSocketFactory.getDefaultCipherSuites ();

      if(isFinestEnabled)
         log.finest (functionName + ": length=" + defaultCipherSuites.length);

      return defaultCipherSuites;
   }

   @Override
   public String[] getSupportedCipherSuites ()
   {
      final String  functionName     = "getSupportedCipherSuites";
      final boolean isFinestEnabled  = log.isFinestEnabled ();

      String[] supportedCipherSuites = sslServerSocketFactory.getSupportedCipherSuites ();

      if(isFinestEnabled)
         log.finest (functionName + ": length=" + supportedCipherSuites.length);

      return supportedCipherSuites;
   }

   @Override
   public ServerSocket createServerSocket () throws IOException
   {
      final String  functionName     = "createServerSocket";
      final boolean isFinestEnabled  = log.isFinestEnabled ();

      if(isFinestEnabled)
         log.finest (functionName);

      // Creates an unbound socket through the delegate; the caller must bind it.
      return sslServerSocketFactory.createServerSocket ();
   }

   @Override
   public ServerSocket createServerSocket (int port) throws IOException
   {
      final String  functionName     = "createServerSocket";
      final boolean isFinestEnabled  = log.isFinestEnabled ();

      if(isFinestEnabled)
         log.finest (functionName + ": port=" + port);

      // The port, backlog and address in this and the next overloads are passed through unchanged.
      return sslServerSocketFactory.createServerSocket (port);
   }

   @Override
   public ServerSocket createServerSocket (int port, int backlog) throws IOException
   {
      final String  functionName     = "createServerSocket";
      final boolean isFinestEnabled  = log.isFinestEnabled ();

      if(isFinestEnabled)
         log.finest (functionName + ": port=" + port + ", backlog=" + backlog);

      return sslServerSocketFactory.createServerSocket (port, backlog);
   }

   @Override
   public ServerSocket createServerSocket (int port, int backlog, InetAddress inetAddress) throws IOException
   {
      final String  functionName     = "createServerSocket";
      final boolean isFinestEnabled  = log.isFinestEnabled ();

      if(isFinestEnabled)
         log.finest (functionName + ": port=" + port + ", backlog=" + backlog + ", inetAddress=" + inetAddress);

      return sslServerSocketFactory.createServerSocket (port, backlog, inetAddress);
   }

   public static ServerSocketFactory getDefault ()
   {
      final String  functionName = "getDefault";
      final boolean isFinestEnabled  = log.isFinestEnabled ();

      if(isFinestEnabled)
         log.finest (functionName);

      // This is a static method, so it hides rather than overrides the parent's getDefault, and it
      // returns the platform default factory instead of an instance of this class.
      return SSLServerSocketFactory.getDefault ();
   }
}
