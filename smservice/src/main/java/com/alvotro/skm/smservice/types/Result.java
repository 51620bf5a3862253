/*
 * Reports how many rows an operation changed, marshalled by JAXB as a <result> element.
 */
package com.alvotro.skm.smservice.types;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
public class Result {
    /**
     * Starts at 0, so an unset result still writes rows_updated="0".
     */
    private int rowsUpdated = 0;
    
    @XmlAttribute(name = "rows_updated")
    public int getRowsUpdated() {
        return rowsUpdated;
    }
    
    public void setRowsUpdated(int r) {
        rowsUpdated = r;
    }
    
}
