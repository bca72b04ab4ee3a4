package com.peldavan.ess.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * The GovernTPS class will keep track of how many transactions have passed and throttles 
 * the processing so that no more than maxTPS transactions are handled per second.
 * A null maxTPS means that no throttling is done and check() returns immediately.
 */

public class GovernTPS {

	private static Logger logger = LogManager.getLogger(GovernTPS.class);

	private long transactionCount = 0;
	private Long maxTPS = null;
	private long checkPointTimeTicks;
	
	/**
	 * The batch timer restarts here, but transactionCount does not.
	 */
	public void setTPS(Long aMaxTPS) {
		maxTPS = aMaxTPS;
		checkPointTimeTicks = System.currentTimeMillis();	
	}
	
	public void check()
	{
		if (maxTPS == null)
			return;
		
		transactionCount ++;
		
		// Every maxTPS-th call closes a batch. With maxTPS 100, 100 calls in 400 ms sleep 600 ms.
		// A maxTPS of 0 makes this modulo throw ArithmeticException.
		if ( transactionCount % maxTPS == 0 )
		{
			// If this batch of transactions took less than a second,
			// sleep out the rest of the second to stay under the limit.
			long timePassed = System.currentTimeMillis() - checkPointTimeTicks;
			if (timePassed < 1000L)
			{
				logger.info( "Flow control sleep..." );
				long delay = 1000 - timePassed;
				try
				{
					Thread.sleep(delay);
				}
				catch (InterruptedException ex) 
				{
					// The sleep ends early; the flag is restored for the caller to see.
					Thread.currentThread().interrupt();
				}
			}
			// Starting "batch" over again
			checkPointTimeTicks = System.currentTimeMillis();
		}
	}

	
}
