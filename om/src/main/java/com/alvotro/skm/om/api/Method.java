/*
 * Holds one requested method call as a name plus an optional map of string arguments by name;
 * toString prints name() when the map is null, else name({args}).
 */
package com.alvotro.skm.om.api;

import java.util.Map;

public class Method {
    private String name;
    private Map<String, String> parameters;

    public Method(String name, Map<String, String> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return this.name;
    }

    public Map<String, String> getParameters() {
        return this.parameters;
    }

    @Override
    public String toString() {
        return this.name + (this.parameters == null ? "()" : "(" + this.parameters + ")");
    }
}
