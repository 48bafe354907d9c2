/*
 * Supplies the runtime pieces for a standalone program: destination and server managers, the RFC
 * runtime, monitors, storage and the trace file. Contexts of stateful calls are looked up per
 * session: with a session reference they are kept by session ID in contexts, without one in a
 * thread-local. releaseAbandonedContexts clears contexts whose session ended or that sat idle past
 * a timeout. By default ThreadSessionProvider gives each thread its own session, which ends when
 * the thread is no longer alive.
 */
package com.sap.conn.jco.rt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.util.JCoTraceWriter;
import com.sap.conn.jco.util.SharedStorage;
import com.sap.conn.rfc.api.DefaultRfcRuntime;
import com.sap.conn.rfc.api.RfcRuntime;

// the concrete runtime of a standalone Java program
public class DefaultJCoRuntime extends JCoRuntime
{
  /**
   * Volatile because updateDestinationDataProvider replaces it while other threads may be reading
   * it.
   */
  private volatile DefaultDestinationManager destinationManager;
  private AbstractServerManager serverManager;
  private RfcRuntime rfcRuntime;
  private final ConnectionMonitor connectionMonitor = new ConnectionMonitor();
  private final AutoJobRunner autoJobRunner = new AutoJobRunner(jcoThreadGroup);
  private final ThreadSessionProvider defaultSessionProvider = new ThreadSessionProvider();
  private final Map<String, Context> contexts = new ConcurrentHashMap<String, Context>();
  private final ThreadLocal<Context> contextsWithoutSession = new ThreadLocal<Context>();
  private final Map<String, LocalStorage<?>> storages = new ConcurrentHashMap<String, LocalStorage<?>>();
  private final TraceFile traceFile = new TraceFile();

  @Override
  protected void initialize()
  {
    // Registers this object as the runtime before anything else is set up.
    setRuntimeInterface(this);
    Trace.addTraceWriter(traceFile);
    sessionRefProvider = defaultSessionProvider;
    rfcRuntime = new DefaultRfcRuntime();
    middlewareInstance = new RfcMiddleware();
    destinationManager = new DefaultDestinationManager(null);
  }

  @Override
  protected void readSystemProperties()
  {
    super.readSystemProperties();
    setSystemProperty(JCO_PROGRAM_NAME, null);
    setSystemProperty(JCO_NI_LOCAL_ADDRESS, null);
    setSystemProperty(JCO_ALLOW_NON_ABAP_PARTNER, null);
  }

  @Override
  protected void setRuntimeTrace(int level, String path)
  {
    super.setRuntimeTrace(level, path);
    // The file trace is on only for a trace level above 0 and writes into the current trace path.
    traceFile.setTrace(getTraceLevel() > 0, getTracePath());
  }

  @Override
  protected void setPropertyValue(String key, String value)
  {
    super.setPropertyValue(key, value);
    if (JCO_AUTHORIZATION_TRACING.equals(key))
      authorizationTracingEnabled = toBoolean(value);
  }

  @Override
  protected DefaultDestinationManager getDestinationManager()
  {
    return destinationManager;
  }

  @Override
  protected String getRuntimeParameter(String key)
  {
    return null;
  }

  @Override
  protected boolean registerNativeMethods(Class<?> nativeMethodProvider)
  {
    try
    {
      // Any Throwable is caught, including the error thrown when the library is not found, so a
      // failed load is recorded and reported as false instead of propagating.
      System.loadLibrary("sapjco3");
      return true;
    }
    catch (Throwable t)
    {
      nativeLibraryLoadFailure = true;
      Trace.fireTraceCritical("[JCoAPI] Could not load the native library sapjco3 (java.library.path="
          + System.getProperty("java.library.path") + "):", t);
      return false;
    }
  }

  @Override
  public RfcRuntime getRfcRuntimeInstance()
  {
    return rfcRuntime;
  }

  @Override
  protected synchronized AbstractServerManager getJCoServerFactoryInstance()
  {
    // Created on first use; the method is synchronized so only one server manager is ever made.
    if (serverManager == null)
      serverManager = new DefaultServerManager();
    return serverManager;
  }

  @Override
  protected ConnectionMonitor getConnectionMonitor()
  {
    return connectionMonitor;
  }

