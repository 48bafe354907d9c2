package com.sap.conn.jco;

/** A background unit of functions, executed exactly once (in order, if queued). */
public interface JCoFunctionUnit {
	void addFunction(JCoFunction function);

	/** Makes the unit a queued one running in these queues. */
	void setQueueNames(String... queueNames);

	JCoUnitIdentifier getUnitIdentifier();
}
