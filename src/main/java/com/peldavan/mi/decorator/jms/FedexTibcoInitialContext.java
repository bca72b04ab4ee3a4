/*
 * Acts as a JNDI initial-context factory: it logs the supplied environment with the credentials
 * value masked, requires PROVIDER_URL to be set, and returns a FedexTibcoContext bound to that
 * URL.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FedexTibcoInitialContext implements InitialContextFactory
{
	public static Logger logger=null;

	public FedexTibcoInitialContext()
	{
		// The static logger is set by the first instance and then shared; getInitialContext
		// depends on it being set, which holds because an instance must exist to call it.
		if (logger == null)
		{
			logger = LogManager.getLogger(FedexTibcoInitialContext.class);
		}
	}

	public Context getInitialContext(Hashtable environment)
	throws NamingException
	{
		// mask credentials before logging the environment
		Hashtable loggedEnvironment = new Hashtable(environment);
		if (loggedEnvironment.containsKey(Context.SECURITY_CREDENTIALS))
		{
			loggedEnvironment.put(Context.SECURITY_CREDENTIALS, "********");
		}
		logger.info("InitalContext Envirnonment: "+loggedEnvironment.toString());

		// A PROVIDER_URL value that is not a String fails this cast with ClassCastException rather
		// than NamingException.
		String providerURL = (String)environment.get(Context.PROVIDER_URL);
		if (providerURL == null)
		{
			NamingException ne = new NamingException("The name/value pair: Context.PROVIDER_URL ("+Context.PROVIDER_URL+") must be properly set in the JNDI properties.");
			logger.error(ne);
			throw ne;
		}
		return new FedexTibcoContext(providerURL);
	}

	public static void main(String[] args)
	{
		// Only constructs an instance, which sets up the logger.
		new FedexTibcoInitialContext();
	}
}
