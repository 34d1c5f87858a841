/*
 * Holds the four numeric ids that make up a token, either given directly or read from a
 * ByteBuffer. Equality and hashing use all five fields.
 */
package com.jaltatia.asm.cassandra.locator;

import java.nio.ByteBuffer;

public class TokenComps {
    long asmId = 0;
    long bsmId = 0;
    long commId = 0;
    long setId = 0;
    
    /**
     * True only when built from a buffer or passed as true; the no-argument constructor leaves all
     * ids 0 and this false.
     */
    boolean valid = false;
    
    public TokenComps() {
    }

    public TokenComps(long asmId, long bsmId, long commId, long setId, boolean valid) {
        this.asmId = asmId;
        this.bsmId = bsmId;
        this.commId = commId;
        this.setId = setId;
        this.valid = valid;
    }

    public TokenComps(ByteBuffer byteBuffer) {
        init(byteBuffer);
    }
    /**
     * Reads four groups, each a 2-byte marker then an 8-byte long, with a 1-byte separator after
     * the first three: 3 x 11 + 10 = 43 bytes. The buffer's position moves forward by 43. Fewer
     * remaining bytes raise BufferUnderflowException, and the buffer's byte order decides how each
     * long is read.
     */
    public void init(ByteBuffer byteBuffer) {
        // Marker values are read and discarded without any check.
        byteBuffer.getShort();  //ASM marker
        asmId = byteBuffer.getLong();
        byteBuffer.get();
        
        byteBuffer.getShort();  //BSM marker
        bsmId = byteBuffer.getLong();
        byteBuffer.get();
        
        byteBuffer.getShort(); //COMM marker
        commId = byteBuffer.getLong();
        byteBuffer.get();
        
        byteBuffer.getShort(); //SET marker
        // The last group has no trailing separator byte.
        setId = byteBuffer.getLong();
        
        valid = true;
    }
    
    public long getAsmId() {
        return this.asmId;
    }

    public long getBsmId() {
        return this.bsmId;
    }

    public long getCommId() {
        return this.commId;
    }
    
    public long getSetId() {
        return this.setId;
    }

    public boolean isValid() {
        return this.valid;
    }
    
    @Override
    public String toString() {
        return "TokenComps [asmId=" + asmId + ", bsmId=" + bsmId + ", commId="
                + commId + ", setId=" + setId + ", valid=" + valid + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long folds into an int by XOR of its high and low halves. For example, 0x100000002
        // gives 0x100000002 ^ 0x1 = 0x100000003, cast to 3.
        result = prime * result + (int) (asmId ^ (asmId >>> 32));
        result = prime * result + (int) (bsmId ^ (bsmId >>> 32));
        result = prime * result + (int) (commId ^ (commId >>> 32));
        result = prime * result + (int) (setId ^ (setId >>> 32));
        // 1231 and 1237 are the hash values Boolean uses for true and false.
        result = prime * result + (valid ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TokenComps other = (TokenComps) obj;
        if (asmId != other.asmId) {
            return false;
        }
        if (bsmId != other.bsmId) {
            return false;
        }
        if (commId != other.commId) {
            return false;
        }
        if (setId != other.setId) {
            return false;
        }
        if (valid != other.valid) {
            return false;
        }
        return true;
    }

}
