/*
 * A server-side connection. accept checks the group's register info, registers at the gateway
 * through the driver, and enters the connection in RfcServerGroup's handle table so the group's
 * listener can route conversations to it. Once a conversation is dispatched, handleRequest polls
 * the driver, reads each RfcMessage, answers it through serve and call, and writes the answer on
 * the same handle. The thread-local current lets handler code call back to the caller. The TID and
 * unit handlers frame transactional calls. state is set to 2 on accept, gains bit 4 while a
 * conversation is served, and drops to 0 on disconnect.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandler;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.driver.RfcTypeRegisteredCpic;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcMessage;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One connection registered at the gateway; serves the messages of the conversations routed to it.
 */
public class ServerConnection extends AbstractConnection {

  // the connection whose call the current thread serves (the BACK destination)
  static final ThreadLocal<ServerConnection> current = new ThreadLocal<ServerConnection>();

  JCoMiddleware.Server middlewareServer;
  final DefaultServer server;
  private final RfcServerGroup group;
  private final RfcTypeRegisteredCpic driver;
  private final ServerContext context = new ServerContext();
  /**
   * ID of the bgRFC unit whose calls are arriving; checkUnitID runs only when this changes, and
   * unitSkipped keeps its answer for the unit's later calls.
   */
  private String unitInProgress;
  private boolean unitSkipped;

  ServerConnection(DefaultServer server) throws JCoException {
    this.server = server;
    // The server's middleware interface must be an RfcServerGroup, otherwise this cast throws
    // ClassCastException.
    this.group = (RfcServerGroup) server.getMiddlewareInterface();
    this.middlewareServer = group;
    this.properties = server.getProperties();
    this.rfcHandle = new RfcIoOpenCntl(server.getTrace());
    this.driver = new RfcTypeRegisteredCpic(rfcHandle);
    this.throughput = server.getThroughput();
  }

  void accept() throws JCoException {
    RfcRegisterInfo info = group.getRegisterInfo();
    try {
      info.checkParameters();
    } catch (RfcException e) {
      // Invalid settings surface as JCoException 101 before anything is sent to the gateway.
      throw new JCoException(101, "JCO_ERROR_CONFIGURATION", e.getMessage(), e);
    }
    // Any nonzero return from the driver is a failed registration; the driver's message is put
    // into the exception.
    if (driver.accept(info) != 0)
      throw new JCoException(129, "JCO_ERROR_SERVER_STARTUP", "Registration of " + info + " failed: " + driver.getMessage());
    state = 2;
    // Entered in the table only after registration succeeded, using the handle the driver was
    // assigned.
    RfcServerGroup.register(driver.getRegHandle(), this);
  }

  // takes the conversation routed to the registration; false if the registration is lost
  boolean acceptConversation() {
    // On failure, lost reports the error and disconnects, which also removes the connection from
    // the table and from its server.
    if (driver.acceptConversation(0) == 0)
      return true;
    lost(driver.getMessage());
    return false;
  }

  // serves the messages of the accepted conversation until the partner ends it or the server stops
  void handleRequest(DefaultServerWorker worker) {
    state |= 4;
    threadName = Thread.currentThread().getName();
    attributes = new ConnectionAttributes();
    // Set so that callBack, reached from handler code on this same thread, can find the connection
    // that is serving the call.
    current.set(this);
    try {
      while (true) {
        int rc = driver.poll(500);
        // -1 is treated as "nothing arrived": the loop rechecks the server state every 500 ms, so
        // a stop ends the conversation within about half a second; any other nonzero code leaves
        // the loop without closing the driver.
        if (rc == -1) {
          JCoServerState serverState = server.getState();
          if (serverState == JCoServerState.STOPPING || serverState == JCoServerState.STOPPED) {
            driver.close();
            break;
          }
          continue;
        }
        if (rc != 0)
          break;
        RfcMessage msg = RfcMessage.read(rfcHandle);
        // Taken after the read, so the recorded duration covers serving and writing the answer,
        // not waiting for the caller.
        start_time = System.currentTimeMillis();
        if (rfcHandle.trace)
          Trc.ab_rfctrc("server received " + msg);
        RfcMessage answer = serve(msg, worker);
        // A CLOSE message yields null: nothing is written and no throughput is recorded, and the
        // loop goes on polling.
        if (answer != null) {
          num_sent_bytes = answer.write(rfcHandle);
          num_received_bytes = msg.size;
          if (throughput != null)
            throughput.recordCall(num_sent_bytes, num_received_bytes, System.currentTimeMillis() - start_time);
        }
        last_active_timestamp = System.currentTimeMillis();
      }
    } catch (Exception e) {
      // An RfcException is converted to its JCo form before listeners see it, and the driver is
      // closed.
      server.fireServerExceptionOccurred(worker, this, e instanceof RfcException ? RfcMiddleware.toJCo((RfcException) e) : e);
      driver.close();
    } finally {
      // Runs on every exit. It clears unit and session state and removes the thread-local so a
      // reused thread keeps no link to this connection.
      endConversation();
      current.remove();
      state &= ~4;
    }
  }

