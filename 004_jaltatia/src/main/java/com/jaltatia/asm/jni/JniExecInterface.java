package com.jaltatia.asm.jni;

/**
 * Contract for starting operating system commands, with the parent's environment or a replacement
 * one, and for one-way pipes to a child process. In "r" mode the caller reads the child's stdout;
 * in "w" mode it writes the child's stdin. Every pointer from popen or popene should be handed
 * back to pclose. The int results come straight from the implementation, so their meaning is set
 * there. JniExec is the JNI implementation.
 */
public interface JniExecInterface
{

    /**
     * This function allow executing an Operating System command
     * with the environment of the parent.
     *
     * @param   exe[]  An array of strings containing the command to be
     *                 executed.
     *
     * @returns The result of starting the command.
     *
     * @throws JniExecException
     */
    public int exec(String[] exe) throws JniExecException;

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
     * @returns The result of starting the command.
     * @throws JniExecException
     */
    public int exece(String[] exe, String[] envp) throws JniExecException;



    /**
     * This function allow executing an Operating System command
     * with the environment of the parent.
     *
     * @param   command[]  An array of strings containing the command to be
     *                     executed.
     * @param   inoutMode String "r" or "w"
     *
     * @returns JniExecFilePointer  A file as if call has been made to popen ().
     *                 If inOutMode is set to "r", Java side will be able to
     *                 read the output writen by the Operating System process
     *                 on stdout.
     *                 If inOutMode is set to "w", Java side will be able to
     *                 write data on stdin of the started Operating System process.
     *
     * @throws JniExecException
     */
    public JniExecFilePointer popen(String[] command,  String inoutMode)
    throws JniExecException;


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
     * @returns JniExecFilePointer  A file as if call has been made to popen ().
     *                 If inOutMode is set to "r", Java side will be able to
     *                 read the output writen by the Operating System process
     *                 on stdout.
     *                 If inOutMode is set to "w", Java side will be able to
     *                 write data on stdin of the started Operating System process.
     *
     * @throws JniExecException
     */
    public JniExecFilePointer popene(String[] command,  String[] envp,
                                     String inoutMode)
    throws JniExecException;


    /**
     * This function is called to close a JniExecFilePointer.
     *
     * @param   fp  JniExecFilePointer to close.
     *
     * @returns The result of closing the process.
     *
     * @throws JniExecException
     */

    public int pclose (JniExecFilePointer fp)
        throws JniExecException;


}
