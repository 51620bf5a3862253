/*
 * Carries one log record for JAXB as a <line> element. The annotated getters make stime, level and
 * note XML attributes.
 */
package com.alvotro.skm.smservice.types;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "line")
public class LogEntry {
    /**
     * Because stime is a primitive long, an unset time is written as 0 rather than left out.
     */
    private long stime;
    private String level;
    private String note;

    @XmlAttribute
    public long getStime() {
        return stime;
    }

    public void setStime(long stime) {
        this.stime = stime;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    @XmlAttribute
    public String getLevel() {
        return level;
    }

    @XmlAttribute
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
