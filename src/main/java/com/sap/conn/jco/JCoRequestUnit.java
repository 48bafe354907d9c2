package com.sap.conn.jco;

/** A background unit of requests, executed exactly once (in order, if queued). */
public interface JCoRequestUnit {
	void addRequest(JCoRequest request);

	/** Makes the unit a queued one running in these queues. */
	void setQueueNames(String... queueNames);

	JCoUnitIdentifier getUnitIdentifier();
}
