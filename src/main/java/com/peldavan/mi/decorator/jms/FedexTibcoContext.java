/*
 * Serves JNDI lookups and listings for one provider URL, reading from a directory server at that
 * URL; most other Context operations throw UnsupportedOperationException. lookup goes through
 * Ldap.lookup with the stored URL. list(Name) opens a fresh LDAP directory context for each call
 * and closes it before returning, so the context itself holds no connection between calls.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

public class FedexTibcoContext implements Context
{
	/**
	 * Set once by the constructor and passed to every lookup and listing.
	 */
	private String providerUrl;
	/**
	 * Returned as-is by getEnvironment; nothing in this class adds to it, and addToEnvironment
	 * throws.
	 */
	Hashtable hashtable = new Hashtable();

	/**
	 * Package-private, so instances come from code in this package, such as the initial-context
	 * factory, which passes the provider URL.
	 */
	FedexTibcoContext(String providerUrl)
	{
		this.providerUrl = providerUrl;
	}

	public Object addToEnvironment(String propName, Object propVal)
	throws NamingException
	{
		// Unsupported operations throw the unchecked UnsupportedOperationException, not
		// NamingException, so a caller that only catches NamingException will not catch them.
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: addToEnvironment(String propName, Object propVal)");
	}

	public void bind(Name name, Object obj)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: bind(javax.naming.Name name, Object obj)");
	}

	public void bind(String name, Object obj)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: bind(String name, Object obj)");
	}

	/**
	 * Nothing to release: list opens and closes its own directory context, and lookup keeps no
	 * connection here.
	 */
	public void close()
	throws NamingException
	{
	}

	public Name composeName(Name name, Name prefix)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: composeName(javax.naming.Name name, javax.naming.Name prefix)");
	}

	public String composeName(String name, String prefix)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: composeName(String name, String prefix)");
	}

	public Context createSubcontext(Name name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: createSubcontext(javax.naming.Name name)");
	}

	public Context createSubcontext(String name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: createSubcontext(String name)");
	}

	public void destroySubcontext(Name name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: destroySubcontext(javax.naming.Name name)");
	}

	public void destroySubcontext(String name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: destroySubcontext(String name)");
	}

	/**
	 * Returns the live table rather than a copy, so changes a caller makes to it are visible to
	 * later getEnvironment calls.
	 */
	public Hashtable getEnvironment()
	throws NamingException
	{
		return hashtable;
	}

	public String getNameInNamespace()
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: getNameInNamespace()");
	}

	public NameParser getNameParser(Name name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: getNameParser(javax.naming.Name name)");
	}

	public NameParser getNameParser(String name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: getNameParser(String name)");
	}

	/**
	 * Only the Name overload of list is supported; a caller with a string name must build a Name
	 * first.
	 */
	public NamingEnumeration list(String name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: list(String name)");
	}

	public NamingEnumeration list(Name name)
	throws NamingException
	{
		// The environment is rebuilt on each call from the stored URL, with the JDK's LDAP context
		// factory, so no settings are shared between calls.
		Hashtable properties = new Hashtable();
		properties.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		properties.put(Context.PROVIDER_URL, providerUrl);
		InitialDirContext ctx = new InitialDirContext(properties);
		try
		{
			return ctx.list(name);
		}
		finally
		{
			// the enumeration keeps what it needs until it is done
			ctx.close();
		}
	}

	public NamingEnumeration listBindings(String name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: listBindings(String name)");
	}

	public NamingEnumeration listBindings(Name name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: listBindings(javax.naming.Name name)");
	}

	/**
	 * Each lookup passes the stored provider URL along with the name, so this context needs no
	 * connection of its own.
	 */
	public Object lookup(String name)
	throws NamingException
	{
		return Ldap.lookup(providerUrl, name);
	}

	public Object lookup(Name name)
	throws NamingException
	{
		// The Name is flattened with toString and handled by the String overload, so both
		// overloads behave the same.
		return lookup(name.toString());
	}

	public Object lookupLink(Name name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: lookupLink(javax.naming.Name name)");
	}

	public Object lookupLink(String name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: lookupLink(String name)");
	}

	/**
	 * Accepts the call and does nothing, so no binding is stored; the Name overload of rebind
	 * throws instead.
	 */
	public void rebind(String name, Object obj)
	throws NamingException
	{
	}

	public void rebind(Name name, Object obj)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: rebind(javax.naming.Name name, Object obj)");
	}

	public Object removeFromEnvironment(String propName)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: removeFromEnvironment(String propName)");
	}

	public void rename(Name oldName, Name newName)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: rename(javax.naming.Name oldName, javax.naming.Name newName)");
	}

	public void rename(String oldName, String newName)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: rename(String oldName, String newName)");
	}

	public void unbind(String name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: unbind(String name)");
	}

	public void unbind(Name name)
	throws NamingException
	{
		throw new UnsupportedOperationException(FedexTibcoContext.class.getName() + " does not support method: unbind(javax.naming.Name name)");
	}
}
