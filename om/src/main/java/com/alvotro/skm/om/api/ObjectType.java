/*
 * Lists the known object kinds, each identified by a type character and a subtype character. It
 * maps either a type/subtype string pair or the TYPE and SUBTYPE entries of a property list to a
 * constant, throwing UnknowObjectTypeException when the pair is missing or matches no constant.
 */
package com.alvotro.skm.om.api;

import java.util.List;

public enum ObjectType {
    NODE('D', 'N'), CAMERA('D', 'C'), AUDIO('D', 'A'), SENSOR('D', 'S'), RELAY(
            'D', 'R'), EXTERNAL('D', 'E'), ACS_GATEWAY('X', 'G'), ACS_SENSOR(
            'X', 'S'), ACS_DOOR('X', 'D'), ACS_PERIMETER('X', 'P'), ACS_AREA(
            'X', 'A');

    private char type;

    private char subtype;

    /**
     * values() returns a fresh array on each call, so one copy is kept for lookups.
     */
    private static ObjectType values[] = values();

    private ObjectType(char type, char subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    public char getType() {
        return this.type;
    }

    public char getSubtype() {
        return this.subtype;
    }

    public static ObjectType getObjectType(String type, String subtype)
            throws UnknowObjectTypeException {
        // Only the first character counts, so "DN" reads as 'D'; null or empty becomes '\0', which
        // skips the search and throws.
        char ctype = (type != null) && !type.isEmpty() ? type.charAt(0)
                : '\0';
        char csubtype = (subtype != null) && !subtype.isEmpty() ? subtype
                .charAt(0) : '\0';

        // Check built-in known object types
        if ((ctype != '\0') && (csubtype != '\0')) {
            // Linear scan over all constants; e.g. ("X", "D") returns ACS_DOOR.
            for (ObjectType ot : values) {
                if ((ot.type == ctype) && (ot.subtype == csubtype)) {
                    return ot;
                }
            }
        }

        // Unknown object, prepare error message and throw exception
        StringBuilder msg = new StringBuilder("Unknown object type ");
        // A missing character prints as '?', e.g. a null type with "S" gives "Unknown object type
        // ?/S".
        msg.append(ctype == '\0' ? '?' : ctype);
        msg.append('/');
        msg.append(csubtype == '\0' ? '?' : csubtype);
        throw new UnknowObjectTypeException(msg.toString());
    }

    public static ObjectType getObjectType(final List<Property> properties)
            throws UnknowObjectTypeException {
        Property type = null;
        Property subtype = null;
        //
        // Retrieve type and subtype properties from the
        // input list of properties.
        //
        for (Property property : properties) {
            String name = property.getName();
            // Names match case-sensitively; a repeated TYPE replaces an earlier one only until
            // both names have been seen.
            if (name.equals("TYPE")) {
                type = property;
            } else if (name.equals("SUBTYPE")) {
                subtype = property;
            }
            // Stop looking in case of finding both
            // type and subtype properties.
            if ((type != null) && (subtype != null)) {
                // The first complete pair decides; if it matches no constant, the two-argument
                // lookup throws.
                return getObjectType(type.getValue(), subtype.getValue());
            }
        }
        // Other way, throw exception with corresponding
        // error message.
        throw new UnknowObjectTypeException(
                "Property TYPE or SUBTYPE not found in the property list");
    }

}
