/*
 * Builds the XML message, with root element notification, that carries one Request and its
 * creation time in epoch milliseconds as an attribute. The timestamp is fixed in the constructor,
 * while the request can be set later.
 */
package com.alvotro.skm.aod;

import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name  = "notification")
public class Notification {

	private static final TimeZone utcTZ = TimeZone.getTimeZone("UTC");

	private final long timestamp;
	private Request request;

	public Notification() {
		timestamp = Calendar.getInstance(utcTZ).getTimeInMillis();
	}

	public Notification(Request request) {
		this();
		this.request = request;
	}

	@XmlAttribute(name="timestamp")
	public long getTimestamp() {
		return timestamp;
	}

	@XmlElement(name="request")
	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

}
