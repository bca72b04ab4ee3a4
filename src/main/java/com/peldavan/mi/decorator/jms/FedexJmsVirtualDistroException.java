package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;

public class FedexJmsVirtualDistroException  extends JMSException 
{
	//Constructor for test for minimum $ ratio of Distribution complete
	FedexJmsVirtualDistroException(float hideFailedConnectionsThreshold)
	{
		// The ratio shown is 1 minus the threshold, so a threshold of 0.25 prints a required ratio
		// of 0.75.
		super("Could not complete this call to the minimum " + (1-hideFailedConnectionsThreshold) + " ratio of required Connections in the Virtual Distribution.  Problem with minimum number of available Connections?");
	} 

	//Constructor for no enabled connections left in Distribution
	FedexJmsVirtualDistroException()
	{
		super("Could not complete this call to the all Connections in the Virtual Distribution.  Problem with one or more of available Connections?");
	} 
	
	//Constructor for cross-calls to transacted sessions performed across a transaction
		FedexJmsVirtualDistroException(String currentModeString, String attemptedModeString)
		{

			// Both mode strings are placed into the text as given, so a null argument shows up as
			// "null".
			super("FedexJMSDecorator JMLD VirtualDistroException: In order to insure against possible message loss, certain uses of transacted sessions are restricted.  The JMLD layer detected an unsupported transition during a single transaction. In the same transaction, attempting to use a session currently in " + currentModeString + " to perform an operation that requires " + attemptedModeString );

		}
}
