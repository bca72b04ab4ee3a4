package com.peldavan.ess.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * All state is static and shared with the one timer thread. The list is guarded by
 * timeoutArrayListMutex, and the flags and backlogs by the class lock.
 */
public class CallbackTimer {
	// The list of types and timeouts we are waiting on.
		static ArrayList timeoutArrayList = new ArrayList();

		// Use a mutex for notifications and accessing the list
		static Object timeoutArrayListMutex = new Object();
		
		// The flag that indicates we have started the thread
		static boolean startedFlag = false;

		// The flag that indicates we are processing a timeout
		static boolean handlingTimeoutFlag = false;
		
		// If a set or clear occurs while we are processing timeouts,
		// it goes here to be handled later.
		static Vector setBacklogVector = null;
		static Vector removeBacklogVector = null;
		
		static String holdThreadTitle = null;

		// The one thread - no other variables needed
		static Thread singleThread;

		/**
		 * Instances are never created; callers use only the static methods.
		 */
		private CallbackTimer() {}

		/*
		 * Used by SetTimeout and ClearTimeout to see if they need to hold
		 * back their request while the timer thread is updating the master list.
		 */
		synchronized static boolean getHandlingTimeoutFlag()
		{
			return handlingTimeoutFlag;
		}
		
		/*
		 * Used by CallbackTimeThread to hold back SetTimeout request
		 * while it is updating the master list.
		 */
		synchronized static void setHandlingTimeoutFlag(boolean bFlag)
		{
			handlingTimeoutFlag = bFlag;
		}

		/**
		 * Purpose is to start the timeout waiting thread.
		 * It should be the first function called in this class.
		 *
		 * @param threadNameString A string identifying the thread - used
		 * by debugging tools.
		 */
		synchronized static public void StartThread(String threadNameString)
		{
			// Create timeout waiting thread.
			// But only if it isn't already running
			if (!getStartedFlag()) {
				holdThreadTitle = threadNameString;
				// The name is kept so a restart after the thread dies reuses it.
				singleThread = new CallbackTimerThread(threadNameString);

				// Make it a daemon so we don't have to shut it down
				singleThread.setDaemon(true);
				
				// And start it up!
				singleThread.start();

				// Set so we don't start it again
				setStartedFlag(true);
			}
		}
			
		/**
		 * Used internally to see if we have started the thread.
		 * @return True if already started.
		 */
		synchronized public static boolean getStartedFlag()
		{
			return startedFlag;
		}
		
		/**
		 * Used by CallbackTimer if thread has died unexpectedly.
		 * \param onoff If true is passed in, it means that CallbackTimer
		 * does not need to be restarted.
		 */
		synchronized public static void setStartedFlag(boolean onoff)
		{
			startedFlag = onoff;
		}
		
		/**
		 * Overridden to ensure that CallbackTimer
		 * objects are never copied.
		 * 
		 * @throws CloneNotSupportedException for *all* attempts
		 * to copy.
		 */
		public Object clone()
		throws CloneNotSupportedException
		{
			throw new CloneNotSupportedException(
				"Clone of CallbackTimer not supported.");
		}
			

		/**
		 * <code>TimeoutAndCallback</code> holds the
		 * timeout time and the callback to call at
		 * that time.
		 */
		static public class TimeoutAndCallback 
			implements Comparable // so we can sort the list
		{
			// Time since the beginning of the world (System Ticks) in
			// milleseconds that the pacticular request will timeout.
			// We will call it's callback function when it times out.
			long timeout;

			// Callback function to call once the timer interval
			// has been reached.
			TimeoutCallbackInterface callback;

			// As of when was the timeout set?
			// Set by the constructor.
			long systemTicksAtSet;
			
			/**
			 * Constructor populates the timeout and callback
			 * fields.
			 * @param timeout The timeout that when reached will call
			 * the specified callback function.
			 * @param callback Function to call when timer expires.
			 */
			public TimeoutAndCallback(long timeout, 
									  TimeoutCallbackInterface callback)
			{
				// This is wall-clock time, so changing the system clock shifts when entries fire.
				systemTicksAtSet = System.currentTimeMillis();
				// The due time is stored as an absolute millisecond time: 5,000 ms requested at
				// tick 1,000,000 becomes 1,005,000. A zero or negative timeout is already due and
				// fires on the next pass.
				this.timeout = systemTicksAtSet + timeout;
				this.callback = callback;
			}
			
			/**
			 * This routine is used so that the CallbackTimerThread 
			 * can quickly and easily sort the set of timeouts.
			 */
			public int compareTo(Object other)
			{
				// The order is by absolute due time only. Entries due in the same millisecond
				// compare equal, and Collections.sort is stable, so they keep their insertion
				// order.
				if (((TimeoutAndCallback)other).timeout == timeout)
				{
					return 0;
				}
				else
				{
					if (((TimeoutAndCallback)other).timeout > timeout)
					{
						return -1;
					}
					else
					{
						return 1;
					}
				}
			}
		}
				

