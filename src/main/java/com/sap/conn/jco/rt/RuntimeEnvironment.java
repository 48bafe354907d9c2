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

  // no passport manager outside an application server
  static ClientPassportManager getClientPassportManager()
  {
    return null;
  }

  public static void updateDestinationDataProvider(DestinationDataProvider provider)
  {
    JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(provider);
  }

  public static void updateServerDataProvider(ServerDataProvider provider)
  {
    JCoRuntimeFactory.getRuntime().updateServerDataProvider(provider);
  }

  public static void updateSessionReferenceProvider(SessionReferenceProvider provider)
  {
    JCoRuntimeFactory.getRuntime().updateSessionRefProvider(provider);
  }
}
