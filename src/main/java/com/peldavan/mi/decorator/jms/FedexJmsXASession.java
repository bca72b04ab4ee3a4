/*
 * Wraps an XA session: getSession returns the wrapper itself, while getXAResource hands out the
 * peer's own resource, so a transaction manager enlists the real session.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * This is a wrapper for XASession
 *
 */
public class FedexJmsXASession extends FedexJmsSession implements XASession {

	private XASession peerRef;

	public FedexJmsXASession(XASession peerRef, fxJMSClient jmsClient, String serverName, FedexJmsConnection parentConnection, int acknowledgeMode) {
		super(peerRef, jmsClient, serverName, parentConnection, acknowledgeMode);

		this.peerRef = peerRef;
	}

	@Override
	public Session getSession() throws JMSException {
		return this;
	}

	@Override
	public XAResource getXAResource() {
		return peerRef.getXAResource();
	}
}
