/*
 * Checks that the library's initial context factory refuses bad lookups with a NamingException.
 * One case uses a name in neither the fxClientUID= nor the fxClientDestinationUID= form, and the
 * other builds a context with no provider URL. Neither test starts a directory server.
 */
package com.peldavan.mi.decorator.jms;

import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.Test;

public class LookupErrorTest {

	@Test
	public void lookupNameOutsideTheTwoFormsIsRefused() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, FedexTibcoInitialContext.class.getName());
		env.put(Context.PROVIDER_URL, "ldap://localhost:1/ou=messaging,dc=example,dc=com");
		// fail() sits inside the try, but the AssertionError it throws is not a NamingException,
		// so a lookup that succeeds still fails the test.
		try {
			new InitialContext(env).lookup("cn=ORDERS");
			fail("lookup of a name that is neither fxClientUID= nor fxClientDestinationUID= succeeded");
		} catch (NamingException expected) {
		}
	}

	@Test(expected = NamingException.class)
	public void missingProviderUrlIsRefused() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, FedexTibcoInitialContext.class.getName());
		new InitialContext(env).lookup("fxClientUID=ORDERS");
	}
}
