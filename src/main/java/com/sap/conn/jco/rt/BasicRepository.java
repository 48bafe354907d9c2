/*
 * Keeps three concurrent caches, keyed by the upper-cased name: function templates, record
 * metadata and class metadata. On a miss, function and record look-ups call the load hooks with
 * the key and cache any non-null result. The hooks return null here, so subclasses supply the
 * loading. Class metadata comes only from the add methods.
 */
package com.sap.conn.jco.rt;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;

// caches of function templates, record and class metadata; functions and records not cached come from the load hooks
public abstract class BasicRepository implements JCoRepository {

	protected final String name;
	protected final Map<String, JCoFunctionTemplate> functionCache = new ConcurrentHashMap<String, JCoFunctionTemplate>();
	protected final Map<String, JCoRecordMetaData> recordCache = new ConcurrentHashMap<String, JCoRecordMetaData>();
	protected final Map<String, JCoClassMetaData> classCache = new ConcurrentHashMap<String, JCoClassMetaData>();

	protected BasicRepository(String name) {
		this.name = name;
	}

	/**
	 * Upper-cases with the English locale so the key does not depend on the default locale:
	 * "bapi_x" becomes "BAPI_X". A null name throws NullPointerException.
	 */
	static String key(String name) {
		return name.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Called with the already upper-cased key on a cache miss. Null means not found; nothing is
	 * cached then, so the next look-up calls the hook again.
	 */
	protected JCoFunctionTemplate loadFunctionTemplate(String name) throws JCoException {
		return null;
	}

	protected JCoRecordMetaData loadRecordMetaData(String name) throws JCoException {
		return null;
	}

	public String getName() {
		return name;
	}

	public JCoFunction getFunction(String name) throws JCoException {
		JCoFunctionTemplate t = getFunctionTemplate(name);
		// An unknown name gives null rather than an exception.
		return t == null ? null : t.getFunction();
	}

	public JCoFunctionTemplate getFunctionTemplate(String name) throws JCoException {
		String key = key(name);
		JCoFunctionTemplate t = functionCache.get(key);
		// The non-null check is needed because ConcurrentHashMap rejects null values. Without it,
		// an unknown name would throw instead of returning null.
		if (t == null && (t = loadFunctionTemplate(key)) != null)
			functionCache.put(key, t);
		return t;
	}

	public JCoRecordMetaData getRecordMetaData(String name) throws JCoException {
		String key = key(name);
		JCoRecordMetaData m = recordCache.get(key);
		if (m == null && (m = loadRecordMetaData(key)) != null)
			recordCache.put(key, m);
		return m;
	}

	public JCoRecordMetaData getStructureDefinition(String name) throws JCoException {
		return getRecordMetaData(name);
	}

	public JCoClassMetaData getClassMetaData(String name) throws JCoException {
		// There is no load hook here: an unknown class stays null until it is added to the cache.
		return classCache.get(key(name));
	}

	public void addFunctionTemplateToCache(JCoFunctionTemplate template) {
		// Replaces any entry whose name differs only in case.
		functionCache.put(key(template.getName()), template);
	}

	public void addRecordMetaDataToCache(JCoRecordMetaData metaData) {
		recordCache.put(key(metaData.getName()), metaData);
	}

	public void addClassMetaDataToCache(JCoClassMetaData metaData) {
		classCache.put(key(metaData.getName()), metaData);
	}
}
