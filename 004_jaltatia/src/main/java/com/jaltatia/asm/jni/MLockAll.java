package com.jaltatia.asm.jni;

/**
 * Java Native Interface for calling the mlock family of calls on JVM allocated memory.
 */
public class MLockAll {

	/**
	 * Static initializers run in textual order. This block must stay above the constants below,
	 * whose initializers call native methods of this library.
	 */
	static
	{
		System.loadLibrary("JniExec");
	}

	/**
	 * The flag values come from native code, so they match the platform's mlockall constants.
	 */
	public static final int MCL_CURRENT = getMclCurrentValue();
	public static final int MCL_FUTURE = getMcsFutureValue();

	/**
	 * Invokes the mlock native call.
	 * 
	 * @param address Starting address of memory
	 * @param size Size of memory to call mlock on
	 * @throws MLockAllException
	 */
	public native void mlock(long address, long size) throws MLockAllException;

	/**
	 * Invokes the mlockall native call.
	 * 
	 * @param flags
	 * @throws MLockAllException
	 */
    public native void mlockall(int flags) throws MLockAllException;
    
    /**
     * Performs an mlock of heap memory for the given number of bytes.
     * @throws MLockAllException
     */
    public native void mlocksegment(long numBytes) throws MLockAllException;

    /**
     * Determines the number of bytes of memory readily availabke to the JVM 
     * and then invokes mlocksegment
     * @throws MLockAllException
     */
    public void mlockheap() throws MLockAllException {
    	// totalMemory is the heap currently reserved, not maxMemory, so heap growth after this
    	// call is not covered.
    	mlocksegment(Runtime.getRuntime().totalMemory());
    }

    /**
     * Gets the predefined value of MCL_CURRENT from the native code
     * @return
     */
    public static native int getMclCurrentValue();
    
    /**
     * Gets the predefined value of MCL_FUTURE from the native code
     * @return
     */
    public static native int getMcsFutureValue();

}
