/*
 * Supplies TLS client sockets by forwarding every factory call to an SSLSocketFactory drawn from
 * an SSLContext kept in a static field common to all instances of this class. The first
 * construction that succeeds asks JBossTrustMgmtUtil for the context, records it, and makes it the
 * JVM default SSLContext. Each later construction reads the recorded context and takes a fresh
 * socket factory from it. Every createSocket and cipher-suite override writes a finest-level log
 * line and returns the delegate's answer unchanged, and a missing context makes construction throw
 * IllegalStateException.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket Factory that uses the JBoss TM Revocation Client.
 * 
 *
 */
public class TMRevocationSSLSocketFactory
        extends SSLSocketFactory
{
    private static final Logger log = AsmLogger.getLogger(TMRevocationSSLSocketFactory.class);

    /**
     * Static and shared by all instances, but distinct from the server factory's field, so each
     * class fetches its context on its own first construction; written only inside the class lock.
     */
    private static SSLContext sslContext = null;
    
    /**
     * Target of all forwarding calls; set from the shared context before a constructor finishes
     * normally.
     */
    private SSLSocketFactory sslSocketFactory = null;
    
    /**
     * Builder for TMRevocationSSLSocketFactory.
     * 
     * Creates and initializes the SSLSocketFactory object from the shared 
     * SSLContext. When no SSLContext exists yet, one is obtained from 
     * JBossTrustMgmtUtil and installed as the default SSLContext.
     * 
     * @throws Exception from JBossTrustMgmtUtil or SSLContext
     */
    public TMRevocationSSLSocketFactory()
            throws Exception
    {
        final String functionName = "TMRevocationSSLSocketFactory";
        final boolean isFineEnabled = log.isFineEnabled();
        final boolean isFinestEnabled = log.isFinestEnabled();
        
        // Double checked locking to avoid NPEs
        if(sslContext != null)
        {
            synchronized(TMRevocationSSLSocketFactory.class)
            {
                // Second read inside the class lock; the delegate comes from whichever context is
                // recorded at that point.
                if(sslContext != null)
                {
                    sslSocketFactory = sslContext.getSocketFactory();
                }
            }
            if(isFinestEnabled)
            {
                log.finest("TMRevocationSSLSocketFactory: Using existing SSLContext");
            }
        }
        
        // Null here means no context had been recorded, as on the first construction, so one must
        // be fetched.
        if(sslSocketFactory == null)
        {
            if(isFinestEnabled)
            {
                log.finest("TMRevocationSSLSocketFactory: Creating new SSLContext.");
            }
            // A null context is logged and the constructor throws, so no instance is left
            // without a delegate.
            SSLContext ctx = JBossTrustMgmtUtil.getInstance().getSSLContext();
            // Unlike the server factory, which throws a checked Exception, this path throws the
            // unchecked IllegalStateException after logging.
            if(ctx == null)
            {
                log.error("TMRevocationSSLSocketFactory: Could not create SSLContext.");
                throw new IllegalStateException("TMRevocationSSLSocketFactory: Could not create SSLContext.");
            }
            else
            {
                synchronized(TMRevocationSSLSocketFactory.class)
                {
                    // Once recorded, later constructors reuse this context; the following
                    // setDefault makes the same context the JVM default for code that calls
                    // SSLContext.getDefault.
                    sslContext = ctx;
                }
                
                // Set the new context as the default.
                SSLContext.setDefault(ctx);
                
                // Get a Client SocketFactory from the SSLContext
                sslSocketFactory = ctx.getSocketFactory();
            }
        }

        if(isFineEnabled)
        {
            log.fine("TMRevocationSSLSocketFactory: Constructed. sslContext=" + sslContext);
        }
        if(isFinestEnabled)
        {
            // Goes through the overriding getDefaultCipherSuites, which writes its own length line
            // too; skipped when the delegate is null.
            String[] defaultCipherSuites = sslSocketFactory != null ? getDefaultCipherSuites() : null;
            // With both values present, the log shows the factory's suites and the context's
            // default suites side by side so the two lists can be compared.
            if(sslContext != null && defaultCipherSuites != null)
            {
                log.finest("TMRevocationSSLSocketFactory: defaultCipherSuites.length=" + defaultCipherSuites.length 
                           + ", defaultCipherSuites=" + Arrays.toString(defaultCipherSuites) 
                           + ",\nsslContextSuites=" + Arrays.toString(sslContext.getDefaultSSLParameters().getCipherSuites()));
            }
            else if(sslContext != null)
            {
                log.finest("TMRevocationSSLSocketFactory: defaultCipherSuites.length=0, defaultCipherSuites=null" 
                           + ",\nsslContextSuites=" + Arrays.toString(sslContext.getDefaultSSLParameters().getCipherSuites()));
            }
            else
            {
                log.finest("TMRevocationSSLSocketFactory: defaultCipherSuites.length=0, defaultCipherSuites=null, sslContext=null");
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        final String functionName = "getDefaultCipherSuites";
        final boolean isFinestEnabled = log.isFinestEnabled();
        
        // Relies on the delegate set during construction; the delegate's array is passed back as
        // is.
        String[] defaultCipherSuites = sslSocketFactory.getDefaultCipherSuites();
        if(isFinestEnabled)
        {
            log.finest("getDefaultCipherSuites: length=" + defaultCipherSuites.length);
        }
        
        return defaultCipherSuites;
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
        final String functionName = "getSupportedCipherSuites";
        final boolean isFinestEnabled = log.isFinestEnabled();
        
        // Lists every suite the delegate can enable, not just the defaults; only the length is
        // logged.
        String[] supportedCipherSuites = sslSocketFactory.getSupportedCipherSuites();
        if(isFinestEnabled)
        {
            log.finest("getSupportedCipherSuites: length=" + supportedCipherSuites.length);
        }
        
        return supportedCipherSuites;
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException
    {
        final String functionName = "createSocket";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if(isFinestEnabled)
        {
            log.finest("createSocket: socket=" + socket + ", host=" + host + ", port=" + port + ", autoClose=" + autoClose);
        }
        
        // Layers TLS over an already connected socket; with autoClose true, closing the returned
        // socket also closes the one passed in.
        return sslSocketFactory.createSocket(socket, host, port, autoClose);
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket()
     */
    @Override
    public Socket createSocket()
            throws IOException
    {
        final String functionName = "createSocket";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if(isFinestEnabled)
        {
            log.finest("createSocket");
        }
        
        // Returns an unconnected socket that the caller connects later.
        return sslSocketFactory.createSocket();
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int)
     */
    @Override
    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException
    {
        final String functionName = "createSocket";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if(isFinestEnabled)
        {
            log.finest("createSocket: host=" + host + ", port=" + port);
        }
        
        // Resolves the host name and connects; an unresolvable name surfaces as
        // UnknownHostException.
        return sslSocketFactory.createSocket(host, port);
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException
    {
        final String functionName = "createSocket";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if(isFinestEnabled)
        {
            log.finest("createSocket: host=" + host + ", port=" + port + ", localHost=" + localHost + ", localPort=" + localPort);
        }
        
        // Also binds the local end to localHost and localPort before connecting.
        return sslSocketFactory.createSocket(host, port, localHost, localPort);
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress host, int port)
            throws IOException
    {
        final String functionName = "createSocket";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if(isFinestEnabled)
        {
            log.finest("createSocket: host=" + host + ", port=" + port);
        }
        
        // Takes an already resolved address, so no name lookup happens and only IOException is
        // declared.
        return sslSocketFactory.createSocket(host, port);
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress inetAddress, int port, InetAddress localInetAddress, int localPort)
            throws IOException
    {
        final String functionName = "createSocket";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if(isFinestEnabled)
        {
            log.finest("createSocket: inetAddress=" + inetAddress + ", port=" + port + ", localInetAddress=" + localInetAddress + ", localPort=" + localPort);
        }
        
        // Binds locally to localInetAddress and localPort, then connects to inetAddress and port.
        return sslSocketFactory.createSocket(inetAddress, port, localInetAddress, localPort);
    }

    /**
     * Returns the default SSLSocketFactory.
     * 
     * @return the default SSLSocketFactory.
     */
    public static SocketFactory getDefault()
    {
        final String functionName = "getDefault";
        final boolean isFinestEnabled = log.isFinestEnabled();
        
        if(isFinestEnabled)
        {
            log.finest("getDefault");
        }
        
        // Static, so it cannot see the per-instance delegate; it returns
        // SSLSocketFactory.getDefault rather than an instance of this class.
        return SSLSocketFactory.getDefault();
    }
}
