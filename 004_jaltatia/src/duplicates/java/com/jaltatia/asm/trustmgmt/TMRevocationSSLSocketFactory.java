/*
 * Wraps the SSLSocketFactory of the SSLContext that JBossTrustMgmtUtil returns, passing each
 * overridden cipher-suite and socket-creation call straight to it and adding finest-level logging.
 * The context is cached in a class-wide static field that is read and written under the class
 * lock. The first construction that finds the cache empty fetches a context, stores it there and
 * installs it as the JVM default SSLContext. Later constructions reuse the cached context's socket
 * factory. If no context can be obtained, the instance's delegate stays null and the constructor
 * still returns normally.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that delegates to the socket factory of the SSLContext
 * provided by JBossTrustMgmtUtil.
 */
public class TMRevocationSSLSocketFactory extends SSLSocketFactory {

	private static final Logger log = AsmLogger
			.getLogger(TMRevocationSSLSocketFactory.class);

	/**
	 * The sslContext used by this SSLSocketFactory.
	 */
	private static SSLContext sslContext = null;

	/**
	 * The sslSocketFactory used by this SSLSocketFactory.
	 */
	private SSLSocketFactory sslSocketFactory = null;

	/**
	 * Constructor
	 *
	 * @throws Exception
	 */
	public TMRevocationSSLSocketFactory() throws Exception {
		final String fcnName = "TMRevocationSSLSocketFactory";
		boolean fine = log.isFineEnabled();
		boolean finest = log.isFinestEnabled();
		// The unlocked check skips the lock while nothing is cached. The second check inside the
		// lock rereads the static field before asking it for a socket factory.
		if (sslContext != null) {
			synchronized (TMRevocationSSLSocketFactory.class) {
				if (sslContext != null) {
					// Has been retained via singleton branch below.
					this.sslSocketFactory = sslContext.getSocketFactory();
				}
			}
			// Logged whenever the outer check saw a cached context, independent of what the locked
			// block found.
			if (finest) {
				log.finest(fcnName + ": Using existing SSLContext");
			}
		}
		// Reached on the first construction or whenever the cache was empty. A failed fetch leaves
		// the cache null, so the next construction tries again.
		if (sslSocketFactory == null) {
			if (finest) {
				log.finest(fcnName + ": Creating new SSLContext.");
			}
			SSLContext ctx = JBossTrustMgmtUtil.getInstance().getSSLContext();
			if (ctx == null) {
				log.error(fcnName + ": Could not create SSLContext.");
			} else {
				// Publishes the context under the same class lock that the reuse branch takes, so
				// later constructions find it.
				synchronized (TMRevocationSSLSocketFactory.class) {
					sslContext = ctx;
				}
				// Makes this context the JVM-wide default returned by later
				// SSLContext.getDefault() calls. This happens once per successful fetch, before
				// the instance takes its own factory from it.
				SSLContext.setDefault(ctx);
				this.sslSocketFactory = ctx.getSocketFactory();
			}
		}
		// Reports the shared static context, which may have been set by an earlier construction
		// rather than this one.
		if (fine) {
			log.fine(fcnName + ": Constructed. sslContext=" + sslContext);
		}
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		final String fcnName = "getDefaultCipherSuites";
		boolean finest = log.isFinestEnabled();
		// The array comes unchanged from the wrapped factory. Only its length is logged.
		String[] defaultCipherSuites = sslSocketFactory
				.getDefaultCipherSuites();
		if (finest) {
			log.finest(fcnName + ": length=" + defaultCipherSuites.length);
		}
		return defaultCipherSuites;
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		final String fcnName = "getSupportedCipherSuites";
		boolean finest = log.isFinestEnabled();
		String[] supportedCipherSuites = sslSocketFactory
				.getSupportedCipherSuites();
		if (finest) {
			log.finest(fcnName + ": length=" + supportedCipherSuites.length);
		}
		return supportedCipherSuites;
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket,
	 *      java.lang.String, int, boolean)
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		final String fcnName = "createSocket";
		boolean finest = log.isFinestEnabled();
		if (finest) {
			log.finest(fcnName + ": socket=" + socket + ", host=" + host
					+ ", port=" + port + ", autoClose=" + autoClose);
		}
		// Layers TLS over an already connected socket. autoClose decides whether closing the TLS
		// socket also closes the given socket.
		return sslSocketFactory.createSocket(socket, host, port, autoClose);
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#createSocket()
	 */
	@Override
	public Socket createSocket() throws IOException {
		final String fcnName = "createSocket";
		boolean finest = log.isFinestEnabled();
		if (finest) {
			log.finest(fcnName);
		}
		// Returns an unconnected socket from the wrapped factory. The caller connects it later.
		return sslSocketFactory.createSocket();
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String,
	 *      int)
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		final String fcnName = "createSocket";
		boolean finest = log.isFinestEnabled();
		if (finest) {
			log.finest(fcnName + ": host=" + host + ", port=" + port);
		}
		return sslSocketFactory.createSocket(host, port);
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String,
	 *      int, java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		final String fcnName = "createSocket";
		boolean finest = log.isFinestEnabled();
		if (finest) {
			log.finest(fcnName + ": host=" + host + ", port=" + port
					+ ", localHost=" + localHost + ", localPort=" + localPort);
		}
		return sslSocketFactory.createSocket(host, port, localHost, localPort);
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress,
	 *      int)
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		final String fcnName = "createSocket";
		boolean finest = log.isFinestEnabled();
		if (finest) {
			log.finest(fcnName + ": host=" + host + ", port=" + port);
		}
		return sslSocketFactory.createSocket(host, port);
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress,
	 *      int, java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(InetAddress inetAddress, int port,
			InetAddress localInetAddress, int localPort) throws IOException {
		final String fcnName = "createSocket";
		boolean finest = log.isFinestEnabled();
		if (finest) {
			log.finest(fcnName + ": inetAddress=" + inetAddress + ", port="
					+ port + ", localInetAddress=" + localInetAddress
					+ ", localPort=" + localPort);
		}
		return sslSocketFactory.createSocket(inetAddress, port,
				localInetAddress, localPort);
	}

	/**
	 * Get a default SocketFactory instance.
	 * <p>
	 *
	 * @see SSLSocketFactory#getDefault()
	 *
	 * @return A SocketFactory instance.
	 */
	public static SocketFactory getDefault() {
		final String fcnName = "getDefault";
		boolean finest = log.isFinestEnabled();
		if (finest) {
			log.finest(fcnName);
		}
		// Returns the platform's SSLSocketFactory.getDefault() result rather than constructing an
		// instance of this class.
		return SSLSocketFactory.getDefault();
	}

}
