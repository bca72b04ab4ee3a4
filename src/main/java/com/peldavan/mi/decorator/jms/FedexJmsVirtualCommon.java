/*
 * Shared base for wrappers that spread one JMS object over several servers, with delegateVector
 * holding one peer per server and a null slot shown as not connected. The full constructor copies
 * the id, provider URL and lookup name from the distribution client. It also creates one topic map
 * and one queue map for each entry in that client's server/destination collection. The lighter
 * constructor sets only the URL, lookup name and client. Helpers map objects to numeric role and
 * destination-type codes, build descriptions, read destination names, and resolve wrapped
 * destinations to the peer object for a server index.
 */
package com.peldavan.mi.decorator.jms;

import java.util.HashMap;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FedexJmsVirtualCommon implements ConnectionUpdatedListener 
{
	/** Output for logging. */
    public static Logger logger = LogManager.getLogger(FedexJmsVirtualCommon.class.getName());
    
    /** The providerUrl. */
    protected String providerUrl;
    
    /** The id. */
    protected String applicationId;
    
    /** The lookupName. */
    protected String lookupName;
    
    /** The lookupClass. */
    protected Class lookupClass;
    
    /** List of topic metrics maps. */
    protected Vector topicsMetricsVector = new Vector();
    
    /** List of queue metrics maps. */
    protected Vector queuesMetricsVector = new Vector();
    
    /** List of server names. */
	protected Vector serverNameVector = new Vector();
    
    /** List of delegates. */
    protected Vector delegateVector = new Vector();

    FedexJmsVirtualDistribution jmsClient = null; 
    
    public FedexJmsVirtualCommon(Vector delegateVector, FedexJmsVirtualDistribution jmsClient)
    {
		// The caller's vector itself is kept, not a copy, so later changes on either side are seen
		// by both.
		this.delegateVector = delegateVector;
		this.jmsClient = jmsClient;
		this.applicationId = jmsClient.getID();
		this.providerUrl = jmsClient.getProviderURL();
		this.lookupName = jmsClient.getLookupName();
		// Afterwards each metrics vector has one map per collection entry; e.g. three entries give
		// three empty topic maps and three empty queue maps.
		for(int i = 0; i < jmsClient.getJmsServAndDestCollection().size(); i++)
		{
			topicsMetricsVector.add(new HashMap()); // One metrics map per server/destination entry
			queuesMetricsVector.add(new HashMap());
		}
    }
    
    /**
     * Leaves applicationId null, delegateVector empty and both metrics vectors empty, so toString
     * takes its no-delegate branch.
     */
    public FedexJmsVirtualCommon(FedexJmsVirtualDistribution jmsClient, String providerUrl, String lookupName)
    {
    	this.providerUrl = providerUrl;
    	this.lookupName = lookupName;
    	this.jmsClient = jmsClient;
    }

    /**
     * Convenience method for getting the system property line-separator.
     * 
     * @return The system property line-separator. If unset return "\n".
     */
    public static String getNewLine() {
        String s = System.getProperty("line.separator");
        
        if (s == null) {
            return "\n";
        }

        return s;
    }

    protected String getFedexjmsVersion()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("7.1.3");
        sb.append(' ');
        sb.append("02/11/2016");
        return sb.toString();
    }
    
    /**
     * Starts with the class name and version, then adds one indented line per slot: the delegate's
     * class and text, or "Actual session #i [NOT CONNECTED.]" for a null slot.
     */
    protected String getDecoratorDesc()
    {
        StringBuffer result = new StringBuffer();
        result.append("["+this.getClass().getName() + "("+ getFedexjmsVersion() + ")"+"] decorating multiple classes in distribution ["  );
        for (int i = 0; i < this.delegateVector.size(); i++)
		{
			if(delegateVector.get(i) != null)
			{
				result.append(FedexJmsCommon.getNewLine()+ "    " + delegateVector.get(i).getClass().getName()
				            	+ "] ["+this.delegateVector.get(i).toString() + ']');
			}
			else
			{
				result.append(FedexJmsCommon.getNewLine() + "    " + "Actual session #" + i + "  [NOT CONNECTED.]");
			}
		}
        return result.toString();
    }
    
    protected int getRole(Object jmsObject)
    {
        // Consumer is tested first, so an object that is both consumer and producer gets 10.
        if (jmsObject instanceof javax.jms.MessageConsumer)
        {
            return 10;
        }
        if (jmsObject instanceof javax.jms.MessageProducer)
        {
            return 20;
            
        }
        logger.debug("Could not determine Role from " + jmsObject.getClass().getName()
            + " Returning -1");
        return -1;
    }

    protected int getDestinationType(Destination destination)
    {
        if (destination != null)
        {
            // Only Queue is tested: every other non-null destination, topic or not, gives 40, and
            // null gives -1.
            if (destination instanceof javax.jms.Queue)
            {
                return 30;

            } else
            {
                return 40;
            }
        }
        logger.debug("Could not determine DestinationType from " + destination
            + " Returning -1");
        return -1;
    }
    
    /**
     * Returns a string description of this object.
     * 
     * @return String description
     */
    public String toString() {
        if (delegateVector.size() != 0){
            StringBuffer output = new StringBuffer();
            // Entries are appended back to back with no separator, each prefixed by the package
            // name.
            for (int i = 0; i < delegateVector.size(); i++)
			{
            		// A null delegate is a server that is down.
            		output.append((getClass().getPackage().getName() + " wrapped: " +
                    (delegateVector.get(i) != null ? delegateVector.get(i).toString() : "[NOT CONNECTED.]")));
			}
            return output.toString();
        } else {
            // With no delegates, reports the class name and its superclass instead.
            return getClass().getName() + " : " + getClass().getSuperclass().toString();
        }
    }
    
	/**
	 * Returns an empty string for null, for a destination that is neither Queue nor Topic, or when
	 * reading the name throws; the exception is only logged at debug level.
	 */
	public String buildDestinationName( Destination dest )
	{
	      if ( dest == null )
	      {
	          return "";
	      }
	      
	      try
	      {
	          // Queue is tested before Topic, so a destination implementing both is reported by
	          // its queue name.
	          if ( dest instanceof javax.jms.Queue )
	          {
	              return ((javax.jms.Queue) dest).getQueueName();
	          }
	      
	          if ( dest instanceof javax.jms.Topic )
	          {
	              return ((javax.jms.Topic) dest).getTopicName();
	          }	          
	      } 
	      catch (JMSException e)
	      {
	          logger.debug(e.toString());
	      }

	      return "";		
	}

	public Destination getDelegateDestination(Destination destination, int index) 
	{
		// The virtual check comes first and picks the delegate at index; the single-wrapper branch
		// ignores index; anything else, null included, is returned unchanged.
		if(destination instanceof FedexJmsVirtualDestination)
		{
			return ((FedexJmsVirtualDestination)destination).getDelegate(index);		
		}
		if(destination instanceof FedexJmsDestination)
		{
			return ((FedexJmsDestination)destination).getDelegate();
		}
		else
		{
			return destination;
		}
	}

	public Topic getDelegateTopic(Topic topic, int index) 
	{
		// Same order as getDelegateDestination; the virtual delegate for index is cast to Topic.
		if(topic instanceof FedexJmsVirtualTopic)
		{
			return (Topic)((FedexJmsVirtualTopic)topic).getDelegate(index);
		}
		if(topic instanceof FedexJmsTopic)
		{
			return (Topic)((FedexJmsTopic)topic).getDelegate();
		}
		else
		{
			return topic;
		}
	}

	public Queue getDelegateQueue(Queue queue, int index) 
	{
		// Same order as getDelegateDestination; the virtual delegate for index is cast to Queue.
		if(queue instanceof FedexJmsVirtualQueue)
		{
			return (Queue)((FedexJmsVirtualQueue)queue).getDelegate(index);
		}
		if(queue instanceof FedexJmsQueue)
		{
			return (Queue)((FedexJmsQueue)queue).getDelegate();
		}
		else
		{
			return queue;
		}
	}

}
