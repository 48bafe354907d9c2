package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import sapsystem.SapSystem;

/** Starts the SAP system stand-in and serves destinations for it (one test class at a time). */
class EngineTestSupport implements DestinationDataProvider {
	final SapSystem sys;
	final Map<String, Properties> destinations = new ConcurrentHashMap<String, Properties>();

	EngineTestSupport(String sysid) throws Exception {
		sys = SapSystem.start(sysid, 0, 0, null);
		Environment.registerDestinationDataProvider(this);
	}

	void add(String name, int port, String user, String passwd) {
		Properties p = sys.clientProperties("001", user, passwd);
		p.setProperty("jco.client.gwserv", String.valueOf(port));
		destinations.put(name, p);
	}

	void close() {
		Environment.unregisterDestinationDataProvider(this);
		sys.stop();
	}

	public Properties getDestinationProperties(String name) {
		return destinations.get(name);
	}

	public boolean supportsEvents() {
		return false;
	}

	public void setDestinationDataEventListener(DestinationDataEventListener listener) {
	}
}
