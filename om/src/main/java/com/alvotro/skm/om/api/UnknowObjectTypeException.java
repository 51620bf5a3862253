/*
 * ServiceException thrown by ObjectType lookups when a type/subtype pair is missing or unknown; it
 * keeps the inherited error code.
 */
package com.alvotro.skm.om.api;

/*
 *  Utility exceptions class
 */
public class UnknowObjectTypeException extends ServiceException {
    public UnknowObjectTypeException(String message) {
        super(message);
    }

    public UnknowObjectTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
