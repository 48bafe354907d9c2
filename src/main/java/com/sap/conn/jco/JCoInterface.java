/*
 * Abstract contract between the public facades and the concrete runtime, plus the slot holding the
 * one active runtime. A runtime subclass publishes itself through setRuntime. The facades JCo,
 * JCoContext and JCoDestinationManager reach that runtime only through getRuntime, which triggers
 * JCoRuntimeFactory while the slot is still empty. Every operation is a protected abstract method.
 * Because protected also grants access within the package, the facades in com.sap.conn.jco can
 * call these methods directly.
 */
package com.sap.conn.jco;

import java.util.List;
import java.util.Map;

import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.rt.JCoRuntimeFactory;

// the runtime as the public facades see it; the concrete runtime sets itself at start
public abstract class JCoInterface
{
  /**
   * volatile makes a runtime set by one thread visible to facades running on other threads,
   * without locking.
   */
  private static volatile JCoInterface runtime;

  protected JCoInterface()
  {
  }

  /**
   * Replaces any runtime already set, so the last caller wins.
   */
  protected static void setRuntime(JCoInterface runtime)
  {
    JCoInterface.runtime = runtime;
  }

  /**
   * Package-private, so only classes in com.sap.conn.jco reach the runtime this way.
   */
  static JCoInterface getRuntime()
  {
    // Null means no runtime has been set yet. The factory is called only for its side effect, and
    // its return value is ignored.
    if (runtime == null)
      JCoRuntimeFactory.getRuntime(); // its start sets the runtime
    // Returns the field again rather than the factory's result. This gives null if that start did
    // not call setRuntime.
    return runtime;
  }

  /**
   * Returns the manager whose getDestinationInstance serves JCoDestinationManager.getDestination.
   */
  protected abstract JCoDestinationManager getDestinationManager();
  protected abstract String getVersion();
  protected abstract void setPropertyValue(String key, String value);
  protected abstract String getPropertyValue(String key);
  protected abstract String getMiddlewarePropertyValue(String key);
  protected abstract void setMiddlewarePropertyValue(String key, String value);
  /**
   * These back JCoContext.begin and JCoContext.end; only ending a sequence declares JCoException.
   */
  protected abstract void beginSequence(JCoDestination destination);
  protected abstract void endSequence(JCoDestination destination) throws JCoException;
  protected abstract boolean isStateful(JCoDestination destination);
  protected abstract void addTraceListener(JCoTraceListener listener);
  protected abstract void removeTraceListener(JCoTraceListener listener);
  protected abstract void setRuntimeTrace(int level, String path);
  protected abstract int getTraceLevel();
  protected abstract String getTracePath();
  protected abstract JCoCustomRepository createCustomRepository(String name);
  protected abstract JCoStructure createStructure(JCoRecordMetaData recordMetaData);
  protected abstract JCoStructure createStructure(JCoTable table, int row);
  protected abstract JCoTable createTable(JCoRecordMetaData tableMetaData);
  /**
   * Exposed by JCo as createAbapObject.
   */
  protected abstract JCoAbapObject constructAbapObject(JCoClassMetaData classMetaData, Map<String, Object> initialValues);
  protected abstract JCoListMetaData createListMetaData(JCoListMetaData listMetaData);
  protected abstract JCoListMetaData createListMetaData(String name, int initialCapacity);
  protected abstract JCoListMetaData createListMetaData(String name);
  protected abstract JCoRecordMetaData createRecordMetaData(JCoRecordMetaData recordMetaData);
  protected abstract JCoRecordMetaData createRecordMetaData(String name);
  protected abstract JCoRecordMetaData createRecordMetaData(String name, int initialCapacity);
  protected abstract JCoClassMetaData createClassMetaData(JCoClassMetaData classMetaData);
  protected abstract JCoClassMetaData createClassMetaData(String name, String[] parentClasses, String[] implementedInterfaces, int initialCapacity);
  /**
   * supportsASXML has no default here; JCo's shorter overload passes false.
   */
  protected abstract JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData importParameterList, JCoListMetaData exportParameterList,
      JCoListMetaData changingParameterList, JCoListMetaData tableParameterList, AbapException[] exceptions, boolean supportsASXML);
  protected abstract JCoFunctionUnit createFunctionUnit(String unitId, JCoBackgroundUnitAttributes unitAttributes);
  protected abstract JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes unitAttributes);
  protected abstract JCoRequestUnit createRequestUnit(String unitId, JCoBackgroundUnitAttributes unitAttributes);
  protected abstract JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes);
  protected abstract JCoBackgroundUnitAttributes createBackgroundUnitAttributes();
  protected abstract JCoUnitIdentifier createUnitIdentifier(String unitId, JCoUnitIdentifier.Type type);
  protected abstract JCoThroughput createThroughput();
  protected abstract List<String> getDestinationIDs();
  protected abstract List<String> getCustomDestinationIDs(String destinationID);
  protected abstract String getRepositoryDestinationID(String destinationID);
  protected abstract JCoDestinationMonitor getDestinationMonitor(String destinationID);
  protected abstract JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID);
  protected abstract JCoRepository getRepository(String repositoryID);
  protected abstract List<String> getRepositoryIDs();
  protected abstract JCoConnectionMonitor getConnectionMonitor();
  /**
   * The one query over a whole set of names at once. JCo.queryMetaDataSet passes its JCoException
   * up to the caller.
   */
  protected abstract JCoRepositoryQueryResult queryMetaDataSet(JCoRepository repository, List<String> functions, List<String> types,
      List<String> classes) throws JCoException;
}