		/**
		 * Waits for timeouts to be added to the master list and
		 * calls each callback once its timeout has been reached.
		 */
		static class CallbackTimerThread extends Thread
		{
			public CallbackTimerThread(String threadNameString)
			{
				super (threadNameString);
			}

			public void run()
			{
				while (true)
				{
					// Wait until there is something in the queue to sort through.
					try
					{
						synchronized (timeoutArrayListMutex)
						{
							while (timeoutArrayList.size() == 0)
							{
								// wait releases the mutex so SetTimeout can add and notify. An
								// interrupt is ignored, and the next block rechecks for an empty
								// list.
								timeoutArrayListMutex.wait();
							}
						}
					}
					catch (InterruptedException e)
					{
					}
						
					// Sleep until something needs to timeout
					try
					{
						long nextTimeout = -1;

						// Decide how much time to wait up to the next possible timeout.
						// Use System Ticks.
						long currentTicks = System.currentTimeMillis();
					
						synchronized (timeoutArrayListMutex)
						{
							// Could have been a timeout where a item was set but unset 
							// before it could timeout.
							if (timeoutArrayList.size() == 0)
							{
								continue;
							}
							// The list is kept in ascending due-time order, so element 0 is the
							// earliest. The wait is its distance from now: due at 15,000 with now
							// at 12,000 waits 3,000 ms. A zero or negative value means something
							// is already due, so control falls through to the handling block.
							nextTimeout = ((TimeoutAndCallback)timeoutArrayList.get(0)).timeout - currentTicks;
							if (nextTimeout > 0)
							{

								// timeoutArrayListMutex.notify() will wake
								// the following call, allowing us to easily handle
								// and changes in the timeout sets.
								timeoutArrayListMutex.wait(nextTimeout);
								// After a timed wait or a notify, loop back and recompute from the
								// head, since an earlier entry may have been added.
								continue;
							}
						}
					}
					catch (InterruptedException ie)
					{
						continue;
					}

					// We now have some timeouts to deal with.
					// We don't release the timeoutArrayListMutex so that the
					// master list will not be locked out for longer than it
					// takes to traverse the list.
					synchronized (timeoutArrayListMutex)
					{
						// We must signal that we are now handling a timeout,
						// so that no outside changes take place.
						setHandlingTimeoutFlag(true);
						
						// The tick is read again after the wait, so entries that came due
						// meanwhile are handled in this pass.
						long currentTicks = System.currentTimeMillis();
						
						// Walk the timeout array list and call the callback for any
						// timeouts that have been reached.
						
						Iterator iter = timeoutArrayList.iterator();

						// While there is an item in the list, walk through the list
						// handling all the timeouts that have already occurred.
						while (iter.hasNext()) {
							TimeoutAndCallback timeoutAndCallback = (TimeoutAndCallback)iter.next();
							// An entry is due once its absolute time is at or before the tick read
							// above. Due at 10,000 with now at 10,000 fires.
							if (timeoutAndCallback.timeout - currentTicks <= 0)
							{
								// Maybe we don't want to do the callback, because
								// we were told to remove it from the master list.
								if (removeBacklogVector == null ||
									!removeBacklogVector.contains(timeoutAndCallback))
								{
									// Call the callback on this thread. One that throws is reported and the pass
									// goes on, so the thread and the other due entries are not lost.
									try
									{
										timeoutAndCallback.callback.onTimeout();
									}
									catch (RuntimeException e)
									{
										e.printStackTrace();
									}
								}
				
								// Since we did a callback, remove it from the list.
								iter.remove();
							}
						}
						// The backlogs are merged and the flag cleared under the class lock, so a set or
						// clear that saw the flag set always lands in a backlog merged here.
						synchronized (CallbackTimer.class)
						{
							if (setBacklogVector != null)
							{
								// Put them in the master list
								timeoutArrayList.addAll(setBacklogVector);
							
								// Put new master list in ascending order again.
								Collections.sort(timeoutArrayList);

								// Dump backlog
								setBacklogVector = null;
							}
						
							// Process the removal backlog
							if (removeBacklogVector != null)
							{
								Iterator backlogIterator = removeBacklogVector.iterator();
								while (backlogIterator.hasNext())
								{
									TimeoutAndCallback timeoutAndCallback =
											(TimeoutAndCallback)backlogIterator.next();
								
									// Just remove it, but not return the remaining time amount.
									timeoutArrayList.remove(timeoutAndCallback);
								}
								// Dump backlog
								removeBacklogVector = null;
							}
						
							// From here SetTimeout and ClearTimeout write to the master list directly
							// again.
							setHandlingTimeoutFlag(false);
						}
					}
				}
			}
		}

