/*
 * Supplies TLS server sockets by handing every call to an SSLServerSocketFactory taken from an
 * SSLContext held in a static field shared by all instances. The first successful construction
 * fetches that context from JBossTrustMgmtUtil, stores it, and installs it as the JVM-wide default
 * SSLContext. Later constructions reuse the stored context and only build a new delegate from it.
 * Each cipher-suite and createServerSocket override logs at finest level and returns the
 * delegate's result unchanged, and construction throws instead of completing when no context can
 * be obtained.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Server Socket Factory that uses the JBoss TM Revocation Client.
 *
 */
public class TMRevocationSSLServerSocketFactory
        extends SSLServerSocketFactory
{
    private static final Logger log = AsmLogger.getLogger(TMRevocationSSLServerSocketFactory.class);

    /**
     * Shared by every instance of this class and separate from the client factory's field; null
     * until a constructor succeeds, then written only inside the class lock.
     */
    private static SSLContext sslContext = null;
    
    /**
     * Per-instance delegate that every cipher-suite and socket method calls; assigned from a
     * non-null context before the constructor returns normally.
     */
    private SSLServerSocketFactory sslServerSocketFactory = null;
    
    /**
     * Builder for TMRevocationSSLServerSocketFactory.
     * 
     * Creates and initializes the SSLServerSocketFactory object from the shared 
     * SSLContext. When no SSLContext exists yet, one is obtained from 
     * JBossTrustMgmtUtil and installed as the default SSLContext.
     * 
     * @throws Exception from JBossTrustMgmtUtil or SSLContext
     */
    public TMRevocationSSLServerSocketFactory()
            throws Exception
    {
        final String functionName = "TMRevocationSSLServerSocketFactory";
        final boolean isFineEnabled = log.isFineEnabled();
        final boolean isFinestEnabled = log.isFinestEnabled();
        
        // Double checked locking to avoid NPEs
        if(sslContext != null)
        {
            synchronized(TMRevocationSSLServerSocketFactory.class)
            {
                // Re-read inside the class lock, so the delegate is built from whatever context is
                // stored at that moment.
                if(sslContext != null)
                {
                    sslServerSocketFactory = sslContext.getServerSocketFactory();
                }
            }
            if(isFinestEnabled)
            {
                log.finest("TMRevocationSSLServerSocketFactory: Using existing SSLContext.");
            }
        }
        
        // Still null on the first construction, when no context has been stored yet; this branch
        // fetches one.
        if(sslServerSocketFactory == null)
        {
            if(isFinestEnabled)
            {
                log.finest("TMRevocationSSLServerSocketFactory: Creating new SSLContext.");
            }
            // A null context is logged and the constructor throws, so no instance is left
            // without a delegate.
            SSLContext ctx = JBossTrustMgmtUtil.getInstance().getSSLContext();
            // A null context is treated as fatal and surfaces as a checked Exception, which
            // callers of this constructor must handle.
            if(ctx == null)
            {
                log.error("TMRevocationSSLServerSocketFactory: Could not create SSLContext.");
                throw new Exception("TMRevocationSSLServerSocketFactory: Could not create SSLContext.");
            }
            else
            {
                synchronized(TMRevocationSSLServerSocketFactory.class)
                {
                    // Storing under the lock lets later constructions take the reuse path; the
                    // context is then also set as the default, so code asking
                    // SSLContext.getDefault gets the same one.
                    sslContext = ctx;
                }
                
                // Set the new context as the default.
                SSLContext.setDefault(ctx);
                
                // Get a Server SocketFactory from the SSLContext
                sslServerSocketFactory = ctx.getServerSocketFactory();
            }
        }
        
        if(isFineEnabled)
        {
            log.fine("TMRevocationSSLServerSocketFactory: Constructed. sslContext=" + sslContext);
        }
        if(isFinestEnabled)
        {
            // Calling the overriding getDefaultCipherSuites here also writes its own finest length
            // line; the null guard keeps that call away from a missing delegate.
            String[] defaultCipherSuites = sslServerSocketFactory != null ? getDefaultCipherSuites() : null;
            // Three log shapes: both suite lists, only the context's default suites when the
            // delegate gave none, or a line stating the context is null.
            if(sslContext != null && defaultCipherSuites != null)
            {
                log.finest("TMRevocationSSLServerSocketFactory: defaultCipherSuites.length=" + defaultCipherSuites.length 
                           + ", defaultCipherSuites=" + Arrays.toString(defaultCipherSuites) 
                           + ",\nsslContextSuites=" + Arrays.toString(sslContext.getDefaultSSLParameters().getCipherSuites()));
            }
            else if(sslContext != null)
            {
                log.finest("TMRevocationSSLServerSocketFactory: defaultCipherSuites.length=0, defaultCipherSuites=null" 
                           + ",\nsslContextSuites=" + Arrays.toString(sslContext.getDefaultSSLParameters().getCipherSuites()));
            }
            else
            {
                log.finest("TMRevocationSSLServerSocketFactory: defaultCipherSuites.length=0, defaultCipherSuites=null, sslContext=null");
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocketFactory#getDefaultCipherSuites()
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        final String functionName = "getDefaultCipherSuites";
        final boolean isFinestEnabled = log.isFinestEnabled();
        
        // Construction only returns after the delegate is assigned, so no null check is made here;
        // the array is returned as the delegate gives it.
        String[] defaultCipherSuites = sslServerSocketFactory.getDefaultCipherSuites();
        if(isFinestEnabled)
        {
            log.finest("getDefaultCipherSuites: length=" + defaultCipherSuites.length);
        }
        
        return defaultCipherSuites;
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocketFactory#getSupportedCipherSuites()
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
        final String functionName = "getSupportedCipherSuites";
        final boolean isFinestEnabled = log.isFinestEnabled();
        
        // Supported suites can include ones not enabled by default; the delegate's list is passed
        // through after its length is logged.
        String[] supportedCipherSuites = sslServerSocketFactory.getSupportedCipherSuites();
        if(isFinestEnabled)
        {
            log.finest("getSupportedCipherSuites: length=" + supportedCipherSuites.length);
        }
        
        return supportedCipherSuites;
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocketFactory#createServerSocket()
     */
    @Override
    public ServerSocket createServerSocket()
            throws IOException
    {
        final String functionName = "createServerSocket";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if(isFinestEnabled)
        {
            log.finest("createServerSocket");
        }
        
        // Returns an unbound server socket that the caller binds later.
        return sslServerSocketFactory.createServerSocket();
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocketFactory#createServerSocket(int)
     */
    @Override
    public ServerSocket createServerSocket(int port)
            throws IOException
    {
        final String functionName = "createServerSocket";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if(isFinestEnabled)
        {
            log.finest("createServerSocket: port=" + port);
        }

        // As with ServerSocket, port 0 lets the system choose a free port.
        return sslServerSocketFactory.createServerSocket(port);
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocketFactory#createServerSocket(int, int)
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog)
            throws IOException
    {
        final String functionName = "createServerSocket";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if(isFinestEnabled)
        {
            log.finest("createServerSocket: port=" + port + ", backlog=" + backlog);
        }

        // A backlog of zero or less leaves the queue length to the implementation's default.
        return sslServerSocketFactory.createServerSocket(port, backlog);
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLServerSocketFactory#createServerSocket(int, int, java.net.InetAddress)
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress inetAddress)
            throws IOException
    {
        final String functionName = "createServerSocket";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if(isFinestEnabled)
        {
            log.finest("createServerSocket: port=" + port + ", backlog=" + backlog + ", inetAddress=" + inetAddress);
        }

        // A null inetAddress accepts connections on all local addresses, as with ServerSocket.
        return sslServerSocketFactory.createServerSocket(port, backlog, inetAddress);
    }

    /**
     * Returns the default SSLServerSocketFactory.
     * 
     * @return the default SSLServerSocketFactory.
     */
    public static ServerSocketFactory getDefault()
    {
        final String functionName = "getDefault";
        final boolean isFinestEnabled = log.isFinestEnabled();
        
        if(isFinestEnabled)
        {
            log.finest("getDefault");
        }
        
        // Static, so it cannot use the per-instance delegate; it returns
        // SSLServerSocketFactory.getDefault rather than an instance of this class.
        return SSLServerSocketFactory.getDefault();
    }
}
