/*
 * Creates one shared JCo runtime when the class loads, initializes it and reads system properties,
 * then returns it from a static getter; any exception there is rethrown unchecked and class
 * loading fails.
 */
package com.sap.conn.jco.rt;

public class JCoRuntimeFactory {

	private static final JCoRuntime runtime;
	
	static {
		try {
			runtime = createRuntime();
			runtime.initialize();
			runtime.readSystemProperties();
		} catch (Exception ex) {
			throw new RuntimeException(
					"Initialization of the JCo runtime failed: " + ex.toString(), ex);
		}
	}

	private JCoRuntimeFactory() {
	}

	private static synchronized JCoRuntime createRuntime() throws IllegalAccessException, InstantiationException {
		// Called only from the static block before the field is assigned, so this reads null and a
		// new instance is always created.
		JCoRuntime runtime = getRuntime();
		if(runtime == null)
			runtime = (JCoRuntime)RuntimeEnvironment.getRuntimeImplementation().newInstance();
		return runtime;
	}

	public static JCoRuntime getRuntime() {
		return runtime;
	}

}
