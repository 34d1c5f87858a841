/*
 * Holds an event subscription as a serializable value that ties an id to a subscription set id, an
 * event package id and two optional SIP entity ids. getEventStateHolder returns the esh entity id
 * and getEventStateDistributer returns the esd entity id. The constructor sets every field, and
 * there are no setters.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class EventSubscription implements Serializable
{
	private static final long serialVersionUID = -7628982498189382097L;

  private long id;
	private long subscriptionSetId;
	private long eventPackageId;
	/**
	 * Boxed Long rather than long, so this and esdSipEntityId may be null; equals treats two nulls
	 * as equal.
	 */
	private Long eshSipEntityId;
	private Long esdSipEntityId;

	public EventSubscription(long id, long subscriptionSetId, long eventPackageId,
                           Long eshSipEntityId, Long esdSipEntityId)
	{
		this.id = id;
		this.subscriptionSetId = subscriptionSetId;
		this.eventPackageId = eventPackageId;
		this.eshSipEntityId = eshSipEntityId;
		this.esdSipEntityId = esdSipEntityId;
	}

	public long getId()
	{
		return id;
	}

	public long getSubscriptionSetId()
	{
		return subscriptionSetId;
	}

	public long getEventPackageId()
	{
		return eventPackageId;
	}

	public Long getEventStateHolder()
	{
		return eshSipEntityId;
	}

	public Long getEventStateDistributer()
	{
		return esdSipEntityId;
	}

	public String toString()
	{
		return "EventSubscription[id: '" + id
                   + "', subscriptionSetId: '" + subscriptionSetId
                   + "', eventPackageId: '" + eventPackageId
                   + "', eshSipEntityId: '" + eshSipEntityId
                   + "', esdSipEntityId: '" + esdSipEntityId + "']";
	}

  /**
   * Equality compares all five fields, and the two nullable entity ids are matched null-safely.
   */
  public boolean equals(Object o) {
    if (o == null)
      return false;
    if (o == this)
      return true;
    if (o instanceof EventSubscription) {
      EventSubscription other = (EventSubscription) o;
      return (this.id == other.id &&
              this.subscriptionSetId == other.subscriptionSetId &&
              this.eventPackageId == other.eventPackageId &&
              (this.eshSipEntityId == null ? other.eshSipEntityId == null :
               this.eshSipEntityId.equals(other.eshSipEntityId)) &&
              (this.esdSipEntityId == null ? other.esdSipEntityId == null :
               this.esdSipEntityId.equals(other.esdSipEntityId)));
    } else
      return false;
  }

  /**
   * Hashes only the low 32 bits of id. This stays consistent with equals because equal
   * subscriptions have equal ids, but ids differing only in their high bits collide.
   */
  public int hashCode() {
    return (int)id;
  }
}