		/**
		 * When using this function, proper functionality can not be
		 * expected unless the CallbackTimer.StartThread() function
		 * has been called.
		 * 
		 * @param timeout A time in milliseconds when the object
		 * should timeout.  Related to System Ticks, once the system
		 * tick count has gone above the System Ticks at set time
		 * plus the timeout value, the callback function will be 
		 * called.  Mathematically,
		 * SystemTicks() >= System Ticks at set + timeout
		 * 
		 * @see CallbackTimer.StartThread()
		 */
		static public TimeoutAndCallback SetTimeout(long timeout, 
				TimeoutCallbackInterface callback)
		{
			// singleThread is set only by StartThread, so that must run first. If the thread has
			// died, clearing the started flag lets StartThread create a fresh one under the saved
			// name.
			if (!singleThread.isAlive())
			{
				CallbackTimer.setStartedFlag(false);
				// Just revive it
				CallbackTimer.StartThread(holdThreadTitle);
			}
			
			TimeoutAndCallback timeoutAndCallback =
				new TimeoutAndCallback(timeout, callback);
			
			// While the timer thread walks the list, the new entry waits in the backlog and is
			// merged and sorted after that pass. The same object is returned either way, so it can
			// still be passed to ClearTimeout. The flag is read and the backlog written under the
			// class lock, under which the timer thread merges the backlog and clears the flag.
			synchronized (CallbackTimer.class)
			{
				if (getHandlingTimeoutFlag())
				{
					// If we are in the process of handling a timeout,
					// we don't want to try to change the master list.
				
					if (setBacklogVector == null) {
						setBacklogVector = new Vector();
					}
				
					setBacklogVector.add(timeoutAndCallback);
					return timeoutAndCallback;
				}
			}

			synchronized (timeoutArrayListMutex) {
				// Add it to the master list
				timeoutArrayList.add(timeoutAndCallback);
				
				// Put them in the correct order
				Collections.sort(timeoutArrayList);
				
				// Tell timeout thread to take another look if it
				// has been put to sleep.
				timeoutArrayListMutex.notify();
			}

			return timeoutAndCallback;
		}

		/**
		 * Removes the timeout from the timeoutArrayList.
		 * Important when you are going to delete
		 * the underlying item.
		 * @param timeoutAndCallback The timeout that
		 * we would like to remove from the callback list.  Use
		 * the same value passed back from SetTimeout.
		 * @return The amount of time before the timeout would have
		 * occurred.  If the timeout has already occurred or has
		 * occured between the callback handler running and this
		 * call, the return will be 0 or negative.
		 * Note that this return value should not be depended on
		 * since it will be extremely sensitive to varying system
		 * conditions.  All that is get is an approximation.
		 */
		static public long ClearTimeout(TimeoutAndCallback timeoutAndCallback)
		{
			if (!singleThread.isAlive())
			{
				CallbackTimer.setStartedFlag(false);
				// Just revive it
				CallbackTimer.StartThread(holdThreadTitle);
			}
			
			long currentTicks = System.currentTimeMillis();

			// The flag is read and the backlog written under the class lock, as in SetTimeout. The
			// list is changed outside it, since the timer thread takes the mutex first.
			boolean backloggedFlag;
			synchronized (CallbackTimer.class)
			{
				backloggedFlag = getHandlingTimeoutFlag();
				if (backloggedFlag)
				{
					if (removeBacklogVector == null) {
						removeBacklogVector = new Vector();
					}
				
					removeBacklogVector.add(timeoutAndCallback);
				}
			}
			if (!backloggedFlag)
			{
				synchronized (timeoutArrayListMutex)
				{
					// Removing an entry that is no longer listed changes nothing.
					timeoutArrayList.remove(timeoutAndCallback);
				}
			}
			// This is computed from the entry's due time whether or not it was still listed. Due
			// at 20,000 and cleared at 18,500 returns 1,500.
			return timeoutAndCallback.timeout - currentTicks;
		}
		
