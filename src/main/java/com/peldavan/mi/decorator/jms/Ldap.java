/*
 * Resolves JNDI-style names of the form attribute=value into JMS client objects. It reads the
 * entry from an LDAP directory or an LDIF file, and falls back to a per-user LDIF cache on disk
 * when the directory read fails with a naming error. lookup decodes its arguments and calls
 * attemptLDAPLookup; after a successful directory read it writes the results back through
 * writeAttributesToFile, so that later failures can be served by getAttributesFromFile. Client
 * entries become a basic or virtual client and then a connection factory chosen by the entry's
 * factory type, while destination entries become a topic or queue wrapper. Cache writes and
 * cache-directory reads are bracketed by a ".lock" sibling file created with createNewFile and
 * deleted afterwards, so threads and processes can share the cache. Parsing handles a simple "key:
 * value" LDIF subset, and multi-valued server references are expanded into a collection that
 * rejects duplicate server URLs.
 */
package com.peldavan.mi.decorator.jms;

import com.peldavan.ess.util.CallbackTimer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Ldap {
    public static Logger logger = LogManager.getLogger(Ldap.class);
    static public boolean JVM_GTEQ_14 = false;
    /**
     * Prefix of the message thrown when a lookup name fails the form check in lookup; the rejected
     * name and the URL are appended to it.
     */
    static final String lookupExceptionText = "FedexTibcoContext supports only lookups in the form: <attributeName>=<value> where attributeName must be \"fxClientUID\" or \"fxClientDestinationUID\"";

    /**
     * Carries one lookup's results from attemptLDAPLookup or getAttributesFromFile to lookup: the
     * main entry, the optional metrics server and destination entries, and the resolved
     * server/destination references, which are null when the entry has no
     * fxJMSClientServerDestRef.
     */
    public static class LDAPData {
        public Attributes attributes;
        public Attributes metricsServerAttributes;
        public Attributes metricsDestinationAttributes;
        public JMSServAndDestCollection jmsServAndDestCollection;
        /**
         * False when built by the directory branch of attemptLDAPLookup, true when built by
         * getAttributesFromFile; lookup passes it on to the client constructors.
         */
        public boolean LDAPDataFromLocalCacheFlag;

        public LDAPData(Attributes attributes, Attributes metricsServerInfo, Attributes metricsDestination,
                JMSServAndDestCollection serverDestCollection, boolean LDAPDataFromLocalCacheFlag) {
            this.attributes = attributes;
            this.metricsServerAttributes = metricsServerInfo;
            this.metricsDestinationAttributes = metricsDestination;
            this.jmsServAndDestCollection = serverDestCollection;
            this.LDAPDataFromLocalCacheFlag = LDAPDataFromLocalCacheFlag;
        }
    }

    static {
        // Start the starved consumer timer
        CallbackTimer.StartThread("FedexJMSStarvedConsumerTimer");
    }

    /**
     * Static-only class, so it is never instantiated.
     */
    private Ldap() {
    }

    /**
     * Lets lookup log the version line on the first call; once the flag is set, later calls skip
     * that line. Access goes through the two synchronized accessors below.
     */
    private static boolean reportedVersionFlag = false;

    private static boolean getReportedVersionFlag() {
        synchronized (Ldap.class) {
            return reportedVersionFlag;
        }
    }

    private static void setReportedVersionFlag(boolean value) {
        synchronized (Ldap.class) {
            reportedVersionFlag = value;
        }
    }

    // provide a public entry point to the decorator for embedding into other APIs
    public static Object lookup(String providerUrl, String name) throws NamingException {
        // Passes returnFxObject false, so client names yield a connection factory rather than the
        // raw client object.
        return lookup(providerUrl, name, false);
    }

    /**
     * For fxClientDestinationUID names, returns a topic or queue wrapper. For fxClientUID names,
     * returns the client itself when returnFxObject is true, or else a connection factory built
     * around it. Throws NamingException when the name is malformed, when no source yields the
     * entry, or when a client entry names no server at all.
     */
    public static Object lookup(String providerUrl, String name, boolean returnFxObject) throws NamingException {
        // Set when the client entry has non-blank server references. It selects the virtual
        // client, the multi-URL SSL loop and the virtual factory classes below.
        boolean jmldClientFlag = false;
        // get any percent hex values decoded
        providerUrl = Ldap.decode(providerUrl);
        // Decoding happens before the form check, so the '=' may arrive percent-encoded:
        // "fxClientUID%3Dorders" decodes to "fxClientUID=orders".
        name = Ldap.decode(name);

        if (!Ldap.getReportedVersionFlag()) {
            logger.info("First FedexJMSDecorator lookup call; current version: " + Version.getFedexJMSVersion());
            Ldap.setReportedVersionFlag(true);
        }
        logger.info("Attempting lookup on name: " + name + " Using url: " + providerUrl);
        // pos is used again later to take the text after the last '=' for the SSL check; for
        // "fxClientUID=orders" that text is "orders".
        int pos = name.lastIndexOf('=');
        // lookups are accepted either by client UID or by client destination UID
        if (pos != -1 && (name.startsWith("fxClientUID") || name.startsWith("fxClientDestinationUID"))) {
            // Either the directory read or the file fallback fills ldapData. Each path that
            // reaches the parsing below has set it, since every other path throws.
            LDAPData ldapData = null;
            boolean attributesFoundInLDAP = false; // flag to cache values if found in LDAP vs. flat file
            Attribute serverDestRef = null, serverURL = null;
            try {
                // first  attempt LDAP lookup
                ldapData = Ldap.attemptLDAPLookup(providerUrl, name);
                if (name.startsWith("fxClientUID")) {
                    serverURL = ldapData.attributes.get("fxJMSClientServerURL");
                    serverDestRef = ldapData.attributes.get("fxJMSClientServerDestRef");
                    // A client entry must name at least one server, directly through
                    // fxJMSClientServerURL or through fxJMSClientServerDestRef; a blank string
                    // counts as missing. Throwing NameNotFoundException here skips the cache
                    // fallback, because the catch below rethrows that type unchanged.
                    boolean oneIsPopulated = true;

                    if ((serverURL == null || ((String) serverURL.get()).equals("")) &&
                            (serverDestRef == null || ((String) serverDestRef.get()).equals(""))) {
                        oneIsPopulated = false;
                    }
                    if (!oneIsPopulated)
                        throw new NameNotFoundException("LDAP lookup succeeded for providerUrl:" + providerUrl +
                                " and lookup name: " + name +
                                ", but both fxJMSClientServerURL and fxJMSClientServerDestRef(virtual) are null or blank.");
                }
                // indicates that the attributes were found in ldap rather than a flat file
                if (providerUrl.startsWith("ldap://"))
                    attributesFoundInLDAP = true;
            } catch (NamingException e) {
                logger.debug("Caught NamingExcpetion during LDAP lookup: " + e.toString());
                if (e instanceof NameNotFoundException) // NameNotFoundException indicates a failed look up, not a lookup that returned attributes with an error condition
                    throw e;
                try {
                    // ldap lookup failed for some reason, lookup attributes from cache file
                    ldapData = Ldap.getAttributesFromFile(name, providerUrl);
                    if (name.startsWith("fxClientUID")) {
                        serverURL = ldapData.attributes.get("fxJMSClientServerURL");
                        serverDestRef = ldapData.attributes.get("fxJMSClientServerDestRef");
                        boolean oneIsPopulated = true;
                        if ((serverURL == null || ((String) serverURL.get()).equals(""))
                                && (serverDestRef == null || ((String) serverDestRef.get()).equals(""))) {
                            oneIsPopulated = false;
                        }
                        // Inside this inner try, the NameNotFoundException is caught just below
                        // and rethrown as a plain NamingException. The caller therefore cannot
                        // tell a blank cached entry from a missing cache file.
                        if (!oneIsPopulated)
                            throw new NameNotFoundException("LDAP lookup succeeded for providerUrl:" + providerUrl +
                                    " and lookup name: " + name +
                                    ", but both fxJMSClientServerURL and fxJMSClientServerDestRef(virtual) are null or blank.");
                    }
                }
                catch (NamingException e2) {
                    // The directory error and the cache error are both folded into one plain
                    // NamingException.
                    throw new NamingException("LDAP lookup failed(please validate passed parameters for providerUrl:" +
                            providerUrl + " and lookup name: " + name +
                            ".ldif with error: " + e + "," +
                            System.getProperty("line.separator") + "And then attempt to read attributes from local cache file also failed.  Exception text: " +
                            e2);
                }
            }
            //parse attributes
            fxJMSClient client = null;
            if (name.startsWith("fxClientUID")) {
                if (serverDestRef != null && !((String) serverDestRef.get()).equals("")) { // must be a Virtual JMSLD Distribution
                    jmldClientFlag = true;
                    logger.info("fxClient type is Virtual.");
                    // Only the virtual client receives the resolved server/destination collection.
                    client = new FedexJmsVirtualDistribution(ldapData.attributes, ldapData.metricsServerAttributes, ldapData.metricsDestinationAttributes, ldapData.jmsServAndDestCollection, ldapData.LDAPDataFromLocalCacheFlag);
                }
                else { // must be a Basic client(not Virtual distribution)
                    logger.debug("fxClient type is Basic.");
                    client = new fxJMSClient(ldapData.attributes, ldapData.metricsServerAttributes, ldapData.metricsDestinationAttributes, ldapData.LDAPDataFromLocalCacheFlag);
                }
                // Validation runs before any cache write below, so an entry that fails
                // verifyAndSetAttributeValues is never written to the cache.
                client.setProviderURL(providerUrl);
                client.verifyAndSetAttributeValues();
            }
            else {
                fxClientDestination destination = new fxClientDestination(ldapData.attributes);
                destination.verifyAndSetAttributeValues();
                //
                // If the attributes were looked up from the directory, cache them to file.
                //
                if (attributesFoundInLDAP)
                    Ldap.writeAttributesToFile(providerUrl, name, ldapData.attributes);
                String type = destination.getFxClientDestinationType();
                // The type comparison ignores case. Any value other than "Topic" yields a queue
                // wrapper.
                if (type.equalsIgnoreCase("Topic")) {
                    return new FedexJmsTopic(destination, providerUrl);
                }
                else {
                    return new FedexJmsQueue(destination, providerUrl);
                }
            }

            //
            // If the attributes were looked up from the directory, cache them and the related
            // metrics and server/destination attributes to file.
            //
            // NOTE: if we got here the attributes are a fxjmlcient object, not a fxCLientDestination
            //
            if (attributesFoundInLDAP) {
                // The client entry is cached under its own lookup name, so fxClientUID=orders is
                // stored as fxClientUID_orders.ldif in the per-user cache subdirectory.
                Ldap.writeAttributesToFile(providerUrl, name, ldapData.attributes);
                if (ldapData.metricsServerAttributes != null) {
                    // Related entries are cached under names rebuilt from their own trimmed UID
                    // attribute. These match the file names the fallback builds for metrics
                    // references in the same directory.
                    Attribute a = ldapData.metricsServerAttributes.get("fxClientUID");
                    if (a != null)
                        Ldap.writeAttributesToFile(providerUrl, "fxClientUID=" + a.get().toString().trim(), ldapData.metricsServerAttributes);
                }
                if (ldapData.metricsDestinationAttributes != null) {
                    Attribute a = ldapData.metricsDestinationAttributes.get("fxClientDestinationUID");
                    if (a != null)
                        Ldap.writeAttributesToFile(providerUrl, "fxClientDestinationUID=" + a.get().toString().trim(), ldapData.metricsDestinationAttributes);
                }
                if (ldapData.jmsServAndDestCollection != null) {
                    // Locks the collection while iterating it. getServerDestinationReferences also
                    // synchronizes on a collection it merges from.
                    synchronized (ldapData.jmsServAndDestCollection) {
                        Iterator<JMSServAndDestCollection.ServAndDest> iter = ldapData.jmsServAndDestCollection.getIterator();
                        while (iter.hasNext()) {
                            JMSServAndDestCollection.ServAndDest singleServerDest = iter.next();
                            // Only the URL and destination name are cached per reference. These
                            // are the two attributes the file fallback reads back in
                            // getAttributesFromFile.
                            Attributes serverDestAttributes = new BasicAttributes();
                            serverDestAttributes.put("fxJMSClientServerURL", singleServerDest.fxJMSClientServerURL);
                            serverDestAttributes.put("fxClientDestinationName", singleServerDest.fxClientDestinationName);
                            // Each reference gets its own file,
                            // fxJMSClientServerDestUID_<uid>.ldif, which is the name the fallback
                            // locks and reads for that reference.
                            Ldap.writeAttributesToFile(providerUrl, "fxJMSClientServerDestUID=" + singleServerDest.fxJMSClientServerDestUID, serverDestAttributes);
                        }
                    }
                }
            }
            // With returnFxObject true, the validated client is handed back without SSL checks or
            // factory construction.
            if (returnFxObject) {
                return client;
            }
            else {
                String factoryType = client.getFxJMSClientFactoryType();

                // Stays null until an SSL check returns settings; after that, the else branch
                // stops checking later URLs.
                HashMap ssl = null;
                // a virtual distribution's server URLs are in its fxJMSClientServerDestRef entries
                int serverCount = jmldClientFlag ? ((FedexJmsVirtualDistribution) client).getJmsServAndDestCollection().size() : 1;
                // Example: a virtual client with three references loops over three URLs, while a
                // basic client loops over its single URL.
                for (int i = 0; i < serverCount; i++) {
                    String url = jmldClientFlag ? ((FedexJmsVirtualDistribution) client).getFxJMSClientServerURL(i) : client.getFxJMSClientServerURL();
                    // The client's flag decides which SSL checker runs. One checker is called for
                    // every URL and its result is discarded. The other is called, with the lookup
                    // value as its second argument, until it first returns settings.
                    if (client.getUseActiveMQFlag()) {
                        FedexActiveMQSSL.checkForSSL(url);
                    }
                    else if (ssl == null) {
                        ssl = FedexTibcoSSL.checkForSSL(url, name.substring(pos + 1));
                    }
                }

                if (ssl != null) {
                    logger.info("The following SSL properties will be applied: " + ssl);
                }
                else {
                    logger.info("No SSL properties will be applied.");
                }
                // Factory type strings are compared without regard to case, and an unrecognized
                // type falls back to the plain factory of the matching kind. Virtual clients
                // recognize only the three non-XA types, so an XA type on a virtual client also
                // gets the plain virtual factory.
                if (jmldClientFlag) {
                    if (factoryType.equalsIgnoreCase("ConnectionFactory"))
                        return new FedexJmsVirtualConnectionFactory((FedexJmsVirtualDistribution) client, ssl);
                    else if (factoryType.equalsIgnoreCase("QueueConnectionFactory"))
                        return new FedexJmsVirtualQueueConnectionFactory((FedexJmsVirtualDistribution) client, ssl);
                    else if (factoryType.equalsIgnoreCase("TopicConnectionFactory"))
                        return new FedexJmsVirtualTopicConnectionFactory((FedexJmsVirtualDistribution) client, ssl);
                    else
                        return new FedexJmsVirtualConnectionFactory((FedexJmsVirtualDistribution) client, ssl);
                }
                // non-jmld client
                else {
                    if (factoryType.equalsIgnoreCase("QueueConnectionFactory"))
                        return new FedexJmsQueueConnectionFactory(client, ssl);
                    else if (factoryType.equalsIgnoreCase("TopicConnectionFactory"))
                        return new FedexJmsTopicConnectionFactory(client, ssl);
                    else if (factoryType.equalsIgnoreCase("XAConnectionFactory"))
                        return new FedexJmsXAConnectionFactory(client, ssl);
                    else if (factoryType.equalsIgnoreCase("XAQueueConnectionFactory"))
                        return new FedexJmsXAQueueConnectionFactory(client, ssl);
                    else if (factoryType.equalsIgnoreCase("XATopicConnectionFactory"))
                        return new FedexJmsXATopicConnectionFactory(client, ssl);
                    else
                        return new FedexJmsConnectionFactory(client, ssl);
                }
            }
        }
        else {
            // Names without an '=' or without one of the two attribute prefixes are rejected here,
            // before any directory or file access.
            String exceptionText = lookupExceptionText + " Attempted Lookup Value: [" + name + "] Using URL: " + providerUrl;
            throw new NamingException(exceptionText);
        }
    }

    /*
     * decode any per cent encoded characters in the string and return
     * the readable string. This should be on a String-by-String basis
     * because the Context or name value could be delimited with a comma,
     * */
    private static String decode(String name) {
        String decoded = name;

        try {
            // URLDecoder also turns '+' into a space, so a literal '+' must be sent as %2B. Any
            // failure, such as a malformed '%' sequence, is logged and the input is returned
            // unchanged.
            decoded = URLDecoder.decode(name, "UTF-8");
        } catch (Throwable t) {
            logger.info("Unable to URLDecoder.decode() value: " + name + t);
            decoded = name;
        }
        return decoded;
    }

    /**
     * Best-effort write: lock and I/O failures are logged at warn level and swallowed, so caching
     * never makes a lookup fail.
     */
    private static void writeAttributesToFile(String providerUrl, String lookupName, Attributes attributes) {
        // cache file may still be in use by another thread or process. If it is, wait for it to be freed up;

        File cacheFile = null;
        try {
            // Locking comes first. If it throws, cacheFile stays null and the finally block has no
            // lock to release.
            cacheFile = locateAndLockCacheFile(providerUrl, lookupName);
            rewriteCache(cacheFile, attributes, providerUrl, lookupName);
        } catch (IOException e) {
            logger.warn("Ignoring cache write problem during rewriting cache file: " + e);
        } catch (NamingException ne) {
            logger.warn("Ignoring cache write problem during rewriting cache file: " + ne);
        } finally {
            try {
                if (cacheFile != null) {
                    // Release rebuilds the lock name from the cache file's canonical path plus
                    // ".lock".
                    String lockFilePath = cacheFile.getCanonicalPath();
                    unlockAttributesFile(lockFilePath);
                }
            }
            catch (IOException e) {
                // ignored exception
            }
        }
    }

    /**
     * Picks a writable base directory, creates the per-user, per-URL subdirectory if needed, and
     * locks the entry's .ldif file before returning it. The caller then owns the lock and must
     * release it with unlockAttributesFile.
     */
    private static File locateAndLockCacheFile(String providerUrl, String name) throws NamingException {
        // always attempt local file cache to look up resource info
        String FEDEXJMS_CACHE_FILE_DIR_KEY = "FEDEXJMS_CACHE_FILE_DIR";
        String FEDEXJMS_CACHE_FILE_DIR = System.getProperty(FEDEXJMS_CACHE_FILE_DIR_KEY);
        String[] dirArray = {
                System.getProperty("java.io.tmpdir"),
                System.getProperty("user.home"),
                System.getProperty("user.dir")
        };

        String fileName = name.replace('=', '_');
        String subDir = "LDAP_cache_for_" + System.getProperty("user.name") + "_from_" +
                providerUrl.replace(':', '_');
        subDir = subDir.replace('.', '_');
        subDir = subDir.replace('/', '_');
        subDir = subDir.replace('=', '_');
        subDir = subDir.replace(',', '_');    //LDAP cache file names must contain no commas

        // an explicitly configured cache directory takes precedence
        if (FEDEXJMS_CACHE_FILE_DIR != null && FEDEXJMS_CACHE_FILE_DIR.length() > 0) {
            logger.info("Found System Property: " + FEDEXJMS_CACHE_FILE_DIR_KEY + " with value: " +
                    FEDEXJMS_CACHE_FILE_DIR);
            File file = attemptFileLockIfDirExists(FEDEXJMS_CACHE_FILE_DIR, subDir, fileName);
            if (file != null)
                return file;
            // A configured directory has no fallback to the default locations: if it cannot be
            // used, the lookup of the cache file fails.
            throw new NamingException("Unable to create local file cache lock using directory: " +
                    FEDEXJMS_CACHE_FILE_DIR + " " + subDir + " fileName: " + fileName);

        }
        else // try java temp dir, then user home, then current
        {
            // A directory that is missing or not writable returns null and the search moves on to
            // the next one; a lock failure in any directory ends the search at once.
            for (int i = 0; i < dirArray.length; i++) {
                try {
                    File file = attemptFileLockIfDirExists(dirArray[i], subDir, fileName);
                    if (file != null)
                        return file;
                }
                catch (NamingException e) {
                    throw new NamingException("Unable to create local file cache lock in " +
                            dirArray[i] + " directory.  Exception: " + e);
                }
            }
            throw new NamingException("Unable to create local file cache lock in any directory(java.io.tmpdir, user.home, or user.dir)");
        }
    }

    /**
     * Variant used by the file fallback for metrics and server references. It locks <name with '='
     * replaced by '_'>.ldif directly in the directory of an already located file, with no
     * subdirectory.
     */
    private static File locateAndLockCacheFile(File baseFile, String name) throws NamingException {
        // locate the cache file in the same directory as the base attributes file

        String fileName = name.replace('=', '_');
        try {
            String baseFileDir = baseFile.getCanonicalFile().getParent();
            // An empty subDir makes the subdirectory checks apply to the base directory itself.
            File file = attemptFileLockIfDirExists(baseFileDir, "", fileName);
            if (file != null) {
                return file;
            }
            else {
                throw new NamingException("Unable to create local file cache lock using directory: " +
                        baseFileDir + " " + " fileName: " + fileName);
            }
        } catch (IOException e) {
            throw new NamingException("Unable to create local file cache lock using directory same as: " +
                    baseFile + " " + " fileName: " + fileName + ": IOException text: " + e);
        }
    }

    /**
     * Returns null when dir is missing, is not a directory or is not writable, or when the
     * subdirectory exists but is unusable or cannot be created. Otherwise it blocks in
     * lockAttributesFile and returns the locked file. mkdir creates a single level, which is
     * enough here because the parent was just checked.
     */
    private static File attemptFileLockIfDirExists(String dir, String subDir, String file) throws
            NamingException {
        // returns the locked cache file, or null if the directory can't be used

        boolean directoryIsAvailableFlag = false;
        File dirCheck = new File(dir);
        if (dirCheck.exists()) {
            if (dirCheck.isDirectory()) {
                if (dirCheck.canWrite()) {
                    File subDirCheck = new File(dir + System.getProperty("file.separator") + subDir);
                    if (subDirCheck.exists()) {
                        if (subDirCheck.isDirectory()) {
                            if (subDirCheck.canWrite()) {
                                directoryIsAvailableFlag = true;
                            }
                        }
                    }
                    else {
                        directoryIsAvailableFlag = subDirCheck.mkdir();
                    }
                    if (directoryIsAvailableFlag) {
                        // The lock is taken before the File is returned, so a lock timeout
                        // surfaces as a NamingException rather than a null.
                        lockAttributesFile(dir + System.getProperty("file.separator") +
                                subDir + System.getProperty("file.separator") + file + ".ldif");
                        return new File(subDirCheck, file + ".ldif");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Mutual exclusion rests on File.createNewFile, which atomically creates the lock file only if
     * it is absent. Whoever creates it holds the lock until unlockAttributesFile deletes it.
     */
    private static void lockAttributesFile(String lockFilePath) throws NamingException {
        // limit attempts to 20 seconds, at 10 msecs per retry
        File lockFile = new File(lockFilePath + ".lock");
        // 2000 tries with a 10 ms sleep each make the 20 seconds. IOException retries sleep 100 ms
        // and still count as tries, while stale-lock removal retries without sleeping, so the real
        // wait can differ.
        for (int i = 0; i < 2 * 1000; i++) {
            boolean lockCreatedFlag = false;
            try {
                lockCreatedFlag = lockFile.createNewFile();
            }
            catch (IOException e) {
                logger.info("Ldap.lockAtrributesFile: IOException during createFile in thread: " +
                        Thread.currentThread().getName() + ".  Will retry.  Exception text: " + e);
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie) {
                    // ignored
                }
                continue;
            }
            if (lockCreatedFlag)
                return;
            else {
                // check the modification time of the lock file.  If it is older than a minute,
                // then delete it and try to create it.  As soon as
                // we create it then we implicitly own the lock.
                if (lockFile.exists()) {
                    // the lock file exists, has someone else snagged the lock before we
                    // could?
                    logger.info("Checking freshness of lock file: " + lockFile);
                    // Example: a lock file last modified 70 seconds ago, plus one minute, is still
                    // 10 seconds in the past. It counts as stale and is deleted, and the next
                    // iteration tries to create it.
                    GregorianCalendar lockCal = new GregorianCalendar();
                    GregorianCalendar cal = new GregorianCalendar();
                    lockCal.setTime(new Date(lockFile.lastModified()));
                    lockCal.add(Calendar.MINUTE, 1);
                    if (lockCal.before(cal)) {
                        // remove the stale lock
                        logger.info("Ldap.lockAtrributesFile: removing stale lock file: " +
                                Thread.currentThread().getName());
                        lockFile.delete();
                    }
                    else {
                        // The lock file is valid and an attempt to create an acquire the lock failed
                        // so sleep and try again, logging that we're attempting acquisition
                        try {
                            logger.info("Ldap.lockAtrributesFile: sleeping .01 second and waiting for lock file available: " +
                                    Thread.currentThread().getName());
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // ignored
                        }
                        // loop around and try again
                    }
                }
            }
        }
        logger.warn("Ldap.lockAtrributesFile: timeout!!!!!!!!!!!!!! in thread: " + Thread.currentThread().getName());
        throw new NamingException("Cache lock file in use for 20 seconds, aborting lock attempt with timeout.");
    }

    /**
     * Takes the .ldif path without the ".lock" suffix. Deleting an absent lock file just makes
     * File.delete return false.
     */
    private static void unlockAttributesFile(String lockFilePath) {
        logger.info("Ldap.unlockAtrributesFile: unlocking lock file: " + lockFilePath + ".lock in thread: " +
                Thread.currentThread().getName());
        File lockFile = new File(lockFilePath + ".lock");
        lockFile.delete();
    }

    //
    // This method writes the attributes out as an LDIF file
    //
    private static void rewriteCache(File cacheFile, Attributes attributes,
            String providerUrl, String lookupName) throws IOException, NamingException {
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        FileOutputStream out = new FileOutputStream(cacheFile);
        FileWriter outFile = new FileWriter(cacheFile);

        try {
            String dnLine = "dn: " + lookupName +
                    ", " + providerUrl.substring(providerUrl.lastIndexOf('/') + 1, providerUrl.length()) + System.getProperty("line.separator");
            outFile.write(dnLine);

            NamingEnumeration<Attribute> namingEnumeration = (NamingEnumeration<Attribute>) attributes.getAll();
            while (namingEnumeration.hasMore()) {
                Attribute attribute = namingEnumeration.next();
                String key = attribute.getID();
                // Each value of a multi-valued attribute becomes its own line with the same key;
                // readAttributesFromFile regroups consecutive lines that share a key. Values are
                // cast to String.
                for (int i = 0; i < attribute.size(); i++) {
                    String value = (String) attribute.get(i);
                    outFile.write(key + ": " + value + System.getProperty("line.separator"));
                }
            }
        } finally {
            outFile.close();
            out.close();
        }
    }

    public static LDAPData attemptLDAPLookup(String providerUrl, String name) throws NamingException {
        // attempt ldap first
        Attributes attributes = null,
                metricsServerInfo = null,
                metricsDestination = null;
        JMSServAndDestCollection jmsServAndDestCollection = null;

        if (providerUrl.startsWith("ldap://")) {
            InitialDirContext ctx = null;
            try {
                Hashtable<String, String> properties = new Hashtable<String, String>();
                // No security properties are set, so the directory is accessed anonymously.
                properties.put(Context.INITIAL_CONTEXT_FACTORY,
                        "com.sun.jndi.ldap.LdapCtxFactory");
                properties.put(Context.PROVIDER_URL, providerUrl);

                ctx = new InitialDirContext(properties);
                attributes = ctx.getAttributes(name);
                Attribute serverDestRef = null;
                // References are resolved through the same open context before it is closed.
                if ((serverDestRef = attributes.get("fxJMSClientServerDestRef")) != null) {
                    jmsServAndDestCollection = getServerDestinationReferences(ctx, serverDestRef, providerUrl, name, null);
                }

                if (ctx != null) {
                    ctx.close();
                    // Setting ctx to null after closing it keeps the finally block from closing it
                    // a second time.
                    ctx = null;
                }
            } catch (NamingException ne) {
                throw ne;
            } catch (Throwable t) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter writer = new PrintWriter(stringWriter);
                t.printStackTrace(writer);
                logger.warn("Caught throwable: " + stringWriter.getBuffer());

                throw new NamingException(t.toString());
            } finally {
                if (ctx != null) {
                    ctx.close();
                    logger.debug("Closed Context");
                }
            }
            // This path does not read metrics entries, and the false flag marks the data as coming
            // from the directory.
            return new LDAPData(attributes, metricsServerInfo, metricsDestination, jmsServAndDestCollection, false);
        } else if (providerUrl.startsWith("file://")) {
            return Ldap.getAttributesFromFile(name, providerUrl);
        } else {
            throw new NameNotFoundException("fedexjms requires that Context.PROVIDER_URL begin with ldap:// or file:// (case sensitive)");
        }
    }

    /**
     * Synchronized on the class. Resolves each value of fxJMSClientServerDestRef to its
     * fxJMSClientServerDestUID entry, requiring a non-blank fxJMSClientServerURL and unique URLs
     * across the list. Results are returned in directory order. With a non-null
     * originalCollection, the result is either merged onto that collection or null.
     */
    public static synchronized JMSServAndDestCollection getServerDestinationReferences(InitialDirContext ctx,
            Attribute serverDestRef,
            String providerUrl,
            String name,
            JMSServAndDestCollection originalCollection) throws NamingException {
        JMSServAndDestCollection jmsServAndDestCollection = new JMSServAndDestCollection();
        HashSet<String> serverURLDupCheckHashSet = new HashSet<String>();

        for (int i = 0; i < serverDestRef.size(); i++) {
            logger.info("Found fxJMSClientServerDestRef: " + serverDestRef.get(i));

            // Each reference is read relative to the context's base as
            // "fxJMSClientServerDestUID=<value>".
            Attributes serverDestAttributes = ctx.getAttributes("fxJMSClientServerDestUID=" + serverDestRef.get(i));
            logger.info("Found fxJMSClientServerDestUID: " + serverDestAttributes);
            String serverURL = null;
            if (serverDestAttributes != null)
                serverURL = (String) serverDestAttributes.get("fxJMSClientServerURL").get();
            if (serverDestAttributes == null || serverURL == null || serverURL.equals("")) {
                throw new NamingException("LDAP lookup succeeded for providerUrl:" + providerUrl +
                        " and lookup name: " + name +
                        ", but JMS ServerURL from lookup " + serverDestRef.get(i) +
                        " is null or blank, if initial lookup, will attempt to use cache...");
            }
            else {
                if (isDuplicate(serverURLDupCheckHashSet, serverURL))
                    throw new NamingException("ERROR:  Duplicate JMS Servers are not allowed in a single JMLD distribution. " +
                            "Lookup for name " + name + " included reference to " + "fxJMSClientServerDestUID" + ": " + serverDestRef.get(i) +
                            ", which contained a duplicate JMS Server URL of a previous entry.");
                serverURLDupCheckHashSet.add(serverURL);
            }
            JMSServAndDestCollection.ServAndDest singleServerDest = jmsServAndDestCollection.new ServAndDest();
            singleServerDest.fxJMSClientServerDestUID = (String) serverDestRef.get(i);
            singleServerDest.fxJMSClientServerURL = serverURL;
            String dest = null;
            // fxClientDestinationName is optional; a reference without it gets a null destination
            // name.
            Attribute destAttribute = serverDestAttributes.get("fxClientDestinationName");
            if (destAttribute != null)
                dest = (String) destAttribute.get();
            singleServerDest.fxClientDestinationName = dest;
            jmsServAndDestCollection.add(singleServerDest);
        }
        // Refresh case, where only the sizes are compared. A list no longer than the original
        // returns null. For a longer list, positions below the original size take the original's
        // URLs, and only the extra tail positions are checked and added. Example: original A,B and
        // new A,B,C give A,B,C. New C,A,B seeds A and B from the original, finds B at position 2
        // and throws.
        if (originalCollection != null) {
            if (jmsServAndDestCollection.size() <= originalCollection.size()) {
                logger.info("Distro not expanded, returning null.");
                return null;
            }
            else { // distro expanded, need to dup check.  Becuase the distro list may have been expanded, this code
                // attempts to add OK new entries and throw a duplication exception if the list
                // has been re-arranged in such a way that adding a dup would cause it.
                logger.info("Distro expanded, checking for dups.");
                serverURLDupCheckHashSet.clear();
                Vector<JMSServAndDestCollection.ServAndDest> additionsVector = new Vector<JMSServAndDestCollection.ServAndDest>();
                synchronized (originalCollection) {
                    for (int j = 0; j < jmsServAndDestCollection.size(); j++) {
                        if (j < originalCollection.size()) {
                            serverURLDupCheckHashSet.add(((JMSServAndDestCollection.ServAndDest) originalCollection.get(j)).fxJMSClientServerURL);
                        }
                        else {
                            String serverURL = ((JMSServAndDestCollection.ServAndDest) jmsServAndDestCollection.get(j)).fxJMSClientServerURL;
                            if (isDuplicate(serverURLDupCheckHashSet, serverURL))
                                throw new NamingException("ERROR:  Duplicate JMS Servers are not allowed in a single JMLD distribution. " +
                                        "Lookup for name " + name + " included reference to " + "fxJMSClientServerDestUID" +
                                        ": " + serverDestRef.get(j) +
                                        ", which because of re-orderring contains a duplicate JMS Server URL of a previous entry.  " +
                                        "A client restart is required to pickup the current modifications.");
                            else // OK to accept it
                            {
                                serverURLDupCheckHashSet.add(serverURL);
                                logger.info("Adding new JMS Server to collection with URL: "
                                        + ((JMSServAndDestCollection.ServAndDest) jmsServAndDestCollection.get(j)).fxJMSClientServerURL);
                                additionsVector.add((JMSServAndDestCollection.ServAndDest) jmsServAndDestCollection.get(j));
                            }
                        }
                    }
                    // The result is the original entries in their original order followed by the
                    // accepted additions. Directory entries at positions the original already
                    // covers are not taken from the new list.
                    jmsServAndDestCollection.clear();
                    jmsServAndDestCollection.addAll(originalCollection.getCollection());
                    jmsServAndDestCollection.addAll(additionsVector);
                }
            }
        }
        return jmsServAndDestCollection;
    }

    /**
     * Linear scan of the set with equals, so the match is exact and case-sensitive.
     */
    private static boolean isDuplicate(HashSet<String> serverURLDupCheckHashSet, String serverURL) {
        Iterator<String> iter = serverURLDupCheckHashSet.iterator();
        while (iter.hasNext()) {
            if (iter.next().equals(serverURL)) {
                return true;
            }
        }
        return false;
    }

    private static LDAPData getAttributesFromFile(String name, String providerUrl) throws NamingException {

        boolean failedLdapLookup = providerUrl.startsWith("ldap://");
        File file = null,
                metricsFile = null,
                metricsDestFile = null;

        if (failedLdapLookup) {
            file = Ldap.locateAndLockCacheFile(providerUrl, name);
        }
        else {
            try {
                file = new File(new URL(providerUrl).getFile());
            } catch (MalformedURLException mu) {
                throw new NameNotFoundException("Unable to locate or read cache file: " +
                        providerUrl +
                        " NOTE: Context.PROVIER_URL must represent a valid file system file name in the form: " +
                        "file:///< file path>, and a look up value must represent a file similiar to the form \"fxClientUID_foobar.ldif\", " +
                        "the contents of which is in ldif properties format.  Exception text: " + mu);
            }
        }

        Attributes attributes = null,
                metricsServerInfo = null,
                metricsDestination = null;
        JMSServAndDestCollection jmsServAndDestCollection = null;

        logger.info("Context lookup: " + providerUrl + ',' + name + " will load from: " + file);

        try {
            // Selects the record whose dn begins with the lookup name. A missing file throws
            // NameNotFoundException.
            attributes = readAttributesFromFile(file, name);
        } catch (NamingException ne) {
            // no cache file for this name: release the lock taken above before passing it on
            if (failedLdapLookup)
                Ldap.unlockAttributesFile(file.getPath());
            throw ne;
        }
        // see if this client has a ref to metrics
        Attribute metricsRef = null,
                metricsDestinationAttribute = null;
        // Metrics data is optional: a naming failure while reading it is only logged, and anything
        // read before the failure is kept.
        if ((metricsRef = attributes.get("fxClientHawkClientRef")) != null) {
            try {
                logger.info(" Found MetricsRef: " + metricsRef);

                // the ref better exist
                metricsFile = Ldap.locateAndLockCacheFile(file, "fxClientUID=" + (String) metricsRef.get());
                metricsServerInfo = readAttributesFromFile(metricsFile, null);
                logger.info(" Found MetricsRef Attributes: " + metricsServerInfo);
                if (metricsServerInfo != null &&
                        (metricsDestinationAttribute = metricsServerInfo.get("fxJMSClientDestinationRef")) != null) {
                    logger.info(" Found metricsDestination: " + metricsDestinationAttribute);
                    // See if we have a file for the metrics destination
                    metricsDestFile = Ldap.locateAndLockCacheFile(file, "fxClientDestinationUID=" + (String) metricsDestinationAttribute.get());
                    metricsDestination = readAttributesFromFile(metricsDestFile, null);
                    logger.info(" Found metricsDestination Attributes: " + metricsDestination);
                }
            } catch (NamingException ne) {
                logger.info(" Error looking up MetricsInfo: " + ne);
            } finally {
                // The main file's lock is released here when a metrics reference exists, or in the
                // else branch when it does not. Either way it is freed before server references
                // are read.
                try {
                    if (failedLdapLookup) {
                        String lockFilePath = file.getCanonicalPath();
                        Ldap.unlockAttributesFile(lockFilePath);
                    }
                    // Clean up any metrics stuff
                    if (metricsFile != null) {
                        Ldap.unlockAttributesFile(metricsFile.getCanonicalPath());
                    }
                    if (metricsDestFile != null) {
                        Ldap.unlockAttributesFile(metricsDestFile.getCanonicalPath());
                    }
                }
                catch (IOException e) {
                    // ignored exception
                }
            }
        }
        else if (failedLdapLookup) {
            try {
                String lockFilePath = file.getCanonicalPath();
                Ldap.unlockAttributesFile(lockFilePath);
            }
            catch (IOException e) {
                // ignored exception
            }
        }

        Attribute serverDestRef = null;
        if ((serverDestRef = attributes.get("fxJMSClientServerDestRef")) != null) {
            jmsServAndDestCollection = new JMSServAndDestCollection();

            File serverDestFile = null;
            try {
                HashSet<String> serverURLDupCheckHashSet = new HashSet<String>();
                for (int i = 0; i < serverDestRef.size(); i++) {
                    JMSServAndDestCollection.ServAndDest singleServerDest = jmsServAndDestCollection.new ServAndDest();
                    logger.info("Found fxJMSClientServerDestRef: " + serverDestRef.get(i));
                    if (failedLdapLookup)
                        serverDestFile = Ldap.locateAndLockCacheFile(file, "fxJMSClientServerDestUID=" + (String) serverDestRef.get(i));
                    else
                        serverDestFile = file;
                    Attributes serverDestAttributes = readAttributesFromFile(serverDestFile, "fxJMSClientServerDestUID=" + serverDestRef.get(i));
                    logger.info("Read complete.");

                    String serverURL = null;
                    if (serverDestAttributes != null)
                        serverURL = (String) serverDestAttributes.get("fxJMSClientServerURL").get();
                    if (serverDestAttributes == null || serverURL == null || serverURL.equals("")) {
                        throw new NamingException("Cache lookup succeeded for providerUrl:" + providerUrl +
                                " and lookup name: " + name +
                                ", but JMS ServerURL from lookup " + serverDestRef.get(i) +
                                " is null or blank.");
                    }
                    else {
                        if (isDuplicate(serverURLDupCheckHashSet, serverURL))
                            throw new NamingException("ERROR:  Duplicate JMS Servers are not allowed in a single JMLD distribution. " +
                                    "Lookup for name " + name + " included reference to " + "fxJMSClientServerDestUID" + ": " + serverDestRef.get(i) +
                                    ", which contained a duplicate JMS Server URL of a previous entry.");
                        serverURLDupCheckHashSet.add(serverURL);
                    }
                    singleServerDest.fxJMSClientServerDestUID = (String) serverDestRef.get(i);
                    singleServerDest.fxJMSClientServerURL = serverURL;
                    String dest = null;
                    Attribute destAttribute = serverDestAttributes.get("fxClientDestinationName");
                    if (destAttribute != null)
                        dest = (String) destAttribute.get();
                    singleServerDest.fxClientDestinationName = dest;
                    jmsServAndDestCollection.add(singleServerDest);
                    // Each reference's lock is released as soon as its record is read, so at most
                    // one reference lock is held at a time.
                    try {
                        String lockFilePath = serverDestFile.getCanonicalPath();
                        Ldap.unlockAttributesFile(lockFilePath);
                    }
                    catch (IOException e) {
                        // ignored exception
                        logger.debug("Exception being ignored from unlockAttributeFile: " + e);
                    }
                    // released: the finally below only releases a lock still held
                    serverDestFile = null;
                }
            } catch (NamingException ne) {
                logger.info("Caught NamingException: " + ne);
                throw ne;
            } catch (Throwable t) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter writer = new PrintWriter(stringWriter);
                t.printStackTrace(writer);
                logger.info("Caught throwable: " + stringWriter.getBuffer());
                throw new NamingException(t.toString());
            } finally {
                try {
                    if (serverDestFile != null) {
                        String lockFilePath = serverDestFile.getCanonicalPath();
                        Ldap.unlockAttributesFile(lockFilePath);
                    }
                }
                catch (IOException e) {
                    // ignored exception
                    logger.info("Exception(2) being ignored from unlockAttributeFile: " + e);
                }
            }
        }
        // The true flag marks the data as read from a file.
        return new LDAPData(attributes, metricsServerInfo, metricsDestination, jmsServAndDestCollection, true);
    }

    /**
     * Reads "key: value" lines, splitting at the first ": ". Lines without ": " are skipped. With
     * a null name, every such line in the file becomes an attribute, including the dn line. With a
     * name, only the record whose dn is that name, or begins with it as its first component, is
     * read, and reading stops at the next dn line.
     */
    private static Attributes readAttributesFromFile(File cacheFile, String name) throws NamingException {
        Attributes returnAttributes = null;
        logger.info("LDAP.readAttributesFromFile(" + cacheFile + ") called....");
        if (cacheFile.exists()) {
            FileReader in = null;
            BufferedReader inFile = null;
            try {
                in = new FileReader(cacheFile);
                inFile = new BufferedReader(in);
                String input = null;
                String previousKey = null;
                Attribute attribute = null;
                int keyIndex = 0; // support multi valued, keyIndex is the value for multi-valued attributes sharing common keys
                boolean foundNameFlag = false; // if a name was passed then a file may contain more than one ldif record. The attributes
                // of interest are those having a record delim of "dn: <name>
                while ((input = inFile.readLine()) != null) {
                    // Only lines containing ": " are parsed; blank lines and any other lines
                    // without it are ignored.
                    int index = input.indexOf(": ");
                    if (index != -1) {
                        int index2 = input.indexOf("dn: ");
                        if (index2 != -1) { // found a record delimiter
                            if (foundNameFlag) // if we're unpacking a previous record then stop processing this file, we're done!
                                break;
                            else if (name != null) { // we ARE looking for a record of a with particular name
                                // the dn is the name itself, or starts with it (", <base>" follows in cache files)
                                if (input.substring(index2 + 4).split(",")[0].trim().equals(name))
                                    foundNameFlag = true;    // save the flag so that it takes effect once past this inner if statemnet
                                // When a name is given, the matching dn line itself is not stored
                                // as an attribute.
                                continue;                    // and move on starting on next record.
                            }
                        } // if we're building up this attributes instance ignore other attributes until we find our record
                        if (name != null && !foundNameFlag)
                            continue;
                        String key = input.substring(0, index);
                        String value = input.substring(index + 2, input.length());
                        // Only a key equal to the immediately preceding key extends the current
                        // attribute. "a: 1" then "a: 2" gives a=[1,2], but "a: 1", "b: x", "a: 3"
                        // starts a new a=[3] that replaces the first one in the put below.
                        if (key.equals(previousKey)) {
                            keyIndex++;
                            attribute.add(keyIndex, value);
                        }
                        else {
                            attribute = new BasicAttribute(key, value);
                            previousKey = key;
                            keyIndex = 0;
                        }
                        if (returnAttributes == null)
                            returnAttributes = new BasicAttributes();
                        // put runs for every line; for a repeated key it replaces the entry with
                        // the same attribute object, which now holds one more value.
                        returnAttributes.put(attribute);
                    } // end parse name: value pair
                } // end while more lines
            } catch (FileNotFoundException e) {
                throw new NamingException("File not found exception initializing Attributes from ldif cache file!?" + e);
            } catch (IOException e3) {
                throw new NamingException("IOException reading Attributes from cache file!?" + e3);
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (inFile != null)
                        inFile.close();
                } catch (IOException e3) {
                    // ignore exception
                }
            }
        }
        else {
            // A missing file is a NameNotFoundException, which getAttributesFromFile passes on to
            // its caller.
            throw new NameNotFoundException("Unable to locate or read cache file: " +
                    cacheFile +
                    " NOTE: Context.PROVIER_URL must represent a valid file system file name in the form: " +
                    "file:///< file path>, the contents of which is in LDIF format.  The JMS Decorator " +
                    "normally uses the look up value as the file name, ie: fxClientUID_<destination name>.ldif.");
        }

        // An existing file with no matching record or no parsable lines yields empty attributes
        // rather than null, so callers can call get without a null check.
        if (returnAttributes == null)
            returnAttributes = new BasicAttributes();

        return returnAttributes;
    }

}
// End of Ldap class
