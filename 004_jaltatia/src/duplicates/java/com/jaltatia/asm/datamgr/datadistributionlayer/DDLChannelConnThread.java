package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

/**
 * Runnable class that is responsible for trying to make sure the channels
 * are always connected.  
 */
public class DDLChannelConnThread extends Thread
{
  /**
   * The maximum number of retries that should be done to try and automatically
   * reconnect the channel before proceeding to a full rejoin of the member to
   * the channel again.
   */
  protected int MAX_RETRIES_BEFORE_REJOIN = 10;
  
  /**
   * The time period in milliseconds between attempts to automatically reconnect
   * to the channel.
   */
  protected long TIME_BETWEEN_RETRIES = 10000l;
  
  /**
   * The maximum time period in milliseconds to wait for a disruption notification
   * before checking the channel connection again.
   */
  protected long TIME_BETWEEN_AUDITS = 3600000l;
  
  /**
   * The group communication wrapper whose channel is monitored and reconnected
   * when it is disrupted.
   */
  protected GroupCommIntf wrapper;
  
  /**
   * can the thread run
   */
  private volatile boolean canRun;
  
  /**
   * The logger object.
   */
  protected final Logger log = AsmLogger.getLogger(DDLChannelConnThread.class);

  /**
   * Constructor, sets the thread name and the wrapper to monitor.
   */
  public DDLChannelConnThread(GroupCommIntf wrapper)
  {
    super("DDLChannelConnThread");
    this.wrapper = wrapper;
    canRun = true;
  }
  
  /**
   * Main method in charge of waiting for disruption to the channel.  When it is notified
   * that the channel is disrupted it will try to reopen it a number of times before doing
   * a full rejoin of the member.
   */
  @Override
  public void run()
  {
    while(canRun)
    {
      try
      {
        // wait until notified of a disruption or the audit period expires.
        waitForChannelDisruption();
        
        // we can only run if we have been told that we can
        if(!canRun)
        {
          break;
        }
        
        // check if we have reconnected back to the channel in order to be able to send messages.
        if(!wrapper.isConnected())
        {
          // now we will try and reopen and rejoin we will try it a number of times, with a set 
          // period of time before retrying.
          boolean success = false;
          int retries = 0;
          
          while(++retries <= MAX_RETRIES_BEFORE_REJOIN  &&  !success  &&  canRun)
          {
            // wait for the time period before trying to reconnect
            Thread.sleep(TIME_BETWEEN_RETRIES);
            if(!canRun)
            {
              break;
            }
            
            log.info("Attempting to reopen and reconnect the " + wrapper.getGroupType() + 
                     " channel.  This is the " + retries + " attempt (max=" + MAX_RETRIES_BEFORE_REJOIN + ").");
            
            // try to close and reopen the channel
            success = wrapper.reconnectChannel();
          }
          
          // if we get here and are not successful, then we have to do a rejoin otherwise, 
          // we have successfully reconnected and can sleep.
          if(!success  &&  canRun)
          {
            rejoinMember();
          }
          else if(success)
          {
            log.info("Successful in proactively restoring the channel.");
          }
        }
      }
      catch(DDLException ddle)
      {
        // if we receive an exception attempting to reconnect then we 
        // are going to rejoin the member.
        log.info("Caught DDLException: " + ddle.getMessage());
        if(canRun)
        {
          rejoinMember();
        }
      }
      catch(Exception e)
      {
        log.error("Caught exception while monitoring channel.", e);
      }
    }

    if(log.isFineEnabled())
    {
      log.fine("Destroyed");
    }
  }
  
  /**
   * Function that is used to remove and subsequently rejoin the member to the group.
   */
  protected void rejoinMember()
  {
    log.error("Unable to successfully reconnect the channel, trying to fully rejoin the " + wrapper.getGroupType() + " member.");
    DataDistLayerMember member = null;
    if(wrapper.getGroupType() == GroupCommIntf.DDLGroupType.INTER_SM_CLUSTER)
    {
      member = getDDLFactory().getInterClusterMember();
    }
    else
    {
      member = getDDLFactory().getIntraClusterMember();
    }
    getDDLFactory().rejoinMember(member);
  }
  
  protected DataDistLayerFactory getDDLFactory()
  {
    return DataDistLayerFactory.getInstance();
  }
  
  /**
   * Method that waits for a disruption of the channel.  It is woken up by
   * channelNotConnected(), by destroy(), or when the audit period expires.
   */
  public synchronized void waitForChannelDisruption() throws Exception
  {
    this.wait(TIME_BETWEEN_AUDITS);
  }

  /**
   * Function that is called in order to notify the thread that the channel needs to be 
   * reconnected.
   */
  public synchronized void channelNotConnected()
  {
    log.fine("Notified that the " + wrapper.getGroupType() + " channel was disrupted.");
    notify();
  }
  
  /**
   * Method that sets the canRun flag to false to destroy the thread.
   */
  @Override
  public synchronized void destroy()
  {
    log.info("Destroying");
    canRun = false;
    notify();
  }
  
}
