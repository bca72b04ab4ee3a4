/*
 * Shared base for the JMS decorator classes: it holds the wrapped provider object, the client, the
 * client's ID and a provider session, and gives subclasses helpers to classify objects, read
 * destination names and swap decorator destinations for provider ones. Decorator destinations get
 * their provider destination built lazily, by reflection, the first time they are unwrapped, and
 * that instance is reused afterwards. hashCode and getDecoratorDesc dereference objectDelegate, so
 * it must be set by the first constructor or by setObjectDelegate before either is used.
 */
package com.peldavan.mi.decorator.jms;

import java.util.HashMap;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

public class FedexJmsCommon {

	public static org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(FedexJmsCommon.class);
	protected java.util.Map topics = new HashMap();
	protected java.util.Map queues = new HashMap();
	protected String serverName;
	protected Object objectDelegate;
	protected Session session = null;
	public fxJMSClient jmsClient;
	protected String providerUrl;
	protected String lookupName;
	protected String applicationId;

	/**
	 * jmsClient must be non-null here, since its ID is read at once.
	 */
	public FedexJmsCommon(Object objectDelegate, fxJMSClient jmsClient, Session session) {
		this.objectDelegate = objectDelegate;
		this.jmsClient = jmsClient;
		this.applicationId = jmsClient.getID();

		// A decorated session is unwrapped, so session is always the provider session itself.
		if (session instanceof FedexJmsSession) {
			this.session = ((FedexJmsSession) session).delegate;
		} else {
			this.session = session;
		}
	}

	/**
	 * Leaves objectDelegate and session null, so setObjectDelegate has to be called before
	 * hashCode or getDecoratorDesc.
	 */
	public FedexJmsCommon(fxJMSClient jmsClient, String providerUrl, String lookupName) {
		this.providerUrl = providerUrl;
		this.lookupName = lookupName;
		this.jmsClient = jmsClient;
	}


	/**
	 * Falls back to "\n" when the line.separator property is not set.
	 */
	public static String getNewLine() {
		String s = System.getProperty("line.separator");
		if (s == null)
			return "\n";
		else
			return s;
	}

	protected String getFedexjmsVersion() {
		StringBuffer sb = new StringBuffer();
		sb.append( "7.1.3" );
		sb.append( ' ' );
		sb.append( "02/11/2016" );
		return sb.toString();
	}

	/**
	 * Produces, for example, "[pkg.Sub(version)] ", a line break, then " decorating [provider
	 * class] [provider toString]".
	 */
	protected String getDecoratorDesc() {
		return '[' + getClass().getName() + "(" + this.getFedexjmsVersion() + ")] " +
		getNewLine() + " decorating [" + objectDelegate.getClass().getName() + "] [" + objectDelegate.toString() + ']';
	}

	/**
	 * MessageConsumer is tested first, so an object that implements both interfaces gets 10; any
	 * other object gets -1 and a debug log.
	 */
	protected int getRole(Object jmsObject) {
		int role = -1;

		if (jmsObject instanceof javax.jms.MessageConsumer)
			role = 10;
		else if (jmsObject instanceof javax.jms.MessageProducer)
			role = 20;
		else {
			logger.debug("Could not determine Role from " + jmsObject.getClass().getName() + " Returning " + role);
		}

		return role;
	}

	/**
	 * Only Queue is tested, so every non-null destination that is not a Queue, a Topic included,
	 * gets 40; null gets -1.
	 */
	protected int getDestinationType(Destination destination) {
		int destType = -1;

		if (destination != null) {
			if (destination instanceof Queue)
				destType = 30;
			else
				destType = 40;
		} else
			logger.debug("Could not determine DestinationType from " + destination + " Returning " + destType);

		return destType;
	}

	protected void setObjectDelegate(Object objectDelegate) {
		this.objectDelegate = objectDelegate;
	}

	/**
	 * Hashing follows the wrapped object, so two decorators of the same delegate hash alike.
	 */
	@Override
	public int hashCode() {
		return objectDelegate.hashCode();
	}

	@Override
	public String toString() {
		// With no delegate, falls back to the class name and its superclass.
		if (objectDelegate != null)
			return getClass().getPackage().getName() + " wrapped: " + objectDelegate.toString();
		else
			return getClass().getName() + " : " + getClass().getSuperclass().toString();
	}

