/*
 * Keeps one tracker per consumer index and picks which index to read from next. Trackers are
 * appended by add. A caller stamps a read with setReadStartTime, then reports the outcome with
 * trackHit or trackMiss. Both of those set lastAttemptWasQuickFlag and ticksAtNextAttempt.
 * incrementToBestChance reads these together with the connection status that
 * virtualConnectionStatus reports for the same index, so the indices of the two must line up.
 * Lifetime hit, miss and skip counters build up for the getters and toString. No method locks
 * beyond the Vector's own per-call locking.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* 
 * This class tracks, for each JMS consumer, whether its last read attempt got a message
 * quickly and when it should next be tried.  A consumer that missed or was slow is held
 * back for jmldHitMemoryMS (60 seconds if not set) while others keep hitting.
 */
	
public class ForageHitTrackingCollection {
	
	public static Logger logger = LogManager.getLogger(ForageHitTrackingCollection.class);
		
	/**
	 * Raw Vector of ForageHitTracking indexed by consumer position, so every access casts the
	 * element back.
	 */
	private Vector forageHitTrackingVector = new Vector();
	private long minumumSkipInterval;
	VirtualConnectionStatus virtualConnectionStatus;
	/**
	 * When null, trackHit and trackMiss fall back to a 60000 ms wait.
	 */
	Long jmldHitMemoryMS = null;
	
	public ForageHitTrackingCollection(long forageTimeout, VirtualConnectionStatus virtualConnectionStatus, Long jmldHitMemoryMS) {
		this.minumumSkipInterval = forageTimeout;
		this.virtualConnectionStatus = virtualConnectionStatus;
		this.jmldHitMemoryMS = jmldHitMemoryMS;
	}
	
	private class ForageHitTracking {
						
		long ticksAtReadStart = 0;
		/**
		 * Starts true so a newly added consumer is eligible on the first incrementToBestChance
		 * call.
		 */
		boolean lastAttemptWasQuickFlag = true;		
		/**
		 * Zero is already past any current time, so the wait check passes until a slow result sets
		 * a future time.
		 */
		long ticksAtNextAttempt = 0;
								
		int lifetimeSkipCount = 0;
		int lifetimeHitCount = 0;
		int lifetimeMissCount = 0;		
	}
		
	public void add() {
		forageHitTrackingVector.add(new ForageHitTracking());
	}
	
	/**
	 * Must come before trackHit for the same index, because trackHit measures its 200 ms window
	 * from this stamp.
	 */
	public void setReadStartTime(int index) {
		((ForageHitTracking)forageHitTrackingVector.get(index)).ticksAtReadStart = System.currentTimeMillis();		
	}
		
	/**
	 * A miss always defers the index. For example, at now 5000 with a null memory setting, the
	 * next attempt becomes 65000.
	 */
	public void trackMiss(int index) {
		logger.info("Tracking miss for index " + index + ".  Will wait " + ((jmldHitMemoryMS == null) ? "60000" : jmldHitMemoryMS.toString()) + " milliseconds for next attempt(if others keep hitting).");
		ForageHitTracking forageHitTracking = (ForageHitTracking)forageHitTrackingVector.get(index);		
		forageHitTracking.lastAttemptWasQuickFlag = false;
		if (jmldHitMemoryMS != null) {
			forageHitTracking.ticksAtNextAttempt = System.currentTimeMillis() + jmldHitMemoryMS;			
		} else {
			forageHitTracking.ticksAtNextAttempt = System.currentTimeMillis() + 60000;			
		}
		forageHitTracking.lifetimeMissCount++;				
	}

	public void trackHit(int index) {
		logger.info("Enter method for index " + index);
		ForageHitTracking forageHitTracking = (ForageHitTracking)forageHitTrackingVector.get(index);		
		
		// A hit is quick only if it arrives within 200 ms of the read start. With a start of 1000,
		// a hit at 1150 gives 1200 > 1150, so it is quick and the wait is cleared. A hit at 1300
		// is slow and waits like a miss, but it still counts as a hit.
		if (forageHitTracking.ticksAtReadStart + 200 > System.currentTimeMillis()) {
			forageHitTracking.lastAttemptWasQuickFlag = true;
			forageHitTracking.ticksAtNextAttempt = 0;
		} else {
			forageHitTracking.lastAttemptWasQuickFlag = false;
			if (jmldHitMemoryMS != null) {
				forageHitTracking.ticksAtNextAttempt = System.currentTimeMillis() + jmldHitMemoryMS;			
			} else {
				forageHitTracking.ticksAtNextAttempt = System.currentTimeMillis() + 60000;			
			}
		}		
		forageHitTracking.lifetimeHitCount++;								
	}
	
	private void incrementLifetimeSkipCount(int index) {
		ForageHitTracking forageHitTracking = (ForageHitTracking)forageHitTrackingVector.get(index);				
		forageHitTracking.lifetimeSkipCount++;
	}
	
	/**
	 * Carries the chosen index plus whether the scan saw any disconnected index.
	 */
	public static class BestChanceResult {
		public boolean foundDownConnectionFlag = false;
		public int index = 0;
		public BestChanceResult(boolean foundDownConnectionFlag, int index) {
			this.foundDownConnectionFlag = foundDownConnectionFlag;
			this.index = index;
		}
	}
		
