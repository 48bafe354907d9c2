package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;

// an ABAP exception a function template declares; each function gets its own AbapException from it
public class AbapExceptionModel {

	final String key;
	final String message;

	public AbapExceptionModel(String key, String message) {
		this.key = key;
		this.message = message;
	}

	AbapException toException() {
		return new AbapException(key, message == null ? key : message);
	}
}