  private RfcMessage serve(RfcMessage msg, DefaultServerWorker worker) {
    switch (msg.kind) {
    case RfcMessage.LOGON:
      // Keeps the caller's logon fields as the connection attributes and answers with fixed
      // values.
      attributes = new ConnectionAttributes(msg.fields);
      return new RfcMessage(RfcMessage.LOGON_OK).put("sysid", "").put("host", "localhost").put("client", "000")
          .put("user", "").put("lang", "E").put("release", "").put("partnerType", "E")
          .put("codepage", "4103");
    case RfcMessage.CALL:
      return call(msg, worker);
    case RfcMessage.CONFIRM:
      JCoServerTIDHandler tidHandler = server.getTIDHandler();
      JCoServerUnitIDHandler unitHandler = server.getUnitIDHandler();
      // Each confirm handler is called only if the message carries its key and the handler is set;
      // the answer is always CONFIRM.
      if (msg.get("tid") != null && tidHandler != null)
        tidHandler.confirmTID(context, msg.getString("tid"));
      if (msg.get("unit") != null && unitHandler != null)
        unitHandler.confirmUnit(context, unit(msg));
      return new RfcMessage(RfcMessage.CONFIRM);
    case RfcMessage.CLOSE:
      return null;
    default:
      // Unknown kinds get a SYSTEM_FAILURE naming the kind, and the conversation stays open.
      return new RfcMessage(RfcMessage.SYSTEM_FAILURE).put("message", "Unexpected RFC message " + msg.kind);
    }
  }

  private JCoUnitIdentifier unit(RfcMessage msg) {
    // unitType "Q" gives QUEUED; any other value, including none, gives TRANSACTIONAL.
    return DefaultServer.jcoRuntime.createUnitIdentifier(msg.getString("unit"),
        "Q".equals(msg.getString("unitType")) ? JCoUnitIdentifier.Type.QUEUED : JCoUnitIdentifier.Type.TRANSACTIONAL);
  }

