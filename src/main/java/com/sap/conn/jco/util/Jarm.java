/*
 * Global switch for request monitoring. While off, getRequestMonitor returns null. While on, each
 * call returns a new monitor that remembers a start time and a user and writes one PATH trace line
 * when the request ends.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.rt.Trace;

// request monitoring (jco.jarm): off unless switched on; when on, each request is traced with its time and bytes
public final class Jarm
{
  private static volatile boolean on;

  public interface JarmMonitor
  {
    void startComponent(String component);

    void setUser(String user);

    void endComponent(long bytes);

    void endRequest(long bytes);
  }

  private Jarm()
  {
  }

  public static void setState(String value)
  {
    // Only the exact string "1" turns monitoring on; any other value, or null, turns it off.
    on = "1".equals(value);
  }

  public static JarmMonitor getRequestMonitor(String user, final String component)
  {
    if (!on)
      return null;
    return new JarmMonitor() {
      private long start;
      // Starts as the user passed in; setUser replaces it in the trace line.
      private String who = user;

      // endRequest measures elapsed time from this call, so startComponent must come first for the
      // reported time to be a duration.
      public void startComponent(String name) { start = System.currentTimeMillis(); }

      public void setUser(String name) { who = name; }

      public void endComponent(long bytes) { }

      public void endRequest(long bytes)
      {
        Trace.fireTrace(Trace.PATH, "[JCoAPI] JARM " + component + " user " + who + ": " + (System.currentTimeMillis() - start) + " ms, " + bytes + " bytes");
      }
    };
  }
}
