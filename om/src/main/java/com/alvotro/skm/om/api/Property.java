/*
 * Holds one named object property as a string value with an optional display name; the value and
 * display name can be replaced after creation, but the name cannot.
 */
package com.alvotro.skm.om.api;

public class Property {
    private String name;
    private String value;
    private String displayName;

    public Property(String name, String value) {
        // Leaves the display name null.
        this(name, value, null);
    }

    public Property(String name, String value, String displayName) {
        this.name = name;
        this.value = value;
        this.displayName = displayName;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
