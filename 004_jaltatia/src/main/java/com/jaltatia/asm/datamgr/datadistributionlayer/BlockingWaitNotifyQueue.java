package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue implementation that uses wait notify to retrieve elements off the queue.
 */
public class BlockingWaitNotifyQueue<E>
{
  /** Underlying queue that is used to store the data **/
  private BlockingQueue<E> eventQueue = null;
  
  private boolean canRun = true;
  
  public BlockingWaitNotifyQueue()
  {
    eventQueue = new LinkedBlockingQueue<E>();
  }

  /**
   * Retrieves and removes the head of the event queue.  This method will block until
   * an element becomes available or the queue is stopped, in which case it may return null.
   */
  public synchronized E poll() throws InterruptedException
  {
    while(eventQueue.isEmpty() && canRun)
    {
      wait();
    }

    return eventQueue.poll();
  }
  
  /**
   * Inserts the specified element into the event queue if it is not null and
   * notifies a waiting consumer.
   */
  public synchronized void add(E event)
  {
    if(event != null)
    {
      eventQueue.add(event);
    }
    notify();
  }

  /**
   * @return the size of the queue
   */
  public int size()
  {
    return eventQueue.size();
  }

  /**
   * Removes all events from the queue that the comparator considers equal to the given event.
   */
  public synchronized void purgeQueue(E e, Comparator<E> comp)
  {
    Iterator<E> iterator = eventQueue.iterator();
    while(iterator.hasNext())
    {
      E currentEntry = iterator.next();
      if((comp.compare(e, currentEntry) == 0))
      {
        iterator.remove();
      }
    }
  }
  
  public synchronized void stop()
  {
    canRun = false;
    notifyAll();
  }
  
  public Iterator<E> iterator()
  {
    return eventQueue.iterator();
  }
}
