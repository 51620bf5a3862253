/*
 * JAXB root element returned by the archive-on-demand REST calls, with the action name and error
 * text as attributes and each request as a repeated "request" element.
 */
package com.alvotro.skm.aod.ws;

import com.alvotro.skm.aod.Request;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Response {
	protected String action;
	/**
	 * Starts empty, so an empty error string marks success; AODServiceTest checks getError()
	 * against "".
	 */
	protected String error = "";
	protected List<Request> requests;

	public Response() {
	}

	public Response(String action) {
		this.action = action;
	}

	@XmlAttribute
	public String getAction() {
		return action;
	}

	@XmlAttribute
	public String getError() {
		return error;
	}
	public void setError(Exception e) {
		// A null exception message falls back to the class name, so the error attribute is never
		// empty once setError has run.
		error = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
	}

	@XmlElement(name = "request")
	public List<Request> getRequests() {
		return requests;
	}
	public void setRequests(List<Request> requests) {
		this.requests = requests;
	}
	public void addRequest(Request request) {
		// The list is created on the first add, so getRequests() stays null for a response that
		// never had a request added.
		if (requests == null)
			requests = new LinkedList<Request>();
		requests.add(request);
	}
}
