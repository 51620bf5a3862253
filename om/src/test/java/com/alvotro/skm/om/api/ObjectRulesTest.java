/*
 * Unit tests for object model rules that need no database: how ObjectChangeLog merges successive
 * changes to one property, how ObjectBean logs create, setProperty and update, how MethodDesc
 * checks required parameters, which type and subtype codes LookupFilter accepts, and how
 * ObjectType is resolved from codes or from a property list.
 */
package com.alvotro.skm.om.api;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class ObjectRulesTest {

    private static Property p(String name, String value) {
        return new Property(name, value);
    }

    /**
     * Reads the merged change kind for one property, or 0 when the log holds no entry for it.
     */
    private static int change(ObjectChangeLog log, String name) {
        ObjectChangeLog.PropertyChangeData pcd = log.getProperties().get(name);
        return pcd == null ? 0 : pcd.changeType;
    }

    @Test
    public void changeLogMergesSuccessiveChanges() {
        ObjectChangeLog log = new ObjectChangeLog();
        // NEW then UPDATED stays NEW with the later value; a following DELETED removes the entry,
        // leaving the log empty.
        log.registerPropertyChange(p("A", "1"), ObjectChangeLog.NEW);
        log.registerPropertyChange(p("A", "2"), ObjectChangeLog.UPDATED);
        assertEquals(ObjectChangeLog.NEW, change(log, "A"));
        assertEquals("2", log.getProperties().get("A").value);
        log.registerPropertyChange(p("A", "2"), ObjectChangeLog.DELETED);
        assertTrue(log.isEmpty());

        // UPDATED then DELETED becomes DELETED, and re-adding the property as NEW turns it back
        // into UPDATED carrying the new value 3.
        log.registerPropertyChange(p("B", "1"), ObjectChangeLog.UPDATED);
        log.registerPropertyChange(p("B", "1"), ObjectChangeLog.DELETED);
        assertEquals(ObjectChangeLog.DELETED, change(log, "B"));
        log.registerPropertyChange(p("B", "3"), ObjectChangeLog.NEW);
        assertEquals(ObjectChangeLog.UPDATED, change(log, "B"));
        assertEquals("3", log.getProperties().get("B").value);

        // DELETED then UPDATED is kept as UPDATED.
        log.registerPropertyChange(p("C", "1"), ObjectChangeLog.DELETED);
        log.registerPropertyChange(p("C", "4"), ObjectChangeLog.UPDATED);
        assertEquals(ObjectChangeLog.UPDATED, change(log, "C"));

        // clear resets the new flag as well as the property entries.
        log.setNew();
        log.clear();
        assertTrue(log.isEmpty());
        assertFalse(log.isNew());
    }

    @Test
    public void beanLogsCreateUpdateAndSetProperty() throws Exception {
        ObjectBean bean = new ObjectBean();
        bean.setObjid(2100);
        MethodDesc m = new MethodDesc("open", null, null, null);
        // create registers each given property as NEW and adds NAME, DELETED and PROTECTED; NAME
        // defaults to Object followed by the id, here Object 2100. Methods passed to create are
        // listed by the bean but not logged.
        bean.create(Arrays.asList(p("TYPE", "D"), p("X", "1")), Arrays.asList(m));
        ObjectChangeLog log = bean.getChangeLog();
        assertEquals("Object 2100", bean.getPropertyValue("NAME"));
        for (String name : new String[] {"TYPE", "X", "NAME", "DELETED", "PROTECTED"})
            assertEquals(name, ObjectChangeLog.NEW, change(log, name));
        assertEquals(Arrays.asList(m), Arrays.asList(bean.getMethods().toArray()));
        assertTrue(log.getMethods().isEmpty());
        log.clear();

        // Setting an unchanged value logs nothing yet still takes the new display name; a changed
        // value is logged as UPDATED.
        bean.setProperty(new Property("X", "1", "Ex"));
        assertTrue(log.isEmpty());
        assertEquals("Ex", bean.getProperty("X").getDisplayName());
        bean.setProperty(p("X", "2"));
        assertEquals(ObjectChangeLog.UPDATED, change(log, "X"));
        assertEquals("2", bean.getPropertyValue("X"));

        // Removing TYPE logs DELETED and drops it from the bean; the added close is the only
        // logged method, although open is removed in the same call.
        bean.update(null, Arrays.asList(new MethodDesc("close", null, null, null)), new String[] {"TYPE", "NONE"}, new String[] {"open"});
        assertEquals(ObjectChangeLog.DELETED, change(log, "TYPE"));
        assertNull(bean.getProperty("TYPE"));
        assertEquals(1, log.getMethods().size());
        assertEquals("close", log.getMethods().get(0).getName());
    }

    @Test
    public void checkMethodRejectsMissingRequiredParameter() throws Exception {
        MethodDesc.ParameterDesc[] params = {
            new MethodDesc.ParameterDesc("PORT", "int", true, "port", null),
            new MethodDesc.ParameterDesc("NOTE", "String", false, "note", null)};
        MethodDesc desc = new MethodDesc("move", "Move", "moves", params);
        desc.checkMethod(new Method("move", Collections.singletonMap("PORT", "1")));
        new MethodDesc("stop", null, null, null).checkMethod(new Method("stop", null));
        // A null map and a map without PORT both fail, and the message names the missing
        // parameter.
        for (Map<String, String> given : Arrays.asList(null, Collections.singletonMap("NOTE", "x"))) {
            try {
                desc.checkMethod(new Method("move", given));
                fail();
            } catch (ServiceException e) {
                assertTrue(e.getMessage().contains("PORT"));
            }
        }
        try {
            new MethodDesc(null, null, null, null);
            fail();
        } catch (ServiceException e) {
        }
    }

    @Test
    public void lookupFilterValidatesItsCriteria() throws Exception {
        LookupFilter filter = new LookupFilter();
        filter.setObjectTypeFilter("D", "*");
        assertEquals("*", filter.getObjectTypeFilter().getSubtype());
        // Each pair is rejected: a two-letter type, a null type, the type #, an empty subtype and
        // the subtype ?, while * was accepted as a subtype above.
        String[][] bad = {{"DD", "C"}, {null, "C"}, {"#", "C"}, {"D", ""}, {"D", "?"}};
        for (String[] b : bad) {
            try {
                filter.setObjectTypeFilter(b[0], b[1]);
                fail(b[0] + "/" + b[1]);
            } catch (ServiceException e) {
            }
        }
        filter.setHostIncluded(true);
        // Asking to include hosts shows no effect until a host is added.
        assertFalse(filter.isHostIncluded());
        filter.addHost(2000);
        assertTrue(filter.isHostIncluded());
        // The list takes 10000 ids; the next addObject throws and leaves the list at that size.
        try {
            for (int i = 0; i < 10002; i++)
                filter.addObject(i);
            fail();
        } catch (ServiceException e) {
            assertEquals(10000, filter.getObjectList().size());
        }
    }

    @Test
    public void objectTypeFoundByTypeAndSubtype() throws Exception {
        assertEquals(ObjectType.CAMERA, ObjectType.getObjectType("D", "C"));
        // TYPE and SUBTYPE are found anywhere in the list and NAME is ignored; X/Gw resolves to
        // ACS_GATEWAY.
        assertEquals(ObjectType.ACS_GATEWAY, ObjectType.getObjectType(Arrays.asList(p("SUBTYPE", "Gw"), p("NAME", "g"), p("TYPE", "X"))));
        // Unknown pairs throw with both codes in the message, and null or empty codes show as ?.
        String[][] bad = {{"D", "Z", "Unknown object type D/Z"}, {null, "", "Unknown object type ?/?"}};
        for (String[] b : bad) {
            try {
                ObjectType.getObjectType(b[0], b[1]);
                fail();
            } catch (UnknowObjectTypeException e) {
                assertEquals(b[2], e.getMessage());
            }
        }
        try {
            // A list without SUBTYPE cannot be resolved even though TYPE is present.
            ObjectType.getObjectType(Arrays.asList(p("TYPE", "D")));
            fail();
        } catch (UnknowObjectTypeException e) {
            assertEquals("Property TYPE or SUBTYPE not found in the property list", e.getMessage());
        }
    }
}
