/*
 * Reply body for the REST endpoint, carrying either error text or a MissedChunks element.
 */
package com.alvotro.skm.storagestat.rs;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Response {
    protected String error = "";
    protected MissedChunks missedChunks;
    
    @XmlAttribute
    public String getError() {
        // A null error is turned into an empty string, so the attribute is always emitted; empty
        // means success.
        return this.error == null ? "" : this.error;
    }
    public void setError(String errorMessage) {
        this.error = errorMessage == null ? "" : errorMessage;
    }
    public void setError(Exception e) {
        // Falls back to the exception class name when the message is null, so an exception without
        // a message still yields text.
        error = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }
    
    @XmlElement
    public MissedChunks getMissedChunks() {
        return missedChunks;
    }
    public void setMissedChunks(MissedChunks missedChunks) {
        this.missedChunks = missedChunks;
    }
}
