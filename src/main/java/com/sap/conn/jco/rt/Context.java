/*
 * Tracks, per destination ID, whether a caller has opened a stateful sequence, and hands out
 * client connections to match. beginSequence creates or increments a DestinationEntry, and
 * getConnection then pins one pooled connection to that entry and reuses it. Destinations without
 * an entry get a fresh pooled connection on each call, which releaseConnection returns to the
 * pool. endSequence decrements the counter and releases the pinned connection at zero, while reset
 * and closeConnections tear everything down. A busy flag guarded by monitor, with the owning
 * thread's id and name, detects stateful use from a second thread.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.JCoSessionReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Context extends JCoContext
{
  /**
   * A destination counts as STATEFUL only while connToDest holds an entry for its ID; otherwise
   * getDefaultState decides.
   */
  enum ContextState { STATEFUL, STATELESS }
    
  /**
   * Lock for stateBusy and the owning thread's name and id; beginSequence, endSequence and reset
   * also hold it for their whole body.
   */
  private Object monitor = new Object();
  private String currentThreadName;
  private long currentThreadId;
  /**
   * Set by getConnection on the stateful path, and cleared by releaseConnection, by reset, or when
   * getConnection fails after setting it.
   */
  private boolean stateBusy = false;
  
  /**
   * Keyed by destination ID; isInTx reports true whenever this map is non-empty, which drives the
   * contextStarted and contextFinished callbacks.
   */
  protected Map<String, DestinationEntry> connToDest = null;
  /**
   * Every connection returned by getConnection and not yet released, stateful or not;
   * closeConnections cancels whatever is still here.
   */
  protected List<ClientConnection> usedClients;
  
  protected JCoSessionReference sessionRef;
  protected String scopeType;  
  String sessionID;
  long firstAccess;
  long lastAccess;
  private ServerConnection serverConnection;

  protected Context() 
  {
    connToDest = new HashMap<String, DestinationEntry>();
    usedClients = Collections.synchronizedList(new ArrayList<ClientConnection>(3));
    // Both timestamps start equal; only lastAccess changes later, through setLastAccess.
    lastAccess = firstAccess = System.currentTimeMillis();
  }
  
  void setSessionID(String sessionID)
  {
    this.sessionID = sessionID;
  }

  /**
   * sessionRef must not be null, since its ID is read unconditionally; a WARNING trace is emitted
   * only when an existing reference is replaced by one with a different ID.
   */
  void setSessionReference(JCoSessionReference sessionRef, String scopeType)
  {
    if(this.sessionRef != null) {
      if(!this.sessionRef.getID().equals(sessionRef.getID())) {
        if(Trace.isOn(Trace.WARNING, true)) {
          StringBuilder buf = new StringBuilder(100);
          buf.append("[JCoAPI] JCoContext: Switching session from session id [").append(this.sessionRef.getID());
          buf.append("] scopeType [").append(this.scopeType);
          buf.append("] to session id [").append(sessionRef.getID()).append("] scopeType [").append(scopeType).append(']');
          Trace.fireTrace(Trace.WARNING, buf.toString());
        }
      }
    }
    this.sessionRef = sessionRef;
    this.sessionID = sessionRef.getID();
    this.scopeType = scopeType;
  }
  
  JCoSessionReference getSessionReference()
  {
    return sessionRef;
  }
  
  String getSessionID()
  {
    return sessionID;
  }
  
  /**
   * Only the reference is cleared; sessionID and scopeType keep their last values.
   */
  void removeSessionReference()
  {
    sessionRef = null;
  }
  
  void setLastAccess(long accessTime)
  {
    lastAccess = accessTime;
  }
  
  /**
   * getConnection and releaseConnection use this for destinations with no entry; returning
   * STATELESS means such destinations get an unpinned connection that is released after each call.
   */
  ContextState getDefaultState()    
  {
    return ContextState.STATELESS;
  }
  
  /**
   * Returns the pinned connection for a stateful destination, fetching and pinning one on first
   * use, or a fresh pooled connection otherwise; each result must be handed back through
   * releaseConnection.
   */
  ClientConnection getConnection(InternalDestination destination, boolean forChangePassword) throws JCoException
  {
    ClientConnection client = null;
    DestinationEntry destEntry = connToDest.get(destination.getDestinationID());
    // For example, after beginSequence(d) the entry exists, so state is STATEFUL; without it,
    // state is STATELESS from getDefaultState.
    ContextState state = destEntry != null ? ContextState.STATEFUL : getDefaultState();
    if(Trace.isOn(Trace.PATH)) {
      Trace.fireTrace(Trace.PATH, "[JCoAPI] Context.getConnection on destination " + destination.getDestinationName()
        + " (state: destination = " + state + ", default = " + getDefaultState() + ")");
    }
    if(state == ContextState.STATEFUL) {
      boolean exceptionThrown = true;
      synchronized(monitor) {
        // Throws JCO_ERROR_CONCURRENT_CALL if another thread holds the busy flag; otherwise marks
        // the current thread as owner. This runs before the try, so a rejection leaves the flag
        // untouched.
        checkBusy(true, true);
      }
      try {
        // An entry is missing here only if getDefaultState returned STATEFUL, in which case one is
        // created on demand.
        if(destEntry == null) {
          destEntry = new DestinationEntry();
          connToDest.put(destination.getDestinationID(), destEntry);
        }
        if(destEntry.conn == null) {
          client = ConnectionManager.getConnectionManager().getClient(destination, false, forChangePassword);
          // Stamps the pinned connection with the session ID, or a placeholder text when no
          // session reference is set.
          client.sessionId = sessionRef != null ? sessionRef.getID() : "Invalid session ID [no session reference provider]";
          destEntry.conn = client;
          client.setStateful(true);
          if(Trace.isOn(Trace.PATH)) {
            StringBuilder buf = new StringBuilder(100);
            buf.append("[JCoAPI] Context.getConnection on destination ").append(destination.getDestinationName());
            buf.append(" nothing found in the context - got client from ConnectionManager [").append(client.getConnectionHandle());
            if(client.attributes != null)
              buf.append('/').append(client.getConversationID());
            buf.append(']');
            Trace.fireTrace(Trace.PATH, buf.toString());
          }
        } else {
          client = destEntry.conn;
          if(Trace.isOn(Trace.PATH)) {
            StringBuilder buf = new StringBuilder(100);
            buf.append("[JCoAPI] Context.getConnection on destination ").append(destination.getDestinationName());
            buf.append(" found client in the context connections [").append(client.getConnectionHandle());
            if(client.attributes != null)
              buf.append('/').append(client.getConversationID());
            buf.append(']');
            Trace.fireTrace(Trace.PATH, buf.toString());
          }
        }
        // Reached only if no exception occurred; otherwise the finally block clears the busy flag
        // so later calls from other threads are not rejected.
        exceptionThrown = false;
      } finally {
        if(exceptionThrown) {
          synchronized(monitor) {
            this.stateBusy = false;
          }
        }
      }
    } else {
      client = ConnectionManager.getConnectionManager().getClient(destination, false, forChangePassword);
    }
    // Throughput is attached per call and detached again in releaseConnection.
    client.throughput = destination.getThroughput();
    usedClients.add(client);
    return client;
  }

  /**
   * Returns a connection obtained from getConnection; pinned connections of stateful destinations
   * stay pinned unless the destination has type 'R' or the connection is dead.
   */
  void releaseConnection(InternalDestination destination, ClientConnection client) throws JCoException
  {
    if(Trace.isOn(Trace.PATH)) {
      StringBuilder buf = new StringBuilder(100);
      buf.append("[JCoAPI] Context.releaseConnection on destination ").append(destination == null ? "null" : destination.getDestinationName()).append(" [");
      if(client != null) {
        buf.append(client.getConnectionHandle());
        if(client.attributes != null)
          buf.append('/').append(client.getConversationID());
      } else {
        buf.append("not allocated");
      }
      buf.append(']');
      Trace.fireTrace(Trace.PATH, buf.toString());
    }
    synchronized(monitor) {
      // The busy flag is cleared first and unconditionally, even when the client is null or
      // unknown.
      this.stateBusy = false;
    }
    if(client == null)
      return;
    // A client not in usedClients, for example one already released or cancelled by
    // closeConnections, is ignored, so it is never released twice.
    if(!usedClients.remove(client))
      return;
    
    client.throughput = null;
    
    if(destination == null) {
      ConnectionManager.getConnectionManager().releaseClient(client);
      return;
    }
    DestinationEntry destEntry = connToDest.get(destination.getDestinationID());
    // Example: a live connection of a destination with an entry is kept pinned and not released.
    // With no entry it goes back to the pool. For type 'R' or a dead connection, the entry's conn
    // is cleared so the next getConnection fetches a new one.
    if(destination.getType() != 'R' && client.isAlive()) {
      ContextState state = destEntry != null ? ContextState.STATEFUL : getDefaultState();
      if(state == ContextState.STATELESS)
        ConnectionManager.getConnectionManager().releaseClient(client);
    } else {
      if(destEntry != null)
        destEntry.conn = null;
      ConnectionManager.getConnectionManager().releaseClient(client);
    }
  }
  
  /**
   * Releases every pinned connection and every still-used connection, collecting failures and
   * continuing, then throws one combined exception at the end if any release failed.
   */
  protected void closeConnections() throws JCoException
  {
    if(Trace.isOn(Trace.PATH)) {
      if(Trace.isOn(Trace.INFO3)) {
        Trace.fireTrace(Trace.INFO3, "[JCoAPI] reset context -> close connections/remove destination states", true);
      } else {
        Trace.fireTrace(Trace.PATH, "[JCoAPI] reset context -> close connections/remove destination states");
      }
    }
    JCoException exception = null;
    ConnectionManager connManager = ConnectionManager.getConnectionManager();
    String destKey = null; DestinationEntry destEntry = null;
    for(Iterator<String> it = connToDest.keySet().iterator(); it.hasNext(); ) {
      destKey = it.next();
      try {
        destEntry = connToDest.get(destKey);
        if(destEntry.conn != null) {
          destEntry.conn.setStateful(false);
          // A pinned connection still in usedClients is in use and is released with cancel;
          // otherwise it is released normally.
          if(usedClients.remove(destEntry.conn))
            connManager.releaseWithCancel(destEntry.conn);
          else 
            connManager.releaseClient(destEntry.conn);
          destEntry.conn = null;
        }
      } catch(JCoException ex) {
        Trace.fireTraceCritical("Exception while releasing connections for destination " + destKey, ex);
        if(exception != null) {
          // Failures are merged: the new exception takes the latest group and key, with all
          // messages joined by CRLF.
          exception = new JCoException(ex.getGroup(), ex.getKey(), exception.getMessage() + JCoRuntime.CRLF + ex.getMessage());
        } else 
          exception = ex;
      }
    }
    // Clears all entries, so isInTx returns false afterwards.
    connToDest.clear();
    
    // Whatever remains here was not pinned in an entry; each is released with cancel.
    if(!usedClients.isEmpty()) {
      for(int i = 0; i < usedClients.size(); i++) {
        ClientConnection c = usedClients.get(i);
        try {
          connManager.releaseWithCancel(c);
        } catch(JCoException ex) {
          Trace.fireTraceCritical("Exception while releasing connection " + c.getConnectionHandle(), ex);
          if(exception != null) {
            exception = new JCoException(ex.getGroup(), ex.getKey(), exception.getMessage() + JCoRuntime.CRLF + ex.getMessage());
          } else 
            exception = ex;
        }
      }
      usedClients.clear();
    }
    if(exception != null)
      throw exception;
  }
  
  /**
   * Clears the busy flag and closes all connections under the monitor; failures from
   * closeConnections are only traced, never thrown.
   */
  void reset()
  {
    synchronized(monitor) {
      this.stateBusy = false;
      
      if(!usedClients.isEmpty() && Trace.isOn(Trace.WARNING,true)) {
        // Level 2 is used for the plain warning; at INFO3 the level changes to 128 and each
        // still-used connection is listed with handle, conversation ID and hash key.
        int level = 2;
        String msg = "[JCoAPI] [JCoAPI] reset context -> context [session ID=" + sessionID + "] is being released, however "
          + usedClients.size() + " connections are still used and will be canceled";
        if(Trace.isOn(Trace.INFO3)) {
          level = 128;
          StringBuilder buf = new StringBuilder(msg);
          for(int i = 0; i < usedClients.size(); i++) {
            ClientConnection client = usedClients.get(i);
            buf.append(JCoRuntime.CRLF).append(i +1).append(") connection with handle [").append(client.getConnectionHandle());
            if(client.attributes != null)
              buf.append('/').append(client.getConversationID());
            buf.append("] ").append(client.getHashKey(true));
          }
          buf.append(JCoRuntime.CRLF);
          msg = buf.toString();
        }
        Trace.fireTrace(level, msg);
      }

      // Nothing pinned and nothing in use, so there is nothing to close.
      if(connToDest.isEmpty() && usedClients.isEmpty())
        return;
     
      try {
        closeConnections();
      } catch(Exception ex) {
        Trace.fireTraceCritical(ex.toString());
      }
    }
  }
  
  protected void beginSequence(InternalDestination destination)  
  {
    DestinationEntry destEntry = null;
    synchronized(monitor) {
      // contextStarted fires only when no destination has an entry yet, that is, on the first
      // begin across all destinations. If it throws, the error is traced and rethrown before any
      // entry is created.
      if(!isInTx() && sessionRef != null) {
        try {
          if(Trace.isOn(Trace.PATH))
            Trace.fireTrace(Trace.PATH, "[JCoAPI] Started context for session " + sessionRef.getID());
          sessionRef.contextStarted();
        } catch(RuntimeException re) {
          Trace.fireTrace(Trace.ERROR, "Exception in contextStarted()", re);
          throw re;
        } catch(Error e) {
          Trace.fireTrace(Trace.ERROR, "Error in contextStarted()", e);
          throw e;
        }
      }
      
      // The null check comes after the contextStarted callback, so a null destination can still
      // trigger that callback before failing.
      if(destination == null)
        throw new JCoRuntimeException(131,
          "JCoContext.begin(): The passed destination instance is 'null', which is not allowed");
      destEntry = connToDest.get(destination.getDestinationID());
      // A new entry starts its counter at 1 and each further begin increments it. For example, two
      // begin calls leave 2, so two end calls are needed before the connection is released.
      if(destEntry == null) {
        destEntry = new DestinationEntry();
        connToDest.put(destination.getDestinationID(), destEntry);
      } else {
        destEntry.stateCounter++;
      }
      if(Trace.isOn(Trace.PATH)) {
        StringBuilder buf = new StringBuilder(200);
        buf.append("[JCoAPI] JCoContext.begin() for destination ").append(destination.getDestinationName());
        buf.append(" (").append(destination.getDestinationID());
        if (sessionRef != null)
          buf.append(") on context with id ").append(sessionRef.getID());
        else
          buf.append(") on context without id");
        buf.append("; current state counter is ").append(destEntry.stateCounter);
        Trace.fireTrace(Trace.PATH, buf.toString());
      }
      // With both flags false, a busy flag held by another thread only produces an ERROR trace;
      // nothing is thrown and ownership is not taken.
      checkBusy(false, false);
    }
  }
  
  protected void endSequence(InternalDestination destination)  throws JCoException
  {    
    DestinationEntry destEntry = null;  
    // Read before taking the lock so the callback below can detect the switch from in-sequence to
    // not.
    boolean wasInTx = isInTx();
    synchronized(monitor) {
      if(destination == null)
        throw new JCoRuntimeException(131,
          "JCoContext.end(): The passed destination instance is 'null', which is not allowed");
      
      destEntry = connToDest.get(destination.getDestinationID());
      if(destEntry != null) {
        destEntry.stateCounter--;
        // Example: a counter at 2 drops to 1 and the entry stays. A counter at 1 drops to 0, so
        // the pinned connection is made non-stateful, released, and the entry removed. An end
        // without a matching begin leaves the map unchanged.
        if(destEntry.stateCounter <= 0) {
          if(destEntry.conn != null) {
            destEntry.conn.setStateful(false);
            ConnectionManager.getConnectionManager().releaseClient(destEntry.conn);
          }
          connToDest.remove(destination.getDestinationID());
        }    
      } 
      // contextFinished fires only when this end removed the last remaining entry.
      if(wasInTx && !isInTx() && sessionRef != null) {
          if(Trace.isOn(Trace.PATH))
            Trace.fireTrace(Trace.PATH, "[JCoAPI] Finished context for session " + sessionRef.getID());
          sessionRef.contextFinished();
      }
      if(Trace.isOn(Trace.PATH)) {
        StringBuilder buf = new StringBuilder(200);
        buf.append("[JCoAPI] JCoContext.end() for destination ").append(destination.getDestinationName());
        buf.append(" (").append(destination.getDestinationID());
        if (sessionRef != null)
          buf.append(") on context with id ").append(sessionRef.getID());
        else
          buf.append(") on context without id");
        buf.append("; current state counter is ");
        if(destEntry != null)
          buf.append(destEntry.stateCounter);
        else
          buf.append("not applicable (destination was not stateful)");
        Trace.fireTrace(Trace.PATH, buf.toString());
      }
      checkBusy(false, false);
    }
  }
  
  boolean isInTx()
  {
    boolean inTx = !connToDest.isEmpty();
    if(Trace.isOn(Trace.INFO3)) {
      StringBuilder buf = new StringBuilder(40);
      buf.append("[JCoAPI] Context.isInTx() returns ").append(inTx);
      Trace.fireTrace(Trace.INFO3, buf.toString());
    }
    return inTx;
  }
  
  boolean isInTx(InternalDestination destination)
  {
    // A null destination is reported as not stateful instead of failing.
    if(destination != null)
      return connToDest.containsKey(destination.getDestinationID());
    return false;
  }
  
  // Detects use of the context from a thread other than the one that marked it busy
  private void checkBusy(boolean setBusy, boolean throwException) throws JCoRuntimeException
  {
    // A busy flag owned by the calling thread passes, so the same thread may re-enter; the owner's
    // name and id are recorded only when setBusy is true.
    if(stateBusy && currentThreadId !=  Thread.currentThread().getId()) {
      StringBuilder buf = new StringBuilder(200);
      buf.append("The context ");
      if(sessionRef == null) {
        buf.append("[thread-local without session id]");
      } else
        buf.append("with the session id [").append(sessionRef.getID()).append("] scope type [").append(scopeType);
      buf.append("] is currently used in thread ").append(currentThreadName);
      buf.append(" [0x").append(Long.toHexString(currentThreadId)).append("].");
      Thread thread = Thread.currentThread();
      buf.append("Current thread is ").append(thread.getName());
      buf.append(" [0x").append(Long.toHexString(thread.getId())).append("].");
      if(Trace.isOn(Trace.ERROR, true)) {
        Trace.fireTrace(Trace.ERROR, "[JCoAPI] " + buf.toString(), true);
      }
      if(throwException) {
        throw new JCoRuntimeException(132, "JCO_ERROR_CONCURRENT_CALL", buf.toString());
      }
    } else {
      if(setBusy) {
        this.stateBusy = true;
        currentThreadName = Thread.currentThread().getName();
        currentThreadId = Thread.currentThread().getId();
      }
    }
  }
  
  void setServerConnection(ServerConnection serverConn)
  {
    this.serverConnection = serverConn;
  }
  
  void clearServerConnection()
  {
    // The reference is cleared only after a successful disconnect; if disconnect throws, the error
    // is traced and the reference is kept.
    if(serverConnection != null) {
      try {
        serverConnection.disconnect(); 
        serverConnection = null;
      } catch (Exception e) {
        Trace.fireTraceCritical(e.toString());
      }
    }
  }
  
  /**
   * Per-destination state: conn is the pinned connection, null until getConnection fetches one,
   * and stateCounter counts nested begin calls, starting at 1.
   */
  static class DestinationEntry
  {
    ClientConnection conn;
    int stateCounter;
    DestinationEntry()
    {
      stateCounter = 1;
    }
    
    DestinationEntry(ClientConnection conn)
    {
      this.conn = conn;
      stateCounter = 1;
    }
    
  }
}
