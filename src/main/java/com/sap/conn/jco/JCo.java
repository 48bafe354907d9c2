/*
 * Static facade over the runtime singleton. Every method fetches JCoInterface's current runtime
 * and passes its arguments through unchanged, returning the runtime's result. Nothing is cached
 * here, so each call sees whichever runtime JCoInterface holds at that moment. The first call to
 * any method starts the runtime through JCoInterface.getRuntime if none is set yet. Factories,
 * trace settings, properties, destination IDs and repositories all live in the runtime, not in
 * this class.
 */
package com.sap.conn.jco;

import java.util.List;
import java.util.Map;

import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

// the public entry to the runtime: each method hands on to the runtime
public final class JCo
{
  /**
   * No instance can be created outside this class; only the static methods are reachable.
   */
  private JCo()
  {
  }

  /**
   * The runtime is looked up anew on each call instead of being kept in a field, so a runtime set
   * later through setRuntime is picked up at once.
   */
  private static JCoInterface rt()
  {
    return JCoInterface.getRuntime();
  }

  public static String getVersion() { return rt().getVersion(); }

  public static void setProperty(String key, String value) { rt().setPropertyValue(key, value); }

  public static String getProperty(String key) { return rt().getPropertyValue(key); }

  public static String getMiddlewareProperty(String key) { return rt().getMiddlewarePropertyValue(key); }

  public static void setMiddlewareProperty(String key, String value) { rt().setMiddlewarePropertyValue(key, value); }

  public static void setTrace(int level, String path) { rt().setRuntimeTrace(level, path); }

  public static int getTraceLevel() { return rt().getTraceLevel(); }

  public static String getTracePath() { return rt().getTracePath(); }

  public static void addTraceListener(JCoTraceListener listener) { rt().addTraceListener(listener); }

  public static void removeTraceListener(JCoTraceListener listener) { rt().removeTraceListener(listener); }

  public static JCoCustomRepository createCustomRepository(String name) { return rt().createCustomRepository(name); }

  public static JCoStructure createStructure(JCoRecordMetaData recordMetaData) { return rt().createStructure(recordMetaData); }

  /**
   * Builds a structure from one row of a table. The row index is passed on as given, so checking
   * its range is left to the runtime.
   */
  public static JCoStructure createStructure(JCoTable table, int row) { return rt().createStructure(table, row); }

  public static JCoTable createTable(JCoRecordMetaData tableMetaData) { return rt().createTable(tableMetaData); }

  public static JCoAbapObject createAbapObject(JCoClassMetaData classMetaData, Map<String, Object> initialValues)
  {
    // Forwards to constructAbapObject, the runtime's name for this factory. initialValues is
    // passed on as given.
    return rt().constructAbapObject(classMetaData, initialValues);
  }

  public static JCoListMetaData createListMetaData(JCoListMetaData listMetaData) { return rt().createListMetaData(listMetaData); }

  public static JCoListMetaData createListMetaData(String name) { return rt().createListMetaData(name); }

  public static JCoListMetaData createListMetaData(String name, int initialCapacity) { return rt().createListMetaData(name, initialCapacity); }

  public static JCoRecordMetaData createRecordMetaData(JCoRecordMetaData recordMetaData) { return rt().createRecordMetaData(recordMetaData); }

  public static JCoRecordMetaData createRecordMetaData(String name) { return rt().createRecordMetaData(name); }

  public static JCoRecordMetaData createRecordMetaData(String name, int initialCapacity) { return rt().createRecordMetaData(name, initialCapacity); }

  public static JCoClassMetaData createClassMetaData(JCoClassMetaData classMetaData) { return rt().createClassMetaData(classMetaData); }

  public static JCoClassMetaData createClassMetaData(String name, String[] parentClasses, String[] implementedInterfaces, int initialCapacity)
  {
    return rt().createClassMetaData(name, parentClasses, implementedInterfaces, initialCapacity);
  }

  public static JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData importParameterList, JCoListMetaData exportParameterList,
      JCoListMetaData changingParameterList, JCoListMetaData tableParameterList, AbapException[] exceptions)
  {
    // This shorter overload creates the template with supportsASXML set to false.
    return rt().createFunctionTemplate(name, importParameterList, exportParameterList, changingParameterList, tableParameterList, exceptions, false);
  }

  public static JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData importParameterList, JCoListMetaData exportParameterList,
      JCoListMetaData changingParameterList, JCoListMetaData tableParameterList, AbapException[] exceptions, boolean supportsASXML)
  {
    return rt().createFunctionTemplate(name, importParameterList, exportParameterList, changingParameterList, tableParameterList, exceptions, supportsASXML);
  }

  public static JCoFunctionUnit createFunctionUnit(String unitId, JCoBackgroundUnitAttributes unitAttributes) { return rt().createFunctionUnit(unitId, unitAttributes); }

  /**
   * This overload passes no unit ID from the caller, only the attributes.
   */
  public static JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes unitAttributes) { return rt().createFunctionUnit(unitAttributes); }

  public static JCoRequestUnit createRequestUnit(String unitId, JCoBackgroundUnitAttributes unitAttributes) { return rt().createRequestUnit(unitId, unitAttributes); }

  /**
   * Like the function unit pair above, this overload takes no unit ID from the caller.
   */
  public static JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes) { return rt().createRequestUnit(unitAttributes); }

  public static JCoBackgroundUnitAttributes createBackgroundUnitAttributes() { return rt().createBackgroundUnitAttributes(); }

  /**
   * The type is either TRANSACTIONAL or QUEUED, as listed in JCoUnitIdentifier.Type.
   */
  public static JCoUnitIdentifier createUnitIdentifier(String unitId, JCoUnitIdentifier.Type type) { return rt().createUnitIdentifier(unitId, type); }

  public static JCoThroughput createThroughput() { return rt().createThroughput(); }

  public static List<String> getDestinationIDs() { return rt().getDestinationIDs(); }

  /**
   * Takes a destination ID and returns the custom destination IDs the runtime lists for it.
   */
  public static List<String> getCustomDestinationIDs(String destinationID) { return rt().getCustomDestinationIDs(destinationID); }

  public static String getRepositoryDestinationID(String destinationID) { return rt().getRepositoryDestinationID(destinationID); }

  public static JCoDestinationMonitor getDestinationMonitor(String destinationID) { return rt().getDestinationMonitor(destinationID); }

  public static JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID) { return rt().getRepositoryDestinationMonitor(destinationID); }

  public static JCoRepository getRepository(String repositoryID) { return rt().getRepository(repositoryID); }

  public static List<String> getRepositoryIDs() { return rt().getRepositoryIDs(); }

  public static JCoConnectionMonitor getConnectionMonitor() { return rt().getConnectionMonitor(); }

  public static JCoRepositoryQueryResult queryMetaDataSet(JCoRepository repository, List<String> functions, List<String> types, List<String> classes)
      throws JCoException
  {
    // The only facade method here that declares JCoException; it passes up whatever the runtime's
    // query throws.
    return rt().queryMetaDataSet(repository, functions, types, classes);
  }
}
