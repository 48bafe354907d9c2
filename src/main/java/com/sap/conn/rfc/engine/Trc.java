/*
 * Writes engine trace lines to one lazily opened file, each prefixed with the time and thread
 * name. setTrace switches the global flag; switching it off also stops the connections traced only
 * because of it and closes the file, so the next write opens a new file with a new timestamp in
 * its name. Only generalInfo checks the flag itself; ab_rfctrc and the native begin and end
 * methods write whenever they are called.
 */
package com.sap.conn.rfc.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.rt.Trace;

/** The RFC engine trace: one file JRFC<time>.trc in jrfc.trace_path (else jco.trace_path, else .); callers check their control block's trace flag. */
public final class Trc {

	/**
	 * volatile lets isOn and generalInfo read the flag without the class lock.
	 */
	private static volatile boolean on;
	private static PrintWriter out;

	private Trc() {
	}

	public static boolean isOn() {
		return on;
	}

	public static synchronized void setTrace(boolean trace) {
		on = trace;
		if (trace)
			return;
		RfcIoOpenCntl.generalTraceOff();
		if (out != null) {
			out.close();
			out = null;
		}
	}

	private static synchronized void write(String message) {
		if (out == null) {
			String path = JCo.getProperty("jrfc.trace_path");
			if (path == null || path.length() == 0)
				path = JCo.getProperty("jco.trace_path");
			if (path == null || path.length() == 0)
				path = ".";
			File file = new File(path, "JRFC" + new SimpleDateFormat("yyMMdd_HHmmssSSS").format(new Date()) + ".trc");
			// If the file cannot be opened the flag goes off and the message is dropped; out stays
			// null, so a later write tries again.
			try {
				out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
			} catch (IOException e) {
				on = false;
				return;
			}
		}
		String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [" + Thread.currentThread().getName() + "] " + message;
		// A message that already ends in a line break gets no second one.
		out.print(line.endsWith("\n") ? line : line + System.lineSeparator());
		out.flush();
	}

	public static void generalInfo(RfcIoOpenCntl cntl, String message) {
		if (on)
			write(message);
	}

	public static void ab_rfctrc(String message) {
		write(message);
	}

	public static String convIDToString(byte[] convId) {
		if (convId == null)
			return "null";
		int n = 0;
		// Only bytes before the first zero count, and ISO-8859-1 maps each byte to one char, so an
		// 8-byte ID with two nonzero bytes followed by zeros gives a two-character string.
		while (n < convId.length && convId[n] != 0)
			n++;
		return new String(convId, 0, n, StandardCharsets.ISO_8859_1);
	}

	public static void criticalTrace(String message, Throwable t) {
		Trace.fireTraceCritical(message, t);
	}

	public static void criticalTrace(RfcIoOpenCntl cntl, String message) {
		Trace.fireTraceCritical(message);
	}

	public static void TCpicNativeBegin(String function, long handle, byte[] convId) {
		write(">> " + function + " [" + handle + '/' + convIDToString(convId) + ']');
	}

	public static void TCpicNativeEnd(String function, long handle, byte[] convId, int rc) {
		write("<< " + function + " [" + handle + '/' + convIDToString(convId) + "] rc=" + rc);
	}

	public static void TCpicNativeEnd(String function, long handle, byte[] convId, String result) {
		write("<< " + function + " [" + handle + '/' + convIDToString(convId) + "] " + result);
	}

	public static void nativeBegin(String function) {
		write(">> " + function);
	}

	public static void nativeEnd(String function) {
		write("<< " + function);
	}
}
