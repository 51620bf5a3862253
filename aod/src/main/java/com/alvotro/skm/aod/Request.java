/*
 * Holds one archive-on-demand request: the object and time range to fetch, the node and avatar
 * serving it, its lifecycle status, priority, owner and download progress, all exposed as XML
 * attributes. Identity is the requestid alone, since equals, hashCode and compareTo all use it, so
 * two copies with different status still count as equal. Several getters map the default 0 to null
 * so the attribute is left out of the XML, and some setters ignore 0 or empty input so an update
 * never erases a value already set.
 */
package com.alvotro.skm.aod;

import javax.xml.bind.annotation.XmlAttribute;

public class Request implements Comparable<Request> {

	/**
	 * isFinal marks the three end states, and isHot marks the two states where the request is
	 * waiting for or being served by an avatar; PAUSED is neither.
	 */
	public enum Status {
		QUEUED,
		PROCESSING,
		COMPLETED,
		CANCELED,
		PAUSED,
		FAILED;

		public boolean isFinal() {
			return (this == COMPLETED || this == CANCELED || this == FAILED);
		}

		public boolean isHot() {
			return (this == QUEUED || this == PROCESSING);
		}
	}

	protected int requestid;
	protected int objid;
	protected int startTs;
	protected int endTs;
	protected int streamNum;
	protected int nodeid;
	protected int avatarid;
	protected Status status;
	protected long createdTs;
	protected int priority = 0;
	protected int userid = 0;
	protected long completedTs = 0;
	protected String note;
	protected int size = 0;
	protected int downloaded = 0;
	protected boolean isPrivate = false;

	public Request() {

	}
	/**
	 * Field-by-field copy, used to keep a separate snapshot that later setter calls on the source
	 * do not touch.
	 */
	public Request(Request r) {
		this.requestid = r.requestid;
		this.objid = r.objid;
		this.startTs = r.startTs;
		this.endTs = r.endTs;
		this.streamNum = r.streamNum;
		this.nodeid = r.nodeid;
		this.avatarid = r.avatarid;
		this.status = r.status;
		this.createdTs = r.createdTs;
		this.priority = r.priority;
		this.userid = r.userid;
		this.completedTs = r.completedTs;
		this.note = r.note;
		this.size = r.size;
		this.downloaded = r.downloaded;
		this.isPrivate = r.isPrivate;
	}

	public void setStreamNum(int streamNum) {
		this.streamNum = streamNum;
	}

	@XmlAttribute(name = "streamNum")
	public int getStreamNum() {
		return streamNum;
	}

	@XmlAttribute(name = "isPrivate")
	public boolean isPrivate() {
		return isPrivate;
	}
	
	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}
	public void setRequestid(int requestid) {
		this.requestid = requestid;
	}

	@XmlAttribute(name = "requestid")
	public int getRequestid() {
		return requestid;
	}

	public void setObjid(int objid) {
		this.objid = objid;
	}

	@XmlAttribute(name = "objid")
	public int getObjid() {
		return objid;
	}

	public void setStartTs(int startTs) {
		this.startTs = startTs;
	}

	@XmlAttribute(name = "startTs")
	public int getStartTs() {
		return startTs;
	}

	public void setEndTs(int endTs) {
		this.endTs = endTs;
	}

	@XmlAttribute(name = "endTs")
	public int getEndTs() {
		return endTs;
	}


	public void setNodeid(int nodeid) {
		this.nodeid = nodeid;
	}

	@XmlAttribute(name = "nodeid")
	public int getNodeid() {
		return nodeid;
	}

	public void setAvatarid(int avatarid) {
		this.avatarid = avatarid;
	}

	@XmlAttribute(name = "avatarid")
	public int getAvatarid() {
		return avatarid;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@XmlAttribute(name = "status")
	public Status getStatus() {
		return status;
	}

	public void setCreatedTs(long createdTs) {
		this.createdTs = createdTs;
	}

	@XmlAttribute(name = "createdTs")
	public long getCreatedTs() {
		return createdTs;
	}

	public int getPriority() {
		return priority;
	}

	@XmlAttribute(name = "priority")
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setUserid(Integer userid) {
		this.userid = userid;
	}

	@XmlAttribute(name = "userid")
	public Integer getUserid() {
		// A userid of 0 means none, so it is returned as null and left out of the XML.
		return (userid == 0) ? null : userid;
	}

	/**
	 * Zero is ignored, so a later update carrying 0 cannot clear a completion time already
	 * recorded.
	 */
	public void setCompletedTs(long completedTs) {
		if (completedTs != 0) {
			this.completedTs = completedTs;
		}
	}

	@XmlAttribute(name = "completedTs")
	public Long getCompletedTs() {
		return (completedTs == 0) ? null : completedTs;
	}
	
	/**
	 * Applies a progress update, skipping a null or empty note and a zero size or downloaded, so
	 * partial updates keep earlier values; setSize or setDownloaded can still reset a value to 0.
	 */
	public void setProgressAttr(String note, int size, int downloaded) {
		if (note != null && !note.isEmpty()) {
			this.note = note;
		}
		if (size != 0) {
			this.size = size;
		}
		if (downloaded != 0) {
			this.downloaded = downloaded;
		}
	}
	
	@XmlAttribute(name = "note")
	public String getNote() {
		return note;
	}

	@XmlAttribute(name = "size")
	public Integer getSize() {
		return (size == 0) ? null : size;
	}

	@XmlAttribute(name = "downloaded")
	public Integer getDownloaded() {
		return (downloaded == 0) ? null : downloaded;
	}

	public void setDownloaded(Integer bytes) {
		this.downloaded = bytes;
	}

	public void setSize(Integer bytes) {
		this.size = bytes;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && (o instanceof Request)) {
			if (compareTo((Request)o) == 0) { 
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return requestid;
	}

	@Override
	public int compareTo(Request r) {
		if (r == null) {
			return 1;
		} else if (requestid == r.requestid) {
			return 0;
		} else {
			return (requestid < r.requestid) ? -1 : 1;
		}
	}


}
