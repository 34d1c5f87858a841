/*
 * Holds one element name's limits: min, max (where -1 means unbounded), the counter slot index
 * into an ElementCheckerDescriptor, and a nillable flag that defaults to false. Constructors that
 * take no max set it to -1, and those that take neither min nor max also set min to 0.
 */
package com.jaltatia.asm.jdom;

class ElementLimits {

	/**
	 * The index must stay below the descriptor's size, or count lookups throw.
	 */
	private int index, min, max;
	private boolean nillable = false;	// default not nillable

	public ElementLimits (int min, int max, int index) {	
		this.min = min;
		this.max = max;
		this.index = index;
	}
	
	public ElementLimits (int min, int max, int index, boolean nillable) {	
		this.min = min;
		this.max = max;
		this.index = index;
		this.nillable = nillable;
	}
	
	public ElementLimits (int min, int index) {
		this.min = min;
		max = -1;	// "unbounded"
		this.index = index;
	}
	
	public ElementLimits (int min, int index, boolean nillable) {
		this.min = min;
		max = -1;	// "unbounded"
		this.index = index;
		this.nillable = nillable;
	}
	
	public ElementLimits (int index) {
		min = 0;
		max = -1;	// "unbounded"
		this.index = index;
	}
	
	public ElementLimits (int index, boolean nillable) {
		min = 0;
		max = -1;	// "unbounded"
		this.index = index;
		this.nillable = nillable;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public int getMax()
	{
		return max;
	}
		
	public void setMax(int max)
	{
		this.max = max;
	}
	
	public int getMin()
	{
		return min;
	}
	
	public void setMin(int min)
	{
		this.min = min;
	}
	
	public boolean getNillable() {
		return nillable;
	}
	
	public void setNillable(boolean nillable) {
		this.nillable = nillable;
	}
}
