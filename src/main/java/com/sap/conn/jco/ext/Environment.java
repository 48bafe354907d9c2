/*
 * Holds at most one registered provider of each of four kinds and forwards every change to
 * RuntimeEnvironment. Register and unregister are synchronized on the class, so each check and its
 * assignment happen together. Register rejects null, and it rejects a second provider while one is
 * already registered. Unregister clears a slot only when given the very object that is registered;
 * otherwise it does nothing. The in* queries are fixed answers that describe a standalone
 * environment.
 */
package com.sap.conn.jco.ext;

import com.sap.conn.jco.rt.RuntimeEnvironment;

// registration of the caller's providers and the environment the runtime runs in (here: standalone)
public final class Environment
{
  private static DestinationDataProvider destinationDataProvider;
  private static ServerDataProvider serverDataProvider;
  private static SessionReferenceProvider sessionReferenceProvider;
  private static ClientPassportManager clientPassportManager;

  private Environment()
  {
  }

  public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider)
  {
    check(destinationDataProvider, provider);
    // Assigns to the slot first and passes the new value on, so the runtime receives the same
    // object this slot now holds.
    RuntimeEnvironment.updateDestinationDataProvider(destinationDataProvider = provider);
  }

  public static synchronized void unregisterDestinationDataProvider(DestinationDataProvider provider)
  {
    // Compared by identity, so an equal but distinct object leaves the registration in place.
    // Passing null while nothing is registered also matches, and null is sent on again.
    if (provider == destinationDataProvider)
      RuntimeEnvironment.updateDestinationDataProvider(destinationDataProvider = null);
  }

  public static synchronized void registerServerDataProvider(ServerDataProvider provider)
  {
    check(serverDataProvider, provider);
    RuntimeEnvironment.updateServerDataProvider(serverDataProvider = provider);
  }

  public static synchronized void unregisterServerDataProvider(ServerDataProvider provider)
  {
    if (provider == serverDataProvider)
      RuntimeEnvironment.updateServerDataProvider(serverDataProvider = null);
  }

  public static synchronized void registerSessionReferenceProvider(SessionReferenceProvider provider)
  {
    check(sessionReferenceProvider, provider);
    RuntimeEnvironment.updateSessionReferenceProvider(sessionReferenceProvider = provider);
  }

  public static synchronized void unregisterSessionReferenceProvider(SessionReferenceProvider provider)
  {
    if (provider == sessionReferenceProvider)
      RuntimeEnvironment.updateSessionReferenceProvider(sessionReferenceProvider = null);
  }

  public static synchronized void registerClientPassportManager(ClientPassportManager manager)
  {
    check(clientPassportManager, manager);
    RuntimeEnvironment.updateClientPassportManager(clientPassportManager = manager);
  }

  public static synchronized void unregisterClientPassportManager(ClientPassportManager manager)
  {
    if (manager == clientPassportManager)
      RuntimeEnvironment.updateClientPassportManager(clientPassportManager = null);
  }

  /**
   * A null provider is reported before a duplicate. For example, registering a second destination
   * provider throws IllegalStateException naming the first provider's class.
   */
  private static void check(Object registered, Object provider)
  {
    if (provider == null)
      throw new IllegalArgumentException("Provider is null");
    if (registered != null)
      throw new IllegalStateException(registered.getClass().getName() + " is already registered");
  }

  /**
   * Each environment query returns a constant; only inStandalone returns true.
   */
  public static boolean inDW()
  {
    return false;
  }

  public static boolean inJTS()
  {
    return false;
  }

  public static boolean inSAPJ2EE()
  {
    return false;
  }

  public static boolean inJStartup()
  {
    return false;
  }

  public static boolean inStandalone()
  {
    return true;
  }
}