  @Override
  protected Context getRuntimeContext(String scopeType)
  {
    return getRuntimeContext(scopeType, true);
  }

  @Override
  protected Context getRuntimeContext(String scopeType, boolean create)
  {
    // The current provider decides the session; a null reference means the thread has no session.
    JCoSessionReference ref = sessionRefProvider.getCurrentSessionReference(scopeType);
    Context ctx;
    if (ref == null)
    {
      ctx = contextsWithoutSession.get();
      if (ctx == null && create)
        contextsWithoutSession.set(ctx = new Context());
    }
    else
    {
      String id = ref.getID();
      // Lookup and insert are done together under the lock so two threads of one session cannot
      // create two contexts for the same ID.
      synchronized (contexts)
      {
        ctx = contexts.get(id);
        if (ctx == null && create)
        {
          contexts.put(id, ctx = new Context());
          SessionTimeoutChecker.start(this);
        }
      }
      // The provider may return a new reference object for the same session ID, so the context is
      // given the latest one.
      if (ctx != null && ctx.getSessionReference() != ref)
        ctx.setSessionReference(ref, scopeType);
    }
    if (ctx != null)
      ctx.setLastAccess(System.currentTimeMillis());
    return ctx;
  }

  @Override
  protected void releaseRuntimeContext(Context ctx)
  {
    if (ctx == null)
      return;
    String id = ctx.getSessionID();
    if (id != null)
      contexts.remove(id, ctx);
    else if (contextsWithoutSession.get() == ctx)
      contextsWithoutSession.remove();
    ctx.reset();
    ctx.removeSessionReference();
  }

