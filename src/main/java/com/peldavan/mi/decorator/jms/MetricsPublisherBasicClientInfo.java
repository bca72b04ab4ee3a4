package com.peldavan.mi.decorator.jms;

import com.peldavan.ess.util.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
	Class used to send basic client JMS info to a metrics destination.
 **/
public class MetricsPublisherBasicClientInfo
{	
	/// log4j logger so newLD classes can use the log4j logging framework.
	public static Logger	logger = LogManager.getLogger(MetricsPublisherBasicClientInfo.class);
	
	/**
	 * Set on every run of CreateProducer and read when the XML row is built.
	 */
	private static String LOCALHOSTNAME;

	private static ConnectionFactory connectionFactory;

	/**
	 * True from just before the metrics connection is created until close() closes it. While true,
	 * SendClientInfo returns without recording the lookup name.
	 */
	private static boolean metricPublishInProgress = false;
	
	private static Connection metricsConnection;   ///< connection used to send metrics messages.

	private static Session session;   ///< session used to send metrics messages.

	private static MessageProducer producer; ///< message producer used to send metrics messages.
	
	/**
	 * Held by both the caller and the send thread, so at most one publish touches the static state
	 * at a time.
	 */
	private static Object jmsClientInfoMutex = new Object();
	
	private static BytesMessage bytesMessage;		///< bytes message used to send the basic client info data.
	
	/**
	 * Names are never removed, so each lookup name is published at most once per class loader,
	 * even if its send fails.
	 */
	private static HashSet<String> ldapLookupKeyHashSet = new HashSet<String>();   ///< Hash set to speed operations on existing lookup names.

	private static Message message = null;   ///< Message instance used to decrypt passwords from config file.

	/**
		Private contructor - no instances of this class are allowed.
	 **/
	private MetricsPublisherBasicClientInfo()
	{
	}
	
	/**
		Sends the JMS client info to the metrics destination, once per lookup name.

		@param jmsClientInfo	The fxJMSClient instance.
	    @param clientConnection	The javax.jms.Connection instance (not wrapper) to use for this operation.
 		@param userId The userId parm used by the application app
	    
    **/
	@SuppressWarnings("unchecked")	//	suppress checked cast
	public static void SendClientInfo(final fxJMSClient jmsClientInfo, final Connection clientConnection, final String userId)
	{
		synchronized (jmsClientInfoMutex)
		{
			if (metricPublishInProgress)
			{
				return;
			}

			logger.debug("Method called for possible new lookup: " + jmsClientInfo.getLookupName());
			
			String ldapLookupKey = jmsClientInfo.getLookupName();
			
			if(ldapLookupKeyHashSet.contains(ldapLookupKey))
			{
				// don't do anything if the lookup key already exists in the hash.
				return;
			}
			
			// Recorded before the thread runs, so a failed send is never retried for this name.
			ldapLookupKeyHashSet.add(ldapLookupKey);
			
			// Send metrics on a daemon thread of its own.
			Runnable sendMetricsRunnable = new Runnable()
			{
				public void run()
				{
					// The send thread waits here until the caller leaves its own synchronized
					// block.
					synchronized (jmsClientInfoMutex)
					{
						// A missing or unreadable config file throws RuntimeException out of run,
						// which ends this thread.
						if (!CreateProducer(jmsClientInfo))
						{
							return;
						}
						
						try
						{
							sendRow(jmsClientInfo, clientConnection, userId);
						}
						catch (JMSException e)
						// just consume the exception.
						{}
						finally
						{
							// Runs after both success and failure, so every publish uses a new
							// connection, session and producer.
							close();
						}
					}
				}
			};

			Thread sendMetricsThread = new Thread(sendMetricsRunnable, "fedexJmsSendMetricsThread");
			// A daemon thread does not keep the JVM running at exit.
			sendMetricsThread.setDaemon(true);
			sendMetricsThread.start();
		}
	}