  // runs a CALL: TID/unit checks, security, the handler; answers REPLY, ABAP_EXCEPTION or SYSTEM_FAILURE
  private RfcMessage call(RfcMessage msg, DefaultServerWorker worker) {
    String name = msg.getString("name");
    rfm_name = name;
    // Counted even for RFC_PING; the counter also goes into the ID that setStateful creates.
    callCounter++;
    RfcMessage reply = new RfcMessage(RfcMessage.REPLY);
    // A ping gets an empty REPLY before any TID, unit, security or handler step.
    if ("RFC_PING".equals(name))
      return reply;
    String tid = msg.getString("tid");
    JCoUnitIdentifier unit = msg.get("unit") == null ? null : unit(msg);
    // A handler is fetched only when the message carries the matching key, so calls without a tid
    // or unit never touch these handlers.
    JCoServerTIDHandler tidHandler = tid == null ? null : server.getTIDHandler();
    JCoServerUnitIDHandler unitHandler = unit == null ? null : server.getUnitIDHandler();
    // Example: the first call of unit U1 sets unitInProgress to U1 and asks checkUnitID once; if
    // that returns false, later calls of U1 return an empty REPLY until the unit commit call
    // clears unitInProgress. With no unit handler, unitSkipped stays false and the calls run.
    if (unit != null && !unit.getID().equals(unitInProgress)) {
      unitInProgress = unit.getID();
      unitSkipped = unitHandler != null && !unitHandler.checkUnitID(context, unit);
    }
    if (RfcMiddleware.UNIT_COMMIT.equals(name)) {
      if (unitHandler != null && !unitSkipped)
        unitHandler.commit(context, unit);
      // Cleared so the next unit, even one with the same ID, is checked again.
      unitInProgress = null;
      return reply;
    }
    // A skipped unit or a TID rejected by checkTID gets an empty REPLY; no handler runs and
    // nothing is committed.
    if ((unit != null && unitSkipped) || (tidHandler != null && !tidHandler.checkTID(context, tid)))
      return reply;
    try {
      JCoServerSecurityHandler security = server.getSecurityHandler();
      if (security != null && !security.checkAuthorization(context, name))
        throw new JCoException(103, "JCO_ERROR_LOGON_FAILURE", "Not authorized to run " + name);
      JCoRepository repository = server.getRepository(context);
      JCoFunction function = repository == null ? null : repository.getFunction(name);
      if (function == null)
        throw new JCoException(126, "JCO_ERROR_FUNCTION_NOT_FOUND", "Function " + name + " not found in the server's repository");
      Map<String, Object> imports = msg.getMap("import");
      // With the scramble flag set, byte[] import values are replaced by RfcMessage.scramble's
      // output decoded as UTF-8 text, before getLists fills the parameter lists.
      if (Boolean.TRUE.equals(msg.get("scramble")) && imports != null)
        for (Map.Entry<String, Object> e : imports.entrySet())
          if (e.getValue() instanceof byte[])
            e.setValue(new String(RfcMessage.scramble((byte[]) e.getValue()), StandardCharsets.UTF_8));
      RfcMiddleware.getLists(msg, "import", function.getImportParameterList(), function.getChangingParameterList(),
          function.getTableParameterList());
      Object factory = server.getCallHandlerFactory();
      // Any factory that is not a function handler factory is cast to a request handler factory.
      if (factory instanceof JCoServerFunctionHandlerFactory) {
        JCoServerFunctionHandler handler = ((JCoServerFunctionHandlerFactory) factory).getCallHandler(context, name);
        if (handler == null)
          throw new JCoException(126, "JCO_ERROR_FUNCTION_NOT_FOUND", "No handler for function " + name);
        handler.handleRequest(context, function);
      } else {
        JCoServerRequestHandler handler = ((JCoServerRequestHandlerFactory) factory).getCallHandler(context, name);
        if (handler == null)
          throw new JCoException(126, "JCO_ERROR_FUNCTION_NOT_FOUND", "No handler for function " + name);
        DefaultRequest request = new DefaultRequest(function);
        request.getResponse().copyFrom(handler.handleRequest(context, request));
      }
      // The TID is committed only after the handler returns normally, before the exports are read.
      if (tidHandler != null)
        tidHandler.commit(context, tid);
      return RfcMiddleware.putLists(reply, "export", function.getExportParameterList(), function.getChangingParameterList(),
          function.getTableParameterList());
    } catch (AbapException ex) {
      // An ABAP exception is an expected answer: rollback and reply with its key and message,
      // without telling any listener.
      rollback(tidHandler, tid, unitHandler, unit);
      return new RfcMessage(RfcMessage.ABAP_EXCEPTION).put("key", ex.getKey()).put("message", ex.getMessage());
    } catch (Exception ex) {
      rollback(tidHandler, tid, unitHandler, unit);
      server.fireServerExceptionOccurred(worker, this, ex);
      return new RfcMessage(RfcMessage.SYSTEM_FAILURE).put("message", ex.getMessage() != null ? ex.getMessage() : ex.toString());
    } catch (Error err) {
      rollback(tidHandler, tid, unitHandler, unit);
      server.fireServerErrorOccurred(worker, this, err);
      return new RfcMessage(RfcMessage.SYSTEM_FAILURE).put("message", err.toString());
    }
  }