	/*
	 * returns the first connected index, starting at startingIndex, whose last attempt
	 * was quick or whose wait time has passed
	 */
	public BestChanceResult incrementToBestChance(int startingIndex) {
		logger.info("Enter method.");
		
		// Visits each index once in a circle, starting at startingIndex and wrapping at size.
		// startingIndex must be in range and the collection non-empty, or Vector.get throws.
		int index = startingIndex;
		int bestChanceIndex = startingIndex;
		
		boolean allDestinationsGettingMissesFlag = true;
		
		boolean foundThisServerFlag = false;
		boolean foundDownConnectionFlag = false;
		boolean foundBestReturnIndexFlag = false;
		
		// One timestamp for the whole scan, so every index is judged against the same moment.
		long currentTicks = System.currentTimeMillis();
						
		do {			
			boolean connectionStatus = virtualConnectionStatus.getConnectionStatus(index);		
			boolean lastTryWasQuickFlag = ((ForageHitTracking)forageHitTrackingVector.get(index)).lastAttemptWasQuickFlag;
			logger.info("Consumer at index " + index + " was successful last attempt: " + lastTryWasQuickFlag + ", and connection status is " + connectionStatus + ".");			
									
			if (connectionStatus) {
				foundThisServerFlag = true;
									
				if (lastTryWasQuickFlag) {
					allDestinationsGettingMissesFlag = false;
				}
										
				// Only the first eligible connected index is kept. Later indices still update
				// allDestinationsGettingMissesFlag and foundDownConnectionFlag.
				if (!foundBestReturnIndexFlag) {				
					if (lastTryWasQuickFlag || (((ForageHitTracking)forageHitTrackingVector.get(index)).ticksAtNextAttempt <= currentTicks) ) {
						bestChanceIndex = index;
						foundBestReturnIndexFlag = true;
					} 				
				}		
				
			} else {
				foundDownConnectionFlag = true;
			}
			
			index++;
			
			if (index == forageHitTrackingVector.size()) {
				index = 0;
			}
		} while (index != startingIndex);
		
		// if no valid servers return startingIndex
		if (!foundThisServerFlag) {
			return new BestChanceResult(foundDownConnectionFlag, startingIndex);			
		} 			

		/*
		if no connected destination had a quick attempt last time, reset the flags and
		return the best chance index without counting skips
		*/
		if (allDestinationsGettingMissesFlag) {
			// The reset makes every index count as quick on the next call. The returned index is
			// the first connected one whose wait has expired, or startingIndex if none has, and no
			// skips are recorded.
			resetAllAttemptFlags();
			return new BestChanceResult(foundDownConnectionFlag, bestChanceIndex);
		}
				
		//increment all lifetime skips along the way
		index = startingIndex;		
		// Counts a skip for each connected index from startingIndex up to, but not including,
		// bestChanceIndex. With four indices and a start of 2: index 2 is waiting, 3 is down and 0
		// is quick, so 0 is chosen, 2 gets a skip and 3 does not.
		while (index != bestChanceIndex) {
			logger.info("Incrementing lifetime skip count (if connection not down) at index " + index);
			if (virtualConnectionStatus.getConnectionStatus(index)) {					
				incrementLifetimeSkipCount(index);					
			} 				
							
			index++;
			if (index == forageHitTrackingVector.size()) {
				index = 0;
			}
		}
		return new BestChanceResult(foundDownConnectionFlag, bestChanceIndex);
	}
	
	/**
	 * Touches only the quick flags; ticksAtNextAttempt and the counters keep their values.
	 */
	private void resetAllAttemptFlags() {
		for (int i = 0; i < forageHitTrackingVector.size(); i++) {
			ForageHitTracking forageHitTracking = (ForageHitTracking)forageHitTrackingVector.get(i);			
			forageHitTracking.lastAttemptWasQuickFlag = true;
		}		
	}
	

	public int getLifetimeHitCount(int index) {
		return ((ForageHitTracking)forageHitTrackingVector.get(index)).lifetimeHitCount;
	}

	public int getLifetimeMissCount(int index) {
		return ((ForageHitTracking)forageHitTrackingVector.get(index)).lifetimeMissCount;
	}
	
	public int getLifetimeSkipCount(int index) {
		return ((ForageHitTracking)forageHitTrackingVector.get(index)).lifetimeSkipCount;
	}
	
	/**
	 * One row per index, numbered by position and right-aligned in columns 20, 15, 15 and 15
	 * characters wide.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("        Lifetime stats for actual consumers: \n");
		buffer.append(Pad("Consumer #", 20, ' ') + Pad("Hits", 15, ' ') + Pad("Misses", 15, ' ') + Pad("Skips", 15, ' ') + "\n");
		buffer.append(Pad("----------", 20, ' ') + Pad("----", 15, ' ') + Pad("------", 15, ' ') + Pad("-----", 15, ' ') + "\n");		
		for (int i = 0; i < forageHitTrackingVector.size(); i++) {
			ForageHitTracking forageHitTracking = (ForageHitTracking)forageHitTrackingVector.get(i);
			buffer.append(Pad(i + "", 20, ' ') + Pad(forageHitTracking.lifetimeHitCount + "", 15, ' ') + Pad(forageHitTracking.lifetimeMissCount + "", 15, ' ') + Pad(forageHitTracking.lifetimeSkipCount + "", 15, ' ') + "\n");
		}
		return buffer.toString();
	}

	/**
	 * Left-pads s with pad to width n, and returns strings already n long or longer unchanged.
	 * Pad("7", 4, ' ') gives three spaces followed by 7.
	 */
	static String Pad(String s, int n, char pad) {
		StringBuffer buffer = new StringBuffer();
		while (n-- - s.length() > 0) buffer.append(pad);
		buffer.append(s);		
		return buffer.toString();
	}
	
	}
