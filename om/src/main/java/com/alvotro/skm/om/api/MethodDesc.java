/*
 * Describes a callable method by name, display text and parameter list, and checks a Method call
 * against it. Each ParameterDesc names one argument with its type, whether it is required and a
 * preset value. checkMethod walks these descriptors and reads only the call's parameter map, never
 * its name.
 */
package com.alvotro.skm.om.api;

public class MethodDesc {
    private String name;
    private String displayName;
    private String description;
    private ParameterDesc[] parameters;

    /**
     * One declared argument; value is a preset value that travels with the descriptor.
     */
    public static class ParameterDesc {
        private String name;
        private String type;
        private boolean isRequired;
        private String description;
        private String value;

        public ParameterDesc(String name, String type, boolean isRequired, String description, String value) {
            this.name = name;
            this.type = type;
            this.isRequired = isRequired;
            this.description = description;
            this.value = value;
        }

        public String getName() {
            return this.name;
        }

        public String getType() {
            return this.type;
        }

        public boolean isRequired() {
            return this.isRequired;
        }

        public String getDescription() {
            return this.description;
        }

        public String getValue() {
            return this.value;
        }
    }

    public MethodDesc(String name, String displayName, String description, ParameterDesc[] parameters)
            throws ServiceException
    {
        // A null or empty name fails construction, so every MethodDesc has a usable name; the
        // other fields may stay null.
        if (name == null || name.isEmpty()) {
            throw new ServiceException("Method name is missing");
        }
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.parameters = parameters;
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDescription() {
        return this.description;
    }

    public ParameterDesc[] getParameters() {
        return this.parameters;
    }

    // rejects an invocation that lacks a required parameter
    public void checkMethod(Method method) throws ServiceException {
        // With no parameter list nothing is required, so any call passes, even one whose map is
        // null.
        if (this.parameters == null) {
            return;
        }
        for (ParameterDesc p : this.parameters) {
            // A required name counts as missing when the call has no map at all or maps the name
            // to null; optional names are never checked, and extra names in the call are ignored.
            if (p.isRequired() && (method.getParameters() == null || method.getParameters().get(p.getName()) == null)) {
                throw new ServiceException("Method " + this.name + ": required parameter " + p.getName() + " is missing");
            }
        }
    }
}
