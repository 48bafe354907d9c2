package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomRepository;

// a repository filled by the caller only (the add methods are BasicRepository's)
public class CustomRepository extends BasicRepository implements JCoCustomRepository {

	public CustomRepository(String name) {
		super(name);
	}
}
