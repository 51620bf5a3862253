/*
 * JAXB binding for one vol_params element whose four fields become attributes, with limitWrite
 * written as limit_write and mountOptions as mount_options. limitWrite is an Integer, so it can be
 * null, and any null field leaves its attribute out.
 */
package com.alvotro.skm.smservice.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "vol_params")
@XmlAccessorType(XmlAccessType.FIELD)
public class VolumeParams {
	@XmlAttribute
	private String name;
	@XmlAttribute(name = "limit_write")
	private Integer limitWrite;
	@XmlAttribute
	private String target;
	@XmlAttribute(name = "mount_options")
	private String mountOptions;

	public void setName(String name) {
		this.name = name;
	}

	public void setLimitWrite(Integer limitWrite) {
		this.limitWrite = limitWrite;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setMountOptions(String mountOptions) {
		this.mountOptions = mountOptions;
	}
}