  private void rollback(JCoServerTIDHandler tidHandler, String tid, JCoServerUnitIDHandler unitHandler, JCoUnitIdentifier unit) {
    if (tidHandler != null)
      tidHandler.rollback(context, tid);
    if (unitHandler != null) {
      unitHandler.rollback(context, unit);
      // Cleared so the unit's next call, if any, is checked again.
      unitInProgress = null;
    }
  }

  // a call of the handler back into the caller over this conversation (destination BACK)
  void callBack(JCoFunction function) throws JCoException {
    RfcMessage answer = callBack(RfcMiddleware.putLists(new RfcMessage(RfcMessage.CALL).put("name", function.getName()), "import",
        function.getImportParameterList(), function.getChangingParameterList(), function.getTableParameterList()));
    RfcMiddleware.getLists(answer, "export", function.getExportParameterList(), function.getChangingParameterList(),
        function.getTableParameterList());
  }

  RfcMessage callBack(RfcMessage call) throws JCoException {
    RfcMessage answer;
    try {
      // Writes and reads on the conversation's own handle while handleRequest is inside serve, so
      // the poll loop does not take the answer.
      call.put("stateful", Boolean.TRUE).write(rfcHandle);
      answer = RfcMessage.read(rfcHandle);
    } catch (RfcException e) {
      throw RfcMiddleware.toJCo(e);
    }
    if (answer.kind == RfcMessage.ABAP_EXCEPTION)
      throw new AbapException(answer.getString("key"), answer.getString("message"));
    // An ABAP_EXCEPTION answer becomes an AbapException; any other kind that is not REPLY becomes
    // JCoException 104 with the partner's message.
    if (answer.kind != RfcMessage.REPLY)
      throw new JCoException(104, "JCO_ERROR_SYSTEM_FAILURE", answer.getString("message"));
    return answer;
  }

  private void endConversation() {
    unitInProgress = null;
    sessionId = null;
  }

  // the registration is gone: the server registers a new connection on its next adjustment
  private void lost(String reason) {
    // No worker is passed, since no conversation is being served.
    server.fireServerExceptionOccurred(null, this, new JCoException(102, "JCO_ERROR_COMMUNICATION", reason));
    try {
      disconnect();
    } catch (JCoException e) {
      // nothing more to release
    }
  }

  @Override
  MonitoredConnectionData getMonitoredData() {
    MonitoredConnectionData md = super.getMonitoredData();
    md.application = server.getProgramID();
    md.connType = "SERVER";
    md.group = server.getServerName();
    return md;
  }

  JCoServerContext getContext() {
    return context;
  }

  String getSessionId() {
    return sessionId;
  }

  String getConnectionId() {
    // The connection handle as a decimal string.
    return Long.toString(getConnectionHandle());
  }

  void setThroughput(DefaultThroughput throughput) {
    this.throughput = throughput;
  }

  @Override
  public boolean isAlive() {
    return isValid() && driver.getRegHandle() != 0;
  }

  @Override
  public boolean isPartnerReachable() {
    // While in a conversation the driver is asked about the partner; otherwise the answer falls
    // back to whether the registration is alive.
    return driver.inConversation() ? driver.isPartnerReachable() : isAlive();
  }

  @Override
  public void disconnect() throws JCoException {
    // The table entry is removed first, using the handle while the driver still holds it.
    RfcServerGroup.unregister(driver.getRegHandle());
    driver.unregister();
    state = 0;
    server.removeConnection(this);
  }

  @Override
  public void abort(String reason) throws JCoException {
    // Ends only the current conversation; the registration is kept.
    driver.abort();
    endConversation();
  }

  // what a handler sees of its call
  final class ServerContext implements JCoServerContext {
    public JCoServer getServer() {
      return server;
    }

    public JCoAttributes getConnectionAttributes() {
      return attributes;
    }

    public String getSessionID() {
      return sessionId;
    }

    public boolean isStatefulSession() {
      return sessionId != null;
    }

    public void setStateful(boolean stateful) {
      // setStateful(true) keeps an existing ID; a new one joins server name, connection handle and
      // callCounter, for example "SRV-7-3" for server SRV, handle 7, third call.
      if (!stateful)
        sessionId = null;
      else if (sessionId == null)
        sessionId = server.getServerName() + '-' + getConnectionHandle() + '-' + callCounter;
    }
  }
}