	/**
	 * Returns "" for null, for a destination that is neither Queue nor Topic, and when reading the
	 * name throws, which is only logged at info.
	 */
	public String buildDestinationName(Destination dest) {
		if (dest == null) {
			return "";
		} else {
			try {
				if (dest instanceof Queue)
					return ((Queue) dest).getQueueName();
				else if (dest instanceof Topic)
					return ((Topic) dest).getTopicName();
			} catch (javax.jms.JMSException e) {
				logger.info(e.toString());
			}
		}

		return "";
	}

	/**
	 * Only decorator destinations are unwrapped; provider destinations pass through unchanged.
	 */
	public Destination getDelegateDestination( Destination destination ) throws javax.jms.JMSException {
		if ( destination instanceof FedexJmsDestination ) {
			setDelegateIfNull( (FedexJmsDestination) destination );
			destination = ((FedexJmsDestination) destination).getDelegate();
		}
		return destination;
	}

	/**
	 * Same unwrapping as getDelegateDestination, limited to decorator topics.
	 */
	public Topic getDelegateTopic( Topic topic ) throws javax.jms.JMSException {
		if ( topic instanceof FedexJmsTopic ) {
			setDelegateIfNull( (FedexJmsDestination) topic );
			topic = (Topic) ((FedexJmsTopic) topic).getDelegate();
		}
		return topic;
	}

	/**
	 * Same unwrapping as getDelegateDestination, limited to decorator queues.
	 */
	public Queue getDelegateQueue( Queue queue ) throws javax.jms.JMSException {
		if ( queue instanceof FedexJmsQueue ) {
			setDelegateIfNull( (FedexJmsDestination) queue );
			queue = (Queue) ((FedexJmsQueue) queue).getDelegate();
		}
		return queue;
	}

	/**
	 * Creates the provider destination once, from the looked-up destination name, without a
	 * session (a connection consumer has none). Later calls return at once. Anything that is not
	 * a Topic is built as a queue.
	 */
	private void setDelegateIfNull( FedexJmsDestination fedexJmsDestination ) throws JMSException {
		if ( fedexJmsDestination.delegate != null ) {
			return;
		}

		try {
			if ( fedexJmsDestination instanceof Topic ) {
				// The client flag chooses the ActiveMQ classes; otherwise the other provider's
				// class is used. Both are loaded by name, so neither provider jar is needed to
				// compile this class.
				if (jmsClient.getUseActiveMQFlag()) {
					fedexJmsDestination.delegate = (javax.jms.Destination) Class.forName("org.apache.activemq.command.ActiveMQTopic")
						.getConstructor(String.class).newInstance( fedexJmsDestination.ldapLookupInfo.getFxClientDestinationName() );
				} else {
					Class tibTopicClass = Class.forName("com.tibco.tibjms.TibjmsTopic");
					Class[] argsClassArray = new Class[] { String.class };
					Object[] argsObjectArray = new Object[] {
						fedexJmsDestination.ldapLookupInfo.getFxClientDestinationName() };
					fedexJmsDestination.delegate = (javax.jms.Destination)
						tibTopicClass.getConstructor(argsClassArray).newInstance(argsObjectArray);
				}
			} else {
				if (jmsClient.getUseActiveMQFlag()) {
					fedexJmsDestination.delegate = (javax.jms.Destination) Class.forName("org.apache.activemq.command.ActiveMQQueue")
						.getConstructor(String.class).newInstance( fedexJmsDestination.ldapLookupInfo.getFxClientDestinationName() );
				} else {
					Class tibQueueClass = Class.forName("com.tibco.tibjms.TibjmsQueue");
					Class[] argsClassArray = new Class[] { String.class };
					Object[] argsObjectArray = new Object[] {
						fedexJmsDestination.ldapLookupInfo.getFxClientDestinationName() };
					fedexJmsDestination.delegate = (javax.jms.Destination)
						tibQueueClass.getConstructor(argsClassArray).newInstance(argsObjectArray);
				}
			}			

		} catch (Exception e ) {
			// Any reflection failure, such as a missing class or constructor, surfaces as a
			// JMSException carrying only the original exception's text, without its cause.
			throw new JMSException( e.toString() );
		}
	}

}
