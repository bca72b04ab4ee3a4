/*
 * Wraps each ServerSession taken from the delegate pool in a new FedexJmsServerSession, so its
 * getSession yields the vendor session unwrapped from its FedexJmsSession.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

public class FedexJmsServerSessionPool implements ServerSessionPool {

	ServerSessionPool delegate;
	
	public FedexJmsServerSessionPool(ServerSessionPool sessionPool) {
		this.delegate = sessionPool;
	}
	
	public ServerSession getServerSession() throws JMSException {
		ServerSession serverSession = this.delegate.getServerSession();
		return new FedexJmsServerSession(serverSession);
	}

}
