// The README's example: a caller of the library against the SAP system stand-in (client call, then a registered server).
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * One instance serves as both the destination provider and the server provider, so main registers
 * the same object in two separate Environment slots.
 */
public class Example implements DestinationDataProvider, ServerDataProvider
{
  /**
   * Folder the property files are read from. main replaces it with its first argument before
   * registering, so every later lookup reads from that folder.
   */
  static File dir = new File("example");

  // destination NAME = file NAME.jcoDestination, server NAME = file NAME.jcoServer
  static Properties read(String name, String ext)
  {
    File f = new File(dir, name + ext);
    // A name with no matching file gets null rather than an exception.
    if (!f.isFile())
      return null;
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(f)) {
      p.load(in);
    } catch (IOException e) {
      // A file that exists but can't be read is rethrown unchecked, because the provider methods
      // declare no checked exceptions.
      throw new IllegalStateException(e);
    }
    return p;
  }

  /**
   * For example, with no folder argument, ABAP_AS is read from example/ABAP_AS.jcoDestination.
   */
  public Properties getDestinationProperties(String name) { return read(name, ".jcoDestination"); }

  public Properties getServerProperties(String name) { return read(name, ".jcoServer"); }

  /**
   * Without events, the listener setters below keep nothing, so later edits to the files are never
   * reported through a listener.
   */
  public boolean supportsEvents() { return false; }

  public void setDestinationDataEventListener(DestinationDataEventListener listener) { }

  public void setServerDataEventListener(ServerDataEventListener listener) { }

  // the server's STFC_CONNECTION: echoes the text and names itself
  static class Handler implements JCoServerFunctionHandler, JCoServerFunctionHandlerFactory
  {
    /**
     * Every function name gets this same handler, so the server answers any call the same way.
     */
    public JCoServerFunctionHandler getCallHandler(JCoServerContext ctx, String functionName) { return this; }

    public void handleRequest(JCoServerContext ctx, JCoFunction function)
    {
      String text = function.getImportParameterList().getString("REQUTEXT");
      System.out.println("server: " + function.getName() + " called with REQUTEXT=" + text);
      function.getExportParameterList().setValue("ECHOTEXT", text);
      // RESPTEXT carries the program ID of the server that received the call, so the caller can
      // see which server answered.
      function.getExportParameterList().setValue("RESPTEXT", "Java server " + ctx.getServer().getProgramID());
    }
  }

  // STFC_CONNECTION's metadata from ABAP_AS's repository, executed on destination
  static void stfcConnection(JCoDestination abap, JCoDestination destination, String text) throws Exception
  {
    JCoFunction function = abap.getRepository().getFunction("STFC_CONNECTION");
    function.getImportParameterList().setValue("REQUTEXT", text);
    // The exports printed below are the ones filled by this execute. A failure surfaces as a
    // JCoException and skips the prints.
    function.execute(destination);
    System.out.println("ECHOTEXT: " + function.getExportParameterList().getString("ECHOTEXT"));
    System.out.println("RESPTEXT: " + function.getExportParameterList().getString("RESPTEXT"));
  }

  public static void main(String[] args) throws Exception
  {
    // Only the first argument is used, as the folder of property files.
    if (args.length > 0)
      dir = new File(args[0]);
    Example provider = new Example();
    // Registration comes before the lookups below, which read their settings through these
    // providers. A second registration of the same kind would throw IllegalStateException.
    Environment.registerDestinationDataProvider(provider);
    Environment.registerServerDataProvider(provider);

    JCoDestination abap = JCoDestinationManager.getDestination("ABAP_AS");
    // If ABAP_AS can't be reached, ping throws and main ends before the server is started.
    abap.ping();
    System.out.println("JCo " + JCo.getVersion() + ": ping of ABAP_AS ok, system " + abap.getAttributes().getSystemID());
    stfcConnection(abap, abap, "Hello from the example");

    // The server's settings come from JCO_EXAMPLE.jcoServer, and Handler answers its calls.
    JCoServer server = JCoRuntime.getJCoServerManager().getServer("JCO_EXAMPLE");
    server.setCallHandlerFactory(new Handler());
    server.start();
    // Polls every 100 ms for at most 100 rounds, so main waits up to about 10 seconds for ALIVE
    // and then goes on whatever the state is.
    for (int i = 0; i < 100 && server.getState() != JCoServerState.ALIVE; i++)
      Thread.sleep(100);
    System.out.println("server " + server.getProgramID() + ": " + server.getState());
    try {
      // The call's target is the destination JCO_EXAMPLE, read from JCO_EXAMPLE.jcoDestination,
      // while the metadata still comes from ABAP_AS.
      stfcConnection(abap, JCoDestinationManager.getDestination("JCO_EXAMPLE"), "Hello, server");
    } finally {
      // stop runs even when the call throws, so a failed call does not leave the server running.
      server.stop();
    }
    // Same bounded wait of about 10 seconds as above, now for STOPPED.
    for (int i = 0; i < 100 && server.getState() != JCoServerState.STOPPED; i++)
      Thread.sleep(100);
    System.out.println("server " + server.getProgramID() + ": " + server.getState());
  }
}