  // releases the contexts without a running call whose session ended or that were idle longer than timeout (0: no timeout)
  void releaseAbandonedContexts(long timeout)
  {
    long now = System.currentTimeMillis();
    // Iterates over a copy because releasing removes entries from contexts during the loop.
    for (Context ctx : new ArrayList<Context>(contexts.values()))
    {
      // A context with clients in use is never released here, even when expired.
      if (!ctx.usedClients.isEmpty())
        continue;
      // Example: with a timeout of 600000 ms, a context last used 700000 ms ago is expired.
      boolean expired = timeout > 0 && now - ctx.lastAccess > timeout;
      if (expired || !sessionRefProvider.isSessionAlive(ctx.getSessionID()))
      {
        // The warning is written only for an expired context inside a transaction, not for one
        // whose session merely ended.
        if (expired && ctx.isInTx() && Trace.isOn(Trace.WARNING))
          Trace.fireTrace(Trace.WARNING, "[JCoAPI] Session timeout: releasing the context of session " + ctx.getSessionID());
        releaseRuntimeContext(ctx);
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  protected <V extends Serializable> SharedStorage<String, V> createSharedStorage(String id)
  {
    // Synchronized so that two callers asking for the same ID get the same storage object.
    synchronized (storages)
    {
      LocalStorage<?> storage = storages.get(id);
      if (storage == null)
        storages.put(id, storage = new LocalStorage<V>(id));
      // The cast is unchecked, so a caller reusing an ID with another value type gets the existing
      // storage.
      return (SharedStorage<String, V>)storage;
    }
  }

  @Override
  protected <V extends Serializable> boolean removeSharedStorage(SharedStorage<String, V> storage)
  {
    // Removes only a LocalStorage that is still the one registered under its ID.
    return storage instanceof LocalStorage && storages.remove(((LocalStorage<?>)storage).id, storage);
  }

  @Override
  boolean startAutoJob(AutoJobRunner.AutoJob autoJob)
  {
    return autoJobRunner.start(autoJob);
  }

  @Override
  protected ConnectionManager createConnectionManager()
  {
    return new ConnectionManager();
  }

  @Override
  protected void updateDestinationDataProvider(DestinationDataProvider provider)
  {
    if (provider != null)
      destinationManager.updateDestinationDataProvider(provider);
    else
    {
      // the old pools must not serve the next provider; held destinations hand on to its ones
      for (String name : new ArrayList<String>(destinationManager.destinations.keySet()))
        destinationManager.removeFromCache(name, false);
      // Later lookups go to a fresh manager without a provider.
      destinationManager = new DefaultDestinationManager(null);
    }
  }

  @Override
  protected void updateServerDataProvider(ServerDataProvider provider)
  {
    ((DefaultServerManager)getJCoServerFactoryInstance()).setServerDataProvider(provider);
  }

  @Override
  void updateSessionRefProvider(SessionReferenceProvider provider)
  {
    // A null provider restores the default thread-based sessions.
    sessionRefProvider = provider != null ? provider : defaultSessionProvider;
  }

  @Override
  public void startTask(String name)
  {
  }

  @Override
  public void endTask()
  {
  }

  // one session per thread; it ends with its thread
  static final class ThreadSessionProvider implements SessionReferenceProvider
  {
    private static final AtomicLong counter = new AtomicLong();
    private final Map<String, ThreadSession> sessions = new ConcurrentHashMap<String, ThreadSession>();
    private final ThreadLocal<ThreadSession> current = new ThreadLocal<ThreadSession>() {
      @Override
      protected ThreadSession initialValue()
      {
        // Runs on a thread's first lookup only, so each thread gets one session, registered in
        // sessions by its ID.
        ThreadSession session = new ThreadSession(Thread.currentThread(), counter.incrementAndGet());
        sessions.put(session.id, session);
        return session;
      }
    };

    public JCoSessionReference getCurrentSessionReference(String scopeType)
    {
      return current.get();
    }

    public boolean isSessionAlive(String sessionID)
    {
      // A null ID or an unknown ID counts as not alive.
      ThreadSession session = sessionID == null ? null : sessions.get(sessionID);
      // The thread is held weakly, so this map does not keep finished threads in memory.
      Thread thread = session == null ? null : session.thread.get();
      if (thread != null && thread.isAlive())
        return true;
      if (session != null)
        sessions.remove(sessionID);
      return false;
    }
  }

  static final class ThreadSession implements JCoSessionReference
  {
    final String id;
    final WeakReference<Thread> thread;

    ThreadSession(Thread thread, long number)
    {
      this.thread = new WeakReference<Thread>(thread);
      // The counter keeps IDs unique even if a thread ID is used again by a later thread.
      this.id = "jco_thread_" + thread.getId() + "_" + number;
    }

    public String getID()
    {
      return id;
    }

    public void contextStarted()
    {
    }

    public void contextFinished()
    {
    }
  }

  static final class LocalStorage<V extends Serializable> implements SharedStorage<String, V>
  {
    final String id;

    LocalStorage(String id)
    {
      this.id = id;
    }
  }

  // the JCo trace file: one per process in the trace path, opened at the first line, with the runtime information at its head
  static final class TraceFile implements JCoTraceWriter, JCoTraceListener
  {
    private boolean on;
    private String path;
    private Writer out;
    private final SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    synchronized void setTrace(boolean on, String path)
    {
      // Closes when tracing is turned off, or when a file is open and the path changes;
      // String.valueOf makes two null paths equal. The next trace call opens a new file in the new
      // path.
      if (!on || (out != null && !String.valueOf(path).equals(String.valueOf(this.path))))
        close();
      this.on = on;
      this.path = path;
    }

    public int getTraceLevel()
    {
      return 0;
    }

    public synchronized void trace(int traceLevel, String message)
    {
      if (!on)
        return;
      try
      {
        if (out == null)
        {
          // Uses the part of the runtime MXBean name before '@' as the process ID in the file
          // name.
          String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
          // Example name: JCo_<yyMMdd_HHmmss>_<pid>.trc in the trace path, or in the working
          // directory when no path is set.
          File file = new File(path == null ? "." : path, "JCo_" + new SimpleDateFormat("yyMMdd_HHmmss").format(new Date()) + "_" + pid + ".trc");
          file.getParentFile().mkdirs();
          // Appends to an existing file and writes UTF-8.
          out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
          Trace.writeInfo(this);
        }
        // SimpleDateFormat is not thread-safe; it is used only inside this synchronized method.
        out.write(stamp.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + message + CRLF);
        out.flush();
      }
      catch (IOException ex)
      {
        // After a write or open failure tracing stays off, so later lines do not retry the file.
        on = false;
        close();
      }
    }

    private void close()
    {
      try
      {
        if (out != null)
          out.close();
      }
      catch (IOException ex)
      {
        // nothing to do
      }
      out = null;
    }
  }
}
