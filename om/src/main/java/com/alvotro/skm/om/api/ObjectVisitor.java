/*
 * Callback that receives ObjectBean instances, as passed to ObjectManagerService.goOverObjects.
 */
package com.alvotro.skm.om.api;

public interface ObjectVisitor {
    void visit(ObjectBean bean);
}