	/**
		Used to create the message producer.
   
		@param jmsClientInfo	The fxJMSClient instance.
	
	    @return	true indicates no errors and producer was created.
    **/
	private static boolean CreateProducer(fxJMSClient jmsClientInfo)
	{
		/* **************************************************************
		 	Get resource info for client info from config file.
		   ************************************************************** */

		Properties lookupKeys = new Properties();
		
		// the config file is loaded from our own jar.
		InputStream inputStream = jmsClientInfo.getClass().getClassLoader().getResourceAsStream(
			"com/peldavan/mi/decorator/jms/newMetric.config");
				
		// getResourceAsStream returns null when the resource is not on the class path.
		if(inputStream == null)
		{
			logger.error("Failed to load newMetric.config from fedexjms.jar.");			
			throw new RuntimeException("Failed to load newMetric.config from fedexjms.jar.");
		}
		
 		try
		{
 			lookupKeys.load(inputStream);
 			inputStream.close();
		}
		catch (IOException ioe)
		{
			logger.error("Failed to load newMetric.config from fedexjms.jar."+" IO error: "+ioe);			
			throw new RuntimeException("Failed to load newMetric.config from fedexjms.jar."+" IO error: "+ioe);
		}

		Attributes clientInfoServerAttributes = null;
		Attributes clientInfoDestinationAttributes = null;
		
		InitialDirContext ctx = null;

		String providerUrl;
		String pwd = null;
		String user = null;
		String passwordBytes = null;
		String destType;

		/* **************************************************************
			Use the provider URL being used by the client to choose
			the LDAP server holding the metrics connection factory and
			destination.
		   ************************************************************** */
		providerUrl = jmsClientInfo.getProviderURL();
  		
		// If we are using a provider URL for our local FS file schema, then map it to our test ldap
		// server, which -DFEDEXJMS_METRICS_LDAP_URL can name instead.
  		if(providerUrl.startsWith("file://"))
  		{
  			providerUrl = System.getProperty("FEDEXJMS_METRICS_LDAP_URL", "ldap://ldaptest.corp.example:389/ou=messaging,dc=corp,dc=example,dc=com");
  		}
  		
  		try
		{	
	       // Make call to LDAP server.
	  		Hashtable<String,String> properties = new Hashtable<String,String>();
			
	  		// These are the standard JNDI keys for the initial context factory and provider URL,
	  		// using the JDK's LDAP provider.
	  		properties.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");

			properties.put("java.naming.provider.url",providerUrl);

			ctx = new InitialDirContext(properties);

			clientInfoServerAttributes = ctx.getAttributes(
				lookupKeys.getProperty("clientInfoConnectionFactory"));
			
			clientInfoDestinationAttributes = ctx.getAttributes(
					lookupKeys.getProperty("clientInfoDestination"));
			
			// Get the value of a particular attribute for the Server.
	        Attribute serverURLAttrib = clientInfoServerAttributes.get("fxJMSClientServerURL");
	        String serverURL = (String)serverURLAttrib.get(); 
	        
			// Get the value of a particular attribute for the Destination.
	        Attribute destAttrib = clientInfoDestinationAttributes.get("fxClientDestinationName");
	        String dest = (String)destAttrib.get(); 
	        
			// Get the value of a particular attribute for the Destination.
	        Attribute destTypeAttrib = clientInfoDestinationAttributes.get("fxClientDestinationType");
	        destType = (String)destTypeAttrib.get();
		}
		catch(NamingException namingExcp)
		{
	        logger.info("Name not found exception lookup up "+
	        			lookupKeys.getProperty("clientInfoConnectionFactory")+
	        			" or "+
	        			lookupKeys.getProperty("clientInfoDestination")+
	        			". Error: "+
	        			namingExcp);
	        // Nothing JMS-related has been opened yet, so close() is not needed here.
	        return false;
		}
		finally
		{
	        if (ctx != null)
	        {
	            try
	            {
	                ctx.close();
	            }
	            catch (Exception e)
	            {
	            	// ignore failures closing the context.
	            }
	            logger.info("Closed Context");
	        }			
		}

		// The password is chosen in this order. First, fxClientPassword from LDAP, with
		// fxClientUser if present. Otherwise userId from the config file, with the password equal
		// to the user on hosts containing ldaptest or ldapdev, and encoded bytes from the config
		// elsewhere.
		try
		{
			Attribute pwdAttrib = clientInfoServerAttributes.get("fxClientPassword");
				
			if(pwdAttrib!=null)
			{	
				pwd = (String)pwdAttrib.get(); 
				
				user = null;
				Attribute userAttrib = clientInfoServerAttributes.get("fxClientUser");
				
				if(userAttrib != null)
				{	
					user = (String)userAttrib.get(); 
				}
			}
			else
			{
				user = lookupKeys.getProperty("userId");
				
				if(providerUrl.contains("ldaptest") ||
				   providerUrl.contains("ldapdev"))
				{
					pwd = user;
				}
				else
				{
					passwordBytes =  lookupKeys.getProperty("passwordBytes");
				}
			}
		}
		catch(NamingException namingExcp)
		{
	        logger.info("Name not found exception lookup up name or pwd, ignoring: " + namingExcp);
		}
		
		try
		{
			// Looked up on every publish; on failure the text starts with "UNKNOWN - ".
			LOCALHOSTNAME = InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch (Throwable t)
		{
			logger.debug(t);
			LOCALHOSTNAME= "UNKNOWN - " + t.getMessage();
		}
		
		try 
		{
			fxJMSClient jmsClientInfoForMetrics = new fxJMSClient(clientInfoServerAttributes);

			jmsClientInfoForMetrics.setProviderURL(providerUrl);

			jmsClientInfoForMetrics.verifyAndSetAttributeValues();
			
			connectionFactory =
					new FedexJmsConnectionFactory(jmsClientInfoForMetrics, null, "ConnectionFactory");
					
			// Set before connecting; from here on only close() clears it.
			metricPublishInProgress = true;
			
			// A null or empty user connects without credentials, and any password found is
			// ignored.
			if (user != null && user.length() > 0)
			{
				if(passwordBytes != null)
				{
					metricsConnection = connectionFactory.createConnection(
							user, decryptPassword(passwordBytes));
				}
				else
				{
					metricsConnection = connectionFactory.createConnection(user, pwd);
				}
			}
			else
			{
				metricsConnection = connectionFactory.createConnection();
			}

			session = metricsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			
			fxClientDestination clientDestinationInfoForMetrics = new fxClientDestination(clientInfoDestinationAttributes);

	    	Destination destination = null;
	    	
			// Any type other than "Queue", compared case-insensitively, becomes a topic.
			if(destType.equalsIgnoreCase("Queue"))
			{
	    		destination = new FedexJmsQueue(clientDestinationInfoForMetrics, providerUrl);
			}
			else
			{
	    		destination = new FedexJmsTopic(clientDestinationInfoForMetrics, providerUrl);
			}
			
			producer = session.createProducer(destination);

			logger.debug("CreatedProducer: " + producer.toString());
		}
		catch(Throwable t)
		{
			// Catches Throwable so partly created connection, session or producer objects are
			// always closed.
			logger.info("MetricsPublisherBasicClientInfo:CreateProducer(): Caught t: "+t.toString());
			close();
			return false;
		}
		
		return true;
	}
	
	/**
		Used to decode the bytes that represent the password.
   
		@param passwordBytesString the bytes for the password separated by commas.
	
	    @return	String representing the decoded password.
    **/
	private static String decryptPassword(String passwordBytesString)
		throws Exception
	{
		// Created on first use and reused for later calls.
		if(message==null)
		{
			char [] security = "DECRYPTION_KEY_PLACEHOLDER".toCharArray();

			message = new Message(security);
		}
		
		// Holds one byte for each comma-separated decimal value. Each is cast to a byte, keeping
		// the low 8 bits, so "200" becomes -56.
		byte[] cipherBytes;
		int index;
		
		// Parse the passed string, separate it out into array
		// so we can decrypt it.

		StringTokenizer tokenizer = new StringTokenizer(
				passwordBytesString, ",");
		cipherBytes = new byte[tokenizer.countTokens()];
		
		index = 0;
		
		while(tokenizer.hasMoreTokens())
		{
			cipherBytes[index] = (byte)Integer.parseInt(tokenizer.nextToken());
			index++;
		}

		// if we got password bytes
		if (cipherBytes != null && cipherBytes.length != 0)
		{
			// Reached only with at least one byte; otherwise decryption is skipped.
			return message.decrypt(cipherBytes);
		}
		else
		{
			return "";
		}
	}

	/**
		Closes the producer, session and metricsConnection objects if they are non-null.  
        Nulls them out so they are not re-used.
	 **/
	private static void close()
	{
		// Closed in reverse order of creation. Each field is nulled in finally even if its close
		// throws, so none is reused.
		if (producer != null)
		{
			try
			{
				producer.close();
				logger.info("Closed FedexJMS-Metrics producer.");
			}
			catch (JMSException jmsExcp)
			{
				logger.warn(jmsExcp);
			}
			finally
			{
				producer = null;
			}
		}

		if (session != null)
		{
			try
			{
				session.close();
				logger.info("Closed FedexJMS-Metrics session");
			}
			catch (JMSException jmsExcp)
			{
				logger.warn(jmsExcp);
			}
			finally
			{
				session = null;
			}
		}

		if (metricsConnection != null)
		{
			try
			{
				metricsConnection.close();
				logger.info("Closed FedexJMS-Metrics metricsConnection " + metricsConnection.toString());
			}
			catch (JMSException jmsExcp)
			{
				logger.warn(jmsExcp);
			}
			finally
			{
				metricsConnection = null;
			}
		}
		// The in-progress flag is cleared only here, also when no connection could be made.
		metricPublishInProgress = false;

	}

	/**
		Used to send the row to the metrics destination.
   
		@param jmsClientInfo	The fxJMSClient instance.
	    @param clientConnection	The Connection instance to use for this operation.
 			@param userId The User Id used in the application
	    @throws JMSException
			Indicates a general JMS error.
    **/
	private static void sendRow(fxJMSClient jmsClientInfo, Connection clientConnection, String userId) throws JMSException
	{
		// The message is rebuilt on the current session just before each send.
		createBytesMessage(jmsClientInfo, clientConnection, userId);

		producer.send(bytesMessage);		

		logger.info("Sent client info message.");

	}

	/**
		Creates the bytes message used to hold the basic info about the client 
        jms app.
   
		@param jmsClientInfo	The fxJMSClient instance.
	    @param clientConnection	The Connection instance to use for this operation.
 			@param userId The User Id used in the application
	    @throws JMSException
			Indicates a general JMS error.
    **/
	private static void createBytesMessage(fxJMSClient jmsClientInfo, Connection clientConnection, String userId) throws JMSException 
	{
		bytesMessage = session.createBytesMessage();
        
		bytesMessage.setStringProperty(
            "FedexJMSDecorator", "unit test");
             
        String newLine = System.getProperty("line.separator");
        
        // The time the row is built, reported as ApplicationStartDate.
        Date date = new Date(System.currentTimeMillis());
        
        // ActiveMQ reports a plain version; other providers report Server=[...] and Client=[...].
        String providerVersion = clientConnection.getMetaData().getProviderVersion();
        
        String providerServerVersion;
		String providerClientVersion;
        
        if (jmsClientInfo.getUseActiveMQFlag())
        {
    		providerServerVersion = providerVersion;
    		providerClientVersion = providerVersion;
        }
        else
        {
            // The server version ends at the first "]" and the client version at the last one. For
            // example, "Server=[a] Client=[b]" gives "a" and "b". The string must contain both
            // markers.
            providerServerVersion =
            	providerVersion.substring(providerVersion.indexOf("Server=[") + 8, providerVersion.indexOf("]"));
            providerClientVersion =
            	providerVersion.substring(providerVersion.indexOf("Client=[") + 8, providerVersion.lastIndexOf("]"));
        }
        
		StringBuffer xmlMessage = new StringBuffer(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine +
                "<JMSClientInfoRoot xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" >" + newLine +
                "  <Hostname>" + LOCALHOSTNAME + "</Hostname>" + newLine +
                "  <ServerConnectionInfo>" + newLine +
                "    <ServerVersion>" + providerServerVersion + "</ServerVersion>" + newLine +
                "    <ClientVersion>" + providerClientVersion + "</ClientVersion>" + newLine
            );
	    
        boolean jmldClientFlag = false;
        
        // A virtual distribution writes one JMSServerURL element per server; any other client
        // writes exactly one.
        if(jmsClientInfo instanceof FedexJmsVirtualDistribution)
		{
	    	jmldClientFlag = true;

			Iterator iter = ((FedexJmsVirtualDistribution)jmsClientInfo).getJmsServAndDestCollection().getIterator();

			while (iter.hasNext())
			{
				xmlMessage.append(
						"    <JMSServerURL>" + ((JMSServAndDestCollection.ServAndDest)iter.next()).fxJMSClientServerURL +
						"</JMSServerURL>" + newLine
		                );
			}
		}
        else
        {
			xmlMessage.append(
					"    <JMSServerURL>" + jmsClientInfo.getFxJMSClientServerURL() +
					"</JMSServerURL>" + newLine
	                );
        }
        
        xmlMessage.append(
                "  </ServerConnectionInfo>" + newLine +
                "  <FedexJMSClientInfo>" + newLine +
                "    <ClientType>" + "FedexJMSDecorator" + "</ClientType>" + newLine +
                "    <Version>" + "7.1.3" + "</Version>" + newLine +
                "    <JMLDTypeConnectionFlag>" + (jmldClientFlag?"1":"0") + "</JMLDTypeConnectionFlag>" + newLine +
                "    <LDAPLookupKey>" + jmsClientInfo.getLookupName() + "</LDAPLookupKey>" + newLine +
                "    <LDAPProviderUrl>" + jmsClientInfo.getProviderURL() + "</LDAPProviderUrl>" + newLine +
                "    <LDAPDataFromLocalCacheFlag>" +
                (jmsClientInfo.getLDAPDataFromLocalCacheFlag()?"1":"0") +
                "</LDAPDataFromLocalCacheFlag>" + newLine +
                "    <UserId>" + userId + "</UserId>" + newLine +
                "  </FedexJMSClientInfo>" + newLine +
                "  <ApplicationStartDate>" + date.toString() + "</ApplicationStartDate>" + newLine +
                "</JMSClientInfoRoot>"
            );
	    
		bytesMessage.writeBytes(xmlMessage.toString().getBytes(StandardCharsets.UTF_8));
	}
}
