/*
 * Wraps the missed-chunk count, which JAXB serializes as a value attribute.
 */
package com.alvotro.skm.storagestat.rs;

import javax.xml.bind.annotation.XmlAttribute;

public class MissedChunks {
    protected int value;
    
    /**
     * The no-arg constructor lets JAXB create instances.
     */
    public MissedChunks() {
        
    }
    
    public MissedChunks(int value) {
        this.value = value;
    }
    
    @XmlAttribute
    public int getValue() {
        return value;
    }
    
    public void setValue(int value) {
        this.value = value;
    }
}
