package com.jaltatia.asm.datamgr.objectapi;

/**
 * <p>
 * The following string constants are defined to be used as possible values for
 * the commProfileType column of a communication profile. This is used to
 * distinguish the type of a specific communication profile.
 * </p>
 */
public class CommProfileType {
	/** For an ASM based communication profile */
	public	static final String	ASM	= "SIP";
	
	/** For a CM based communication profile */
	public static final String	CM	= "CM";
	
	/** For a Personal Services based communication profile */
	public static final String	PS	= "PS";
	
	/** For a Jaltatia User Services based communication profile */
	public static final String	AUS	= "AUS";
}
