package com.jaltatia.watchd.jft;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This class handles the connection to watchd. It is used by the WdHeartBeat class and will not be implicitly called by
 * the application employing WdHeartBeat to send heart beats to watchd.
 * 
 **/
public class WdConnection {

    Socket sock = null;
    final short port = 7010;
    
    /**
     * Open the socket
     * 
     * @throws WdException
     */
    public void Open() throws WdException {
        String fcn_name = "Open";

        try {
            // Always connects to the loopback address on fixed port 7010, so watchd must listen
            // locally; a connect failure is reported as WD_COMMUNICATION_ERROR with
            // WD_SOCKET_ERROR.
            sock = new Socket(InetAddress.getLoopbackAddress(), port);
        } catch (java.io.IOException e) {
            throw new WdException(fcn_name + ": Socket() failed for host="
                    + InetAddress.getLoopbackAddress().getHostName() + ", port=" + port,
                    WdReturnCodesEnum.WD_COMMUNICATION_ERROR, WdReasonCodesEnum.WD_SOCKET_ERROR, e);
        }

    }

    /**
     * Close the socket
     * @throws WdException 
     */
    public void Close() throws WdException {
        String fcn_name = "Open";
        
        try {
            // Does nothing if the socket was never opened; sock is not reset to null after
            // closing.
            if (sock != null) {
                sock.close();
            }
        } catch (IOException e) {
            throw new WdException(fcn_name + ": Socket.Close() failed", WdReturnCodesEnum.WD_COMMUNICATION_ERROR, WdReasonCodesEnum.WD_SOCKET_ERROR, e);
        }
    }

    /**
     * Get the streams output stream.
     * 
     * @return An OutputStream
     * @throws IOException
     */
    public OutputStream getOutputStream() throws IOException {
        // Throws NullPointerException if Open has not succeeded.
        return sock.getOutputStream();
    }


}
