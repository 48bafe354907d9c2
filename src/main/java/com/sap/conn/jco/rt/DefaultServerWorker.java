/*
 * Runs one server worker loop until destroy sets stopping. Each pass adjusts the server's
 * connection count and takes a queued connection if one waits. Otherwise it listens at the RFC
 * server group and, if nothing came, waits briefly on the queue. A taken connection is handled on
 * this thread, and the in-process count and queue bookkeeping are undone in finally. On exit the
 * worker removes itself as a listener and, if the server is stopping, releases it and sets it to
 * stopped.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerState;

/**
 * A worker thread of a server: listens at the gateway, or takes a dispatched connection and serves its conversation.
 */
public class DefaultServerWorker implements Runnable {

  /**
   * Volatile so that destroy, called from another thread, ends the loop at its next check.
   */
  volatile boolean stopping;
  private final DefaultServer server;
  /**
   * The connection being served, read by getContext from other threads; null between requests.
   */
  private volatile ServerConnection current;

  DefaultServerWorker(DefaultServer server) {
    this.server = server;
  }

  public void run() {
    DefaultServer.RequestQueue queue = server.getRequestQueue();
    try {
      while (!stopping) {
        synchronized (server) {
          server.adjustConnectionCount();
        }
        ServerConnection conn = null;
        synchronized (queue) {
          if (queue.size() > 0)
            conn = queue.getRequest();
        }
        if (conn == null) {
          // listen waits up to 500 ms; if it returns false and the queue is still empty, the
          // thread waits up to 200 ms more, so a newly queued request can wake it.
          if (!RfcServerGroup.listen(500)) {
            synchronized (queue) {
              if (queue.size() == 0 && !stopping)
                queue.wait(200);
            }
          }
          continue;
        }
        current = conn;
        server.increaseRequestsInProcess();
        try {
          conn.handleRequest(this);
        } finally {
          // Undone even when handling throws, so the in-process count stays balanced and the next
          // queued request gets started.
          current = null;
          server.decreaseRequestsInProcess();
          queue.requestFinished();
          server.processQueuedRequests();
        }
      }
    } catch (Exception ex) {
      server.fireServerExceptionOccurred(this, null, ex);
    } catch (Error err) {
      server.fireServerErrorOccurred(this, null, err);
    } finally {
      // Runs after a normal exit and after a reported exception or error alike; the stopped
      // transition is done under the queue lock.
      server.removeListener(this);
      synchronized (queue) {
        if (server.getState() == JCoServerState.STOPPING)
          server.releaseAndSetToStopped();
      }
    }
  }

  void destroy() {
    stopping = true;
  }

  JCoServerContext getContext() {
    ServerConnection conn = current;
    return conn == null ? null : conn.getContext();
  }
}
