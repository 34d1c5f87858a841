/*
 * Pairs a FileDescriptor with a process id; JniExec's native open returns it, and pclose takes it
 * back. Only the descriptor has a public getter, while pid is package-visible.
 */
package com.jaltatia.asm.jni;

import java.io.FileDescriptor;

public class JniExecFilePointer
{

    // // // // // // // // // //
    // MEMBER ATTRIBUTES
    // // // // // // // // // //

    FileDescriptor FD;
    int pid;


    // // // // // // // // // //
    // CONSTRUCTOR
    // // // // // // // // // //

    public JniExecFilePointer(FileDescriptor fd, int pid)
    {
        this.FD = fd;
        this.pid = pid;
    }

    // // // // // // // // // //
    // PUBLIC MEMBERS
    // // // // // // // // // //

    // file descriptor

    public FileDescriptor getFD()
    {
        return FD;
    }
}
