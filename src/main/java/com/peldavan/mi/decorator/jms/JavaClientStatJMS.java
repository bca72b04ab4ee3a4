/*
 * Holds one client's JMS statistics, filled either from separate arguments or from a MapMessage
 * whose entry names are the String constants below. Both routes set the identity fields through
 * init. The MapMessage constructor then reads a set of counters, and setMapMessage re-reads the
 * identity fields and a wider set of counters into an existing instance. Other values change only
 * through the plain setters. toString lists instance fields by reflection and leaves out the
 * static final key names.
 */
package com.peldavan.mi.decorator.jms;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public class JavaClientStatJMS {
	
	/**
	 * MapMessage entry names. Those read here are used by init(MapMessage), the MapMessage
	 * constructor and setMapMessage, and being final keeps all of them out of toString.
	 */
	public static final String HostName = "HostName";
	public static final String ClientID = "ClientID";
	public static final String Role = "Role";
	public static final String Destination = "Destination";
	public static final String DestinationType = "DestinationType";
	public static final String ServerURL = "ServerURL";
	public static final String ApplicationID = "ApplicationID";
	public static final String Uptime = "Uptime";
	public static final String MessageCount = "MessageCount";
	public static final String ByteCount = "ByteCount";
	public static final String SubscriptionType = "SubscriptionType";
	public static final String MaxMessageSize = "MaxMessageSize";
	public static final String MaxTripTime = "MaxTripTime";
	public static final String MinTripTime = "MinTripTime";
	public static final String MaxLatency = "MaxLatency";
	public static final String MinLatency = "MinLatency";
	public static final String Interval = "Interval";
	public static final String TransportType = "TransportType";
	public static final String IntervalMsgCount = "IntervalMsgCount";
	public static final String IntervalByteCount = "IntervalByteCount";
	public static final String LastMessageTime = "LastMessageTime";
	public static final String TotalIntervalLatency = "TotalIntervalLatency";
	public static final String IntervalTripTime = "IntervalTripTime";
	public static final String ServerName = "ServerName";
	public static final String Version = "Version";
	public static final String DestinationLookup = "DestinationLookup";

	private String hostName;
	private String clientID;
	private int role;
	private String destination;
	private int destinationType;
	private String serverURL;
	private String applicationID;
	private long uptime;
	private long messageCount;
	private long byteCount;
	private int subscriptionType;
	private long maxMessageSize;
	private long maxTripTime;
	private long minTripTime;
	private long maxLatency;
	private long minLatency;
	private long interval;
	/**
	 * Starts at 10 and is never touched by init or the MapMessage reads, so only setTransportType
	 * changes it.
	 */
	private int transportType = 10;
	private long lastMessageTime;
	private long intervalMsgCount;
	private long intervalByteCount;
	private long totalIntervalLatency;
	private long intervalTripTime;
	private String serverName;
	private String destinationLookup;
	
	/**
	 * Sets only the identity and interval fields; every counter stays zero and transportType keeps
	 * its initial value.
	 */
	public JavaClientStatJMS(String hostName, String clientID, int role, String destination, int destinationType, String serverURL, String applicationID, long uptime, int subscriptionType, long intervalInSeconds, String serverName, String destinationLookup) {
		init(hostName, clientID, role, destination, destinationType, serverURL, applicationID, uptime, subscriptionType, intervalInSeconds, serverName, destinationLookup);
	}
	
	/**
	 * Reads the byte, latency, size, trip-time and message counts plus the interval byte and
	 * message counts. intervalTripTime, lastMessageTime and totalIntervalLatency stay zero here,
	 * unlike in setMapMessage. maxMessageSize is read with getInt and widened to long.
	 */
	public JavaClientStatJMS(MapMessage msg) throws JMSException {
		init(msg);
		byteCount = msg.getLong(ByteCount); 
		maxLatency = msg.getLong(MaxLatency); 
		maxMessageSize = msg.getInt(MaxMessageSize); 
		maxTripTime = msg.getLong(MaxTripTime); 
		messageCount = msg.getLong(MessageCount); 
		minLatency = msg.getLong(MinLatency); 
		minTripTime = msg.getLong(MinTripTime); 		
		intervalByteCount = msg.getLong(IntervalByteCount);
		intervalMsgCount = msg.getLong(IntervalMsgCount);
	}

	/**
	 * The Interval entry is read as a long and stored in interval as it is.
	 */
	private void init(MapMessage msg) throws JMSException {
		init (msg.getString(HostName), msg.getString(ClientID), msg.getInt(Role), msg.getString(Destination), msg.getInt(DestinationType), 
			msg.getString(ServerURL), msg.getString(ApplicationID), msg.getLong(Uptime), msg.getInt(SubscriptionType), msg.getLong(Interval), msg.getString(ServerName), msg.getString(DestinationLookup));
	}

	private void init(String hostName, String clientID, int role, String destination, int destinationType, String serverURL, String applicationID, long uptime, int subscriptionType, long intervalInSeconds, String serverName, String destinationLookup) {
		this.hostName = hostName;
		// A null or empty client ID becomes the empty string, so getClientID never returns null.
		if(clientID == null || clientID.length() == 0) {
			this.clientID = "";
		} else {
		this.clientID = clientID;
		}
		this.role = role;
		this.destination = destination;
		this.destinationType = destinationType;
		this.serverURL = serverURL;
		this.applicationID = applicationID;		
		this.uptime = uptime;
		this.subscriptionType = subscriptionType;
		// Stored as given, with no unit conversion.
		this.interval = intervalInSeconds;
		this.serverName = serverName;
		this.destinationLookup = destinationLookup;
	}
		
	/**
	 * Overwrites every identity field through init and all twelve counters below, so everything
	 * except transportType is refreshed from the message.
	 */
	public void setMapMessage(MapMessage msg) throws JMSException {
		init(msg);
		byteCount = msg.getLong(ByteCount); 
		intervalByteCount = msg.getLong(IntervalByteCount); 
		intervalMsgCount = msg.getLong(IntervalMsgCount); 
		intervalTripTime = msg.getLong(IntervalTripTime); 
		lastMessageTime = msg.getLong(LastMessageTime); 
		maxLatency = msg.getLong(MaxLatency); 
		maxMessageSize = msg.getLong(MaxMessageSize); 
		maxTripTime = msg.getLong(MaxTripTime); 
		messageCount = msg.getLong(MessageCount);
		minLatency = msg.getLong(MinLatency);
		minTripTime =  msg.getLong(MinTripTime);
		totalIntervalLatency = msg.getLong(TotalIntervalLatency);
	}

	/**
	 * The identity getters return what init last stored. Host, client ID, role, destination,
	 * destination type, server URL, application ID and uptime have no setters.
	 */
	public String getHostName() {
		return hostName;
	}

	public String getClientID() {
		return clientID;
	}

	public int getRole() {
		return role;
	}

	public String getDestination() {
		return destination;
	}

	public int getDestinationType() {
		return destinationType;
	}

	public String getServerURL() {
		return serverURL;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public long getUptime() {
		return uptime;
	}

	/**
	 * The counter setters from here on overwrite values without checks, and a later setMapMessage
	 * replaces them again.
	 */
	public long getMessageCount() {
		return messageCount;
	}


	public void setMessageCount(long messageCount) {
		this.messageCount = messageCount;
	}


	public long getByteCount() {
		return byteCount;
	}


	public void setByteCount(long byteCount) {
		this.byteCount = byteCount;
	}


	public int getSubscriptionType() {
		return subscriptionType;
	}


	public void setSubscriptionType(int subscriptionType) {
		this.subscriptionType = subscriptionType;
	}


	public long getMaxMessageSize() {
		return maxMessageSize;
	}


	public void setMaxMessageSize(long maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}


	public long getMaxTripTime() {
		return maxTripTime;
	}


	public void setMaxTripTime(long maxTripTime) {
		this.maxTripTime = maxTripTime;
	}


	public long getMinTripTime() {
		return minTripTime;
	}


	public void setMinTripTime(long minTripTime) {
		this.minTripTime = minTripTime;
	}


	public long getMaxLatency() {
		return maxLatency;
	}


	public void setMaxLatency(long maxLatency) {
		this.maxLatency = maxLatency;
	}


	public long getMinLatency() {
		return minLatency;
	}


	public void setMinLatency(long minLatency) {
		this.minLatency = minLatency;
	}
	
	/**
	 * Reads the runtime class's own declared fields, so a subclass would list its own fields. Any
	 * reflection exception replaces the whole text with that exception's string.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		try {
			Field fields[] = this.getClass().getDeclaredFields();
			for(int i = 0; i < fields.length; i++) {
				// Skips the final key-name constants, leaving only per-instance values.
				if (!Modifier.isFinal(fields[i].getModifiers())) {				
					sb.append(fields[i].getName());
					sb.append('=');
					sb.append(fields[i].get(this));
					if(i+1 < fields.length)
						sb.append(", ");
				}
			}
		} catch (Exception e) {
			return e.toString();
		}
		return sb.toString();
	}


	/**
	 * Returns the value stored by init or setInterval, unconverted.
	 */
	public long getInterval() {
		return interval;
	}


	public void setInterval(long interval) {
		this.interval = interval;
	}

	public int getTransportType() {
		return transportType;
	}

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}

	/**
	 * Set only by setMapMessage or this setter; both constructors leave it zero.
	 */
	public long getLastMessageTime() {
		return lastMessageTime;
	}

	public void setLastMessageTime(long lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}

	public long getIntervalMsgCount() {
		return intervalMsgCount;
	}

	public void setIntervalMsgCount(long intervalMsgCount) {
		this.intervalMsgCount = intervalMsgCount;
	}

	public long getIntervalByteCount() {
		return intervalByteCount;
	}

	public void setIntervalByteCount(long intervalByteCount) {
		this.intervalByteCount = intervalByteCount;
	}
	
	/**
	 * Set only by setMapMessage or this setter; both constructors leave it zero.
	 */
	public long getTotalIntervalLatency() {
		return totalIntervalLatency;
	}

	public void setTotalIntervalLatency(long totalIntervalLatency) {
		this.totalIntervalLatency = totalIntervalLatency;
	}

	/**
	 * Set only by setMapMessage or this setter; both constructors leave it zero.
	 */
	public long getIntervalTripTime() {
		return intervalTripTime;
	}

	public void setIntervalTripTime(long intervalTripTime) {
		this.intervalTripTime = intervalTripTime;
	}

	/**
	 * Comes from the ServerName entry or constructor argument; the setter's value lasts until the
	 * next init.
	 */
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * Comes from the DestinationLookup entry or constructor argument; the setter's value lasts
	 * until the next init.
	 */
	public String getDestinationLookup() {
		return destinationLookup;
	}

	public void setDestinationLookup(String destinationLookup) {
		this.destinationLookup = destinationLookup;
	}
}
