/*
 * JAXB binding for an SSL settings document. The root holds one connections element, whose
 * repeated connection children each give a server URL, a key store path, a key store password and
 * a trust store path. Field access lets the unmarshaller fill the fields directly, so the classes
 * need only getters.
 */
package com.peldavan.xmlns.eit.fedexjmsdecorator.activemq.ssl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The ActiveMQ SSL file read by FedexActiveMQSSL:
 * <pre>
 * &lt;activeMQSSL&gt;
 *   &lt;connections&gt;
 *     &lt;connection&gt;
 *       &lt;serverUrl&gt;ssl://host:61617&lt;/serverUrl&gt;
 *       &lt;javaxNetSslKeyStore&gt;/path/client.ks&lt;/javaxNetSslKeyStore&gt;
 *       &lt;javaxNetSslKeyStorePassword&gt;password&lt;/javaxNetSslKeyStorePassword&gt;
 *       &lt;javaxNetSslTrustStore&gt;/path/client.ts&lt;/javaxNetSslTrustStore&gt;
 *     &lt;/connection&gt;
 *   &lt;/connections&gt;
 * &lt;/activeMQSSL&gt;
 * </pre>
 */
@XmlRootElement(name = "activeMQSSL")
@XmlAccessorType(XmlAccessType.FIELD)
public class ActiveMQSSL {

    /**
     * Initialised so that a new object, or a document without this element, still gives a non-null
     * Connections.
     */
    protected Connections connections = new Connections();

    public Connections getConnections() {
        return connections;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Connections {

        @XmlElement(name = "connection")
        protected List<Connection> connection = new ArrayList<Connection>();

        public List<Connection> getConnection() {
            return connection;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Connection {

            /**
             * An element missing from a connection leaves its field null.
             */
            protected String serverUrl;
            protected String javaxNetSslKeyStore;
            protected String javaxNetSslKeyStorePassword;
            protected String javaxNetSslTrustStore;

            public String getServerUrl() {
                return serverUrl;
            }

            public String getJavaxNetSslKeyStore() {
                return javaxNetSslKeyStore;
            }

            public String getJavaxNetSslKeyStorePassword() {
                return javaxNetSslKeyStorePassword;
            }

            public String getJavaxNetSslTrustStore() {
                return javaxNetSslTrustStore;
            }
        }
    }
}
