package com.peldavan.mi.decorator.jms;

import com.peldavan.xmlns.eit.fedexjmsdecorator.activemq.ssl.ActiveMQSSL;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

public class FedexActiveMQSSL {

   private static final String DEFAULT_SSL_FILE = "/etc/fedexjms_ssl.conf";
   
   public FedexActiveMQSSL() {

   }

   /**
      Enable ssl if the connection url start w/ 'ssl' or 'nio+ssl' (for case-insensitive),
      otherwise, ignore any parameters passed in

      The activemq client jar needs the following system properties defined at run-time,
      otherwise the ssl connection will not be established:

      -Djavax.net.ssl.keyStore=<path-to-keystore-file>/client.ks
      -Djavax.net.ssl.keyStorePassword=<password>
      -Djavax.net.ssl.trustStore=<path-to-keystore-file>/client.ks

      If those system properties have been set, use them, otherwise use
      the ssl config file or the keystore/truststore bundled on the classpath
   */
   public static void checkForSSL(String serverURL) throws javax.naming.NamingException {

      // Null or 6-character-or-shorter URLs never enable SSL. This also keeps substring(0,3) in
      // range.
      if(serverURL == null || serverURL.length() <= 6) {
         return;
      }

      // Case-insensitive prefix test. Because || short-circuits, substring(0,7) runs only when the
      // first three characters are not "ssl".
      if( !("ssl".equalsIgnoreCase(serverURL.trim().substring(0,3)) 
            || "nio+ssl".equalsIgnoreCase(serverURL.trim().substring(0,7)) ) 
        ) {
         return;
      }

      //see if the keystore info is already set, if so, use those settings...
      String keystoreLocation   = System.getProperty("javax.net.ssl.keyStore");
      String keystorePassword   = System.getProperty("javax.net.ssl.keyStorePassword");
      String trustStoreLocation = System.getProperty("javax.net.ssl.trustStore");


      // Only when all three properties are present are they left to the client. If any one is
      // missing, the JVM default SSLContext is replaced below.
      if (keystoreLocation != null && keystorePassword != null && trustStoreLocation != null) {
         return;
      }

      /**
         First check to see if an fedexjms ssl config file is defined
         by the system property FEDEXJMS_SSL_FILE,
         if not, check the default location

	 FEDEXJMS_SSL_FILE=/etc/fedexjms_ssl.conf
      */
      try {
         String SSL_FILE = System.getProperty("FEDEXJMS_SSL_FILE");
         if(SSL_FILE == null) {
            SSL_FILE = DEFAULT_SSL_FILE;
         }
         File fedexSSLFile = new File(SSL_FILE);
         // If the config file is absent or unreadable, or has no entry for this URL, the stores
         // bundled on the classpath are used instead.
         if(fedexSSLFile.exists() && fedexSSLFile.canRead()) {
            ActiveMQSSL activeMQSSL = loadActiveMQSSL();
            List<ActiveMQSSL.Connections.Connection> connectionList = activeMQSSL.getConnections().getConnection();
            for(ActiveMQSSL.Connections.Connection connection : connectionList) {
               // Exact, case-sensitive match against the untrimmed URL. The first matching entry
               // wins.
               if(connection.getServerUrl().equals(serverURL)) {
                  setSSLFactories(connection.getJavaxNetSslKeyStore(), 
                                  connection.getJavaxNetSslKeyStorePassword(),
                                  connection.getJavaxNetSslTrustStore());
                  return;
               }
            }
         }

         // if we got here, default to using the defaults...

         InputStream keyStoreInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/peldavan/mi/decorator/jms/client.ks");
         InputStream trustStoreInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/peldavan/mi/decorator/jms/client.ts");
         // Fallback loads the client.ks and client.ts stores bundled on the classpath, with the
         // keystore password set by FEDEXJMS_SSL_KEYSTORE_PASSWORD (default "password").
         try {
            setSSLFactories(keyStoreInputStream, System.getProperty("FEDEXJMS_SSL_KEYSTORE_PASSWORD", "password"), trustStoreInputStream);
         }
         finally {
            keyStoreInputStream.close();
            trustStoreInputStream.close();
         }
      }
      catch (Exception ex) {
         java.io.StringWriter sw = new java.io.StringWriter();
         ex.printStackTrace(new java.io.PrintWriter(sw));
         // Every failure is reported as a NamingException, the only checked exception this method
         // declares. The full stack trace is put in the message text.
         throw new javax.naming.NamingException("Problem processing FedexJMSDecorator SSL Configuration for ActiveMQ: " + sw.toString());
      }
   }

