/*
 * Turns any exception thrown by a resource method into an XML error reply. A
 * WebApplicationException keeps the status of its own response and anything else becomes 500. The
 * body is an ErrorResponse whose message attribute is taken from the exception.
 */
package com.alvotro.skm.smservice;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@Provider
public class ErrorResponseMapper implements ExceptionMapper<Exception> {

	@Override
	public Response toResponse(Exception exception) {
		int status = exception instanceof WebApplicationException
				? ((WebApplicationException) exception).getResponse().getStatus() : 500;
		return Response.status(status).entity(new ErrorResponse(exception)).type(MediaType.TEXT_XML_TYPE).build();
	}

	@XmlRootElement(name="error", namespace="http://sm_service.example")
	protected static class ErrorResponse {
		
		private Exception exception;
		
		public ErrorResponse() {
		}

		public ErrorResponse(Exception e) {
			this.exception = e;
		}
		
		@XmlAttribute
		public String getMessage() {
			String msg = exception==null ? "Unknown error" : exception.getMessage();
			// A null or empty message falls back to the exception's class name, so a thrown
			// exception never yields a blank attribute.
			if ( msg==null || msg.isEmpty() ) msg = exception.getClass().getName();
			return msg;
		}
	}

}
