/*
 * Holds a global on/off switch and a component name for statistics records. While off,
 * createMonitor returns null. While on, it returns a monitor that writes one PATH trace line when
 * a record closes; opening a record does nothing.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.rt.Trace;

// distributed statistics records (jco.jdsr): off unless switched on; when on, each record is traced
public final class Dsr
{
  private static volatile boolean on;
  private static volatile String componentName = "JCo";

  public interface DsrMonitor
  {
    void openDsrRecord(long connectionHandle, int i, byte[] passport, long startTime);

    void closeDsrRecord(long connectionHandle, int i, String functionName, long timeTotal, long timeMiddleware, int j, long sentBytes, long receivedBytes);
  }

  private Dsr()
  {
  }

  public static void setState(String value)
  {
    // Only the exact string "1" switches the records on; "true", " 1" and null all switch them
    // off.
    on = "1".equals(value);
  }

  public static void setDsrComponentName(String name)
  {
    // The name is read when a record closes, not when the monitor is made, so a new name also
    // shows up in monitors already handed out.
    componentName = name;
  }

  public static DsrMonitor createMonitor()
  {
    // Callers get null while the switch is off and must check for it before use.
    if (!on)
      return null;
    return new DsrMonitor() {
      public void openDsrRecord(long handle, int i, byte[] passport, long startTime) { }

      public void closeDsrRecord(long handle, int i, String functionName, long timeTotal, long timeMiddleware, int j, long sent, long received)
      {
        Trace.fireTrace(Trace.PATH, "[JCoAPI] DSR " + componentName + " [" + handle + "] " + functionName + ": " + timeTotal + " ms total, " + timeMiddleware
            + " ms middleware, " + sent + " bytes sent, " + received + " bytes received");
      }
    };
  }
}
