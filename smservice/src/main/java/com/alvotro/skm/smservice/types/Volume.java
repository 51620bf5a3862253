/*
 * Describes one volume as a <volume> element for JAXB, mapping each public field straight to an
 * XML attribute. Sizes and times stay strings, so nothing here parses or formats numbers.
 */
package com.alvotro.skm.smservice.types;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "volume")
public class Volume {
	@XmlAttribute
	public String pool;
	@XmlAttribute
	public String id;
	@XmlAttribute
	public String nodeid;
	@XmlAttribute
	public String name;
	@XmlAttribute
	public String target;
	/**
	 * The XML name differs from the field name only where name is given, so mountOptions appears
	 * as mount_options.
	 */
	@XmlAttribute(name = "mount_options")
	public String mountOptions;
	@XmlAttribute
	public String size;
	@XmlAttribute
	public String free;
	@XmlAttribute(name = "limit_write")
	public String limitWrite;
	@XmlAttribute
	public String stime;
	@XmlAttribute
	public String used;
	@XmlAttribute
	public String write;
	@XmlAttribute
	public String cst;
	@XmlAttribute
	public String ost;
	@XmlAttribute
	public String cmd;
}
