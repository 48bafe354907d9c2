/*
 * Receives the function templates and record metadata that a repository read over a named
 * destination and traces how many of each arrived. Only when the local cache flag is set is each
 * item added to the repository's caches. With the flag off, the lists are traced and then dropped.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;

import java.util.List;

/**
 * Keeps what a repository read from the system: in the repository's caches, or nowhere without a local cache.
 */
public class MetaDataStorage {
    private final BasicRepository repository;
    private final String destinationName;
    private final boolean localCache;

    MetaDataStorage(BasicRepository repository, String destinationName, boolean localCache) {
        this.repository = repository;
        this.destinationName = destinationName;
        this.localCache = localCache;
    }

    /**
     * The lists' sizes are read only while PATH tracing is on, and the lists are walked only when
     * the cache is local, so with both off neither list is touched.
     */
    void store(List<JCoFunctionTemplate> functions, List<JCoRecordMetaData> records) {
        if (Trace.isOn(Trace.PATH))
            Trace.fireTrace(Trace.PATH, "[JCoAPI] metadata read over " + destinationName + ": " + functions.size() + " functions, " + records.size() + " structures");
        if (!localCache)
            return;
        for (JCoFunctionTemplate f : functions)
            repository.addFunctionTemplateToCache(f);
        for (JCoRecordMetaData r : records)
            repository.addRecordMetaDataToCache(r);
    }
}
