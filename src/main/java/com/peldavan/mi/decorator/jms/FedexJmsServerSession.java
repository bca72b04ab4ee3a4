/*
 * Wraps a vendor ServerSession. getSession casts the delegate's session to FedexJmsSession and
 * returns the vendor session held inside it, so any other Session type fails with
 * ClassCastException.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.Session;

public class FedexJmsServerSession implements ServerSession {

	protected ServerSession delegate;
	
	public FedexJmsServerSession(ServerSession serverSession) {
		this.delegate = serverSession;
	}

	public Session getSession() throws JMSException {
		FedexJmsSession fedexJmsSession = (FedexJmsSession) delegate.getSession();
		return fedexJmsSession.delegate;
	}

	public void start() throws JMSException {
		delegate.start();
	}

}
