package com.jaltatia.asm.jni;

/**
 * JniExec is a Java wrapper for system calls which allow to execute a system command.
 * It calls native methods to perform the system calls.
 */
public class JniExec implements JniExecInterface
{
    /**
     * Loading in the static initializer makes a missing library fail when the class loads, before
     * any method runs. MLockAll and OperatingSystemMXBean load the same library.
     */
    static
    {
        System.loadLibrary("JniExec");
    }

    /**
     * Native entry points, implemented in the JniExec library.
     */
    private native int jnispawn(String[] exe, String[] envp) throws JniExecException;
    private native JniExecFilePointer jniOpenProcess(String[] command, String[] envp,
                                                     String inoutmode) throws JniExecException;
    private native int jniCloseProcess(JniExecFilePointer fp) throws JniExecException;


    /**
     * This function allow executing an Operating System command
     * with the environment of the parent.
     *
     * @param   exe[]  An array of strings containing the command to be
     *                 executed.
     *
     * @returns The value returned by the native spawn call.
     *
     * @throws JniExecException
     */
	public int exec(String[] exe) throws JniExecException
    {
        // A null environment gives the child the parent's environment, as the javadoc above
        // states.
        // The native result is returned unchanged; nothing here checks it.
        return jnispawn(exe, null);
    }

    /**
     * This function allow executing an Operating System command.
     * The Operating System new process will have the environment
     * described by envp [].
     *
     * @param   exe[]  An array of strings containing the command to be
     *                 executed.
     * @param   envp[] An array of strings containing the new environment of
     *                 the Operating System process.
     *
     * @returns The value returned by the native spawn call.
     * @throws JniExecException
     */
	public int exece(String[] exe, String[] envp) throws JniExecException
	{
		return jnispawn(exe, envp);
	}



    /**
     * This function allow executing an Operating System command
     * with the environment of the parent.
     *
     * @param   command[]  An array of strings containing the command to be
     *                     executed.
     * @param   inoutMode String "r" or "w"
     *
     * @returns JniExecFilePointer  An instance of JniExecFilePointer where we
     *                              can get the file descriptor of process stdin
     *                              or stdout, depending of inOutMode parameter.
     *                              getFD () method returns an instance of FileDescriptor.
     *
     * @throws JniExecException
     */
    public JniExecFilePointer popen(String[] command,
                                          String inoutMode)
    throws JniExecException
    {
        // inoutMode goes to native code as given and is not validated here. The null environment
        // follows the same convention as exec.
        return jniOpenProcess(command, null, inoutMode);
    }


    /**
     * This function allow executing an Operating System command.
     * The Operating System new process will have the environment
     * described by envp [].
     *
     * @param   command[]  An array of strings containing the command to be
     *                     executed.
     * @param   envp[]  An array of strings containing the new environment of
     *                 the Operating System process.
     * @param   inoutMode String "r" or "w"
     *
     * @returns JniExecFilePointer  An instance of JniExecFilePointer where we
     *                              can get the file descriptor of process stdin
     *                              or stdout, depending of inOutMode parameter.
     *                              getFD () method returns an instance of FileDescriptor.
     *
     * @throws JniExecException
     */
    public JniExecFilePointer popene(String[] command,  String[] envp,
                                     String inoutMode)
    throws JniExecException
    {
        // envp goes to native code as given.
        return jniOpenProcess(command, envp, inoutMode);
    }


    /**
     * This function is called to close a JniExecFilePointer.
     *
     * @param   fp  JniExecFilePointer to close.
     *
     * @returns The value returned by the native close call.
     *
     * @throws JniExecException
     */
    public int pclose (JniExecFilePointer fp)
        throws JniExecException
    {
        // Pair every pointer returned by popen or popene with one call here.
        return (jniCloseProcess(fp));
    }
}
