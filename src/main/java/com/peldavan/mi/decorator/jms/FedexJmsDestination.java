package com.peldavan.mi.decorator.jms;

import javax.jms.Destination;

/**
 * Wraps a vendor destination that is attached after construction. Until setDelegate is called,
 * delegate is null and name lookups fall back to ldapLookupInfo.
 */
public class FedexJmsDestination implements Destination {
	protected fxClientDestination ldapLookupInfo;  // objects originally looked up in LDAP
	protected Destination delegate;  // holds on to destination from vendor provider
	private String providerURL;  // holds either activemq or tibco ems URL
	
	public FedexJmsDestination(fxClientDestination ldapLookupInfo, String providerURL) {
		this.ldapLookupInfo = ldapLookupInfo;
		this.delegate = null;  // wired in later through setDelegate
		this.providerURL = providerURL;
	}
	
	public String getLookupString() {
		return ldapLookupInfo.getLookupName();
	}
	
	/**
	 * Placeholder text is returned while no vendor destination is attached.
	 */
	public String toString() {
		if(delegate != null)
			return delegate.toString();
		else
			return "TBD: Tibco or ActiveMQ Destination";  // return until delegate is wired in
	}
	
	public Destination getDelegate() {
		return delegate;
	}
	
	public void setDelegate(Destination destination) {
		delegate = destination;
	}

	public String getProviderURL() {
		return providerURL;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

}
