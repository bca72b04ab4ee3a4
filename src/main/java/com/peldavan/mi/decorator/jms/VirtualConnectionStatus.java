/*
 * Tracks, for each JMS connection held by index, whether the connection is valid and which
 * FedexJmsVirtualSession objects are registered on it. Entries are appended with add, so an index
 * is the insertion order. Every index-taking method uses Vector.get, which throws for an index
 * outside 0..size()-1. Status changes on a connection are pushed to each registered session
 * through setSessionStatus(index, status), so per-connection session status lives in the sessions.
 * The shared potentialPendingSessionFlag lets getPendingSessionsVector return null without
 * scanning; all public methods synchronize on the instance, so the flag and the vectors change
 * together.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VirtualConnectionStatus {
    public static Logger logger = LogManager.getLogger(VirtualConnectionStatus.class);
    private Vector connectionStatusVector = new Vector();
    /**
     * Starts true so the first getPendingSessionsVector call scans; a scan clears it only when
     * nothing is pending anywhere.
     */
    boolean potentialPendingSessionFlag = true;

    /**
     * One entry per connection: the flag stays false until setConnectionStatusValid, and
     * sessionVector holds the sessions whose status is kept for this connection's index.
     */
    public class JMSServerStatus{
	boolean connectionValidFlag = false;
	public Vector sessionVector = new Vector();
    }

    public synchronized int size(){
	return this.connectionStatusVector.size();
    }

    public synchronized void add(JMSServerStatus item){
	this.connectionStatusVector.add(item);
    }

    /**
     * Registers the session on every connection present now; a connection appended later does not
     * receive it.
     */
    public synchronized void addNewSession(FedexJmsVirtualSession virtualSession){
	for(int i = 0; i< connectionStatusVector.size(); i++) {
	    ((JMSServerStatus)connectionStatusVector.get(i)).sessionVector.add(virtualSession);
	}
    }

    /**
     * Registers an existing session with the connection at index, one added after the session.
     */
    public synchronized void addSession(int index, FedexJmsVirtualSession virtualSession){
	((JMSServerStatus)connectionStatusVector.get(index)).sessionVector.add(virtualSession);
    }

    /**
     * Drops the session from each connection's list; a connection that never held it is left
     * unchanged.
     */
    public synchronized void removeSession(FedexJmsVirtualSession virtualSession){
    	for(int i = 0; i < connectionStatusVector.size(); i++) {
    	    ((JMSServerStatus)connectionStatusVector.get(i)).sessionVector.remove(virtualSession);
    	}
        }

    public synchronized boolean getConnectionStatus(int index){
	return ((JMSServerStatus)connectionStatusVector.get(index)).connectionValidFlag;
    }

    public synchronized void setConnectionStatusValid(int index){
	((JMSServerStatus)connectionStatusVector.get(index)).connectionValidFlag = true;
    }

    public synchronized void setConnectionAndSessionsStatusInvalid(int index){

	logger.debug("setConnectionAndSessionsStatusInvalid:Enter method.");
	((JMSServerStatus)connectionStatusVector.get(index)).connectionValidFlag = false;
	// Raised so the next getPendingSessionsVector call scans instead of returning null early.
	potentialPendingSessionFlag = true;
	Vector sessionVector = ((JMSServerStatus)connectionStatusVector.get(index)).sessionVector;
	for(int i = 0; i < sessionVector.size(); i++){
	    ((FedexJmsVirtualSession)sessionVector.get(i)).setSessionStatus(index, FedexJmsVirtualSession.SESSION_STATUS_INVALID);
	}
    }

    /**
     * Sets the given status on every session registered on connection distroIndex, then recomputes
     * the shared flag.
     */
    public synchronized void setAllSessionsStatus(int distroIndex, Integer status){
	Vector sessionVector = ((JMSServerStatus)connectionStatusVector.get(distroIndex)).sessionVector;
	for(int i = 0; i < sessionVector.size(); i++){
	    ((FedexJmsVirtualSession)sessionVector.get(i)).setSessionStatus(distroIndex,status);
	}
	// Only a VALID status clears the pending flag, and only when no session of any connection is
	// still pending; any other status raises it.
	if(status == FedexJmsVirtualSession.SESSION_STATUS_VALID && noSessionPending()){
	    potentialPendingSessionFlag = false;
	}else
	    potentialPendingSessionFlag = true;
    }

    /**
     * Pairs a session with the connection index at which it is pending, as returned by
     * getPendingSessionsVector.
     */
    public class PendingSession {
	FedexJmsVirtualSession virtualSession;
	int actualConnectionIndex;
	public PendingSession(FedexJmsVirtualSession virtualSession,
		int	actualConnectionIndex){
	    this.virtualSession = virtualSession;
	    this.actualConnectionIndex = actualConnectionIndex;
	}
    }

    public synchronized Vector getPendingSessionsVector(FedexJmsVirtualSession virtualSession){

	logger.debug("VirtualConnectionStatus:getPendingSessionsVector:Enter method.  PotentialPendingSessionFlag = " + potentialPendingSessionFlag);
	// A clear flag skips the scan and returns null, the same result as finding nothing pending.
	if(potentialPendingSessionFlag == false)
	    return null;
	Vector pendingSessionsVector = null;
	boolean allSessionsValid = true;
	// Reads this session's status at every connection index; e.g. statuses VALID, PENDING_ADD,
	// INVALID on three connections give one PendingSession for index 1 and leave the flag set.
	for(int distroIndex= 0; distroIndex < connectionStatusVector.size(); distroIndex++){
	    if( virtualSession.getSessionStatus(distroIndex) == FedexJmsVirtualSession.SESSION_STATUS_PENDING_REPLACE ||
		    virtualSession.getSessionStatus(distroIndex) == FedexJmsVirtualSession.SESSION_STATUS_PENDING_ADD){
		// Created lazily, so a caller gets null rather than an empty Vector when this session is
		// pending nowhere.
		if(pendingSessionsVector == null){
		    pendingSessionsVector = new Vector();
		}
		pendingSessionsVector.add(new PendingSession(virtualSession, distroIndex));
	    }
	    if( virtualSession.getSessionStatus(distroIndex) != FedexJmsVirtualSession.SESSION_STATUS_VALID){
		allSessionsValid = false;
	    }
	}
	// The shared flag is cleared when this session is valid on every connection and no other
	// session is pending either.
	if(allSessionsValid == true && noSessionPending()){
	    potentialPendingSessionFlag = false;
	}

	return pendingSessionsVector;
    }

    /**
     * True when no session of any connection is pending replace or add at that connection.
     */
    private boolean noSessionPending(){
	// Visits each session of each connection; with no connections or no sessions it returns true.
	for(int distroIndex = 0; distroIndex < connectionStatusVector.size(); distroIndex++){
	    Vector sessionVector = ((JMSServerStatus)connectionStatusVector.get(distroIndex)).sessionVector;
	    for(int i = 0; i < sessionVector.size(); i++){
		Integer status = ((FedexJmsVirtualSession)sessionVector.get(i)).getSessionStatus(distroIndex);
		if(status == FedexJmsVirtualSession.SESSION_STATUS_PENDING_REPLACE ||
			status == FedexJmsVirtualSession.SESSION_STATUS_PENDING_ADD){
		    return false;
		}
	    }
	}
	return true;
    }
}
