package com.jaltatia.watchd.jft;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class that tracks sending of heart beats to watchd.
 * 
 */
public class WdHeartBeat {
	String appName = null;
	int pid;
	Logger log = AsmLogger.getLogger(WdHeartBeat.class);

	/** Operation code for watchd request. */
	private static String opCodeStr = String.valueOf(WdConstants.WD_HBEAT_SVR);

	/** The connection to watchd. */
	WdConnection conn = null;

	public WdHeartBeat(String appName) {
		this.appName = appName;
	}

	public WdHeartBeat() {
		// If WD_APPNAME is unset, appName stays null and the first Send throws
		// NullPointerException in sendInitialHBeat after the socket has opened.
		this.appName = System.getenv(WdConstants.WD_APPNAME);
	}

	/**
	 * Registration handshake, sent once per connection: the opcode as decimal text ("20", two
	 * bytes), a 4-byte native-order name length, the name bytes, a zero terminator, then the first
	 * interval.
	 */
	private void sendInitialHBeat(int hbeatTime) throws WdException {
		String fcn_name = "sendInitialHBeat";
		boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finest("sendInitialHBeat: enter, hbeatTime=" + hbeatTime);
		}

		OutputStream ostream = null;
		try {
			ostream = conn.getOutputStream();
		} catch (IOException e) {
			log.error("sendInitialHBeat received IOException getting output stream", e);
			throw new WdException(fcn_name + ": getOutputStream() failed", WdReturnCodesEnum.WD_COMMUNICATION_ERROR, WdReasonCodesEnum.WD_SOCKET_ERROR, e);
		}

		try {
			ostream.write(opCodeStr.getBytes());
			ostream.flush();
		} catch (IOException e) {
			log.error("sendInitialHBeat received IOException write of opcode", e);
			throw new WdException(fcn_name + ": ostream.write/flush failed for opcode", WdReturnCodesEnum.WD_COMMUNICATION_ERROR, WdReasonCodesEnum.WD_SOCKET_ERROR, e);
		}

		// The length counts the trailing zero byte: "app" gives 4.
		int appNameLength = appName.length() + 1;
		ByteBuffer bb = allocateByteBuffer(Integer.SIZE / Byte.SIZE);
		bb.putInt(appNameLength);
		try {
			ostream.write(bb.array());
			ostream.flush();

			ostream.write(appName.getBytes());
			ostream.write(0);
			ostream.flush();
		} catch (IOException e) {
			log.error("sendInitialHBeat received IOException for length or appName", e);
			throw new WdException(fcn_name + ": ostream.write/flush failed for appName and length", WdReturnCodesEnum.WD_COMMUNICATION_ERROR,
					WdReasonCodesEnum.WD_SOCKET_ERROR, e);
		}

		sendHBeat(hbeatTime);

		if (isFiner) {
			log.finest("sendInitialHBeat: leave");
		}
	}

	/**
	 * Performs end to end transport of heart beat message.
	 * 
	 * @param hbeatTime - the int hbeatTime indicating the heart beat time interval
	 * @throws WdException
	 */
	private void sendHBeat(int hbeatTime) throws WdException {
		String fcn_name = "sendHBeat";
		boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer("sendHBeat: enter, hbeatTime=" + hbeatTime);
		}

		// A later heartbeat is only the interval as a 4-byte native-order int, with no opcode.
		try {
			OutputStream ostream = conn.getOutputStream();
			ByteBuffer bb = allocateByteBuffer(Integer.SIZE / Byte.SIZE);
			bb.putInt(hbeatTime);
			ostream.write(bb.array());
			ostream.flush();
		} catch (IOException e) {
			log.error("sendHBeat received IOException for sending hbeatTime", e);
			throw new WdException(fcn_name + ": ostream.write/flush failed for hbeatTime", WdReturnCodesEnum.WD_COMMUNICATION_ERROR, WdReasonCodesEnum.WD_SOCKET_ERROR, e);
		}

		if (isFiner) {
			log.finer("sendHBeat: leave");
		}
	}
	
	/**
	 * Perform a sync send transport of message to watchd.
	 * @param hbeatTime - the int hbeatTime indicating the heart beat time interval
	 * @throws WdException
	 */
	public synchronized void Send(int hbeatTime) throws WdException {
		// The first call opens the connection and registers; later calls send only the interval.
		if (conn == null) {
			synchronized (this) {
				// First send the opcode and app name for initialization
				WdConnection newConn = new WdConnection();
				newConn.Open();
				conn = newConn;
				boolean registered = false;
				try {
					sendInitialHBeat(hbeatTime);
					registered = true;
				} finally {
					if (!registered) {
						conn = null;
						try {
							newConn.Close();
						} catch (Exception e) {
							log.error("Send received exception closing connection after failed registration", e);
						}
					}
				}
			}
		} else {
			sendHBeat(hbeatTime);
		}
	}

	/**
	 * Close the socket to the watchd server.
	 * @throws WdException 
	 */
	public synchronized void Close() throws WdException {
		if (conn != null) {
			conn.Close();
			// Clearing conn makes the next Send reconnect and register again.
			conn = null;
		}
	}
	
	/**
	 * Allocates a 4-byte ByteBuffer in the platform's native byte order; size is not used.
	 */
	ByteBuffer allocateByteBuffer(int size) {
		ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
		// On big-endian platforms the buffer keeps its default big-endian order, which is also
		// native, so ints always go out in native order.
		if(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
			// Enforce LITTLE_ENDIAN when the current platform is LITTLE_ENDIAN.
			bb.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		return bb;
	}

}
