/*
 * JAXB writes this as a domain element, reading the fields directly: timestamp becomes an
 * attribute and each Node in nodes becomes a node child. getNodes returns the live list, so
 * callers fill it in place.
 */
package com.alvotro.skm.smservice.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "domain")
@XmlAccessorType(XmlAccessType.FIELD)
public class Domain {
	@XmlAttribute
	private String timestamp;
	@XmlElement(name = "node")
	private List<Node> nodes = new ArrayList<Node>();

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public List<Node> getNodes() {
		return nodes;
	}
}