   /**
    * Opens both paths as files and hands the streams to the stream-based overload.
    */
   private static void setSSLFactories(String keyStoreFile, String keystorePassword, String trustStoreFile) throws Exception {

      InputStream keyStoreInputStream = new FileInputStream(keyStoreFile); 

      File trustStore = new File(trustStoreFile);
      InputStream trustStoreInputStream = null;

      try {
         trustStoreInputStream = new FileInputStream(trustStore);
         setSSLFactories(keyStoreInputStream, keystorePassword, trustStoreInputStream);
      }
      finally {
         keyStoreInputStream.close();
         if (trustStoreInputStream != null) {
            trustStoreInputStream.close();
         }
      }
   }

   /**
    * Builds one SSLContext from the key and trust stores and installs it as the JVM-wide default.
    * Every later SSLContext.getDefault() caller in the process gets it.
    */
   private static void setSSLFactories(InputStream keyStoreInputStream, String keystorePassword, InputStream trustStoreInputStream) throws Exception {

      KeyManager[] keyManagers = null;
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      char[] keyStorePassword = keystorePassword.toCharArray();
      keyStore.load(keyStoreInputStream, keyStorePassword);
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagerFactory.init(keyStore, keyStorePassword);
      keyManagers = keyManagerFactory.getKeyManagers();

      TrustManager[] trustManagers = null;
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // A null password skips the store integrity check but still loads the trusted certificates.
      trustStore.load(trustStoreInputStream, null);
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(trustStore);
      trustManagers = trustManagerFactory.getTrustManagers();

      SSLContext sslContext = SSLContext.getInstance("SSL");
      // A null SecureRandom makes the provider use its default source.
      sslContext.init(keyManagers, trustManagers, null);
      SSLContext.setDefault(sslContext);
   }

   /**
    * Cached for the life of the class. The config file is parsed at most once, so later edits to
    * it are not seen.
    */
   private static JAXBContext activeMQSSLContext = null;
   private static ActiveMQSSL activeMQSSL = null;

   /**
      Reads in ssl file from
      /etc/fedexjms_ssl.conf
      
      or a file specified by the system property FEDEXJMS_SSL_FILE
   */
   private static ActiveMQSSL loadActiveMQSSL() throws Exception {
      if(activeMQSSLContext == null) {
         activeMQSSLContext = JAXBContext.newInstance(ActiveMQSSL.class);
      }

      // The JAXB context is created before this check, so it exists even on cached calls.
      if(activeMQSSL != null) {
         return activeMQSSL;
      }

      Unmarshaller unmarshaller = activeMQSSLContext.createUnmarshaller();
      InputStream inputStream = null;
      try {
         String SSL_FILE = System.getProperty("FEDEXJMS_SSL_FILE");
         if(SSL_FILE == null) {
            SSL_FILE = DEFAULT_SSL_FILE;
         }
         System.out.println("SSL_FILE: " + SSL_FILE);
         inputStream = new FileInputStream(SSL_FILE);
         activeMQSSL = (ActiveMQSSL)unmarshaller.unmarshal(inputStream);	 
         System.out.println("SSL_FILE, after unmarshall...");
         return activeMQSSL;
      }
      finally {
         // Close failures are swallowed so they cannot replace the unmarshalled result or the
         // original exception.
         try {
            if(inputStream != null) {
               inputStream.close();
            }
         }
         catch (Exception ie) {
            //ignore
         }
      }
   }

}
