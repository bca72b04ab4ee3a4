/*
 * Loads SSL settings for JMS connection factories from an XML file, named by the FEDEXJMS_SSL_FILE
 * system property or a default path, with a built-in document used when the default file is
 * missing. Each child element of the root becomes a per-factory map; each known property element,
 * looked up in DESCRIPTIONS, has its text converted to the declared type and its key renamed to
 * the value of the matching TibjmsSSL constant, read by reflection. checkForSSL is the entry
 * point: for URLs starting with "ssl" it returns the factory's map or the DEFAULT one, turning any
 * failure into NamingException. sslSampleToStdOut prints a template built from DESCRIPTIONS.
 */
package com.peldavan.mi.decorator.jms;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FedexTibcoSSL
{
	public static Logger logger = LogManager.getLogger(FedexTibcoSSL.class);
	/**
	 * parse substitutes the built-in settings only when the chosen path equals this value and the
	 * file does not exist.
	 */
	private final static String DEFAULT_SSL_FILE = "/etc/fedexjms_ssl.conf";
	private static final String ENABLE_VERIFY_HOSTNAME_DESC = "Name of SSL property specifying if client should verify the common name in the server certificate. It is enabled by default, unless the host verification is disabled. By default, if the EXPECTED_HOST_NAME property is not specified, the client verifies the common name to be the same as the name of the connected host. If EXPECTED_HOST_NAME is set then it should be the name in the certificate. Alternatively the client can provide custom host name verifier or disable host name verification completely setting this property to false. The value is a Boolean object.";
	private final static String FILE_EXTENSIONS = "file name should end in: "+
	".pem (PEM encoded certificates and keys - allows the certificate and private key to be stored together in the same file), "+
	".der (DER encoded certificates), "+
	".p8 (PKCS#8 file), "+
	".p7b (PKCS#7 file), "+
	".p12 (PKCS12 file - allows the certificate and private key to be stored together in the same file), "+
	".jks (Java KeyStore file), "+
	".epf (Entrust store file)";


	/**
	 * Pairs a property's help text with the Java type its text value is converted to.
	 */
	private final static class SSLProp
	{
		String desc;
		Class cls;

		private SSLProp(String desc, Class cls)
		{
			this.desc = desc;
			this.cls = cls;
		}

		public String toString()
		{
			// Appends the simple class name, e.g. Boolean.class gives "<desc> Format: Boolean".
			return desc + " Format: " + cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
		}
	}

	/**
	 * Rereads and reparses the file on every call. The result maps each factory element name, e.g.
	 * DEFAULT, to a map from TibjmsSSL constant value to converted value.
	 */
	private static HashMap getSSLHashMap()
	throws NoSuchFieldException, IllegalAccessException, IOException, Exception
	{
		HashMap map = new HashMap();
		String SSL_FILE = System.getProperty("FEDEXJMS_SSL_FILE");
		if (SSL_FILE == null)
		{
			SSL_FILE = DEFAULT_SSL_FILE;
		}
		Document document = parse(SSL_FILE);

		NodeList connectionFactories = document.getDocumentElement().getChildNodes();
		// Only element children count, so whitespace text between elements is skipped.
		for (int j=0; j<connectionFactories.getLength(); j++)
		{
			short nodeType = connectionFactories.item(j).getNodeType();

			if(nodeType == Node.ELEMENT_NODE)
			{
				HashMap sslMap = new HashMap();
				// If two factory elements share a name, the later one replaces the earlier in the
				// map.
				map.put(connectionFactories.item(j).getNodeName(), sslMap);
				NodeList ssl = connectionFactories.item(j).getChildNodes();
				for (int k=0; k<ssl.getLength(); k++)
				{
					short nodeType1 = ssl.item(k).getNodeType();

					if(nodeType1 == Node.ELEMENT_NODE)
					{
						// Elements with no DESCRIPTIONS entry are ignored.
						SSLProp p = (SSLProp) DESCRIPTIONS.get(ssl.item(k).getNodeName());
						if (p!=null)
						{
							NodeList textValues = ssl.item(k).getChildNodes();
							for (int l=0; l<textValues.getLength(); l++)
							{
								short nodeType2 = textValues.item(l).getNodeType();
								// An empty element such as <SSL_PASSWORD></SSL_PASSWORD> has no
								// text child, so no key is stored for it; if an element has
								// several text nodes, the last one wins.
								if(nodeType2 == Node.TEXT_NODE && textValues.item(l).getNodeValue()!=null)
								{
									Object value = textValues.item(l).getNodeValue().trim();
									if (p.cls.isAssignableFrom(Boolean.class))
									{
										// Any text other than "true", ignoring case, gives false.
										value = new Boolean((String) value);
									}
									else if (p.cls.isAssignableFrom(Integer.class))
									{
										// Text that is not a plain integer, e.g. "64Kb", throws
										// NumberFormatException, which checkForSSL reports as
										// NamingException.
										value = new Integer((String) value);
									}

									String nodeName = ssl.item(k).getNodeName().trim();
									if (nodeName.startsWith("SSL_"))
									{
										// E.g. SSL_TRACE becomes TRACE, which must match a public
										// field name on TibjmsSSL.
										nodeName = nodeName.substring(4);
									}

									// map the property name to the matching TibjmsSSL constant value
									Class tibjmsSSLClass = Class.forName("com.tibco.tibjms.TibjmsSSL");
	                                // Reads the static field, so the argument to get is ignored; a
	                                // missing class or field throws, and checkForSSL wraps that as
	                                // NamingException.
	                                nodeName = (String) tibjmsSSLClass.getField(nodeName).get(tibjmsSSLClass);

									sslMap.put(nodeName, value);
								}
							}
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Raised by parse for a missing non-default file, so checkForSSL can tell this case apart.
	 */
	private final static class NoSSLConfFileFound extends Exception
	{
		public NoSSLConfFileFound (String msg)
		{
			super(msg);
		}
	}

	/**
	 * Raised by parse when the file exists but cannot be read.
	 */
	private final static class UnableToReadSSLConfFile extends Exception
	{
		public UnableToReadSSLConfFile (String msg)
		{
			super(msg);
		}
	}

	private static Document parse(String fileName)
	throws Exception
	{
		Document document = null;
		FileInputStream fstream = null;
		BufferedInputStream in = null;
		File file = new File(fileName);

		// Only a missing default path falls back to built-in settings; a missing path named by the
		// system property throws NoSSLConfFileFound.
		if (fileName.equals(DEFAULT_SSL_FILE) && !file.exists())
		{
			logger.debug("Using default/built in SSL parameters");

			// Only the non-empty elements here produce entries, so the DEFAULT map holds just the
			// host check, vendor and the two trace flags.
			String defaultSSLConfig = "<?xml version=\"1.0\"?>" +
					"<SSL>" +
					"  <DEFAULT>" +
					"     <SSL_ENABLE_VERIFY_HOST>true</SSL_ENABLE_VERIFY_HOST>" +
					"     <SSL_IDENTITY_ENCODING></SSL_IDENTITY_ENCODING>" +
					"     <SSL_CIPHER_SUITES></SSL_CIPHER_SUITES>" +
					"     <SSL_PRIVATE_KEY_ENCODING></SSL_PRIVATE_KEY_ENCODING>" +
					"     <SSL_RENEGOTIATE_SIZE></SSL_RENEGOTIATE_SIZE>" +
					"     <SSL_RENEGOTIATE_INTERVAL></SSL_RENEGOTIATE_INTERVAL>" +
					"     <SSL_DEBUG_TRACE>false</SSL_DEBUG_TRACE>" +
					"     <SSL_VENDOR>j2se</SSL_VENDOR>" +
					"     <SSL_EXPECTED_HOST_NAME></SSL_EXPECTED_HOST_NAME>" +
					"     <SSL_PRIVATE_KEY></SSL_PRIVATE_KEY>" +
					"     <SSL_TRUSTED_CERTIFICATES></SSL_TRUSTED_CERTIFICATES>" +
					"     <SSL_PASSWORD></SSL_PASSWORD>" +
					"     <SSL_TRACE>false</SSL_TRACE>" +
					"     <SSL_ENABLE_VERIFY_HOST_NAME></SSL_ENABLE_VERIFY_HOST_NAME>" +
					"     <SSL_IDENTITY></SSL_IDENTITY>" +
					"   </DEFAULT>" +
					"</SSL>";

			in = new BufferedInputStream(new ByteArrayInputStream(defaultSSLConfig.getBytes()));
		}
		else
		{
			if (!file.exists())
			{
				throw new NoSSLConfFileFound("There is no Fedex JMS SSL conf file named: "+file.toString());
			}
			if (!file.canRead())
			{
				throw new UnableToReadSSLConfFile("Unable to read Fedex JMS SSL xml file named: "+file.toString());
			}
			fstream = new FileInputStream(file);
			in = new BufferedInputStream(fstream);
		}

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities, XInclude and entity expansion are switched off, so the parser
			// does not pull in content from outside the file.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			document = documentBuilder.parse(in);
		}
		catch (Throwable t)
		{
			// Any parse failure is rethrown as a plain Exception carrying only t.toString() as its
			// message, with no cause attached.
			throw new Exception(t==null?null:t.toString());
		}
		finally
		{
			// The file stream is closed first; closing the buffered wrapper afterward closes it
			// again, which FileInputStream allows.
			if (fstream != null)
			{
				try
				{
					fstream.close();
				}
				catch (IOException e)
				{
					logger.debug("Error closing file: "+file.toString()+e);
				}
			}

			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					logger.debug("Error closing InputStream in FedexTibcoSSL.java"+e);
				}
			}
		}

		return document;
	}

	/**
	 * Its keys are the element names, including the SSL_ prefix, that getSSLHashMap reads and
	 * sslSampleToStdOut prints; being a HashMap, it prints in no fixed order.
	 */
	private final static HashMap DESCRIPTIONS = new HashMap();

	static
	{
		DESCRIPTIONS.put("SSL_ENABLE_VERIFY_HOST_NAME", new SSLProp(ENABLE_VERIFY_HOSTNAME_DESC, Boolean.class));
		DESCRIPTIONS.put("SSL_ENABLE_VERIFY_HOST", new SSLProp("Name of SSL property specifying if client should verify server certificate.", Boolean.class));
		DESCRIPTIONS.put("SSL_TRACE", new SSLProp("Name of SSL property specifying if client trace is required.", Boolean.class));
		DESCRIPTIONS.put("SSL_DEBUG_TRACE", new SSLProp("Name of SSL property specifying if client debug trace is required. When using \"j2se\" vendor debug tracing can be enabled by setting system property: -Djavax.net.debug=ssl,handshake,data,trustmanager Notice that enabling debug tracing can generate very large output and should be used only for debugging.", Boolean.class));
		DESCRIPTIONS.put("SSL_VENDOR", new SSLProp("Name of SSL property specifying the SSL vendor to be used. Valid values are strings \"j2se\" or \"entrust6\".", String.class));
		DESCRIPTIONS.put("SSL_TRUSTED_CERTIFICATES", new SSLProp("file name on disk of trusted certificates. "+FILE_EXTENSIONS, String.class));
		DESCRIPTIONS.put("SSL_EXPECTED_HOST_NAME", new SSLProp("Name of SSL property specifying the common name in the server certificate. if server certificate has different name then SSL handshake fails.", String.class));
		DESCRIPTIONS.put("SSL_IDENTITY", new SSLProp("The client's digital certificate. PEM and PSCS#12 formats allow the digital certificate to include the private key. If these formats are used and the private key is part of the digital certificate, then setting SSL_PRIVATE_KEY is optional. ", String.class));
		DESCRIPTIONS.put("SSL_IDENTITY_ENCODING", new SSLProp("The encoding of the client's certificate.", String.class));
		DESCRIPTIONS.put("SSL_PRIVATE_KEY", new SSLProp("The name and location of the client's private key file", String.class));
		DESCRIPTIONS.put("SSL_PRIVATE_KEY_ENCODING", new SSLProp("The encoding of the client's private key file", String.class));
		DESCRIPTIONS.put("SSL_PASSWORD", new SSLProp("Password for client's private key", String.class));
		DESCRIPTIONS.put("SSL_RENEGOTIATE_SIZE", new SSLProp("The client initiates a renegotiation when the cumulative size, in bytes, of the data passed between the server and the client reaches the amount specified by this parameter. The minimum size this parameter can be set to is 64Kb. You can specify Kb, Mb, or Gb for the units. By default, this parameter is set to 0, signifying renegotiation is disabled.", Integer.class));
		DESCRIPTIONS.put("SSL_RENEGOTIATE_INTERVAL", new SSLProp("The client initiates a renegotiation when the number of seconds specified by this parameter have passed. The renegotiation occurs each time the interval occurs; the time interval starts at the beginning of the SSL connection. The minimum interval is 15 seconds. By default, this parameter is set to 0, signifying renegotiation is disabled.", Integer.class));
		DESCRIPTIONS.put("SSL_CIPHER_SUITES", new SSLProp("Specifies the cipher suites used by the server; each suite in the list is separated by a colon (:). This parameter can use the OpenSSL name for cipher suites or the longer, more descriptive names.", String.class));
	}

	public static HashMap checkForSSL(String serverURL, String connectionFactory)
	throws NamingException
	{
		HashMap map = null;

		if (serverURL != null && serverURL.length()>6)
		{
			if ("ssl".equalsIgnoreCase((serverURL.trim()).substring(0, 3)))
			{
				logger.info("Found Tibco SSL url: "+serverURL);
				try
				{
					HashMap all = getSSLHashMap();
					// The factory's own entry is preferred, and DEFAULT is used only when it has
					// none.
					map = (HashMap)all.get(connectionFactory);

					if (map == null)
					{
						map = (HashMap)all.get("DEFAULT");
					}

					if (map == null)
					{
						String SSL_FILE = System.getProperty("FEDEXJMS_SSL_FILE");
						if (SSL_FILE == null)
						{
							SSL_FILE = DEFAULT_SSL_FILE;
						}
						// The message lists the entries found, e.g. [DEFAULT], so the caller can
						// see which factory names exist.
						throw new NamingException ("A Tibco SSL URL was found: "+serverURL+" in the ConnectionFactory: "+"fxClientUID"+'='+connectionFactory+" but no SSL properties entry matching "+connectionFactory+" was found in "+SSL_FILE+" The following entries were found : "+all.keySet());
					}
				}
				catch (Throwable t)
				{
					// This catch also catches the NamingException thrown just above and rewraps it
					// through the last branch, so its text ends up after the "Error setting up"
					// prefix.
					if (t instanceof NoClassDefFoundError)
					{
						throw new NamingException ("Error setting up Tibco SSL environment. PLEASE make sure the Tibco tibcrypt.jar is included in your classpath.");
					}
					else if (t instanceof NoSSLConfFileFound)
					{
						throw new NamingException ("Error setting up FedexJMS Tibco SSL environment: "+t.toString());
					}
					else if (t instanceof UnableToReadSSLConfFile)
					{
						throw new NamingException ("Error setting up FedexJMS Tibco SSL environment: "+t.toString());
					}
					else
					{
						throw new NamingException ("Error setting up FedexJMS Tibco SSL environment: "+t.toString());
					}
				}
			}
		}
		else
		{
			logger.info("SSL JMS Server URL not found in url: "+serverURL);
		}
		return map;
	}

	private static final String START_COMMENT = "    <!-- ";
	private static final String END_COMMENT = " -->";

	public static void sslSampleToStdOut()
	{
		System.out.println("<?xml version=\"1.0\"?>");
		System.out.println("<SSL>");
		// Placeholder element name, to be replaced with the connection-factory name checkForSSL
		// looks up.
		System.out.println("  <S.YOUR.SSL.CONNECTION.FACTORY>");
		System.out.println();
		System.out.print(START_COMMENT);
		System.out.println(" NOTE:  When using SSL, FedexJMS looks for for the file "+DEFAULT_SSL_FILE+". This can be overidden by using the -DFEDEXJMS_SSL_FILE when invoking java.  For example: java -DFEDEXJMS_SSL_FILE=myssl.conf");
		System.out.println(END_COMMENT);

		Set set = DESCRIPTIONS.keySet();
		Iterator i = set.iterator();
		while (i.hasNext())
		{
			String s = (String)i.next();
			System.out.println();
			System.out.print(START_COMMENT);
			// Prints SSLProp.toString, so each comment ends with the expected value type.
			System.out.print(DESCRIPTIONS.get(s));
			System.out.println(END_COMMENT);
			System.out.println("    <"+s+"></"+s+'>');
			System.out.println();
		}

		System.out.println("  </S.YOUR.SSL.CONNECTION.FACTORY>");
		System.out.println();
		System.out.println("</SSL>");
		System.out.println();
	}

	public static void main(String[] args)
	{
		// Prints the sample SSL file template to standard output.
		sslSampleToStdOut();
	}
}
