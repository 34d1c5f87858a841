/*
 * Holds an event package as a serializable value: an id, a name and two strings exposed through
 * getESH and getESD, all set once by the constructor and never changed, since there are no
 * setters.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class EventPackage implements Serializable
{
	private static final long serialVersionUID = -7682796879800518565L;

  private long id;
	private String name;
	private String esh;
	private String esd;

	public EventPackage(long id, String name, String esh, String esd)
	{
		this.id = id;
		this.name = name;
		this.esh = esh;
		this.esd = esd;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getESH()
	{
		return esh;
	}

	public String getESD()
	{
		return esd;
	}

	public String toString()
	{
		return "EventPackage[id: '" + id + "', name: '" + name + "', esh: '" + esh + "', esd: '" + esd + "']";
	}

  /**
   * Equality compares only id and name, and two null names match; esh and esd are ignored, so
   * packages differing only there are equal.
   */
  public boolean equals(Object o) {
    if (o == null)
      return false;
    if (o == this)
      return true;
    if (o instanceof EventPackage) {
      EventPackage other = (EventPackage) o;
      return (this.id == other.id &&
              (this.name == null ? other.name == null : this.name.equals(other.name)));
    } else
      return false;
  }

  /**
   * Casts the long id to int, keeping its low 32 bits; equal packages have equal ids, so they
   * always hash alike.
   */
  public int hashCode() {
    return (int)id;
  }
}
