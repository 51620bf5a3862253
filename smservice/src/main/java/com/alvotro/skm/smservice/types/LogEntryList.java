/*
 * JAXB writes this as a log element with one line child per entry; the getter returns the live
 * list, which callers fill in place.
 */
package com.alvotro.skm.smservice.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "log")
public class LogEntryList {
    private List<LogEntry> entries = new ArrayList<LogEntry>();

    @XmlElement(name = "line")
    public List<LogEntry> getEntries() {
        return entries;
    }
}
