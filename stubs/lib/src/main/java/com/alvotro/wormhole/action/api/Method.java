// Stand-in for another product's OSGi service API (com.alvotro.wormhole.action.api): a method invocation.
package com.alvotro.wormhole.action.api;

import java.util.Map;

public class Method {

	private String name;
	private Map<String, String> parameters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
}
