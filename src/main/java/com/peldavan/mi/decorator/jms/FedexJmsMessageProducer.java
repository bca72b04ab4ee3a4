/*
 * Decorates a vendor MessageProducer so that delivery mode, time to live, compression and
 * preserve-undelivered come from the client configuration rather than from the caller, and sends
 * can be throttled. The constructor reads these settings from the client and pushes mode, time to
 * live and priority onto the peer. Each send checks the throttle, unwraps a proxied message,
 * converts it to the target vendor's type where needed, sets the two vendor boolean properties and
 * forwards it, mapping any given destination to the vendor's own. The JMS 2.0 completion-listener
 * sends and the delivery delay methods throw instead.
 */
package com.peldavan.mi.decorator.jms;

import com.peldavan.ess.util.GovernTPS;

import java.lang.reflect.Proxy;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FedexJmsMessageProducer extends FedexJmsCommon implements MessageProducer {
	public static Logger logger = LogManager.getLogger(FedexJmsMessageProducer.class);

	protected MessageProducer peer;
	/**
	 * These two configured values replace the caller's in setDeliveryMode, setTimeToLive and the
	 * sends that take explicit mode and time to live.
	 */
	private long decoratedTimeToLive = 0;
	private int decoratedDeliveryMode = DeliveryMode.PERSISTENT;
	/**
	 * Both defaults are overwritten in the constructor from the client settings and are applied
	 * per message, not on the peer.
	 */
	private boolean usingMessageCompression = true;
	private boolean usingPreserveUndelivered = false;
	private GovernTPS governTPS = new GovernTPS();  // sets no TPS, can set later.
	
	FedexJmsMessageProducer(MessageProducer messageProducer, fxJMSClient jmsClient, String destinationName, Destination destination, String serverName, Session session) {
		super(messageProducer, jmsClient, session);
		this.peer = messageProducer;
		this.serverName = serverName;
		
		// Each setting has its own try block, so a JMSException on one is only logged and the
		// following settings are still applied; the decorated field keeps the client's value even
		// when the peer rejected it.
		try {
			decoratedDeliveryMode = jmsClient.getFxJMSClientDeliveryModeAsInt();
			peer.setDeliveryMode(decoratedDeliveryMode);
		} catch (JMSException e) {
			logger.error(e.toString());
		}
		
		try {
			decoratedTimeToLive = jmsClient.getFxClientTimeToLive();
			peer.setTimeToLive(decoratedTimeToLive);
		} catch (JMSException e) {
			logger.error(e.toString());
		}
		
		try {
			peer.setPriority(jmsClient.getFxJMSClientPriority());
		} catch (JMSException e) {
			logger.error(e.toString());
		}
		
		usingMessageCompression = jmsClient.getFxJMSClientCompress();
		usingPreserveUndelivered = jmsClient.getFxJMSClientPreserveUndelivered();
		// set throttle as there is a non-null value
		if(jmsClient.getFxClientMaxSendsPerSecond() != null)
			governTPS.setTPS(jmsClient.getFxClientMaxSendsPerSecond());
		logger.debug("constructor exiting...");
	}

	public void setDisableMessageID(boolean value) throws JMSException {
		peer.setDisableMessageID(value); // turn on/off message ID
	}

	public boolean getDisableMessageID() throws JMSException {
		return peer.getDisableMessageID();
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		peer.setDisableMessageTimestamp(value);
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		return peer.getDisableMessageTimestamp();
	}

	/**
	 * The argument is ignored: the mode read from the client is re-applied, so a caller cannot
	 * change it.
	 */
	public void setDeliveryMode(int deliveryMode) throws JMSException {
		peer.setDeliveryMode(decoratedDeliveryMode);
	}

	public int getDeliveryMode() throws JMSException {
		return peer.getDeliveryMode();
	}

	/**
	 * Priority, unlike delivery mode and time to live, is taken from the caller.
	 */
	public void setPriority(int defaultPriority) throws JMSException {
		peer.setPriority(defaultPriority);
	}

	public int getPriority() throws JMSException {
		return peer.getPriority();
	}

	/**
	 * The argument is ignored and the configured time to live is re-applied.
	 */
	public void setTimeToLive(long timeToLive) throws JMSException {
		peer.setTimeToLive(decoratedTimeToLive);
	}

	public long getTimeToLive() throws JMSException {
		return peer.getTimeToLive();
	}

	public Destination getDestination() throws JMSException {
		return peer.getDestination();
	}
	
	public void close() throws JMSException {
		peer.close();
	}

	/**
	 * The throttle check comes first. A message that is a java.lang.reflect.Proxy is replaced by
	 * the real message it carries in the __FedexJMSInteralObject object property, and it is
	 * converted and stamped before the peer sends it to the producer's own destination.
	 */
	public void send(Message messageParm) throws JMSException {
		governTPS.check();
		Message message = (messageParm instanceof Proxy ? (Message) messageParm.getObjectProperty("__FedexJMSInteralObject") : messageParm);
		message = convertAndOrSetDecoratedMessageProperties(message);
		peer.send(message);
	}

	/**
	 * Only priority is used from the arguments; deliveryMode and timeToLive are swapped for the
	 * configured values.
	 */
	public void send(Message messageParm, int deliveryMode, int priority, long timeToLive) throws JMSException {
		governTPS.check();
		Message message = (messageParm instanceof Proxy ? (Message) messageParm.getObjectProperty("__FedexJMSInteralObject") : messageParm);
		message = convertAndOrSetDecoratedMessageProperties(message);
		peer.send(message, decoratedDeliveryMode, priority, decoratedTimeToLive);
	}

	/**
	 * The caller's destination, which may be a decorated FedexJmsDestination, is mapped by the
	 * base class to the vendor destination before sending.
	 */
	public void send(Destination destination, Message messageParm) throws JMSException {
		governTPS.check();
		Message message = (messageParm instanceof Proxy ? (Message) messageParm.getObjectProperty("__FedexJMSInteralObject") : messageParm);
		message = convertAndOrSetDecoratedMessageProperties(message);
		peer.send(super.getDelegateDestination(destination), message);
	}

	public void send(Destination destination, Message messageParm, int deliveryMode, int priority, long timeToLive) throws JMSException {
		governTPS.check();
		Message message = (messageParm instanceof Proxy ? (Message) messageParm.getObjectProperty("__FedexJMSInteralObject") : messageParm);
		message = convertAndOrSetDecoratedMessageProperties(message);
		peer.send(super.getDelegateDestination(destination), message, decoratedDeliveryMode, priority, decoratedTimeToLive);
	}

	/**
	 * Passes this producer's client, session and flags to the shared static routine.
	 */
	private Message convertAndOrSetDecoratedMessageProperties(Message messageParm) throws JMSException {
		return convertAndOrSetDecoratedMessageProperties(messageParm, jmsClient, session, usingMessageCompression, usingPreserveUndelivered);
	}

	/**
	 * The same for any producer: the virtual producer passes its own client, session and flags.
	 */
	static Message convertAndOrSetDecoratedMessageProperties(Message messageParm, fxJMSClient jmsClient, Session session,
			boolean usingMessageCompression, boolean usingPreserveUndelivered) throws JMSException {
		Message message;  // holder for message which might be converted
		boolean propertyExists;
		boolean propertyValue;
		// FedEx Decorator Properties for ActiveMQ or TIBCO Compression Flag and Preserve_Undelivered
		boolean isTibcoMessageFlag = messageParm.getClass().getName().contains("Tibjms");  // class based on TIBCO otherwise assume activemq
		// Vendor is detected by the class name containing "Tibjms". A TIBCO message for a TIBCO
		// target is kept, and returned untouched unless properties-on-send is set. An ActiveMQ
		// message for an ActiveMQ target is returned untouched. Any cross-vendor case is converted
		// to the target vendor's type and always gets the properties; for example, an ActiveMQ
		// message with the ActiveMQ flag off becomes a TIBCO message and is then stamped.
		if (isTibcoMessageFlag && !jmsClient.getUseActiveMQFlag()) {
			message = messageParm;  // message doesn't need to be converted .
			if (!jmsClient.getSetPropertiesOnSendFlag())
				return message;
		}
		else {
			if (!isTibcoMessageFlag && jmsClient.getUseActiveMQFlag())
				return messageParm;  // ActiveMQ message for ActiveMQ, sent unchanged
			// the message should get converted to the proper JMS Vendor message type (Tibco or ActiveMQ)
			message = fxJMSClient.convertVendorMessage(messageParm, jmsClient.getUseActiveMQFlag(), session);
		}
		// For each property, a true flag sets it to true unless it is already true, and a false
		// flag sets it to false only if it is present and true, so an absent property stays
		// absent. For example, compression off on a message without JMS_TIBCO_COMPRESS sets
		// nothing.
		try {
			propertyExists = message.propertyExists("JMS_TIBCO_COMPRESS");
			propertyValue = false;
			if(propertyExists)
				propertyValue = message.getBooleanProperty("JMS_TIBCO_COMPRESS");
			if(usingMessageCompression) {
				if(!propertyValue)
					message.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
			}
			else {
				if(propertyExists && propertyValue)
					message.setBooleanProperty("JMS_TIBCO_COMPRESS", false);
			}
			propertyExists = message.propertyExists("JMS_TIBCO_PRESERVE_UNDELIVERED");
			propertyValue = false;
			if(propertyExists)
				propertyValue = message.getBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED");
			if(usingPreserveUndelivered) {
				if(!propertyValue)
					message.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
			}
			else {
				if(propertyExists && propertyValue)
					message.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", false);
			
			}
		} catch (JMSException e) {
			// The message is still returned and sent; if the compression property throws,
			// preserve-undelivered is not touched.
			logger.error("Unable to set FedEx JMS internal MessageProperty"+e.toString());
		}
		return message;
	}
	
	
	/**
	 * Delivery mode prints as NON_PERSISTENT only for that constant; any other value prints as
	 * PERSISTENT.
	 */
	public String toString() {
		return super.getDecoratorDesc() + 
				" FedexJMSProducer " + 
				"[NON-Overridable Compress: " + usingMessageCompression + 
				"] [NON-Overridable PreserveUnDelivered: " + usingPreserveUndelivered + 
				"] [NON-Overridable TimeToLive: " + decoratedTimeToLive + 
				"] [NON-Overridable DeliveryMode: " + (decoratedDeliveryMode == DeliveryMode.NON_PERSISTENT ? "DeliveryMode.NON_PERSISTENT" : "DeliveryMode.PERSISTENT")+ "]"; 
	}

	/**
	 * JMSRuntimeException is unchecked, so callers that catch only JMSException will not catch it.
	 */
	@Override
	public void send(Message arg0, CompletionListener arg1) throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	@Override
	public void send(Destination arg0, Message arg1, CompletionListener arg2) throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	@Override
	public void send(Message arg0, int arg1, int arg2, long arg3, CompletionListener arg4) throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	@Override
	public void send(Destination arg0, Message arg1, int arg2, int arg3, long arg4, CompletionListener arg5) throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	@Override
	public long getDeliveryDelay() throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	@Override
	public void setDeliveryDelay(long arg0) throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

}
