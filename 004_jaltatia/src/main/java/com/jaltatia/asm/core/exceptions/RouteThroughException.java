/*
 * Checked exception recording an ASM id, name, port and transport string.
 */
package com.jaltatia.asm.core.exceptions;

public class RouteThroughException extends Exception implements ExceptionParameters {
	private static final long serialVersionUID = 9017338378447545820L;
	
	private String asmName;
	private Long asmId;
    private int port;
    String trans;
    
    public RouteThroughException(String msg, Long asmId, String asmName, int port, String trans) {
        super(msg);
        this.asmName = asmName;		
        this.asmId = asmId;
        this.port = port;
        this.trans = trans;
    }

    public String getAsmName() {		
        return asmName;
    }

    public int getPort() {
        return port;
    }

    public String getTrans() {
        return trans;
    }
    
    public Long getAsmId() {
        return asmId;
    }

	/**
	 * Only the id feeds the key: asmId 7 gives "_7" and a null id gives "_null", so exceptions
	 * differing only in name, port or transport share one key.
	 */
	public String getExtraEventKeyParams() {
		return "_" + this.asmId;
	}
}
