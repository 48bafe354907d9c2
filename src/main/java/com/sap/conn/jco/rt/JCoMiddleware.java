/*
 * Declares the contract the runtime uses beneath its connection objects. Its parts are a Client
 * interface whose methods take the ClientConnection they act on, a CallContext for the
 * transactional settings of the calls that follow, and ServerGroup and Server interfaces for the
 * server side. Implementations are reached through getClientInterface and
 * getListenerGroupInterface; the property methods expose the implementation's settings.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoUnitIdentifier;

import java.util.Properties;

/** The layer below the connections: runs calls and server conversations through the RFC engine. */
public abstract class JCoMiddleware {

	public abstract Client getClientInterface();

	public abstract ServerGroup getListenerGroupInterface();

	public abstract Properties getProperties();

	public abstract String getProperty(String key);

	public abstract void setProperty(String key, String value);

	public abstract int getMaxStartupDelay();

	/** Client side of one connection's middleware part. */
	public interface Client {
		Client createCopy();

		String[][] getPropertyInfo();

		boolean isAlive(ClientConnection client);

		boolean isPartnerReachable(ClientConnection client);

		/**
		 * Every client operation takes its ClientConnection as an argument instead of keeping one
		 * in the Client.
		 */
		void connect(ClientConnection client) throws JCoException;

		void disconnect(ClientConnection client) throws JCoException;

		void free(ClientConnection client) throws JCoException;

		void abort(ClientConnection client, String reason) throws JCoException;

		void cancel(ClientConnection client) throws JCoException;

		void reset(ClientConnection client) throws JCoException;

		void ping(ClientConnection client) throws JCoException;

		String createTID(ClientConnection client) throws JCoException;

		void confirmTID(ClientConnection client, String tid) throws JCoException;

		void confirmUnitID(ClientConnection client, JCoUnitIdentifier unit) throws JCoException;

		/**
		 * Takes the concrete DefaultParameterList rather than the JCo interface, so only runtime
		 * lists can be passed.
		 */
		void execute(ClientConnection client, String name, DefaultParameterList input, DefaultParameterList inputTables,
				DefaultParameterList changing, DefaultParameterList output, boolean asXML,
				AbapClassException.Mode classExceptionMode) throws JCoException;

		CallContext getCallContext(ClientConnection client);

		/**
		 * The state is an untyped Object that restoreConnection takes back.
		 */
		Object getConnectionState(ClientConnection client) throws JCoException;

		void restoreConnection(ClientConnection client, Object mwConnectionState) throws JCoException;
	}

	/** Transactional settings of the calls that follow on one connection. */
	public abstract static class CallContext {
		/**
		 * The abstract methods below are package-private, so only classes in this package can
		 * implement CallContext.
		 */
		RepositoryProvider repositoryProvider;

		abstract void startQRfc(String tid, String queue) throws JCoException;

		abstract void startBgRfcUnit(AbapFunctionUnit unit) throws JCoException;

		abstract void commit() throws JCoException;

		abstract void reset(ClientConnection client);
	}

	/** Server side: the listeners of one server. */
	public interface ServerGroup {
		/**
		 * Takes a server's properties and returns a String.
		 */
		String initialize(Properties properties);
	}

	/** Server side: the middleware part of one server connection. */
	public interface Server {
		/**
		 * Names the server connection to abort and a reason for it.
		 */
		void abort(ServerConnection connection, String reason) throws JCoException;
	}
}
