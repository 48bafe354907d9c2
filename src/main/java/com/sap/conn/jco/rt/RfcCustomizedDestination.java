package com.sap.conn.jco.rt;

import java.util.Properties;

/**
 * A destination made from another one with changed properties (e.g. for the current user); it has its own pool.
 */
public class RfcCustomizedDestination extends RfcDestination {
    private final String destinationID;

    RfcCustomizedDestination(String destinationName, Properties properties, String description, RfcDestination origin) {
        super(destinationName, properties, null);
        this.origin = origin;
        this.destinationID = origin.getDestinationID() + '#' + Integer.toHexString(properties.hashCode());
    }

    @Override
    public String getDestinationID() {
        return destinationID;
    }
}
