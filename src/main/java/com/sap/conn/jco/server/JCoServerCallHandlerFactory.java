package com.sap.conn.jco.server;

// common type of the function and request handler factories
public interface JCoServerCallHandlerFactory
{
}
