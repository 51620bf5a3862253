/*
 * JAXB binding for one node element, read field by field. Each scalar field becomes an attribute,
 * with nodeId written as nodeid and cmdEnd as cmd_end, and each Volume in volumes becomes a volume
 * child. The class has setters, getNodeId and the live volumes list, so it is filled and then
 * marshalled. Fields left null are omitted from the output.
 */
package com.alvotro.skm.smservice.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "node")
@XmlAccessorType(XmlAccessType.FIELD)
public class Node {
	@XmlAttribute(name = "nodeid")
	private String nodeId;
	@XmlAttribute
	private String name;
	@XmlAttribute
	private String cmd;
	@XmlAttribute
	private String target;
	@XmlAttribute
	private String stime;
	@XmlAttribute(name = "cmd_end")
	private String cmdEnd;
	@XmlAttribute
	private String alive;
	@XmlElement(name = "volume")
	private List<Volume> volumes = new ArrayList<Volume>();

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}

	public void setCmdEnd(String cmdEnd) {
		this.cmdEnd = cmdEnd;
	}

	public void setAlive(String alive) {
		this.alive = alive;
	}

	public List<Volume> getVolumes() {
		return volumes;
	}
}
