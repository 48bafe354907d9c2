package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

// a request over the function's import, changing and table lists; its response over export, changing and tables
public class DefaultRequest extends AbstractRequestResponse implements JCoRequest {

	JCoFunction function;
	private JCoResponse response;

	DefaultRequest(JCoFunction function) {
		super(function.getName(), 1, function.getImportParameterList(), function.getChangingParameterList(),
			function.getTableParameterList(), function.getExceptionList());
		this.function = function;
	}

	public JCoResponse execute(JCoDestination destination) throws JCoException {
		return ((InternalDestination) destination).execute(this, null, null);
	}

	// the copy has a function of its own, so that executing it sends its own values
	@Override
	public Object clone() {
		DefaultRequest c = new DefaultRequest(function.getFunctionTemplate().getFunction());
		c.copyFrom(this);
		return c;
	}

	JCoResponse getResponse() {
		if (response == null)
			response = new Response(function);
		return response;
	}

	static final class Response extends AbstractRequestResponse implements JCoResponse {
		Response(JCoFunction function) {
			super(function.getName(), 2, function.getExportParameterList(), function.getChangingParameterList(),
				function.getTableParameterList(), function.getExceptionList());
		}
	}
}
