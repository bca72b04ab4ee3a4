/*
 * Holds one underlying JMS destination per index in delegateVector, whose indexes line up with the
 * delegate sessions and connections of the owning virtual session. addActualJMSComponent creates
 * or recreates the real destination at an index from the delegate Session at that same index, so
 * that session's delegate must exist first. On failure it marks that index's connection and
 * sessions invalid and closes the delegate Connection. toString and getDelegate read back from the
 * same vector.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FedexJmsVirtualDestination implements Destination, ConnectionUpdatedListener {

    public static Logger logger = LogManager.getLogger(FedexJmsVirtualDestination.class);

    /**
     * Entries may be null, which toString skips over.
     */
    protected Vector delegateVector;
    protected String destinationName;
    private String lookupString;

    FedexJmsVirtualConnection           connection;
    FedexJmsVirtualDistribution         jmsClient;
    FedexJmsVirtualSession              session;

    private String providerURL;

    public FedexJmsVirtualDestination(
            Vector delegateVector,
            String destinationName,
            String lookupString,
            FedexJmsVirtualDistribution jmsClient,
            FedexJmsVirtualConnection connection,
            FedexJmsVirtualSession session
    ) {
        this.delegateVector = delegateVector;
        this.destinationName = destinationName;
        this.lookupString = lookupString;
        this.jmsClient = jmsClient;
        this.connection = connection;
        this.session = session;
    }

    String getLookupString() {
        return this.lookupString;
    }

    @Override
    public boolean addActualJMSComponent(int index, boolean replaceFlag) {
        logger.debug("Enter method.  Component type: " + this.getClass().getName());
        try {
            // Temporary types are tested before Topic and Queue because TemporaryTopic extends
            // Topic and TemporaryQueue extends Queue. In the reverse order, a temporary
            // destination would be recreated as a named one.
            if( this instanceof TemporaryTopic )
            {
                TemporaryTopic tempTopic = ((Session)session.delegateVector.get(index)).createTemporaryTopic();
                if (replaceFlag) {
                    delegateVector.set(index, tempTopic);
                } else {
                    delegateVector.add(tempTopic);
                }
                return true;
            }
            else if( this instanceof TemporaryQueue )
            {
                TemporaryQueue tempQueue = ((Session)session.delegateVector.get(index)).createTemporaryQueue();
                if (replaceFlag) {
                    delegateVector.set(index, tempQueue);
                } else {
                    delegateVector.add(tempQueue);
                }
                return true;
            }
            else if( this instanceof Topic )
            {
                // When correlation is enforced, the destination name comes from the server to destination (client) correlation data.
                String topicNameString = destinationName;
                // With the flag on, each index takes its own name from the collection entry at
                // that index, so index 1 uses entry 1's fxClientDestinationName. With it off,
                // every index shares destinationName.
                if (jmsClient.enforceServerToDestCorrelationFlag)
                {
                    topicNameString = ((JMSServAndDestCollection.ServAndDest)jmsClient.getJmsServAndDestCollection().get(index)).fxClientDestinationName;
                }
                Topic topic = ((Session) session.delegateVector.get(index)).createTopic(topicNameString);
                if (replaceFlag) {
                    delegateVector.set(index, topic);
                } else {
                    delegateVector.add(topic);
                }
                return true;
            }
            else if( this instanceof Queue )
            {
                String queueNameString = destinationName;
                if (jmsClient.enforceServerToDestCorrelationFlag)
                {
                    queueNameString = ((JMSServAndDestCollection.ServAndDest)jmsClient.getJmsServAndDestCollection().get(index)).fxClientDestinationName;
                }
                Queue queue = ((Session)session.delegateVector.get(index)).createQueue(queueNameString);
                if (replaceFlag) {
                    delegateVector.set(index, queue);
                } else {
                    delegateVector.add(queue);
                }
                return true;
            }
            else
            {
                // Reached when this object implements none of the four destination interfaces;
                // returns false without changing any connection status.
                logger.error("Unkown class type: " + this.getClass().getName());
                return false;
            }
        }
        catch (Exception e )
        {
            // Any exception lands here, including a cast failure or an index out of range, not
            // only a JMSException. The close failure is ignored because the index is already
            // marked invalid.
            logger.warn("Problem on create destination: " + e + ".  Marking connecting as invalid.");
            session.connection.virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
            try {
                ((Connection)session.connection.delegateVector.get(index)).close();
            } catch (JMSException e2) {
                // Do nothing
            }
        }

        // Only reached after an exception has been handled above.
        return false;
    }

    @Override
    public String toString()
    {
        // Returns the text of the first non-null delegate, so an empty or all-null vector ends in
        // the RuntimeException.
        for( int i = 0 ; i < delegateVector.size() ; i++ )
        {
            if( delegateVector.get(i) != null )
            {
                return ((Destination)delegateVector.get(i)).toString();
            }
        }

        throw new RuntimeException("Internal error: all destinations in delegate vector are null?");
    }


    /**
     * Returns whatever is stored at the index, which may be null. An out-of-range index throws
     * ArrayIndexOutOfBoundsException from Vector.get.
     */
    Destination getDelegate(int destinationIndex) {
        return (Destination)delegateVector.get(destinationIndex);
    }

}
