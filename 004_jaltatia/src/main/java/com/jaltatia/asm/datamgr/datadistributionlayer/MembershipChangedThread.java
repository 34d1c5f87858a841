package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

/**
 * This thread is implemented for handling membership changed events for a particular
 * group which we are listening within the Data Distribution Layer.
 */
public class MembershipChangedThread extends Thread
{	
	/** 
	 * Listener to membership changes
	 */
	private GroupCommListener listener;
	
	/**
	 * Wrapper around JGroups that we need...
	 */
	private GroupCommIntf myWrapper;

	/**
	 * Can we still run?
	 */
	private boolean canRun = false;
	
	/*
	 * Queue of pending view changes
	 */
	private BlockingWaitNotifyQueue<Object> messageQueue;
	
	/**
	 * Logger for this class
	 */
	protected final Logger log = AsmLogger.getLogger(MembershipChangedThread.class);

	/**
	 * This wrapper might not be the correct pattern... esp. if we need more functionality than JGroups provides
	 * For now should be ok.
	 * @param listener
	 * @param myWrapper
	 */
	public MembershipChangedThread(GroupCommListener listener, GroupCommIntf myWrapper)
	{
		super("MembershipChangedThread");
		this.listener = listener;
		this.myWrapper = myWrapper;
		this.messageQueue = new BlockingWaitNotifyQueue<Object>();
		canRun = true;
	}

	/**
	 * Handle this thread for message processing associated with this thread.  
	 */
	@Override
	public void run()
	{
		/*
		 * While we can run.
		 */
		while (canRun)
		{
			try
			{
				/*
				 * Process each new view in sequence.
				 */
				Object new_view = messageQueue.poll();

				waitOnChannelConnect();

				/*
				 * If we are still running, 
				 * we process the new view.
				 */
				if (canRun)
				{
					/*
					 * Set the view in the wrapper
					 */
					myWrapper.setView(new_view);

					/*
					 * Log the new view
					 */
					if (log.isFineEnabled())
						log.fine("====>> " + myWrapper.getGroupName()  + " revised view: \n" + new_view);

					/*
					 * Inform our listener
					 */
					listener.membershipChanged(myWrapper.getGroupName(), myWrapper.getCurrentMembers());
				}
			}
			catch (InterruptedException e)
			{
				log.error("Interrupted unexpectedly!", e);
			}
			catch (Exception e)
			{
				log.error("run() threw an exception for: " + myWrapper.getGroupName(), e);
			}
		}
	}
	
	/**
	 * Add items to our message queue
	 * @param e
	 * @return the queue size after adding
	 */
	public int addToQueue(Object e)
	{
		messageQueue.add(e);
		return messageQueue.size();
	}

	/**
	 * Sets the message queue
	 * @param messageQueue
	 */
	public void setMessageQueue(BlockingWaitNotifyQueue<Object> messageQueue)
	{
		this.messageQueue = messageQueue;
	}

	/**
	 * Wake up the thread waiting for the channel to connect
	 */
	public synchronized void channelNowConnected()
	{
		if (log.isFineEnabled())
			log.fine("Notified externally that channel should be connected.");
		notify();
	}

	public synchronized void waitOnChannelConnect()
	{
		while (! myWrapper.isConnected() && canRun) 
		{
			try
			{
				wait(5000);
			}
			catch (InterruptedException e)
			{
				/*
				 * Ignore, go back and check canRun & isConnected()
				 */
			}
		}
	}

	public void destroy()
	{
		if (log.isFineEnabled())
			log.fine("Destroying the MembershipChanged processing thread " + this.getName());
		canRun = false;
		messageQueue.stop();
	}

	/**
	 * Return this thread's queue.
	 * @return
	 */
	public BlockingWaitNotifyQueue<Object> getQueue()
	{
		return messageQueue;
	}
}
