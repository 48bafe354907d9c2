/*
 * Static entry point through which provider registrations reach the runtime returned by
 * JCoRuntimeFactory. The one exception is the client passport manager, which is kept here in a
 * field and also reported to the runtime as a property. The class cannot be instantiated.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;

// what the runtime depends on in its environment (standalone here); Environment's registrations pass through it
public final class RuntimeEnvironment
{
  private RuntimeEnvironment()
  {
  }

  static Class<?> getRuntimeImplementation()
  {
    return DefaultJCoRuntime.class;
  }

  /**
   * Volatile so a manager set on one thread is seen by getClientPassportManager on other threads
   * without locking.
   */
  private static volatile ClientPassportManager clientPassportManager;

  // the application server's passport manager, handed in through Environment
  static ClientPassportManager getClientPassportManager()
  {
    return clientPassportManager;
  }

  public static void updateDestinationDataProvider(DestinationDataProvider provider)
  {
    JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(provider);
  }

  public static void updateServerDataProvider(ServerDataProvider provider)
  {
    JCoRuntimeFactory.getRuntime().updateServerDataProvider(provider);
  }

  public static void updateClientPassportManager(ClientPassportManager manager)
  {
    clientPassportManager = manager;
    // The runtime property JCO_JDSR_PROVIDER mirrors whether a manager is present: "1" for a
    // non-null manager, "0" after passing null.
    JCoRuntimeFactory.getRuntime().setPropertyValue(JCoRuntime.JCO_JDSR_PROVIDER, manager != null ? "1" : "0");
  }

  public static void updateSessionReferenceProvider(SessionReferenceProvider provider)
  {
    JCoRuntimeFactory.getRuntime().updateSessionRefProvider(provider);
  }
}