		/**
		 * Test program for the CallbackTimer class.
		 * 
		 * Starts the callback timer thread, then puts in
		 * some callbacks and some takebacks.
		 */
		public static void main(String args[])
		{
			System.out.println("Main starting...");
			
			// Start that sucker up
			CallbackTimer.StartThread("Test timer");
			System.out.println("Main sleeping 1 ...");
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ie) { }
			
			// Set up a 5 second callback.
			CallbackTimer.SetTimeout(5000,
				new TimeoutCallbackInterface() {
					public void onTimeout() {
						System.out.println("Callback called from 5 second timeout.");
					}
				}
			);

			// Set up a 1 second callback.
			CallbackTimer.SetTimeout(1000,
				new TimeoutCallbackInterface() {
					public void onTimeout() {
						System.out.println("Callback called from 1 second timeout.");
					}
				}
			);

			// Set up a 10 second callback.
			CallbackTimer.SetTimeout(10000,
				new TimeoutCallbackInterface() {
					public void onTimeout() {
						System.out.println("Callback called from 10 second timeout.");
					}
				}
			);

			// Set up a 2 second callback.
			CallbackTimer.SetTimeout(2000,
				new TimeoutCallbackInterface() {
						public void onTimeout() {
							System.out
									.println("Callback called from 2 second timeout (first instance).");
						}
				}
			);

			System.out
					.println("Set alarm in 2 seconds.  size of list = " + timeoutArrayList.size());

			/*
			 * Set up a second callback for 2 seconds from now to bracket the
			 * clear test.  In this case we just want to see a callback to make
			 * sure we are not erasing the list to aggressively.
			 */
			CallbackTimer.SetTimeout(2000,
					new TimeoutCallbackInterface() {
						public void onTimeout() {
							System.out.println("Callback called from 2 second timeout."
								+ " (second instance)");
						}
					}
			);
			System.out.println("Set second alarm in 2 seconds.  size of list = " + timeoutArrayList.size());

			/*
			 * Set up to clear timer so that we can make sure it doesn't get
			 * called back.  
			 */
 			TimeoutAndCallback clearTest = CallbackTimer.SetTimeout(2000,
					new TimeoutCallbackInterface() {
						public void onTimeout() {
							System.out.println("Callback called from 2 second timeout."
								+ " (third instance)"); 
						}
					}
			);
 			System.out.println("Main sleeping 1 ...");
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ie) { }
			System.out.println("Set third alarm in 2 seconds.  size of list = " + timeoutArrayList.size());

			// Clear timer so that its callback is not called
			long remainingTime = CallbackTimer.ClearTimeout(clearTest);
			System.out.println("Cleared 3rd 2 second timeout.  size of list = " + timeoutArrayList.size() + " remaining time: " + remainingTime);
			
 			// Nap while all those guys do their thing.
			System.out.println("Main sleeping 12 ...");
			// The wait outlasts the longest earlier timeout of 10 s, so all of them have fired
			// before new ones are set.
			try {Thread.sleep(12000); } catch (InterruptedException ie) {}
			
			// Set up another timeout after the earlier ones have fired.
			CallbackTimer.SetTimeout(3000, new TimeoutCallbackInterface() {
				public void onTimeout() {
					System.out.println("Callback called from 3 second timeout.");
				}
			});
			
			// This timeout expires before the 3 second one.
			System.out.println("Main setting .5 second timeout.");
			// This entry sorts ahead of the 3 s one set just before it.
			CallbackTimer.SetTimeout(500, new TimeoutCallbackInterface() {
				public void onTimeout() {
					System.out.println("Callback called from .5 second timeout.");
				}
			});
			System.out.println("Main sleeping 5 ...");
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException ie) { }
			System.out.println("Main done.");
		}
}
