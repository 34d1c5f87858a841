package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.jni.JniExec;
import com.jaltatia.asm.jni.JniExecException;
import com.jaltatia.asm.jni.JniExecFilePointer;
import com.jaltatia.asm.jni.JniExecInterface;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class to manage BIND RNDC service requests.  As operations are completed
 * by the {@link RndcInvoker} class they are buffered by the internal stream
 * fos. 
 * @see {@link RndcInvokerIntfc} for the supported operations.
 * <p>Example:<br>
 * 
 *   The following Java code will accomplish the operations specified in the
 *   methods below.
 *   <p><br>
 *   <pre>
 *   {@code 
 *   RndcInvoker rndc = RndcInvoker.Open();
 *     
 *    rndc.addzone(newDomain);
 *    rndc.delzone(oldDomain);
 *    rndc.reload();
 *    
 *    int rc = rndc.Close();
 *  }
 *  </pre>
 *  </p>
 */
public class RndcInvoker implements RndcInvokerIntfc {

    /**
     * Add a zone.
     */
    protected static final String addOp = "a:";

    /**
     * Delete a zone.
     */
    protected static final String deleteOp = "d:";
    
    /**
     * Reload all BIND.
     */
    protected static final String reloadOp = "r";

    /**
     * Command to execute to invoke rndc operations.
     */
    protected static final String[] cmdArgs = new String[] {
        "/usr/bin/sudo", "/opt/Jaltatia/CommonServerPlatform/bin/rndcUtil.sh" };

    /**
     * File pointer to invocation command process.
     */
    protected JniExecFilePointer fp = null;

    /**
     * Native invoker.
     */
    protected JniExecInterface jniExec = null;
    
    /**
     * File descriptor for invocation command process input.
     */
    protected FileOutputStream fos;

    /**
     * @see #setJunitEnv(RndcInvoker, JniExecInterface, FileOutputStream)
     */
    private static RndcInvoker junitRndcInvoker = null;

    /**
     * @see #setJunitEnv(RndcInvoker, JniExecInterface, FileOutputStream)
     */
    private static JniExecInterface junitJniExec = null;

    /**
     * @see #setJunitEnv(RndcInvoker, JniExecInterface, FileOutputStream)
     */
    private static FileOutputStream junitFos = null;
    
    /**
     * Adds a zone.
     * @param domain
     * @throws IOException
     */
    @Override
    public void addzone(String domain) throws IOException {
        // Each request is one newline-terminated line, "a:" followed by the domain, written to the
        // script's standard input. getBytes uses the platform default charset.
        String cmd = RndcInvoker.addOp + domain + '\n';
        fos.write(cmd.getBytes());
    }
    
    /**
     * Deletes a zone for a given domain.
     * @param domain
     * @throws IOException
     */
    @Override
    public void delzone(String domain) throws IOException {
        // Same line format as addzone with the "d:" prefix, so the script tells requests apart by
        // their first characters.
        String cmd = RndcInvoker.deleteOp + domain + '\n';
        fos.write(cmd.getBytes());
    }
    
    /**
     * Reloads BIND.
     * @throws IOException
     */
    @Override
    public void reload() throws IOException {
        // Reload takes no argument, so the line is just "r" and a newline.
        String cmd = RndcInvoker.reloadOp + '\n';
        fos.write(cmd.getBytes());
    }

    /**
     * This is not part of the reference {@link RndcInvokerIntfc} but it is an RNDC 
     * specific operation.
     * Explicitly flush the contents of the stream to the invocation command process.
     * @throws IOException This exception is thrown in the event of an I/O error.
     */
    public void flushCommands() throws IOException {
        fos.flush();
    }

    /**
     * Default, no-argument constructor.
     * 
     * @throws JniExecException This exception is thrown in the event of an error
     *                          occurs with the native invoker.
     */
    protected RndcInvoker() throws JniExecException {
        /**
         * If JUnit use the JUnit's JniExecInterface. If not create
         * a new image. 
         */
        if(RndcInvoker.junitJniExec != null){
        // Set only through setJunitEnv. The static value is shared by every instance created
        // afterwards.
        this.jniExec = RndcInvoker.junitJniExec;
        }
        else {
            this.jniExec = new JniExec();
        }

        /**
         * If JUnit tests, use the JUnit stream; otherwise open the
         * invocation command process and write to it.
         */
        if(RndcInvoker.junitFos != null){
            // With a test stream no process is started and fp stays null, so Close passes null to
            // the test invoker's pclose.
            this.fos = RndcInvoker.junitFos;
        }
        else {
            // Write mode: everything written to fos becomes the standard input of the script that
            // cmdArgs runs through sudo.
            this.fp = jniExec.popen(RndcInvoker.cmdArgs, "w");
            // fos wraps the pipe's descriptor, so closing fos closes the script's input.
            this.fos = new FileOutputStream(fp.getFD());
        }
    }
    
    /**
     * Creates and opens the invoker. 
     * @return A fully formed RndcInvoker.
     * @throws JniExecException This exception is thrown in the event of an error
     *                          occurs with the native invoker.
     */
    public static RndcInvoker Open() throws JniExecException {
        /**
         * If JUnit test, return the Junit object.
         */
        if(RndcInvoker.junitRndcInvoker != null){
            // While a test invoker is set, every call returns that same instance and no process is
            // started.
            return RndcInvoker.junitRndcInvoker;
        }
        
        return new RndcInvoker();
    }
    
    /**
     * This method will close the session to the {@link RndcInvoker} class.
     * @return The exit status of the invocation command process.
     * @throws IOException This exception is thrown in the event of an I/O error.
     * @throws JniExecException This exception is thrown in the event of an error
     *                          occurs with the native invoker.
     */
    public int Close() throws IOException, JniExecException {
        // The input is closed first so the script sees end of input and can finish; pclose then
        // supplies its exit status. Further writes after Close throw IOException.
        this.fos.close();
        return this.jniExec.pclose(this.fp);
    }
    
    /**
     * <p> Sets the JUnit environment, so that tests can replace the invoker,
     *   the native invoker and the output stream.
     * @param ri the RndcInvoker object. This object will return on the Open() method.
     * @param je the JniExecInterface object used as the native invoker.
     * @param fos the FileOutputStream.
     */
    public static void setJunitEnv(RndcInvoker ri, JniExecInterface je, 
        FileOutputStream fos){
        // These statics affect all later Open calls and constructors. Passing null for all three
        // restores normal process creation.
        RndcInvoker.junitRndcInvoker = ri;
        RndcInvoker.junitJniExec = je;
        RndcInvoker.junitFos = fos;
    }
}
