package com.jaltatia.asm.core.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DMException extends Exception {
    static final long serialVersionUID = 0;

    /**
     * The nested exception is kept here and not passed to super, so getCause() stays null unless
     * initCause is called; toString is where it appears.
     */
    protected Throwable nestedException = null;

    /**
     * Creates default instance of <code>DMException</code>.
     */
    public DMException() {
        // An empty message keeps getMessage() from returning null.
        super("");
    }

    /**
     * Creates an instance of <code>DMException</code>.
     * @param msg message
     */
    public DMException(String msg) {
        super(msg);
    }

    /**
     * Creates an instance of <code>DMException</code>.
     * @param msg message
     * @param nested nested exception
     */
    public DMException(String msg, Exception nested) {
        super(msg);

        nestedException = nested;
    }
    /**
     * Creates an instance of <code>DMException</code> with an empty message.
     * @param ex nested exception
     */
    public DMException(Throwable ex) {
        super("");
        nestedException = ex;
    }

    /**
     * Creates an instance of <code>DMException</code>.
     * @param msg message
     * @param ex nested exception
     */
    public DMException(String msg, Throwable ex) {
        super(msg);
        nestedException = ex;
    }

    public Throwable getNestedException() {
        return nestedException;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().toString() + ": ");
        sb.append(getMessage());
        if (nestedException != null) { 
            sb.append(" nestedException: " + nestedException.toString());
            StringWriter sw = new StringWriter();
            // Appends the nested exception's full stack trace after a newline, so toString spans
            // many lines.
            nestedException.printStackTrace(new PrintWriter(sw));
            sb.append("\n");
            sb.append(sw.toString());
        }
        return sb.toString();
    }

}
