/*
 * Keeps one AbapRepository per destination ID in an insertion-ordered map. A repository is created
 * the first time a destination asks for it and is dropped again by releaseRepository. Every method
 * synchronizes on the manager, so lookup, creation and removal never interleave.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One repository per repository ID, i.e. per destination that reads the metadata.
 */
public class RepositoryManager {
    private final Map<String, AbapRepository> repositories = new LinkedHashMap<String, AbapRepository>();

    RepositoryManager() {
    }

    synchronized JCoRepository getRepository(String repositoryID) {
        return repositories.get(repositoryID);
    }

    synchronized JCoRepository getRepository(RfcDestination repositoryDestination) {
        // Keyed by the destination ID, so destinations that report the same ID share one
        // repository; a customized destination's ID carries a hash of its properties and so gets
        // its own entry.
        AbapRepository repository = repositories.get(repositoryDestination.getDestinationID());
        if (repository == null)
            repositories.put(repositoryDestination.getDestinationID(), repository = new AbapRepository(repositoryDestination));
        return repository;
    }

    synchronized List<String> getRepositoryIDs() {
        // Returns a copy, so callers can iterate it without holding the manager's lock.
        return new ArrayList<String>(repositories.keySet());
    }

    synchronized void releaseRepository(RfcDestination destination) {
        // Later requests for this ID build a new repository.
        repositories.remove(destination.getDestinationID());
    }
}
