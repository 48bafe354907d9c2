/*
 * Implements the destination named BACK, which works on the server connection bound to the current
 * thread in ServerConnection.current rather than on a pooled client. Each operation first looks up
 * that connection and fails outside a server call. Ping and function execution go through
 * callBack, attributes and the repository come from the connection's context, and target rejects
 * the operations inherited through run.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.rfc.engine.RfcMessage;

import java.util.Properties;

/**
 * The destination "BACK": within a server call, calls back into the caller over the same conversation.
 */
public class DestinationBack extends InternalDestination {

  DestinationBack() {
    super("BACK");
  }

  private static ServerConnection connection() throws JCoException {
    // Null when the calling thread is not serving a server call.
    ServerConnection conn = ServerConnection.current.get();
    if (conn == null)
      throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination BACK is only available within a server call");
    return conn;
  }

  // what BACK does not serve: TIDs, units and passwords of the caller
  @Override
  InternalDestination target() throws JCoException {
    // Every inherited operation that goes through run calls target first, so confirmTID, unit
    // execution and changePassword fail with NOT_SUPPORTED; checking the connection first keeps
    // the RESOURCE error for calls outside a server call.
    connection();
    throw new JCoException(111, "JCO_ERROR_NOT_SUPPORTED", "Destination BACK supports function calls, ping and attributes only");
  }

  public void ping() throws JCoException {
    // A ping here is an RFC_PING call message sent back over the same conversation.
    connection().callBack(new RfcMessage(RfcMessage.CALL).put("name", "RFC_PING"));
  }

  public JCoAttributes getAttributes() throws JCoException {
    return connection().getContext().getConnectionAttributes();
  }

  public String createTID() throws JCoException {
    connection();
    // Requires a server call but makes the TID through the client interface without any client
    // connection.
    return ClientConnection.getClientInterface().createTID(null);
  }

  public char getType() {
    return 'B';
  }

  public Properties getProperties() {
    // A new empty Properties on each call, since BACK has no configuration of its own.
    return new Properties();
  }

  public JCoRepository getRepository() throws JCoException {
    ServerConnection conn = connection();
    // The repository is chosen by the server for this connection's context.
    return conn.server.getRepository(conn.getContext());
  }

  @Override
  void execute(JCoFunction function, String tid, String queue) throws JCoException {
    connection().callBack(function);
  }

  @Override
  JCoResponse execute(JCoRequest request, String tid, String queue) throws JCoException {
    // The response wraps the same function's lists, so it holds the values that callBack filled
    // in.
    connection().callBack(((DefaultRequest) request).function);
    return ((DefaultRequest) request).getResponse();
  }
}
